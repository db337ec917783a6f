/*
 * Runs against the shared StradeFixture session. The first test has a wrong password refused,
 * feeds a deal archive before login, logs in as guest with no password, and checks the loaded
 * objects and the message window. The second checks which account index the account panel's combo
 * sets after a deletion.
 */
package kz.peldarix.slim;

import static kz.peldarix.slim.StradeFixture.await;
import static kz.peldarix.slim.StradeFixture.find;
import static kz.peldarix.slim.StradeFixture.nextDialog;
import static kz.peldarix.slim.StradeFixture.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import kz.peldarix.slim.core.StradeState;
import kz.peldarix.slim.proto.Markets.Deal;
import kz.peldarix.slim.proto.Markets.ObjectAction;
import kz.peldarix.slim.proto.Markets.ObjectType;
import kz.peldarix.slim.proto.Markets.OrderDir;
import kz.peldarix.slim.proto.Markets.Position;
import kz.peldarix.slim.proto.Markets.TradeAccount;
import kz.peldarix.slim.proto.Markets.UserInfo;
import kz.peldarix.slim.ui.account.AccountInfoPanel;
import kz.peldarix.slim.ui.account.DealsHistoryPanel;
import kz.peldarix.slim.ui.messanger.MessageForm;
import kz.peldarix.slim.ui.utils.ConfigurableTable;
import kz.peldarix.slim.utils.Lang;

import org.junit.Test;

/** A wrong password, then a login without one, the load and the exchange's messages. */
public class LoginJobsTest {

    @Test
    public void aWrongPasswordIsRefusedAndALoginWithoutOneLoads() throws Exception {
        Strade strade = StradeFixture.start();
        // The refusal arrives as a dialog that the fixture answers and records.
        strade.connect("trader", "wrong", false, null);
        assertEquals(Lang.getStr("err_wrong_pass"), nextDialog());
        assertNotEquals(StradeState.LOAD_COMPLETE, strade.getState());

        // a deal deleted while the session loads stays out of the deal archive
        DealsHistoryPanel archive = new DealsHistoryPanel();
        // Deals 1 and 2 are created, then deal 2 is deleted before the session loads. After the
        // load the archive must hold deal 1 and not deal 2.
        Deal kept = Deal.newBuilder().setId(1).setInstrId(1).setDirect(OrderDir.BUY).setQuantity(1).build();
        Deal deleted = kept.toBuilder().setId(2).build();
        archive.onObjectUpdateReceived(ObjectType.DEAL, ObjectAction.CREATE, Arrays.asList(kept, deleted));
        archive.onObjectUpdateReceived(ObjectType.DEAL, ObjectAction.DELETE, Arrays.asList(deleted));

        StradeFixture.login("guest", null);
        // Tables fill asynchronously, so this polls. Lookups that throw NoSuchElementException or
        // NullPointerException count as not yet.
        await(() -> find(archive, ConfigurableTable.class).stream().anyMatch(t -> t.getItemById(1) != null));
        assertTrue(find(archive, ConfigurableTable.class).stream().noneMatch(t -> t.getItemById(2) != null));
        assertEquals(1, service().getFirst(UserInfo.class).getFirmId());
        assertEquals("G-STOCK", service().getFirst(TradeAccount.class).getName());
        // Position 5016 must hold exactly 1,000,000, with delta 0.
        assertEquals(1000000, service().getObject(Position.class, 5016).getRestPos(), 0);
        await(() -> java.util.Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof MessageForm && w.isShowing()));
    }

    @Test
    public void anAccountSelectedAfterAnotherIsDeletedSwitchesToItsOwnPlace() throws Exception {
        StradeFixture.start();
        AccountInfoPanel panel = new AccountInfoPanel();
        TradeAccount a = TradeAccount.newBuilder().setId(1).setName("A").build();
        panel.onObjectUpdateReceived(ObjectType.TRADE_ACCOUNT, ObjectAction.CREATE,
                Arrays.asList(a, a.toBuilder().setId(2).setName("B").build()));
        panel.onObjectUpdateReceived(ObjectType.TRADE_ACCOUNT, ObjectAction.DELETE, Arrays.asList(a));
        panel.onObjectUpdateReceived(ObjectType.TRADE_ACCOUNT, ObjectAction.CREATE,
                Arrays.asList(a.toBuilder().setId(3).setName("C").build()));
        JComboBox<?> accounts = find(panel, JComboBox.class).get(0);
        // invokeAndWait makes the combo's listeners finish on the Swing thread before the assert
        // reads the service.
        SwingUtilities.invokeAndWait(() -> accounts.setSelectedItem("C"));
        assertEquals(1, service().getCurrentAccount());
        SwingUtilities.invokeAndWait(() -> accounts.setSelectedItem("B"));
        assertEquals(0, service().getCurrentAccount());
    }
}
