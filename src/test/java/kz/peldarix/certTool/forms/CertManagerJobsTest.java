/*
 * Drives the certificate manager's forms from end to end. Each test gets a new temporary working
 * folder holding a copy of the trust store, a StubServer on that folder, and a manager login
 * through LoginForm. The test class is the connector's listener: the LIST_USERS answer builds
 * mainForm, and tests read its client table model and open UserForm tabs from its rows. Dialog
 * texts are read back with nextDialog. System.exit becomes a recorded status, so the reissue flow
 * can be checked. Static fields of CertManagerTool are reset by reflection before each login, so
 * no test sees the previous test's properties file or sign helper.
 */
package kz.peldarix.certTool.forms;

import static kz.peldarix.certTool.forms.MainForm.CertTableModel.CERT_STATUS_IDX;
import static kz.peldarix.certTool.forms.MainForm.CertTableModel.CERT_TYPE_IDX;
import static kz.peldarix.certTool.forms.MainForm.CertTableModel.CLIENT_IDX;
import static kz.peldarix.certTool.forms.MainForm.CertTableModel.IN_KISC_IDX;
import static kz.peldarix.certTool.forms.StoreImportFormTest.click;
import static kz.peldarix.certTool.forms.StoreImportFormTest.type;
import static kz.peldarix.slim.StradeFixture.await;
import static kz.peldarix.slim.StradeFixture.find;
import static kz.peldarix.slim.StradeFixture.nextDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.MessageLite;

import java.awt.Container;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import kz.peldarix.cert.server.messages.proto.Certificates.Cert;
import kz.peldarix.cert.server.messages.proto.Certificates.CertRevokeResult;
import kz.peldarix.cert.server.messages.proto.Certificates.ClientRequestType;
import kz.peldarix.cert.server.messages.proto.Certificates.Status;
import kz.peldarix.cert.server.messages.proto.Certificates.UserList;
import kz.peldarix.certTool.CertManagerTool;
import kz.peldarix.certTool.TumarProfile;
import kz.peldarix.certTool.core.Connector;
import kz.peldarix.certTool.validation.Validator;
import kz.peldarix.crypto.lib.CertificateHelper;
import kz.peldarix.slim.StradeFixture;
import kz.peldarix.slim.core.connector.ConnectorException;
import kz.peldarix.slim.utils.CryptoHelper;
import kz.peldarix.slim.utils.Lang;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.CertAuthority;
import stubserver.StubServer;

/**
 * The certificate manager's jobs through its forms, opened as the program opens them, against the
 * stand-in server started anew for each test in a working folder of its own.
 */
public class CertManagerJobsTest implements Connector.MessageListener {

    /**
     * This is resolved once at class load, so it keeps pointing at the project folder after logIn
     * moves user.dir.
     */
    private static final File DATA = new File("stubs/data").getAbsoluteFile();
    private static final File TRUST_STORE = new File("run/key/server-truststore.jks").getAbsoluteFile();
    private static final String PASS = "secret1";
    /**
     * Written by checkExit on whichever thread calls System.exit, and polled by the test thread;
     * null means no exit has been requested yet.
     */
    private static volatile Integer exitStatus;
    /**
     * Assigned in the listener callback and polled through await from the test thread, hence
     * volatile.
     */
    private volatile MainForm mainForm;
    private StubServer server;
    private Connector connector;
    private TumarProfile managerProfile;

