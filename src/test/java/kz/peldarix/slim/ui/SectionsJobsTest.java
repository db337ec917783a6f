/*
 * Covers collapsible table sections, the news feed and its channel settings dialog, the layout of
 * the positions tab, and a cell opened in its own window. Some tests build components directly,
 * without a window, and check them on the event thread. Others look at the logged-in main window
 * through Window.getWindows, and the shown helper collects the visible components of a given type
 * from every showing MainForm. Work that arrives asynchronously, such as feed reads, server
 * history and layout, is polled with the fixture's await.
 */
package kz.peldarix.slim.ui;

import static kz.peldarix.slim.StradeFixture.await;
import static kz.peldarix.slim.StradeFixture.find;
import static kz.peldarix.slim.StradeFixture.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.common.collect.Iterables;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import kz.peldarix.slim.Strade;
import kz.peldarix.slim.StradeFixture;
import kz.peldarix.slim.items.InstrumentItem;
import kz.peldarix.slim.proto.Markets.Instrument;
import kz.peldarix.slim.ui.instrument.chart.ChartManagerPanel;
import kz.peldarix.slim.ui.news.NewsConfig;
import kz.peldarix.slim.ui.news.NewsPanel;
import kz.peldarix.slim.ui.news.feed.Channel;
import kz.peldarix.slim.ui.utils.CustomTabbedPanel;
import kz.peldarix.slim.ui.utils.splits.CollapsibleTable;
import kz.peldarix.slim.ui.utils.splits.MultiSplit;

import org.junit.BeforeClass;
import org.junit.Test;

/** Favourites counted in their collapsed section; a cell in a new window; the news panel and its channel settings; the positions tab's height and sections at the start. */
public class SectionsJobsTest {

    @BeforeClass
    public static void login() throws Exception {
        StradeFixture.login("trader", "Trader1");
    }

    @Test
    public void aCollapsedFavouritesSectionCountsWhatIsAddedAndRemoved() throws Exception {
        // A favourites table built with a null argument, wrapped in a section whose header shows
        // its title.
        FavoritesTable favorites = new FavoritesTable(null);
        CollapsibleTable section = new CollapsibleTable("Избранные", favorites);
        InstrumentItem hsbk = new InstrumentItem(service().getObject(Instrument.class, 2));
        favorites.removeInstrument(hsbk); // in case run/favorites.dat holds it
        // Collapsing before the add checks that the header count is still updated while the rows
        // are hidden.
        section.collapse();
        favorites.addInstrument(hsbk);
        // The header's first component is the label, and its text is the title followed by the row
        // count in parentheses.
        assertEquals("Избранные (1)", ((JLabel) section.getHeader().getComponent(0)).getText());
        favorites.removeInstrument(hsbk);
        assertEquals("Избранные (0)", ((JLabel) section.getHeader().getComponent(0)).getText());
    }

