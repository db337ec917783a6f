package kz.peldarix.slim.ui.news.feed;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Reads the items of an RSS 2.0 channel from its address (http, file or any other URL).
 */
public class RSSFeedParser {
    private static final Logger log = Logger.getLogger(RSSFeedParser.class);

    private final Channel channel;

    public RSSFeedParser(Channel channel) {
        this.channel = channel;
    }

    public Channel getChannel() {
        return channel;
    }

    /**
     * Never throws, since the news poller would stop: a feed that can't be read is logged and
     * gives the items read so far. An item without pubDate keeps the time it was read.
     */
    public Feed readFeed() {
        Feed feed = new Feed();
        try {
            Element rss = new SAXBuilder().build(new URL(channel.getUrl())).getRootElement();
            SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
            for (Element item : (List<Element>) rss.getChild("channel").getChildren("item")) {
                FeedMessage msg = new FeedMessage(channel, false);
                msg.setTitle(item.getChildTextTrim("title"));
                msg.setLink(item.getChildTextTrim("link"));
                if (item.getChild("pubDate") != null) {
                    msg.setPubDate(rfc822.parse(item.getChildTextTrim("pubDate")));
                }
                feed.getMessages().add(msg);
            }
        } catch (Exception e) {
            log.error("Can't read the feed " + channel.getUrl() + ": " + e.getMessage());
        }
        return feed;
    }
}
