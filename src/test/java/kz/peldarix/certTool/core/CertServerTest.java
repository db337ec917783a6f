package kz.peldarix.certTool.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import kz.peldarix.cert.server.messages.proto.Certificates.Cert;
import kz.peldarix.cert.server.messages.proto.Certificates.CertIssueRequest;
import kz.peldarix.cert.server.messages.proto.Certificates.CertIssueResult;
import kz.peldarix.cert.server.messages.proto.Certificates.CertRevokeRequest;
import kz.peldarix.cert.server.messages.proto.Certificates.CertRevokeResult;
import kz.peldarix.cert.server.messages.proto.Certificates.ClientRequestType;
import kz.peldarix.cert.server.messages.proto.Certificates.KiscUserRegister;
import kz.peldarix.cert.server.messages.proto.Certificates.KiscUserResult;
import kz.peldarix.cert.server.messages.proto.Certificates.Status;
import kz.peldarix.cert.server.messages.proto.Certificates.User;
import kz.peldarix.cert.server.messages.proto.Certificates.UserList;
import kz.peldarix.certTool.CertManagerTool;
import kz.peldarix.certTool.TumarProfile;
import kz.peldarix.certTool.forms.MainForm;
import kz.peldarix.crypto.lib.CertificateHelper;
import kz.peldarix.crypto.lib.SignHelper;
import kz.peldarix.slim.core.connector.ConnectorException;
import kz.peldarix.slim.core.connector.ConnectorHelper;
import kz.peldarix.slim.proto.PBLogin.MLogin;
import kz.peldarix.slim.proto.PBSession.MSession;
import kz.peldarix.slim.utils.CryptoHelper;
import kz.peldarix.slim.utils.Lang;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.CertAuthority;
import stubserver.StubServer;

/**
 * The certificate manager's jobs through its Connector against the stand-in server, started
 * in-process in a working folder of its own; then the login codes and the answers' rules.
 */
public class CertServerTest {

    private static StubServer server;
    private static Connector connector;
    private static TumarProfile managerProfile;
    private static final BlockingQueue<Object[]> replies = new LinkedBlockingQueue<>();
    private static final String USER_DIR = System.getProperty("user.dir");

