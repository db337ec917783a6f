/*
 * Runs the trader's jobs end to end against the server the fixture logs into once: subscriptions,
 * stock, bond, futures and repo orders, refusals, deletions, obligations executed through the
 * table's context menu, and rendering of rows that refer to unknown objects. Requests go out
 * through Strade's message sender or an order panel's processSubmit. The outcome is read from the
 * service cache with service() and polled with await, because replies arrive asynchronously, while
 * nextDialog returns the text of the next dialog shown. The ids used, such as 7038, 9001, 9202 or
 * 5002, refer to objects the server already holds for this session.
 */
package kz.peldarix.slim.ui.order;

import static kz.peldarix.slim.StradeFixture.await;
import static kz.peldarix.slim.StradeFixture.find;
import static kz.peldarix.slim.StradeFixture.nextDialog;
import static kz.peldarix.slim.StradeFixture.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Iterables;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import kz.peldarix.certTool.TumarProfile;
import kz.peldarix.slim.Strade;
import kz.peldarix.slim.StradeFixture;
import kz.peldarix.slim.core.service.StradeService;
import kz.peldarix.slim.items.AutoRepoInfoItem;
import kz.peldarix.slim.items.AutoRepoOrderItem;
import kz.peldarix.slim.items.DirectRepoOrderItem;
import kz.peldarix.slim.proto.Markets.AutoRepoDeal;
import kz.peldarix.slim.proto.Markets.AutoRepoInfo;
import kz.peldarix.slim.proto.Markets.AutoRepoOrder;
import kz.peldarix.slim.proto.Markets.Chart;
import kz.peldarix.slim.proto.Markets.Charts;
import kz.peldarix.slim.proto.Markets.ClientRequestType;
import kz.peldarix.slim.proto.Markets.Deal;
import kz.peldarix.slim.proto.Markets.DirectRepoDeal;
import kz.peldarix.slim.proto.Markets.DirectRepoInfo;
import kz.peldarix.slim.proto.Markets.DirectRepoOrder;
import kz.peldarix.slim.proto.Markets.Instrument;
import kz.peldarix.slim.proto.Markets.LimitOrder;
import kz.peldarix.slim.proto.Markets.ObjectAction;
import kz.peldarix.slim.proto.Markets.ObjectType;
import kz.peldarix.slim.proto.Markets.OrderDir;
import kz.peldarix.slim.proto.Markets.Position;
import kz.peldarix.slim.proto.Markets.Quote;
import kz.peldarix.slim.ui.MainForm;
import kz.peldarix.slim.ui.account.AutoRepoInfoTable;
import kz.peldarix.slim.ui.account.DealsHistoryPanel;
import kz.peldarix.slim.ui.account.DirectRepoInfoTable;
import kz.peldarix.slim.ui.account.PositionsTable;
import kz.peldarix.slim.ui.utils.ConfigurableTable;
import kz.peldarix.slim.ui.utils.splits.StradeTable;
import kz.peldarix.slim.utils.Lang;

import org.junit.BeforeClass;
import org.junit.Test;

/** The trader's jobs and the rules they rest on, against the stand-in server. */
public class TraderJobsTest {

    @BeforeClass
    public static void logIn() throws Exception {
        StradeFixture.login("trader", "Trader1");
    }

    /**
     * Reads the instrument with the given id from the service cache; the result is null when the
     * cache lacks it.
     */
    private static Instrument instrument(long id) {
        return service().getObject(Instrument.class, id);
    }

    /**
     * Overrides the quantity and price the panel was built with, then returns it so processSubmit
     * can be chained.
     */
    private static <T extends AbstractOrder> T fill(T panel, int qty, double price) {
        panel.getQtySpinner().setValue(qty);
        panel.getPriceSpinner().setValue(price);
        return panel;
    }

    /**
     * Returns the first cached limit order with this price and instrument; Guava's find throws
     * NoSuchElementException when none matches, so calls inside await retry until it exists.
     */
    private static LimitOrder order(double price, long instrId) {
        return Iterables.find(service().getAll(LimitOrder.class), o -> o.getPrice() == price && o.getInstrId() == instrId);
    }

    @Test
    public void aSubscriptionBringsTheChartAndTheBookWithTransits() throws Exception {
        // Subscribing to instrument 3 makes the server send its chart, 60 candles, and its book, 7
        // quotes, which together count the transits.
        Strade.getInstance().getMessageSender().sendChartSubscription(3);
        await(() -> service().getObject(Charts.class, 3) != null);
        assertEquals(60, service().getObject(Charts.class, 3).getChartsCount());
        await(() -> Iterables.size(Iterables.filter(service().getAll(Quote.class), q -> q.getInstrId() == 3)) == 7);
    }

