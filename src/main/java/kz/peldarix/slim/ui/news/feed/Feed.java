package kz.peldarix.slim.ui.news.feed;

import java.util.ArrayList;
import java.util.List;

/**
 * The items read from a channel in one poll.
 */
public class Feed {
    private final List<FeedMessage> messages = new ArrayList<FeedMessage>();

    public List<FeedMessage> getMessages() {
        return messages;
    }
}
