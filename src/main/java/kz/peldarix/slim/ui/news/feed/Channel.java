package kz.peldarix.slim.ui.news.feed;

/**
 * A news source: its title and the address of its RSS feed.
 */
public class Channel {
    private String title;
    private String url;

    public Channel() {
        this("", "");
    }

    public Channel(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
