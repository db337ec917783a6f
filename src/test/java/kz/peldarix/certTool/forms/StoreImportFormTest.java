/*
 * Tests the key-store import form against the manager store that the stub server's CA writes, plus
 * the CryptoHelper profile checks that login relies on. makeStore runs once: it points user.dir at
 * a temp directory, lets the server write the store there, and keeps that certificate's serial for
 * later asserts. The load helper fills the form and presses load; type and click drive the widgets
 * as a user would. Each test then uses the form's table, its listeners, its popup or its dialogs.
 * restore deletes the imported copy from storeHome and puts user.dir back.
 */
package kz.peldarix.certTool.forms;

import static kz.peldarix.slim.StradeFixture.find;
import static kz.peldarix.slim.StradeFixture.nextDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import kz.peldarix.certTool.TumarProfile;
import kz.peldarix.crypto.lib.CertificateHelper;
import kz.peldarix.slim.StradeFixture;
import kz.peldarix.slim.core.connector.ConnectorException;
import kz.peldarix.slim.utils.CryptoHelper;

import net.miginfocom.swing.MigLayout;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.CertAuthority;
import stubserver.StubServer;

/**
 * Key-store import (StoreImportForm: load, use) of the manager's store that the stand-in server makes, and
 * the profile check that login rests on.
 */
public class StoreImportFormTest {
    /**
     * The same password opens the server-made store and must come back out of the chosen profile.
     */
    private static final String PASS = CertAuthority.MANAGER_PASSWORD;
    /**
     * Milliseconds in a day: 24 × 3600 × 1000 = 86,400,000, taken as long through the 1000L
     * factor.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Kept only so restore can put the property back.
     */
    private static String userDir;
    private static File made;
    private static String serial;

    @BeforeClass
    public static void makeStore() throws Exception {
        userDir = System.getProperty("user.dir");
        File dir = Files.createTempDirectory("import-test").toFile();
        // From here on, user.dir names the same temp directory the server is given, before both
        // the server and the store lookup below run.
        System.setProperty("user.dir", dir.getPath());
        // the stand-in server's CA writes the manager's first store, with a 14-day certificate
        new StubServer(0, new File("stubs/data"), dir).stop();
        // The first store object's certificate serial, which the chosen profile's active serial
        // must equal.
        serial = CertificateHelper.getStandardSerial(
                CertificateHelper.getStoreObjects("manager", PASS.toCharArray()).get(0).getX509certificate());
        made = new File(dir, "manager.bin");
    }

    @AfterClass
    public static void restore() {
        // The import writes under storeHome, not under the temp directory, so its copy is removed
        // here.
        new File(StoreImportForm.storeHome, "imported.bin").delete();
        System.setProperty("user.dir", userDir);
    }

    /**
     * Fills the text fields in the depth-first order find returns them: source file, new profile
     * name, password. Typing through the key listeners lets the form enable its load button, which
     * click requires.
     */
    private static StoreImportForm load() {
        StoreImportForm form = new StoreImportForm(new MigLayout());
        List<JTextField> fields = find(form, JTextField.class);
        type(fields.get(0), made.getPath());
        type(fields.get(1), "imported");
        type(fields.get(2), PASS);
        click(form, "Загрузить");
        return form;
    }

    /**
     * After a load the table has one row: key-and-cert in column 0, a temporary certificate in
     * column 1 and an expiry in column 3. The expiry must equal now plus 14 × 86,400,000 ms as the
     * form's own formatter prints it. The import must have written imported.bin.
     */
    @Test
    public void importsLoadsAndUsesTheStore() {
        StoreImportForm form = load();
        List<TumarProfile> chosen = new ArrayList<TumarProfile>();
        // Collects every profile the form hands out when it is used.
        form.addListener(chosen::add);
        JTable table = find(form, JTable.class).get(0);
        assertEquals(1, table.getRowCount());
        assertEquals(StoreImportForm.KEY_AND_CERT, table.getValueAt(0, 0));
        assertEquals(StoreImportForm.TEMPORAL_CERT, table.getValueAt(0, 1));
        assertEquals(StoreImportForm.formatter.format(new Date(System.currentTimeMillis() + 14 * DAY)), table.getValueAt(0, 3));
        assertTrue(new File(StoreImportForm.storeHome, "imported.bin").exists());

        // A row must be selected before use, or there is no certificate to hand out.
        table.setRowSelectionInterval(0, 0);
        click(form, "Использовать");
        TumarProfile profile = chosen.get(0);
        assertEquals("imported", profile.getProfile());
        assertEquals(serial, profile.getActiveCertSn());
        assertEquals(PASS, profile.getPass());
        assertTrue(profile.isValid());
        assertTrue(profile.isTempCert());
    }

