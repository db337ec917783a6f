/*
 * Reads RSS files through RSSFeedParser from file URIs in a temporary folder. One feed has two
 * items, one with a date and one without, and both must come back with their title, link and
 * channel. A URI to a file that does not exist must yield an empty message list rather than an
 * exception.
 */
package kz.peldarix.slim.ui.news.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RSSFeedParserTest {

  /**
   * JUnit creates a fresh folder for each test and deletes it afterwards.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void readsTheItemsOfAnRssFile() throws Exception {
    File rss = folder.newFile("news.xml");
    Files.write(rss.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>Биржа</title>"
        + "<item><title>Торги открыты</title><link>http://localhost/1</link><pubDate>Tue, 10 Jun 2014 04:00:00 GMT</pubDate></item>"
        + "<item><title>Без даты</title><link>http://localhost/2</link></item></channel></rss>").getBytes(StandardCharsets.UTF_8));
    Channel channel = new Channel("Биржа", rss.toURI().toString());
    List<FeedMessage> items = new RSSFeedParser(channel).readFeed().getMessages();
    assertEquals(2, items.size());
    assertEquals("Торги открыты", items.get(0).getTitle());
    assertEquals("http://localhost/1", items.get(0).getLink());
    // The expected value is the item's pubDate in milliseconds since the epoch. The pubDate string
    // names GMT, so the result does not depend on the local time zone.
    assertEquals(1402372800000L, items.get(0).getPubDate().getTime());
    // The item without a pubDate is still read, in document order.
    assertEquals("http://localhost/2", items.get(1).getLink());
    // Each message refers back to the channel it was read from.
    assertEquals(channel, items.get(1).getChannel());
  }

  @Test
  public void anUnreadableFeedGivesNoItems() {
    // The URI points into the temporary folder at a file that is never created.
    Channel channel = new Channel("none", new File(folder.getRoot(), "missing.xml").toURI().toString());
    assertTrue(new RSSFeedParser(channel).readFeed().getMessages().isEmpty());
  }
}
