package kz.peldarix.slim.ui.order;

import static kz.peldarix.slim.StradeFixture.await;
import static kz.peldarix.slim.StradeFixture.nextDialog;
import static kz.peldarix.slim.StradeFixture.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Iterables;

import javax.swing.JFrame;

import kz.peldarix.slim.Strade;
import kz.peldarix.slim.StradeFixture;
import kz.peldarix.slim.proto.Markets.Instrument;
import kz.peldarix.slim.proto.Markets.OrderDir;
import kz.peldarix.slim.proto.Markets.Quote;
import kz.peldarix.slim.proto.Markets.Transit;

import org.junit.Test;

/** Terminal job 8: the ITrader's transits, placed from the order form and deleted as the tables do. */
public class ITraderJobsTest {

    @Test
    public void aTransitIsPlacedShownInTheBookAndDeleted() throws Exception {
        Strade strade = StradeFixture.login("itrader", "ITrader1");
        assertTrue(strade.isITrader());
        assertEquals(2, Iterables.size(service().getAll(Transit.class)));
        strade.getMessageSender().sendChartSubscription(3);
        StockOrderPanel panel = new StockOrderPanel(new JFrame(), service().getObject(Instrument.class, 3), 1470, 10, OrderDir.BUY);
        panel.getPriceSpinner().setValue(1470d);
        panel.processSubmit();
        assertTrue(nextDialog().contains("KEGC"));
        await(() -> Iterables.any(service().getAll(Transit.class), t -> t.getPrice() == 1470 && t.getStatus() == 1));
        await(() -> Iterables.any(service().getAll(Quote.class), q -> q.getPrice() == 1470 && q.getVolumeBuy() == 10));
        Transit placed = Iterables.find(service().getAll(Transit.class), t -> t.getPrice() == 1470);
        strade.getMessageSender().sendDeleteTransit(Transit.newBuilder().setId(placed.getId()).build());
        await(() -> service().getObject(Transit.class, placed.getId()) == null);
        await(() -> !Iterables.any(service().getAll(Quote.class), q -> q.getPrice() == 1470));
    }
}
