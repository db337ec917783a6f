package kz.peldarix.slim.ui;

import static kz.peldarix.slim.StradeFixture.await;
import static kz.peldarix.slim.StradeFixture.find;
import static kz.peldarix.slim.StradeFixture.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.common.collect.Iterables;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import kz.peldarix.slim.Strade;
import kz.peldarix.slim.StradeFixture;
import kz.peldarix.slim.items.InstrumentItem;
import kz.peldarix.slim.proto.Markets.Instrument;
import kz.peldarix.slim.ui.utils.CustomTabbedPanel;
import kz.peldarix.slim.ui.utils.splits.CollapsibleTable;

import org.junit.BeforeClass;
import org.junit.Test;

/** Terminal jobs 5, 6 and 12: favourites counted in their collapsed section; a cell in a new window; the positions tab's height and sections at the start. */
public class SectionsJobsTest {

    @BeforeClass
    public static void login() throws Exception {
        StradeFixture.login("trader", "Trader1");
    }

    @Test
    public void aCollapsedFavouritesSectionCountsWhatIsAddedAndRemoved() throws Exception {
        FavoritesTable favorites = new FavoritesTable(null);
        CollapsibleTable section = new CollapsibleTable("Избранные", favorites);
        InstrumentItem hsbk = new InstrumentItem(service().getObject(Instrument.class, 2));
        favorites.removeInstrument(hsbk); // in case run/favorites.dat holds it
        section.collapse();
        favorites.addInstrument(hsbk);
        assertEquals("Избранные (1)", ((JLabel) section.getHeader().getComponent(0)).getText());
        favorites.removeInstrument(hsbk);
        assertEquals("Избранные (0)", ((JLabel) section.getHeader().getComponent(0)).getText());
    }

    @Test
    public void thePositionsTabFillsTheRightPaneAndOpensWithEverySectionShowingRows() throws Exception {
        await(() -> {
            List<CustomTabbedPanel> tabs = shown(CustomTabbedPanel.class);
            Component content = tabs.isEmpty() ? null : tabs.get(0).getComponent(1);
            return content != null && content.getY() + content.getHeight() == tabs.get(0).getHeight();
        });
        await(() -> {
            List<CollapsibleTable> sections = shown(CollapsibleTable.class);
            return sections.size() == 4 && sections.stream().allMatch(s -> s.getHeight() > CollapsibleTable.HEADER_HEIGHT + 20);
        });
    }

    @Test
    public void aCellOpenedInANewWindowIsDisposedOnCloseAndHearsNoMoreMessages() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            InstrContainerForm cell = new InstrContainerForm();
            cell.installInstrument(service().getObject(Instrument.class, 2));
            cell.showInNewWindow();
        });
        Window window = Iterables.find(Arrays.asList(Window.getWindows()), w -> w instanceof JFrame && w.isShowing()
                && "АО Народный банк, простые акции".equals(((JFrame) w).getTitle()));
        SwingUtilities.invokeAndWait(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
        assertFalse(window.isDisplayable());
        Field listeners = Strade.class.getDeclaredField("messageListeners");
        listeners.setAccessible(true);
        await(() -> ((List<?>) listeners.get(Strade.getInstance())).stream()
                .noneMatch(l -> l instanceof Component && SwingUtilities.getWindowAncestor((Component) l) == window));
    }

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
