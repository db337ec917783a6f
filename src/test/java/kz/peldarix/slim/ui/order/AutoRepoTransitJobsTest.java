package kz.peldarix.slim.ui.order;

import static kz.peldarix.slim.StradeFixture.await;
import static kz.peldarix.slim.StradeFixture.service;
import static org.junit.Assert.assertEquals;

import com.google.common.collect.Iterables;

import javax.swing.JFrame;

import kz.peldarix.slim.Strade;
import kz.peldarix.slim.StradeFixture;
import kz.peldarix.slim.proto.Markets.Instrument;
import kz.peldarix.slim.proto.Markets.OrderDir;
import kz.peldarix.slim.proto.Markets.Transit;

import org.junit.Test;

/** Terminal job 9 for the ITrader: the auto repo form sends a transit, which rests with its pledge and is deleted. */
public class AutoRepoTransitJobsTest {

    @Test
    public void anAutoRepoTransitRestsWithItsPledgeAndIsDeleted() throws Exception {
        Strade strade = StradeFixture.login("itrader", "ITrader1");
        Instrument repo = service().getObject(Instrument.class, 7);
        AutoRepoOrderPanel panel = new AutoRepoOrderPanel(new JFrame(), repo, 9.5, 1, OrderDir.SELL);
        panel.processSubmit();
        await(() -> Iterables.any(service().getAll(Transit.class), t -> t.getInstrId() == 7));
        Transit placed = Iterables.find(service().getAll(Transit.class), t -> t.getInstrId() == 7);
        assertEquals(repo.getPledgeables(0).getInstrId(), placed.getKredInstr());
        assertEquals(1000000, placed.getVolume(), 0);
        assertEquals(1, placed.getStatus());
        strade.getMessageSender().sendDeleteTransit(Transit.newBuilder().setId(placed.getId()).build());
        await(() -> service().getObject(Transit.class, placed.getId()) == null);
    }
}
