/*
 * Starts a desktop certificate-management client. main loads the cert-manager and network
 * properties, sets up logging, restores the last used profile, checks the TumarCSP install, and
 * then opens a login form over a Connector. Static fields hold state shared with the forms: the
 * manager login, the current profile, a lazily built SignHelper and a processing state. The
 * cert-manager settings live in the in-memory config, and each change writes the whole set back to
 * propertiesFile, so main must set that path first. A listener on the connector handles the
 * user-list reply by opening either a user form for issuing a cert or the main form.
 */
package kz.peldarix.certTool;

import com.google.protobuf.MessageLite;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import kz.peldarix.cert.server.messages.proto.Certificates;
import kz.peldarix.certTool.core.Connector;
import kz.peldarix.certTool.forms.LoginForm;
import kz.peldarix.certTool.forms.MainForm;
import kz.peldarix.certTool.forms.MsgDialog;
import kz.peldarix.certTool.forms.UserForm;
import kz.peldarix.certTool.utils.TumarChecker;
import kz.peldarix.crypto.lib.SignHelper;
import kz.peldarix.crypto.lib.exception.CryptoException;
import kz.peldarix.slim.core.connector.ConnectorException;
import kz.peldarix.slim.ui.utils.StdOutLog;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class CertManagerTool {
    public static final String DEFAULT_CERT_MANAGER_FILE = "cert-manager.properties";
    public static final String DEFAULT_STRADE_CONF_FILE = "config.properties";
    public static final String DEFAULT_NET_CONFIG_FILE = "net-config.properties";
    /**
     * Used when the net config has no port entry; main turns the value into an int with
     * Integer.parseInt.
     */
    public static final String DEFAULT_PORT = "1572";
    public static final String PROP_IP = "strade.server.ip";
    public static final String PROP_PORT = "strade.server.port";
    public static final String PROP_LAST_USER = "last_user";
    public static final String PROP_PROFILE = "profile";
    public static final String PROP_CERT_SERIAL = "serial";
    public static final String PROP_EXPIRED = "expired";
    public static final String PROP_TUMAR_PATH = "tumar_path";
    /**
     * Used as the starting path for the Tumar install check when the config has no tumar_path
     * entry.
     */
    public static final String DEFAULT_TUMAR_PATH = "c:/Program Files/GammaTech/TumarCSP/lib/";

    private static final Logger log = Logger.getLogger(CertManagerTool.class);

    private static String managerLogin;
    /**
     * Built on the first getSignHelper call that finds a profile, then reused even if setProfile
     * later installs a different profile.
     */
    private static SignHelper signHelper;
    private static TumarProfile profile;

    /**
     * Set only in main; every write of config, from setProfile, setProperty or checkTumar,
     * overwrites this file.
     */
    private static String propertiesFile;
    private static Properties config = new Properties();
    /**
     * Read once in main for the server host and port and never written back.
     */
    private static Properties netConfig = new Properties();

    public static enum State {VOID, PROCESSING}
    /**
     * Starts as VOID and changes only through setState; nothing in this class reads it.
     */
    private static State state = State.VOID;

    public static String getManagerLogin() {
        return managerLogin;
    }

    public static void setManagerLogin(String managerLogin) {
        CertManagerTool.managerLogin = managerLogin;
    }

    public static void setState(State state) {
        CertManagerTool.state = state;
    }

    public static State getState() {
        return state;
    }

    public static TumarProfile getProfile() {
        return profile;
    }

    /**
     * A null argument is ignored, so the previous profile stays current. Otherwise the new profile
     * is also saved to the cert-manager file.
     */
    public static void setProfile(TumarProfile profile) {
        if (profile == null) {
            return;
        }
        CertManagerTool.profile = profile;
        updateCertConfig(profile);
    }

    /**
     * Properties rejects null values, so a profile with a null name or serial throws
     * NullPointerException here. The expiration is saved as a decimal string, for example "0" for
     * a profile whose expiration was never set. A failed write is only printed, and the in-memory
     * config keeps the new values.
     */
    public static void updateCertConfig(TumarProfile profile) {
        config.setProperty(PROP_PROFILE, profile.getProfile());
        config.setProperty(PROP_CERT_SERIAL, profile.getActiveCertSn());
        config.setProperty(PROP_EXPIRED, profile.getExpirationTime() + "");
        try {
            updateConfig(config, propertiesFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads config.properties fresh on every call and writes back the same three keys the
     * cert-manager file holds. If the read fails, it returns before writing, so a missing file is
     * not created.
     */
    public static void updateStradeConfig(TumarProfile profile) {
        Properties stradeConf = new Properties();
        try {
            loadConfig(stradeConf, DEFAULT_STRADE_CONF_FILE);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        stradeConf.setProperty(PROP_PROFILE, profile.getProfile());
        stradeConf.setProperty(PROP_CERT_SERIAL, profile.getActiveCertSn());
        stradeConf.setProperty(PROP_EXPIRED, profile.getExpirationTime() + "");
        try {
            updateConfig(stradeConf, DEFAULT_STRADE_CONF_FILE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getProperty(String prop) {
        return config.getProperty(prop);
    }

    public static String getProperty(String prop, String defaultValue) {
        return config.getProperty(prop, defaultValue);
    }

    /**
     * The in-memory value is kept even when writing the file fails.
     */
    public static void setProperty(String prop, String value) {
        config.setProperty(prop, value);
        try {
            updateConfig(config, propertiesFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return null if not found any of params profile | serial.
     */
    public static TumarProfile loadLastProfile() {
        // The password is not stored in the file, so a restored profile has a null pass. A missing
        // expired entry leaves the expiration at 0, and a non-numeric one makes Long.parseLong
        // throw NumberFormatException. Example: profile=p1 and serial=A1 with no expired entry
        // give a profile (p1, A1) that expires at 0.
        String profileName = config.getProperty(PROP_PROFILE);
        String certSerial = config.getProperty(PROP_CERT_SERIAL);
        String expiredStr = config.getProperty(PROP_EXPIRED);
        if (profileName != null && certSerial != null) {
            TumarProfile profile = new TumarProfile(profileName, certSerial);
            if (expiredStr != null) {
                profile.setExpirationTime(Long.parseLong(expiredStr));
            }
            return profile;
        }
        return null;
    }

    /**
     * Returns null while no profile is set. Once built, the helper keeps the profile name,
     * password and serial it was built with.
     */
    public static SignHelper getSignHelper() throws CryptoException, IOException {
        if (signHelper == null && profile != null) {
            signHelper = new SignHelper(profile.getProfile(), profile.getPass(), profile.getActiveCertSn());
        }
        return signHelper;
    }

    /**
     * Adds the file's entries to the given Properties without clearing existing keys. A missing
     * file raises an IOException to the caller, and the finally block closes the reader either
     * way.
     */
    private static void loadConfig(Properties properties, String propsFile) throws IOException {
        Reader reader = null;
        try {
            reader = new BufferedReader(new FileReader(propsFile));
            properties.load(reader);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * FileWriter truncates the file, so the stored content is exactly the given Properties. Keys
     * removed from memory disappear from the file.
     */
    private static void updateConfig(Properties properties, String propsFile) throws IOException {
        Writer writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(propsFile));
            properties.store(writer, "");
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The checks run in order (program path, Tumar install, OS compatibility), and the first
     * failure throws IllegalStateException. Nothing in main catches it, so startup ends before the
     * connector or any form is created. The install check shows no dialog of its own here.
     */
    private static void checkTumar() {
        String defaultPath = config.getProperty(PROP_TUMAR_PATH, DEFAULT_TUMAR_PATH);
        if (!TumarChecker.isCorrectPath()) {
            MsgDialog.viewDialog("Путь до приложения не " +
                    "должен содержать символ \'#\'!", JOptionPane.ERROR_MESSAGE);
            throw new IllegalStateException("Program path contains symbol '#'!");
        }
        if (!TumarChecker.checkTumarInstall(defaultPath, null)) {
            throw new IllegalStateException("Tumar CSP is not selected, exit");
        }
        if (!TumarChecker.isRelevantVersions()) {
            MsgDialog.viewDialog("Программное обеспечение TumarCSP не подходит " +
                    "для вашей Операционной системы!", JOptionPane.ERROR_MESSAGE);
            throw new IllegalStateException("Non Relevant Versions of TumarCSP and OS");
        }
        // The path found or chosen during the install check is saved only when it is not blank, so
        // the next start looks there first.
        String changedPath = TumarChecker.getTumarPath();
        if (changedPath != null && !"".equals(changedPath.trim())) {
            config.setProperty(PROP_TUMAR_PATH, changedPath);
            try {
                updateConfig(config, propertiesFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both properties files must load, or main returns after printing the error. This happens
     * before logging is configured, so that error goes to the plain console.
     */
    public static void main(String[] args) throws ConnectorException {
        propertiesFile = DEFAULT_CERT_MANAGER_FILE;

        try {
            loadConfig(config, propertiesFile);
            loadConfig(netConfig, DEFAULT_NET_CONFIG_FILE);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        DOMConfigurator.configure("cert-log4j.xml");
        // Printing below this point is routed into the log4j configuration loaded from
        // cert-log4j.xml.
        StdOutLog.tieSystemOutAndErrToLog();

        // A missing IP entry passes a null host to Connector. A non-numeric port makes parseInt
        // throw NumberFormatException out of main.
        String host = netConfig.getProperty(PROP_IP);
        String portStr = netConfig.getProperty(PROP_PORT, DEFAULT_PORT);
        int port = Integer.parseInt(portStr);
        // Restored before the Tumar check and before any reply can arrive, because the listener
        // below compares serials with this profile.
        profile = loadLastProfile();

        checkTumar();

        // create connector with host and port from the net config
        final Connector connector = new Connector(host, port);
        // add listener waiting listUsers reply message, shows Main form
        connector.addListener(new Connector.MessageListener() {
            // The listener reacts only to LIST_USERS replies, for any user name.
            @Override public boolean matchType(Certificates.ClientRequestType type) {
                return type == Certificates.ClientRequestType.LIST_USERS;
            }

            @Override
            public boolean matchUser(String user) {
                return true;
            }

            @Override
            public void onMessageReceived(MessageLite message, Certificates.ClientRequestType type,
                                          Certificates.Status status, String userName, String erMessage) {
                // Replies with any status other than OK are ignored without logging.
                if (status == Certificates.Status.OK) {
                    Certificates.UserList users = (Certificates.UserList) message;
                    log.info("Got list of " + users.getUsersCount() + " users, creating MainForm...");
                    // take the first user of the list as the user of the entered cert
                    if (users.getUsersCount() == 0) {
                        log.error("No users received!");
                        return;
                    }
                    // Only the first user in the list is checked; the other users are used only
                    // when the main form loads the whole list.
                    Certificates.User user = users.getUsers(0);
                    if (user.getCertificatesCount() == 0) {
                        log.error("No certs received!"); return;
                    }

                    Certificates.Cert found = null;
                    for (int i = 0; i < user.getCertificatesCount(); i++) {
                        Certificates.Cert cert = user.getCertificates(i);
                        // Reads the static profile at the time the reply arrives, so a profile
                        // must be set by then. The first certificate whose serial equals the
                        // active serial wins.
                        if (cert.getSerial().equals(profile.getActiveCertSn())) {
                            found = cert;
                            break;
                        }
                    }
                    if (found == null) {
                        log.error("No certs found with sent serial!"); return;
                    }

                    // A temporal cert opens the user form on the issue tab instead of the main
                    // form, and the main form is not shown.
                    if (found.getType() == Certificates.Cert.Type.TEMPORAL) {
                        new UserForm(user, found, UserForm.Tab.ISSUE_CERT, connector).showMe(true);
                        return;
                    }

                    MainForm mainForm = new MainForm(managerLogin, connector);
                    // The form is shown before the list is loaded into it.
                    mainForm.showMe();
                    mainForm.loadUserData(users);
                }
            }
        });
        // set window look & feel to default for current OS
        try {
            // If the system look and feel cannot be set, the error is printed and Swing keeps its
            // default.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // instead of Main form, which shows only on successful login and listUsers messages
        // LoginForm is displayed on execute
        new LoginForm(connector).showMe();
    }
}