    @Test
    public void aStockOrderThatCrossesTradesAtTheRestingPrices() throws Exception {
        Strade.getInstance().getMessageSender().sendChartSubscription(1);
        // A buy of 12 at 35200 crosses sell orders resting at 35100 and 35200.
        fill(new StockOrderPanel(new JFrame(), instrument(1), 35200, 12, OrderDir.BUY), 12, 35200d).processSubmit();
        assertTrue(nextDialog().contains("KZTK"));
        // A filled order arrives marked deleted, with status 65.
        await(() -> order(35200, 1).getDeleted());
        assertEquals(65, order(35200, 1).getStatus());
        await(() -> service().getObject(Position.class, 5002).getCurrPos() == 52);
        // The deals carry the order's id as their serial: 2 deals, one at each resting price.
        assertEquals(2, Iterables.size(Iterables.filter(service().getAll(Deal.class),
                d -> d.getSerial() == order(35200, 1).getId() && (d.getPrice() == 35100 || d.getPrice() == 35200))));
        // The instrument's last deal price and the chart's latest close both move to 35200.
        assertEquals(35200, instrument(1).getLastDealPrice(), 0);
        await(() -> service().getObject(Chart.class, 1) != null);
        assertEquals(35200, service().getObject(Chart.class, 1).getClose(), 0);
    }

    @Test
    public void theServerRefusesAnOrderWithTheRuleItBreaks() throws Exception {
        // 90000 at 150 asks for 13,500,000, and the server refuses it with the text of
        // err_CashAccLimit.
        fill(new StockOrderPanel(new JFrame(), instrument(2), 150, 10, OrderDir.BUY), 90000, 150d).processSubmit();
        assertEquals(Lang.getStr("err_CashAccLimit"), nextDialog());
    }

    @Test
    public void aDeletedOrderLeavesTheBookAndIsAnswered() throws Exception {
        // A delete carries the order's id and instrument. The answer names the symbol in quotes,
        // and the order comes back deleted with status 9.
        Strade.getInstance().getMessageSender().sendDeleteOrder(LimitOrder.newBuilder().setId(7038).setInstrId(1).build());
        assertTrue(nextDialog().contains("'KZTK'"));
        await(() -> service().getObject(LimitOrder.class, 7038).getDeleted());
        assertEquals(9, service().getObject(LimitOrder.class, 7038).getStatus());
    }

    @Test
    public void aRequestThatCannotBeSignedIsShownAsAnError() throws Exception {
        // Reflection turns on Strade's private signing flag and installs a profile that cannot
        // sign. The finally block restores both even when an assertion fails, so later requests go
        // out unsigned.
        Field useSign = Strade.class.getDeclaredField("useSign");
        Field profile = Strade.class.getDeclaredField("profile");
        useSign.setAccessible(true);
        profile.setAccessible(true);
        TumarProfile missing = new TumarProfile("missing", "1");
        missing.setPass("Missing1");
        useSign.set(Strade.getInstance(), true);
        profile.set(Strade.getInstance(), missing);
        try {
            Strade.getInstance().getMessageSender().sendChartSubscription(3);
            // The request is not sent; the user sees the sign error instead.
            assertEquals("Sign error", nextDialog());
        } finally {
            useSign.set(Strade.getInstance(), false);
            profile.set(Strade.getInstance(), null);
        }
    }

    @Test
    public void aBondOrderRestsBelowTheBestSell() throws Exception {
        // The form preset with 98.2945 must keep all four decimals in its price spinner.
        BondOrderPanel shown = new BondOrderPanel(new JFrame(), instrument(4), 98.2945, 10, OrderDir.BUY);
        assertEquals("the preset price keeps the bond's four decimals", 98.2945, (Double) shown.getPriceSpinner().getValue(), 0);
        // The bond form's labels include the accrued interest and the yield as formatted text.
        assertTrue("accrued interest and yield are shown", labels(shown).containsAll(Arrays.asList("2.79", "8.5%")));
        fill(new BondOrderPanel(new JFrame(), instrument(4), 98.3, 10, OrderDir.BUY), 10, 98.3).processSubmit();
        assertTrue(nextDialog().contains("KZMF001"));
        // The bond order rests: its whole quantity of 10 remains and it is not deleted.
        await(() -> order(98.3, 4).getRemainder() == 10 && !order(98.3, 4).getDeleted());
        // The 0.001 tolerance absorbs floating-point error in a volume computed from 98.3.
        assertEquals(9830, order(98.3, 4).getVolume(), 0.001);
    }

