/*
 * Sets the session type in Configuration, builds a new Strade and reads its private loginFrame by
 * reflection. The form class is the first component of that frame's content pane. The lower-case
 * only_pass shows the value is matched whatever its case.
 */
package kz.peldarix.slim;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.swing.JFrame;

import kz.peldarix.slim.ui.login.LoginFormOnlySigned;
import kz.peldarix.slim.ui.login.NonPassLoginForm;
import kz.peldarix.slim.ui.login.OnlyPassLoginForm;
import kz.peldarix.slim.utils.Configuration;

import org.junit.Test;

/** The start opens the login window that session.type names. */
public class LoginWindowJobsTest {

    private static Class<?> loginForm(String sessionType) throws Exception {
        Configuration.getInstance().setConfig(Strade.CONFIG_SESSION_TYPE, sessionType);
        Field frame = Strade.class.getDeclaredField("loginFrame");
        frame.setAccessible(true);
        // The frame is disposed at once; only its content's class is needed.
        JFrame login = (JFrame) frame.get(new Strade());
        login.dispose();
        return login.getContentPane().getComponent(0).getClass();
    }

    @Test
    public void theSessionTypeChoosesTheLoginWindow() throws Exception {
        assertEquals(LoginFormOnlySigned.class, loginForm("ONLY_CERT"));
        assertEquals(OnlyPassLoginForm.class, loginForm("only_pass"));
        assertEquals(NonPassLoginForm.class, loginForm("NON_PASS"));
    }
}