    /**
     * No start() runs in this test, so the dialog answerer is started here. Each option dialog
     * gets its first button, and nextDialog returns the texts in the order they showed.
     */
    @Test
    public void aLoadWithoutAUsableEntryLeavesNoneChosenAndAsksToGoOnWithoutSignature() throws Exception {
        StradeFixture.answerDialogs();
        StoreImportForm form = load();
        List<TumarProfile> chosen = new ArrayList<TumarProfile>();
        form.addListener(chosen::add);
        // The first load succeeded; a second one with a wrong password must fail and leave no
        // usable entry.
        type(find(form, JTextField.class).get(2), "wrong1");
        click(form, "Загрузить");
        assertEquals("Не удалось загрузить профиль!", nextDialog());
        click(form, "Использовать");
        // Only the start of the message is checked. Answering it with its first button still hands
        // no profile to the listener.
        assertTrue(nextDialog().startsWith("В выбранном профиле нет активных сертификатов."));
        assertTrue(chosen.isEmpty());
    }

    @Test
    public void aPressThatIsThePopupTriggerShowsTheCertificatesDetails() throws Exception {
        StoreImportForm form = load();
        JTable table = find(form, JTable.class).get(0);
        // The form is put in a visible frame so the table is showing when the event arrives.
        JFrame frame = new JFrame();
        frame.add(form);
        frame.pack();
        frame.setVisible(true);
        // The press is dispatched on the Swing thread at (5, 5), inside the first row, with the
        // popup-trigger flag set and button 3.
        SwingUtilities.invokeAndWait(() -> table.dispatchEvent(
                new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3)));
        List<String> shown = new ArrayList<String>();
        // Each window is searched, so the popup's labels are found wherever the menu was placed.
        for (Window w : Window.getWindows()) {
            for (JPopupMenu menu : find(w, JPopupMenu.class)) {
                find(menu, JLabel.class).forEach(l -> shown.add(l.getText()));
            }
        }
        frame.dispose();
        // The list of found labels is the failure message.
        assertTrue(shown.toString(), shown.contains(StoreImportForm.KEY_AND_CERT) && shown.contains("Да"));
    }

    @Test
    public void profileCheck() throws Exception {
        TumarProfile profile = new TumarProfile("manager", serial);
        profile.setPass(PASS);
        CryptoHelper.checkProfile(profile, false);
        assertTrue(CryptoHelper.checkProfileExist("manager", PASS.toCharArray()));
        assertFalse(CryptoHelper.checkProfileExist("manager", "wrong".toCharArray()));

        profile.setPass("wrong");
        assertThrows(ConnectorException.class, () -> CryptoHelper.checkProfile(profile, false));
        // The password is put back, so only the serial is wrong in the next check.
        profile.setPass(PASS);
        profile.setActiveCertSn("00");
        assertThrows(ConnectorException.class, () -> CryptoHelper.checkProfile(profile, false));
        assertThrows(ConnectorException.class, () -> CryptoHelper.checkProfile(null, false));
    }

    /** Types the text into the field as the user would: its key listeners hear a key released. */
    static void type(JTextField field, String text) {
        field.setText(text);
        // setText alone reaches no key listener, so each one is called directly on this thread
        // with a KEY_RELEASED event whose code and char are undefined.
        for (KeyListener listener : field.getKeyListeners()) {
            listener.keyReleased(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_UNDEFINED, KeyEvent.CHAR_UNDEFINED));
        }
    }

    /** Presses the form's button with that text, which the form must have enabled. */
    static void click(Container form, String text) {
        // The first button whose text matches exactly is pressed. If none matches, an
        // AssertionError names the text.
        for (AbstractButton button : find(form, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                assertTrue(text, button.isEnabled());
                button.doClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }
}