    private static List<String> labels(Container panel) {
        return find(panel, JLabel.class).stream().map(JLabel::getText).collect(Collectors.toList());
    }

    @Test
    public void aFuturesOrderConfirmsItsOwnDirectionAndTrades() throws Exception {
        FuturesOrder sell = fill(new FuturesOrder(new JFrame(), instrument(6), 35450, 1, OrderDir.SELL), 1, 35450d);
        // Before submitting, the confirmation text must name the sell direction and the futures
        // symbol.
        assertTrue(sell.getMessagePane().getText().contains("продажу FKZTK"));
        sell.processSubmit();
        assertTrue(nextDialog().contains("FKZTK"));
        // Position 5006 must reach 1 after the trade.
        await(() -> service().getObject(Position.class, 5006).getCurrPos() == 1);
    }

    /**
     * Skips order 9001, the resting order that the same test deletes later, so that only the newly
     * placed order is found.
     */
    private static AutoRepoOrder autoRepoOrder(double rate) {
        return Iterables.find(service().getAll(AutoRepoOrder.class), o -> o.getPrice() == rate && o.getId() != 9001);
    }

    @Test
    public void anAutoRepoOrderTradesAtTheRestingRateIntoAnObligationAndARestingOneIsDeleted() throws Exception {
        // A sell of 1 at rate 9.5 is submitted; it must trade at the resting rate 9.6.
        new AutoRepoOrderPanel(new JFrame(), instrument(7), 9.5, 1, OrderDir.SELL).processSubmit();
        assertTrue(nextDialog().contains("KZTK_AR7"));
        await(() -> autoRepoOrder(9.5).getDeleted());
        // The filled order's serial links it to its deal.
        long serial = autoRepoOrder(9.5).getSerial();
        await(() -> Iterables.any(service().getAll(AutoRepoDeal.class), d -> d.getSerial() == serial));
        AutoRepoDeal deal = Iterables.find(service().getAll(AutoRepoDeal.class), d -> d.getSerial() == serial);
        assertEquals(9.6, deal.getPrice(), 0);
        // The deal's pledged quantity must be 1129.
        assertEquals(1129, deal.getPledgeQty());
        // A new obligation appears with an id above 9203, so it is newer than the ones the session
        // started with.
        await(() -> Iterables.any(service().getAll(AutoRepoInfo.class), i -> i.getId() > 9203));
        AutoRepoInfo info = Iterables.find(service().getAll(AutoRepoInfo.class), i -> i.getId() > 9203);
        assertEquals(OrderDir.SELL, info.getDir());
        assertEquals(101, info.getAccountId());
        assertEquals(4, info.getKredInstr());

        // The order's item must offer deletion, as the orders table does, before the delete is
        // sent.
        assertTrue("the orders table offers its delete", new AutoRepoOrderItem(service().getObject(AutoRepoOrder.class, 9001)).canDelete());
        Strade.getInstance().getMessageSender().sendDeleteAutoRepoOrder(AutoRepoOrder.newBuilder().setId(9001).setIdInstr(7).build());
        await(() -> service().getObject(AutoRepoOrder.class, 9001).getDeleted());
    }

