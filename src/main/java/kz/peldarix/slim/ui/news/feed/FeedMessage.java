package kz.peldarix.slim.ui.news.feed;

import java.util.Date;
import java.util.Objects;

/**
 * One news item of a channel, or a text message of the trading system when tsMessage is set.
 */
public class FeedMessage {
    private final Channel channel;
    private final boolean tsMessage;
    private String title = "";
    private String link = "";
    private Date pubDate = new Date();

    public FeedMessage(Channel channel, boolean tsMessage) {
        this.channel = channel;
        this.tsMessage = tsMessage;
    }

    public Channel getChannel() {
        return channel;
    }

    public boolean isTsMessage() {
        return tsMessage;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    /**
     * The same item read again on a later poll: same title and link.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FeedMessage)) {
            return false;
        }
        FeedMessage other = (FeedMessage) obj;
        return Objects.equals(title, other.title) && Objects.equals(link, other.link);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, link);
    }
}
