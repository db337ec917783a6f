/*
 * Logs in as an ITrader and places two transits through the stock order form, then deletes each
 * one by sending only its id. After each step the test polls the service cache for the transit and
 * the quotes, because updates arrive asynchronously. The second transit is placed at a price where
 * the book already has a market order. Deleting it must leave that quote with its own volume and
 * stop drawing the row as the user's own, which ownRows counts through the renderer's tooltip.
 */
package kz.peldarix.slim.ui.order;

import static kz.peldarix.slim.StradeFixture.await;
import static kz.peldarix.slim.StradeFixture.nextDialog;
import static kz.peldarix.slim.StradeFixture.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Iterables;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import kz.peldarix.slim.Strade;
import kz.peldarix.slim.StradeFixture;
import kz.peldarix.slim.proto.Markets.Instrument;
import kz.peldarix.slim.proto.Markets.OrderDir;
import kz.peldarix.slim.proto.Markets.Quote;
import kz.peldarix.slim.proto.Markets.Transit;
import kz.peldarix.slim.ui.instrument.QuotesTable;

import org.junit.Test;

/** The ITrader's transits, placed from the order form and deleted as the tables do. */
public class ITraderJobsTest {

    @Test
    public void aTransitIsPlacedShownInTheBookAndDeleted() throws Exception {
        Strade strade = StradeFixture.login("itrader", "ITrader1");
        assertTrue(strade.isITrader());
        // The session starts with 2 transits in the cache.
        assertEquals(2, Iterables.size(service().getAll(Transit.class)));
        QuotesTable book = new QuotesTable(3);
        // The book hears server messages only after it is added as a listener, and the chart
        // subscription for instrument 3 makes the server send that book's quotes.
        strade.addMessageListener(book);
        strade.getMessageSender().sendChartSubscription(3);
        // The price is set through the spinner as well, so the submitted value is exactly 1470.
        StockOrderPanel panel = new StockOrderPanel(new JFrame(), service().getObject(Instrument.class, 3), 1470, 10, OrderDir.BUY);
        panel.getPriceSpinner().setValue(1470d);
        panel.processSubmit();
        // The confirmation dialog must name the instrument's symbol.
        assertTrue(nextDialog().contains("KEGC"));
        // The placed transit shows up with price 1470 and status 1, and the book gains a 1470
        // quote with buy volume 10.
        await(() -> Iterables.any(service().getAll(Transit.class), t -> t.getPrice() == 1470 && t.getStatus() == 1));
        await(() -> Iterables.any(service().getAll(Quote.class), q -> q.getPrice() == 1470 && q.getVolumeBuy() == 10));
        Transit placed = Iterables.find(service().getAll(Transit.class), t -> t.getPrice() == 1470);
        // A delete request carries only the transit's id.
        strade.getMessageSender().sendDeleteTransit(Transit.newBuilder().setId(placed.getId()).build());
        await(() -> service().getObject(Transit.class, placed.getId()) == null);
        // No other order stood at 1470, so the quote row disappears along with the transit.
        await(() -> !Iterables.any(service().getAll(Quote.class), q -> q.getPrice() == 1470));
        // one beside the market's order at 1495: once deleted, the row is no longer shown as mine
        panel = new StockOrderPanel(new JFrame(), service().getObject(Instrument.class, 3), 1495, 10, OrderDir.BUY);
        panel.getPriceSpinner().setValue(1495d);
        panel.processSubmit();
        assertTrue(nextDialog().contains("KEGC"));
        // Two rows of the book are drawn as the user's own after this placement.
        await(() -> ownRows(book) == 2);
        Transit beside = Iterables.find(service().getAll(Transit.class), t -> t.getPrice() == 1495);
        strade.getMessageSender().sendDeleteTransit(Transit.newBuilder().setId(beside.getId()).build());
        // Once the transit is deleted, the 1495 quote stays with buy volume 50, and one fewer row
        // is drawn as own.
        await(() -> Iterables.any(service().getAll(Quote.class), q -> q.getPrice() == 1495 && q.getVolumeBuy() == 50));
        await(() -> ownRows(book) == 1);
    }

    /** Rows of the book shown as the user's own orders, which carry their order's tooltip. */
    private static int ownRows(QuotesTable book) throws Exception {
        // The first JTable inside the QuotesTable is its grid.
        JTable table = StradeFixture.find(book, JTable.class).get(0);
        int[] own = {0};
        // prepareRenderer and the tooltip are Swing state, so they are read on the event thread;
        // the one-element array carries the count out of the lambda.
        SwingUtilities.invokeAndWait(() -> {
            for (int row = 0; row < table.getRowCount(); row++) {
                // Column 1 of each row is rendered as it would be on screen, and a non-null
                // tooltip marks the row as the user's own.
                if (((JComponent) table.prepareRenderer(table.getCellRenderer(row, 1), row, 1)).getToolTipText() != null) {
                    own[0]++;
                }
            }
        });
        return own[0];
    }
}