    /** Dialogs are answered with their first button; the exit after a reissue is kept, not done. */
    @BeforeClass
    @SuppressWarnings("removal")
    public static void answerDialogsAndKeepExits() {
        StradeFixture.answerDialogs();
        // checkPermission allows everything, so this manager changes nothing but exit handling.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus = status;
                // Throwing stops the JVM from exiting, and the recorded status is what reissue
                // waits for.
                throw new SecurityException("exit " + status);
            }
        });
    }

    @AfterClass
    @SuppressWarnings("removal")
    public static void exitAgain() {
        // With the manager removed, the JVM can exit normally after these tests.
        System.setSecurityManager(null);
    }

    /** The manager logs in with the 14-day key the server made, and the client table opens. */
    @Before
    public void logIn() throws Exception {
        // A folder per test keeps saved profiles and the server's state file from leaking into the
        // next test.
        File work = Files.createTempDirectory("cert-manager").toFile();
        new File(work, "key").mkdirs();
        Files.copy(TRUST_STORE.toPath(), new File(work, "key/" + TRUST_STORE.getName()).toPath());
        // The server's state file is later read relative to user.dir in
        // registerPutsTheClientInKisc.
        System.setProperty("user.dir", work.getPath());
        set("propertiesFile", new File(work, CertManagerTool.DEFAULT_CERT_MANAGER_FILE).getPath());
        set("signHelper", null);
        // The connectors below take the port from getPort instead of a fixed number.
        server = new StubServer(0, DATA, work).start();
        // The manager profile's active serial is that of the first certificate in the "manager"
        // store.
        managerProfile = new TumarProfile("manager", CertificateHelper.getStandardSerial(CertificateHelper
                .getStoreObjects("manager", CertAuthority.MANAGER_PASSWORD.toCharArray()).get(0).getX509certificate()));
        CertManagerTool.setProfile(managerProfile);
        connector = new Connector("127.0.0.1", server.getPort());
        // Registering here lets the LIST_USERS answer build mainForm, which the login waits for
        // below.
        connector.addListener(this);
        // Drops the dialog texts of earlier tests, so nextDialog returns only this test's.
        StradeFixture.dialogs.clear();
        LoginForm login = new LoginForm(connector);
        // The login name goes into the first validated field and the password into the second.
        fill(login, "manager", CertAuthority.MANAGER_PASSWORD);
        click(login, "Войти");
        // Blocks until the user list has arrived and mainForm is built.
        await(() -> mainForm != null);
    }

    @After
    public void logOut() throws Exception {
        // The connections are closed before the server stops, so the next test starts with
        // neither.
        connector.closeConnections();
        server.stop();
    }

    // the client table on the user list, as CertManagerTool.main opens it
    public boolean matchType(ClientRequestType type) {
        // Only user-list answers build a form; matchUser accepts every user.
        return type == ClientRequestType.LIST_USERS;
    }

    public boolean matchUser(String user) {
        return true;
    }

    public void onMessageReceived(MessageLite message, ClientRequestType type, Status status, String user, String erText) {
        // A fresh form is built for each answer. It is loaded before being published to mainForm,
        // so await never sees a half-filled table.
        MainForm form = new MainForm(CertManagerTool.getManagerLogin(), connector);
        form.loadUserData((UserList) message);
        mainForm = form;
    }

    private static void set(String field, Object value) throws Exception {
        Field f = CertManagerTool.class.getDeclaredField(field);
        f.setAccessible(true);
        // The target is null because the field is static.
        f.set(null, value);
    }

    /** Types the values into the form's validated fields, in their order. */
    private static void fill(Container form, String... values) {
        int i = 0;
        for (JTextField field : find(form, JTextField.class)) {
            // Only fields carrying a Validator key listener take values. Fields past the last
            // value stay untouched, and extra values are ignored.
            if (i < values.length && Arrays.stream(field.getKeyListeners()).anyMatch(l -> l instanceof Validator)) {
                type(field, values[i++]);
            }
        }
    }

    private MainForm.CertTableModel table() {
        // The first JTable found on mainForm is taken to be the client table.
        return (MainForm.CertTableModel) find(mainForm, JTable.class).get(0).getModel();
    }

    /** Whether the form's button with that text is enabled. */
    private static boolean enabled(Container form, String text) {
        // Gives false both when no button has that text and when it is disabled.
        return find(form, AbstractButton.class).stream().anyMatch(b -> text.equals(b.getText()) && b.isEnabled());
    }

    /** The client table's first row of the user whose certificate type starts so, or -1. */
    private int row(String login, String type) {
        for (int row = 0; row < table().getRowCount(); row++) {
            // An empty type prefix matches any row, giving the user's first row.
            if (login.equals(table().getUserAt(row).getTsLogin()) && String.valueOf(table().getValueAt(row, CERT_TYPE_IDX)).startsWith(type)) {
                return row;
            }
        }
        return -1;
    }

    /** The tab of the user's form, as MainForm opens it for the user's row. */
    private Container open(String login, Cert cert, UserForm.Tab tab) {
        // Only the selected tab's component is returned, as a Container so find, fill and click
        // can work on it.
        return (Container) new UserForm(table().getUserAt(row(login, "")), cert, tab, connector).getSelectedComponent();
    }

    /** Issues client1 a certificate: 14 days in a store on the disk, a year on the token; its row. */
    private int issue(boolean year) throws Exception {
        Container form = open("client1", null, UserForm.Tab.ISSUE_CERT);
        if (year) {
            // Index 1 of the first combo box switches the issue to the one-year certificate on the
            // token.
            find(form, JComboBox.class).get(0).setSelectedIndex(1);
        }
        String store = year ? "JavaToken" : "USER_client1_TMP";
        // The store name, then the password and its repeat.
        fill(form, store, PASS, PASS);
        click(form, year ? "Постоянный" : "Временный");
        assertEquals("Cертификат для пользователя 'client1' успешно выпущен.", nextDialog());
        // Looked up by certificate type, since client1 can have more than one row.
        int row = row("client1", year ? "Постоянный" : "Временный");
        assertEquals("Активный", table().getValueAt(row, CERT_STATUS_IDX));
        TumarProfile saved = new TumarProfile(store, table().getCertAt(row).getSerial());
        saved.setPass(PASS);
        // Opening the named store with PASS and finding the new serial in it shows the key was
        // saved; checkProfile throws otherwise.
        CryptoHelper.checkProfile(saved, false);
        return row;
    }

    /** Reissues the manager's key on the form the login opens for a 14-day one; the dialog's text. */
    private String reissue() throws Exception {
        // Cleared so the await below waits for this reissue's own exit.
        exitStatus = null;
        Container form = open("manager", table().getCertAt(row("manager", "")), UserForm.Tab.ISSUE_CERT);
        fill(form, "USER_manager", PASS, PASS);
        click(form, "Постоянный");
        String text = nextDialog();
        // The exit comes after the dialog, so the status is awaited instead of read right away.
        await(() -> exitStatus != null);
        return text;
    }

    @Test
    public void loginFillsTheClientTable() {
        List<Object> clients = new ArrayList<Object>();
        for (int row = 0; row < table().getRowCount(); row++) {
            clients.add(table().getValueAt(row, CLIENT_IDX));
        }
        // Every user the server lists, in the table's order.
        assertEquals(Arrays.asList("broker", "client1", "client2", "guest", "itrader", "manager", "trader"), clients);
        assertEquals("Да", table().getValueAt(row("client1", ""), IN_KISC_IDX));
        assertEquals("Нет", table().getValueAt(row("client2", ""), IN_KISC_IDX));
        // The manager logged in with a 14-day key, so the row shows the temporary type with its
        // formatted serial.
        assertEquals("Временный (номер: " + MainForm.formatSerial(managerProfile.getActiveCertSn(), null) + ")",
                table().getValueAt(row("manager", ""), CERT_TYPE_IDX));
    }

    @Test
    public void registerPutsTheClientInKisc() throws Exception {
        Container register = open("client2", null, UserForm.Tab.REGISTER_USER);
        fill(register, "USER-client2", "secret12", "secret12", "Petrov", "Petr", "Petrovich", "N1234567", "MVD",
                "900101300456", "900101300456", "Almaty", "123", "123", "petrov@mail.kz");
        click(register, "Зарегистрировать");
        assertEquals("Пользователь 'client2' был успешно зарегистрирован в КЦМР!", nextDialog());
        assertEquals("Да", table().getValueAt(row("client2", ""), IN_KISC_IDX));
        // the birth date chosen on the form reaches the server's record of the registration
        String record = Files.readAllLines(new File(System.getProperty("user.dir"), CertAuthority.STATE_FILE).toPath()).stream()
                .filter(line -> line.startsWith("kisc\tclient2\t")).findFirst().get();
        // The record's last tab-separated field must equal the form's chosen birth date in
        // milliseconds.
        assertTrue(record.endsWith("\t" + ((KiscRegisterForm) register).birthDate.getDate().getTime()));
    }

    @Test
    public void issueGivesA14DayCertificate() throws Exception {
        int row = issue(false);
        // a login that makes no valid store name: the name is to be mended before an issue
        Container form = (Container) new UserForm(table().getUserAt(row).toBuilder().setTsLogin("client.1").build(), null,
                UserForm.Tab.ISSUE_CERT, connector).getSelectedComponent();
        // Only the password fields are typed; the store name is left as the form fills it from the
        // invalid login.
        find(form, JPasswordField.class).forEach(field -> type(field, PASS));
        assertFalse(enabled(form, "Временный"));
    }

    @Test
    public void issueGivesAOneYearCertificateOnTheToken() throws Exception {
        // issue itself checks the dialog, the active status and that the new store opens.
        issue(true);
    }

    @Test
    public void reissueSavesTheManagersPermanentProfileAndEndsForANewLogin() throws Exception {
        assertEquals("Постоянный сертификат успешно выпущен. Заново войдите в Менеджер сертификатов под новым ключом.", reissue());
        // Status 0 is the exit the program requests after a reissue.
        assertEquals(Integer.valueOf(0), exitStatus);
        // Read from the properties file that logIn pointed into this test's folder.
        TumarProfile saved = CertManagerTool.loadLastProfile();
        saved.setPass(PASS);
        CryptoHelper.checkProfile(saved, false);
        assertEquals("USER_manager", saved.getProfile());
        // More than 300 days left shows a long-term certificate was issued, not another 14-day
        // one.
        assertTrue(saved.getExpirationTime() > System.currentTimeMillis() + 300 * MainForm.MILIS_IN_DAY);
    }

    @Test
    public void reissueWantsTheSamePasswordRetyped() throws Exception {
        Container form = open("manager", table().getCertAt(row("manager", "")), UserForm.Tab.ISSUE_CERT);
        // The repeat differs from the password by one character.
        fill(form, "USER_manager", PASS, PASS + "x");
        assertFalse(enabled(form, "Постоянный"));
    }

    @Test
    public void revokeMarksTheCertificateRevoked() throws Exception {
        int row = issue(false);
        Cert cert = table().getCertAt(row);
        // a certificate the server answers it did not revoke stays offered for another try
        CertRevokeForm refused = (CertRevokeForm) open("client1", cert, UserForm.Tab.REVOKE_CERT);
        // The answer is fed straight to the form without any request, to show how it handles
        // revoked set to false.
        refused.onMessageReceived(CertRevokeResult.newBuilder().setSerial(cert.getSerial()).setRevoked(false).build(),
                ClientRequestType.REVOKE_CERTIFICATE, Status.OK, "client1", "");
        assertEquals("Не удалось отозвать сертификат '" + cert.getSerial().substring(0, 5) + "...' для пользователя 'client1'!", nextDialog());
        // The certificate is still offered in the choice after the refusal.
        assertEquals(1, find(refused, JComboBox.class).get(0).getItemCount());
        // A newly opened form makes the real revoke through the server.
        click(open("client1", cert, UserForm.Tab.REVOKE_CERT), "Отозвать");
        assertEquals("Cертификат '" + cert.getSerial().substring(0, 5) + "...' для пользователя 'client1' был отозван.", nextDialog());
        assertTrue(String.valueOf(table().getValueAt(row, CERT_STATUS_IDX)).startsWith("Отозван "));
        // with none left to revoke the button sends nothing
        await(() -> find(refused, JComboBox.class).get(0).getItemCount() == 0);
        click(refused, "Отозвать");
        // the installed certificate opens on the revoke tab
        assertTrue(open("client1", cert, UserForm.Tab.INSTALLED) instanceof CertRevokeForm);
    }

    @Test
    public void anEmbeddedLoginFormSwitchesItsTabs() {
        // A LoginForm made with the connector holds a tabbed pane; selecting its second tab must
        // take effect.
        JTabbedPane tabs = find(new LoginForm(connector), JTabbedPane.class).get(0);
        tabs.setSelectedIndex(1);
        assertEquals(1, tabs.getSelectedIndex());
    }

    @Test
    public void theConnectorLogsInAgainAfterItClosed() throws Exception {
        connector.closeConnections();
        // Cleared so the await at the end is satisfied only by the form the new list builds.
        mainForm = null;
        // the server lets the manager in once it has seen the first session end
        await(() -> {
            try {
                // Each refused attempt returns false, and await tries again.
                connector.connect("manager", "", managerProfile);
                return true;
            } catch (ConnectorException e) {
                return false;
            }
        });
        // The answer still comes back through onMessageReceived, showing the reopened connector
        // delivers to its listeners.
        connector.sendMessage(ClientRequestType.LIST_USERS);
        await(() -> mainForm != null);
    }

    @Test
    public void aRequestThatCannotBeSignedIsShownAsAnError() throws Exception {
        // A profile whose store does not exist, so signing the request fails.
        TumarProfile missing = new TumarProfile("missing", "1");
        missing.setPass("Missing1");
        CertManagerTool.setProfile(missing);
        set("signHelper", null);
        connector.sendMessage(ClientRequestType.LIST_USERS);
        assertEquals("Sign error", nextDialog());
    }

    @Test
    public void loginErrorsComeBackAsTheClientsMessages() throws Exception {
        Lang lang = Lang.getInstance();
        // In order: an unknown login, a client without manager rights, the manager already online
        // from logIn, and a serial the store does not hold.
        assertEquals(lang.getString("err_user_notfound"), loginError("nobody", managerProfile));
        assertEquals(lang.getString("err_cc_insufficient_rights"), loginError("client1", managerProfile));
        assertEquals(lang.getString("err_user_online"), loginError("manager", managerProfile));
        assertEquals(lang.getString("err_cc_certificate_not_found"), loginError("manager", new TumarProfile("manager", "0badc0de")));
        // the permanent certificate is the manager's, but the login is signed with the 14-day key
        reissue();
        // The profile the reissue saved as the current one.
        TumarProfile permanent = CertManagerTool.getProfile();
        // Ends this test's own session, after which await retries until the answer becomes the
        // sign error.
        connector.closeConnections();
        await(() -> lang.getString("err_user_sign_error").equals(loginError("manager", permanent)));
    }

    /** The message a login shows, or null when it logs in. */
    private String loginError(String login, TumarProfile profile) throws Exception {
        try {
            // Each call uses a connector of its own, separate from the test's session.
            new Connector("127.0.0.1", server.getPort()).connect(login, "", profile);
            return null;
        } catch (ConnectorException e) {
            // The message shown to the user, compared with the Lang texts by the callers.
            return e.getUserMessage();
        }
    }
}