    /**
     * Right-clicks the obligation's row in the main window's table and picks the action from its menu,
     * as a user does; false when the menu does not offer it.
     */
    private static boolean obligationAction(Class<? extends StradeTable> type, long id, String action) throws Exception {
        // The table fills asynchronously, so the test waits until it exists and holds the row.
        await(() -> table(type) != null && table(type).getItemById(id) != null);
        ConfigurableTable<?> table = table(type);
        boolean[] offered = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            // The item's model index is mapped to its view index, so a sorted table is clicked on
            // the right row.
            int row = table.convertRowIndexToView(table.getItems().indexOf(table.getItemById(id)));
            Rectangle cell = table.getCellRect(row, 0, true);
            // A synthetic right click with popupTrigger true makes the table's listener show its
            // popup menu, which becomes the first element of the menu selection path.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    cell.x + 1, cell.y + 1, 1, true, MouseEvent.BUTTON3));
            JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            // The selected path is cleared so that the menu closes before an item is clicked;
            // every child of the menu must be a JMenuItem for the cast below.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            for (Component item : menu.getComponents()) {
                if (action.equals(((JMenuItem) item).getText())) {
                    offered[0] = true;
                    ((JMenuItem) item).doClick();
                }
            }
        });
        return offered[0];
    }

    private static ConfigurableTable<?> table(Class<? extends StradeTable> type) {
        Window main = Iterables.find(Arrays.asList(Window.getWindows()), w -> w instanceof MainForm && w.isShowing());
        List<? extends StradeTable> found = find(main, type);
        // Returns null when the main window has no table of that type; otherwise the first match's
        // inner table, cast to ConfigurableTable.
        return found.isEmpty() ? null : (ConfigurableTable<?>) found.get(0).getTable();
    }

    @Test
    public void aRepoObligationIsExecutedOnceAndThenRefused() throws Exception {
        // Executing auto repo obligation 9202 is reported as a success and sets its buy status to
        // 1.
        obligationAction(AutoRepoInfoTable.class, 9202, "Выполнить продажу");
        assertTrue(nextDialog().contains("успешно"));
        await(() -> ((AutoRepoInfoItem) table(AutoRepoInfoTable.class).getItemById(9202)).getMessage().getBuyStatus() == 1);
        AutoRepoInfoItem executed = (AutoRepoInfoItem) table(AutoRepoInfoTable.class).getItemById(9202);
        // Columns 3 and 4 show each side's status, "+" for the executed side and a blank for the
        // other; column 10 shows the pledged quantity, 41.
        assertEquals("each side's status, then the pledged quantity", Arrays.asList("+", " ", 41),
                Arrays.asList(executed.getActualValue(3), executed.getActualValue(4), executed.getActualValue(10)));
        // Once executed, the auto repo menu stops offering the action, so obligationAction returns
        // false.
        assertFalse("an executed auto repo obligation is offered no more",
                obligationAction(AutoRepoInfoTable.class, 9202, "Выполнить продажу"));

        obligationAction(DirectRepoInfoTable.class, 9502, "Выполнить покупку");
        assertTrue(nextDialog().contains("успешно"));
        await(() -> service().getObject(DirectRepoInfo.class, 9502).getSellStatus() == 1);
        // The direct repo menu still offers the action a second time, and the server refuses it
        // with err_RepoInfoExecuted.
        obligationAction(DirectRepoInfoTable.class, 9502, "Выполнить покупку");
        assertEquals(Lang.getStr("err_RepoInfoExecuted"), nextDialog());
    }

    @Test
    public void aRefusedChangeOfAnObligationWithoutItsInstrumentIsShownAsAnError() throws Exception {
        // The obligation cached under this ref names instrument 999, which the cache does not
        // hold, so the answer to the change request must show err_ChangeWrongID.
        int ref = Strade.getRandomRef();
        service().saveObject(StradeService.SENT_AUTO_REPO_INFOS_CACHE, ref, AutoRepoInfo.newBuilder().setId(1).setInstrId(999).build());
        Strade.getInstance().getMessageSender().send(ClientRequestType.CHANGE_AUTO_REPO_INFO, ref,
                AutoRepoInfo.newBuilder().setId(1).setBuyStatus(1).build().toByteString());
        assertEquals(Lang.getStr("err_ChangeWrongID"), nextDialog());

        // ++ref gives the second request its own key in the other cache.
        service().saveObject(StradeService.SENT_DIRECT_REPO_INFOS_CACHE, ++ref, DirectRepoInfo.newBuilder().setId(1).setInstrId(999).build());
        Strade.getInstance().getMessageSender().send(ClientRequestType.CHANGE_DIRECT_REPO_INFO, ref,
                DirectRepoInfo.newBuilder().setId(1).setBuyStatus(1).build().toByteString());
        assertEquals(Lang.getStr("err_ChangeWrongID"), nextDialog());
    }

    @Test
    public void aRowWhoseInstrumentOrAccountIsUnknownRendersAndSorts() throws Exception {
        // The second position has an unknown account and an instrument that does not exist.
        PositionsTable positions = new PositionsTable();
        positions.addPositions(Arrays.asList(service().getObject(Position.class, 5002),
                Position.newBuilder().setId(1).setAccountId(999).setInstrNin("NONE").build()));
        JTable table = positions.getTable();
        SwingUtilities.invokeAndWait(() -> {
            // Sorting on column 8 must not throw when one row has no instrument to price.
            table.getRowSorter().toggleSortOrder(8); // a click on the market price header
            table.prepareRenderer(table.getCellRenderer(1, 8), 1, 8);
            // After the sort, row 0 shows an empty market price and "N/F" in column 10.
            assertEquals("", ((JLabel) table.prepareRenderer(table.getCellRenderer(0, 8), 0, 8)).getText());
            assertEquals("N/F", table.getValueAt(0, 10));
        });
        // A direct repo order with an unknown instrument shows "-" in column 1.
        assertEquals("-", new DirectRepoOrderItem(DirectRepoOrder.newBuilder().setId(1).setInstrId(999).build()).getActualValue(1));
    }

    @Test
    public void aDealOfANewSymbolGetsItsPanelWithTheHeadersColumnWidths() throws Exception {
        DealsHistoryPanel archive = new DealsHistoryPanel();
        JFrame frame = new JFrame();
        frame.add(archive);
        frame.setSize(1000, 500);
        SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
        // A column-1 width above 75 means the frame has laid out the header table, so its widths
        // are final.
        await(() -> archive.getTable().getColumnModel().getColumn(1).getWidth() > 75);
        // A deal of a new symbol makes the archive add a table for it, and the row count must
        // reach 1.
        archive.onObjectUpdateReceived(ObjectType.DEAL, ObjectAction.CREATE, Arrays.asList(Deal.newBuilder().setId(1)
                .setInstrId(1).setDirect(OrderDir.BUY).setPrice(35000).setQuantity(1).setVolume(35000).build()));
        await(() -> archive.getRowsNum() == 1);
        SwingUtilities.invokeAndWait(() -> {
            JTable deals = Iterables.find(find(archive, ConfigurableTable.class), t -> t.getItemById(1) != null);
            for (int i = 0; i < deals.getColumnCount(); i++) {
                // Each column of the new table must take the header table's width as its preferred
                // width.
                assertEquals(archive.getTable().getColumnModel().getColumn(i).getWidth(), deals.getColumnModel().getColumn(i).getPreferredWidth());
            }
        });
        frame.dispose();
    }

    @Test
    public void aDirectRepoOrderIsSatisfiedDeclinedAndPlaced() throws Exception {
        DirectRepoOrder bond = service().getObject(DirectRepoOrder.class, 9302);
        // The incoming order's own close price is shown, along with its volume grouped with a
        // space, 9 860.
        assertTrue("the incoming order's own close price and volume are shown", labels(
                new DirectRepoOrderPanel(new JFrame(), instrument(4), bond)).containsAll(Arrays.asList("98.6", "9 860")));
        DirectRepoOrder incoming = service().getObject(DirectRepoOrder.class, 9301);
        // Satisfying incoming order 9301 sets its status to 64 and creates an obligation with sell
        // firm 3 and a deal of 10 for 350000.
        new DirectRepoOrderPanel(new JFrame(), instrument(1), incoming).processSubmit();
        assertTrue(nextDialog().contains("KZTK"));
        await(() -> service().getObject(DirectRepoOrder.class, 9301).getStatus() == 64);
        await(() -> Iterables.any(service().getAll(DirectRepoInfo.class), i -> i.getId() > 9503 && i.getSellFirm() == 3));
        assertTrue(Iterables.any(service().getAll(DirectRepoDeal.class), d -> d.getQuantity() == 10 && d.getVolume() == 350000));

        // Declining order 9302 by sending its id and instrument sets its status to 512.
        Strade.getInstance().getMessageSender().sendDeleteDirectRepoOrder(
                DirectRepoOrder.newBuilder().setId(9302).setInstrId(4).build());
        await(() -> service().getObject(DirectRepoOrder.class, 9302).getStatus() == 512);

        DirectRepoOrderPanel panel = fill(new DirectRepoOrderPanel(new JFrame(), instrument(2)), 100, 11d);
        panel.processSubmit();
        // The counterparty box defaults to the user's own firm, which the server refuses with
        // err_DirQuotBadFirmID.
        assertEquals("the own firm comes first", Lang.getStr("err_DirQuotBadFirmID"), nextDialog());
        // Reflection reaches the panel's private counterparty box so the test can change its
        // selection.
        Field agents = DirectRepoOrderPanel.class.getDeclaredField("contrAgentBox");
        agents.setAccessible(true);
        ((JComboBox) agents.get(panel)).setSelectedIndex(-1);
        panel.processSubmit();
        assertEquals("no counterparty is a wrong firm", Lang.getStr("err_DirQuotBadFirmID"), nextDialog());
        ((JComboBox) agents.get(panel)).setSelectedIndex(1);
        panel.processSubmit();
        assertTrue(nextDialog().contains("HSBK"));
        await(() -> Iterables.any(service().getAll(DirectRepoOrder.class), o -> o.getRepoTax() == 11 && o.getFromFirmId() == 1));
    }
}