    @Test
    public void feedItemsOfTheSameTimeAreAllShownAsNews() throws Exception {
        // A temporary RSS file, written as UTF-8, whose two items share the same pubDate, so the
        // panel must not merge or drop items by time.
        File rss = File.createTempFile("news", ".xml");
        rss.deleteOnExit();
        String item = "<item><title>%s</title><link>http://localhost/%s</link><pubDate>Tue, 10 Jun 2014 04:00:00 GMT</pubDate></item>";
        Files.write(rss.toPath(), ("<rss version=\"2.0\"><channel>" + String.format(item, "Торги открыты", 1)
                + String.format(item, "Купон объявлен", 2) + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        NewsPanel news = new NewsPanel();
        // The channel's address is the file URI, so the feed is read from disk and no network is
        // used.
        news.addChannel(new Channel("Биржа", rss.toURI().toString()));
        // The feed is read in the background, so the test waits for one message panel per item, 2
        // in all.
        await(() -> find(news, NewsPanel.FeedMsgPanel.class).size() == 2);
    }

    @Test
    public void newsSettingsSaveTheCellBeingTypedAndOfferTheEntryRowOnEachOpening() throws Exception {
        NewsConfig config = new NewsConfig();
        List<List<Channel>> applied = new ArrayList<List<Channel>>();
        // Each press of Save passes the applied channel list to the listener, and the list
        // collects those lists in order.
        config.addListener(applied::add);
        List<Channel> channels = Arrays.asList(new Channel("Биржа", "feed.xml"));
        JTable table = find(config.getContentPane(), JTable.class).get(0);
        // Everything runs on the event thread because the dialog, the table editor and the button
        // are Swing components.
        SwingUtilities.invokeAndWait(() -> {
            config.showMe(0, 0, channels);
            // With one channel at row 0, row 1 is the empty entry row. Its editor is given text
            // but the edit is never stopped, so Save must commit the cell being typed.
            table.editCellAt(1, 0);
            ((JTextField) table.getEditorComponent()).setText("Местные");
            find(config.getContentPane(), JButton.class).stream().filter(b -> "Сохранить".equals(b.getText())).findFirst().get().doClick();
            // Reopening with the same one channel must again show it plus a fresh entry row, which
            // gives the 2 rows checked below.
            config.showMe(0, 0, channels);
        });
        // The first applied list holds the original channel at index 0 and the typed one at index
        // 1.
        assertEquals("Местные", applied.get(0).get(1).getTitle());
        assertEquals(2, table.getRowCount());
    }

    @Test
    public void aCollapsedSectionReportsItsHeadersHeightAndTheFirstHeaderDragsNoDivider() throws Exception {
        MultiSplit split = new MultiSplit(JSplitPane.VERTICAL_SPLIT);
        CollapsibleTable first = new CollapsibleTable("Избранные", new FavoritesTable(null));
        split.addToSplit(first);
        split.addToSplit(new CollapsibleTable("Все", new FavoritesTable(null)));
        // A one-element array lets the anonymous listener store the height, since captured locals
        // must be effectively final.
        int[] reported = new int[1];
        first.addListener(new CollapsibleTable.Listener() {
            public void onExpanded(CollapsibleTable source, int newHeight) {}
            public void onCollapsed(CollapsibleTable source, int newHeight) {
                reported[0] = newHeight;
            }
        });
        SwingUtilities.invokeAndWait(() -> {
            // Size and layout come first, so that collapse has a real height to shrink from.
            first.setSize(300, 200);
            first.doLayout();
            first.collapse();
            // Once collapsed, a section must report exactly the header's height as its new height.
            assertEquals(CollapsibleTable.HEADER_HEIGHT, reported[0]);
            // an upward drag on the first section's header, which has no divider above it
            first.getHeader().dispatchEvent(new MouseEvent(first.getHeader(), MouseEvent.MOUSE_DRAGGED,
                    System.currentTimeMillis(), 0, 5, -10, 0, false));
        });
    }

    @Test
    public void thePositionsTabFillsTheRightPaneAndOpensWithEverySectionShowingRows() throws Exception {
        // The tab panel's second child is its content, which must end exactly at the panel's
        // bottom edge and so fill the right pane.
        await(() -> {
            List<CustomTabbedPanel> tabs = shown(CustomTabbedPanel.class);
            Component content = tabs.isEmpty() ? null : tabs.get(0).getComponent(1);
            return content != null && content.getY() + content.getHeight() == tabs.get(0).getHeight();
        });
        await(() -> {
            List<CollapsibleTable> sections = shown(CollapsibleTable.class);
            // The first view must show four sections, each more than 20 pixels taller than its
            // header, so that every one shows rows rather than a bare header.
            return sections.size() == 4 && sections.stream().allMatch(s -> s.getHeight() > CollapsibleTable.HEADER_HEIGHT + 20);
        });
    }

    @Test
    public void aCellOpenedInANewWindowIsDisposedOnCloseAndHearsNoMoreMessages() throws Exception {
        // The cell and its window are created on the event thread.
        SwingUtilities.invokeAndWait(() -> {
            InstrContainerForm cell = new InstrContainerForm();
            cell.installInstrument(service().getObject(Instrument.class, 2));
            cell.showInNewWindow();
        });
        // The new window is found by its title, which is the instrument's full name.
        Window window = Iterables.find(Arrays.asList(Window.getWindows()), w -> w instanceof JFrame && w.isShowing()
                && "АО Народный банк, простые акции".equals(((JFrame) w).getTitle()));
        // its chart registers when the history arrives
        await(() -> !find(window, ChartManagerPanel.class).isEmpty());
        // WINDOW_CLOSING is dispatched on the event thread. A window that is no longer displayable
        // afterwards has been disposed, not merely hidden.
        SwingUtilities.invokeAndWait(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
        assertFalse(window.isDisplayable());
        // Reflection reads Strade's private messageListeners list. The await passes once no
        // listener that is a component lies inside the closed window, so the cell no longer hears
        // server messages.
        Field listeners = Strade.class.getDeclaredField("messageListeners");
        listeners.setAccessible(true);
        await(() -> ((List<?>) listeners.get(Strade.getInstance())).stream()
                .noneMatch(l -> l instanceof Component && SwingUtilities.getWindowAncestor((Component) l) == window));
    }

    /**
     * Only components that are showing are collected, and only from showing MainForm windows, so
     * hidden tabs and other frames are skipped.
     */
    private static <T extends Component> List<T> shown(Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Window w : Window.getWindows()) {
            if (w instanceof MainForm && w.isShowing()) {
                find(w, type).stream().filter(Component::isShowing).forEach(found::add);
            }
        }
        return found;
    }
}
