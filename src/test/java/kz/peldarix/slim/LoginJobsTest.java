package kz.peldarix.slim;

import static kz.peldarix.slim.StradeFixture.await;
import static kz.peldarix.slim.StradeFixture.nextDialog;
import static kz.peldarix.slim.StradeFixture.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.Window;

import kz.peldarix.slim.core.StradeState;
import kz.peldarix.slim.proto.Markets.Position;
import kz.peldarix.slim.proto.Markets.TradeAccount;
import kz.peldarix.slim.proto.Markets.UserInfo;
import kz.peldarix.slim.ui.messanger.MessageForm;
import kz.peldarix.slim.utils.Lang;

import org.junit.Test;

/** Terminal jobs 2, 3 and 11: a wrong password, then a login without one, the load and the exchange's messages. */
public class LoginJobsTest {

    @Test
    public void aWrongPasswordIsRefusedAndALoginWithoutOneLoads() throws Exception {
        Strade strade = StradeFixture.start();
        strade.connect("trader", "wrong", false, null);
        assertEquals(Lang.getStr("err_wrong_pass"), nextDialog());
        assertNotEquals(StradeState.LOAD_COMPLETE, strade.getState());

        StradeFixture.login("guest", null);
        assertEquals(1, service().getFirst(UserInfo.class).getFirmId());
        assertEquals("G-STOCK", service().getFirst(TradeAccount.class).getName());
        assertEquals(1000000, service().getObject(Position.class, 5016).getRestPos(), 0);
        await(() -> java.util.Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof MessageForm && w.isShowing()));
    }
}