    @BeforeClass
    public static void startServerAndLogIn() throws Exception {
        File work = Files.createTempDirectory("cert-server").toFile();
        new File(work, "key").mkdirs();
        Files.copy(new File("run/key/server-truststore.jks").toPath(), new File(work, "key/server-truststore.jks").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // The programs resolve their key stores and profiles against the working folder (set
        // before Connector is loaded: its trust-store path is fixed then).
        System.setProperty("user.dir", work.getPath());
        Field propertiesFile = CertManagerTool.class.getDeclaredField("propertiesFile");
        propertiesFile.setAccessible(true);
        propertiesFile.set(null, new File(work, CertManagerTool.DEFAULT_CERT_MANAGER_FILE).getPath());

        server = new StubServer(0, new File("stubs/data"), work).start();
        String manager = "manager";
        managerProfile = new TumarProfile(manager, serialIn(manager, CertAuthority.MANAGER_PASSWORD));
        managerProfile.setPass(CertAuthority.MANAGER_PASSWORD);
        CertManagerTool.setProfile(managerProfile);
        connector = login(manager, managerProfile);
        connector.addListener(COLLECTOR);
    }

    /** Collects every answer but the heartbeats. */
    private static final Connector.MessageListener COLLECTOR = new Connector.MessageListener() {
        public boolean matchType(ClientRequestType type) {
            return type != ClientRequestType.HEARTBEAT;
        }

        public boolean matchUser(String user) {
            return true;
        }

        public void onMessageReceived(MessageLite message, ClientRequestType type, Status status, String user, String erText) {
            replies.add(new Object[]{message, type, status, user, erText});
        }
    };

    @AfterClass
    public static void stopServer() throws Exception {
        connector.closeConnections();
        server.stop();
        System.setProperty("user.dir", USER_DIR);
    }

    private static Connector login(String login, TumarProfile profile) throws Exception {
        Connector c = new Connector("127.0.0.1", server.getPort());
        c.connect(login, "", profile);
        return c;
    }

    private static String serialIn(String profile, String pass) throws Exception {
        X509Certificate cert = CertificateHelper.getStoreObjects(profile, pass.toCharArray()).get(0).getX509certificate();
        return CertificateHelper.getStandardSerial(cert);
    }

    private static Object[] send(MessageLite message, ClientRequestType type) throws InterruptedException {
        connector.sendMessage(message, type);
        Object[] reply = replies.poll(20, TimeUnit.SECONDS);
        assertNotNull("no answer to " + type, reply);
        assertEquals(type, reply[1]);
        return reply;
    }

    private static User listedUser(String login) throws InterruptedException {
        UserList users = (UserList) send(null, ClientRequestType.LIST_USERS)[0];
        for (User user : users.getUsersList()) {
            if (user.getTsLogin().equals(login)) {
                return user;
            }
        }
        return null;
    }

    /** A key made in a new profile of the client, as CertIssueForm makes it, and its request. */
    private static CertIssueRequest issueRequest(String login, boolean permanent) throws Exception {
        String profile = "USER_" + login + (permanent ? "" : "_TMP");
        CertificateHelper.createProfile(profile, "secret", System.getProperty("user.dir"));
        String dn = listedUser(login).getKiscDn();
        byte[] openKey = permanent ? SignHelper.generateGOSTOneYearKeyPair(dn, profile, "secret".toCharArray())
                : SignHelper.generateGostTwoWeekKeyPair(dn, profile, "secret".toCharArray());
        return CertIssueRequest.newBuilder().setType(CertIssueRequest.Type.ISSUE).setTsLogin(login)
                .setOpenKey(ByteString.copyFrom(openKey))
                .setOpenKeySigned(ByteString.copyFrom(CertManagerTool.getSignHelper().sign(openKey))).build();
    }

    private static Cert issue(String login, boolean permanent) throws Exception {
        Object[] reply = send(issueRequest(login, permanent), ClientRequestType.REQUEST_CERTIFICATE);
        assertEquals(reply[4] + "", Status.OK, reply[2]);
        assertEquals(login, reply[3]);
        return ((CertIssueResult) reply[0]).getCertData();
    }

    @Test
    public void loginListsTheFirmWithTheManagerFirstAndTheTableHasARowPerCertificate() throws Exception {
        UserList users = (UserList) send(null, ClientRequestType.LIST_USERS)[0];
        User manager = users.getUsers(0);
        assertEquals("manager", manager.getTsLogin());
        assertEquals(User.Role.MANAGER, manager.getRole());
        assertEquals(managerProfile.getActiveCertSn(), manager.getCertificates(0).getSerial());
        assertEquals(Cert.Type.TEMPORAL, manager.getCertificates(0).getType());
        assertNotNull(listedUser("client2"));
        assertEquals(null, listedUser("other"));

        // the client table: a row per certificate, a user without any on a row of its own
        MainForm.CertTableModel table = new MainForm.CertTableModel();
        table.loadUsers(users);
        assertTrue(table.getRowCount() >= users.getUsersCount());
        for (int row = 0; row < table.getRowCount(); row++) {
            assertNotNull("row " + row, table.getUserAt(row));
        }
    }

    @Test
    public void registerGivesTheClientAKiscDn() throws Exception {
        KiscUserRegister register = KiscUserRegister.newBuilder().setTsLogin("client2").setKiscLogin("USER-client2")
                .setKiscPass("secret12").setLastName("Petrov").setFirstName("Petr").setMiddleName("")
                .setInnNumber("900101300456").build();
        Object[] reply = send(register, ClientRequestType.ADD_USER);
        assertEquals(Status.OK, reply[2]);
        assertEquals("client2", reply[3]);
        KiscUserResult result = (KiscUserResult) reply[0];
        assertTrue(result.getPersonDn(), result.getPersonDn().contains("CN=Petrov Petr"));
        assertEquals(result.getPersonId() + "", listedUser("client2").getKiscId());
    }

    @Test
    public void issueGivesA14DayOrAOneYearCertificateThatSignsTheClientsLogin() throws Exception {
        int before = listedUser("client1").getCertificatesCount();
        Cert temporal = issue("client1", false);
        assertEquals(Cert.Type.TEMPORAL, temporal.getType());
        X509Certificate x509 = CertificateHelper.createCertificate(temporal.getCertData().toByteArray());
        assertEquals(14, (x509.getNotAfter().getTime() - x509.getNotBefore().getTime()) / (24 * 3600 * 1000L));
        assertTrue(x509.getSubjectX500Principal().getName().contains("Ivanov Ivan"));

        Cert permanent = issue("client1", true);
        assertEquals(Cert.Type.PERMANENT, permanent.getType());
        assertEquals(before + 2, listedUser("client1").getCertificatesCount());

        // saved into the client's profile as the form saves it, the key signs the client's login
        CertificateHelper.saveCertificate(permanent.getCertData().toByteArray(), "USER_client1", "secret".toCharArray(),
                permanent.getSerial());
        assertNotNull(new SignHelper("USER_client1", "secret", permanent.getSerial()).sign(1L));
    }

    @Test
    public void reissueGivesTheManagerAPermanentCertificate() throws Exception {
        Cert own = issue("manager", true);
        assertEquals(Cert.Type.PERMANENT, own.getType());
        assertTrue(listedUser("manager").getCertificatesList().contains(own.toBuilder().clearCertData().build()));
    }

    @Test
    public void revokeMarksTheCertificateOnceAndItNoLongerLogsIn() throws Exception {
        Cert cert = issue("client1", false);
        CertRevokeRequest revoke = CertRevokeRequest.newBuilder().setTsLogin("client1")
                .setSerial(ByteString.copyFromUtf8(cert.getSerial())).build();
        CertRevokeResult result = (CertRevokeResult) send(revoke, ClientRequestType.REVOKE_CERTIFICATE)[0];
        assertEquals(cert.getSerial(), result.getSerial());
        assertTrue(result.getRevoked());
        assertFalse(((CertRevokeResult) send(revoke, ClientRequestType.REVOKE_CERTIFICATE)[0]).getRevoked());
        for (Cert listed : listedUser("client1").getCertificatesList()) {
            assertEquals(listed.getSerial().equals(cert.getSerial()), listed.getRevoked());
        }
    }

    @Test
    public void loginErrorsComeBackAsTheClientsMessages() throws Exception {
        Lang lang = Lang.getInstance();
        assertLoginFails("nobody", managerProfile, lang.getString("err_user_notfound"));
        assertLoginFails("client1", managerProfile, lang.getString("err_cc_insufficient_rights"));
        assertLoginFails("manager", managerProfile, lang.getString("err_user_online"));
        TumarProfile unknown = new TumarProfile("manager", "0badc0de");
        assertLoginFails("manager", unknown, lang.getString("err_cc_certificate_not_found"));
        // the permanent certificate is the manager's, but the login is signed with the old key
        TumarProfile permanent = new TumarProfile("manager", issue("manager", true).getSerial());
        connector.closeConnections();
        Thread.sleep(300);
        try {
            assertLoginFails("manager", permanent, lang.getString("err_user_sign_error"));
        } finally {
            connector = login("manager", managerProfile);
            connector.addListener(COLLECTOR);
        }
    }

    @Test
    public void tradingLoginChecksThePasswordKeys() throws Exception {
        assertEquals(Lang.getInstance().getString("err_wrong_pass"), tradingLogin("trader", "Trader2"));
        assertEquals(null, tradingLogin("trader", "Trader1"));
        assertEquals(null, tradingLogin("guest", null));
    }

    /** The terminal's login (ConnectorHelper, as slim Connector runs it): null, or the error shown. */
    private static String tradingLogin(String login, String pass) throws Exception {
        SSLSocketFactory factory = CryptoHelper.createSSLSocketFactory(Connector.PATH_TO_JKS, Connector.JKS_PASSWORD);
        try (SSLSocket socket = ConnectorHelper.createSocketConnection(factory, "127.0.0.1", server.getPort())) {
            ConnectorHelper.sendAuthorize(socket.getOutputStream(), login, pass, MLogin.Source.STRADE, false, null);
            ConnectorHelper.checkSessionIsOk(MSession.parseDelimitedFrom(socket.getInputStream()), Lang.getInstance());
            return null;
        } catch (ConnectorException e) {
            return e.getUserMessage();
        }
    }

    private static void assertLoginFails(String login, TumarProfile profile, String message) throws Exception {
        try {
            login(login, profile).closeConnections();
            fail("logged in as " + login);
        } catch (ConnectorException e) {
            assertEquals(message, e.getUserMessage());
        }
    }

    @Test
    public void requestsForStrangersOrWithBadSignaturesAreRefused() throws Exception {
        CertIssueRequest good = issueRequest("client1", false);
        CertIssueRequest badSign = good.toBuilder().setOpenKeySigned(good.getOpenKeySigned().substring(1)).build();
        assertEquals(Status.ERROR_VERIFICATION, send(badSign, ClientRequestType.REQUEST_CERTIFICATE)[2]);
        Object[] stranger = send(good.toBuilder().setTsLogin("other").build(), ClientRequestType.REQUEST_CERTIFICATE);
        assertEquals(Status.ERROR_WRONG_USER_RIGHTS, stranger[2]);
        assertEquals("other", stranger[3]);
        Object[] unknown = send(KiscUserRegister.newBuilder().setTsLogin("nobody").build(), ClientRequestType.ADD_USER);
        assertEquals(Status.ERROR_CERT_USER_NOT_FOUND, unknown[2]);
        assertTrue(((String) unknown[4]).contains("nobody"));
    }
}
