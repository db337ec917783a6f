package kz.peldarix.slim.ui.order;

import static kz.peldarix.slim.StradeFixture.await;
import static kz.peldarix.slim.StradeFixture.nextDialog;
import static kz.peldarix.slim.StradeFixture.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Iterables;

import javax.swing.JFrame;

import kz.peldarix.slim.StradeFixture;
import kz.peldarix.slim.proto.Markets.DirectRepoInfo;
import kz.peldarix.slim.proto.Markets.DirectRepoOrder;
import kz.peldarix.slim.proto.Markets.Instrument;

import org.junit.Test;

/** Terminal job 9: a firm that satisfies a direct repo buy order sees the obligation on its own account. */
public class DirectRepoSellerJobsTest {

    @Test
    public void theSellingFirmSeesTheObligationOnItsOwnAccount() throws Exception {
        StradeFixture.login("trader", "Trader1");
        DirectRepoOrder incoming = service().getObject(DirectRepoOrder.class, 9302);
        new DirectRepoOrderPanel(new JFrame(), service().getObject(Instrument.class, 4), incoming).processSubmit();
        assertTrue(nextDialog().contains("KZMF001"));
        await(() -> Iterables.any(service().getAll(DirectRepoInfo.class), i -> i.getId() > 9503));
        DirectRepoInfo info = Iterables.find(service().getAll(DirectRepoInfo.class), i -> i.getId() > 9503);
        assertEquals(1, info.getSellFirm());
        assertEquals(101, info.getAccountId());
    }
}
