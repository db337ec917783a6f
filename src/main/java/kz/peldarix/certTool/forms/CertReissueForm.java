/*
 * Builds the Swing panel a manager or client uses to issue a permanent certificate for one user,
 * and handles the server's answer. A click runs the whole chain: check for or create a Tumar
 * profile, generate a GOST key pair, sign the open key, and send an ISSUE request through the
 * Connector. The reply arrives later through the listener methods, which save the certificate into
 * the profile and register it with CertManagerTool. personDn and the profile and password fields
 * are shared state, read at click time and again when the reply arrives.
 */
package kz.peldarix.certTool.forms;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import kz.gamma.jce.provider.GammaTechProvider;
import kz.gamma.tumarcsp.LibraryWrapper;
import kz.gamma.tumarcsp.ProfileParams;
import kz.gamma.tumarcsp.TumarCspFunctions;
import kz.peldarix.cert.server.messages.proto.Certificates;
import kz.peldarix.certTool.CertManagerTool;
import kz.peldarix.certTool.TumarProfile;
import kz.peldarix.certTool.core.Connector;
import kz.peldarix.certTool.validation.PassRetypeVerifier;
import kz.peldarix.certTool.validation.RegexpVerifier;
import kz.peldarix.certTool.validation.Validator;
import kz.peldarix.crypto.lib.CertificateHelper;
import kz.peldarix.crypto.lib.SignHelper;
import kz.peldarix.crypto.lib.exception.CryptoException;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

/**
 * The panel registers itself with the connector as a listener, so server replies reach it through
 * matchType, matchUser and onMessageReceived rather than as return values of sendReqCertRequest.
 */
public class CertReissueForm extends JPanel implements Connector.MessageListener {
    public static final Logger log = Logger.getLogger(CertReissueForm.class);

    /**
     * Directory handed to createProfile: the "key" subfolder of the JVM working directory, fixed
     * when the class loads.
     */
    public static final String DEFAULT_STORE_HOME = System.getProperty("user.dir") + File.separator + "key";
    public static final String HDD_PATH_PREFIX = "profile://";
    public static final String JAVA_TOKEN_PATH_PREFIX = "javatoken://";

    public static final String JAVA_TOKEN_NAME = "JavaToken";
    /**
     * The combo listener compares the selected index against this, so reordering STORAGE_TYPES
     * changes which choice restores the typed profile name.
     */
    public static final int HDD_INDEX = 0;
    public static final String[] STORAGE_TYPES = new String[]{"Жесткий диск", "Javatoken"};
    public static final String WARN_MESSAGE = "Сюда можно вводить только буквы!";
    public static final char sep = File.separatorChar;

    /**
     * Holds every Validator registered through addValidator, in order; the valid-callback scans
     * the whole list, so the button reflects all fields at once.
     */
    private List<Validator> validators = new ArrayList<>();

    private JButton reissueBtn;
    /**
     * Holds the name typed before switching to Javatoken, restored when the hard disk is chosen
     * again; it starts empty, so choosing the hard disk before ever choosing Javatoken blanks the
     * field.
     */
    private String oldProfile = "";
    /**
     * Holds the result of the last validation scan, written by the validator callbacks together
     * with the button state.
     */
    private boolean allValid = false;

    private Connector connector;

    private JTextField profileField;
    private JPasswordField passField;
    private JLabel statusLabel;

    private Certificates.User user;
    private String tsLogin;
    /**
     * Subject DN used for key generation; it starts as the user's KISC DN and is replaced when an
     * OK ADD_USER reply arrives for this login.
     */
    private String personDn;

    public CertReissueForm(Certificates.User user, Connector connector) {
        super(new MigLayout("", "30[right]rel[]5[]30", ""));

        this.connector = connector;
        connector.addListener(this);

        setBackground(Color.WHITE);

        this.user = user;
        this.tsLogin = user.getTsLogin();
        this.personDn = user.getKiscDn();

        JLabel label = new JLabel("Выпуск постоянного сертификата");
        Font labelFont = new Font("Sans", Font.PLAIN, 18);
        label.setFont(labelFont);
        add(label, "north, gapx 10, gapy 5");

        add(new JLabel("Клиент"), "gap 10, gapy 20");
        JTextField clientField = new JTextField(tsLogin, 10);
        clientField.setEnabled(false);
        add(clientField, "wrap para");

        add(new JLabel("Носитель данных"), "gap 10");
        JComboBox storageType = new JComboBox(STORAGE_TYPES);
        add(storageType, "wrap");

        add(new JLabel("Имя хранилища"), "gap 10");
        profileField = new JTextField("USER_" + user.getTsLogin(), 10);
        add(profileField, "wrap");
        // addValidator installs validators as key listeners, so text set in code, such as by the
        // combo listener, is not rechecked until the user types.
        addValidator(profileField, new Validator(profileField)
                .add(new RegexpVerifier("[a-zA-Z0-9\\_\\-]+"), WARN_MESSAGE));

        add(new JLabel("Пароль"), "gap 10");
        passField = new JPasswordField("", 10);
        add(passField, "wrap");
        addValidator(passField, new Validator(passField)
                .add(new RegexpVerifier("[a-zA-Z0-9\\_\\-]+"), WARN_MESSAGE));

        add(new JLabel("Пароль еще раз"), "gap 10");
        JPasswordField repassField = new JPasswordField("", 10);
        add(repassField, "wrap");

        // The retype field carries two checks, each with its own message: the same character
        // pattern and a match against passField.
        addValidator(repassField, new Validator(repassField)
                .add(new RegexpVerifier("[a-zA-Z0-9\\_\\-]+"), WARN_MESSAGE)
                .add(new PassRetypeVerifier(passField), "Пароли не совпадают"));

        add(new JLabel("Выпустить сертификат"), "gapy 20");
        reissueBtn = new JButton("Постоянный");
        reissueBtn.setToolTipText("Выпустить постоянный (1 год) сертификат");
        add(reissueBtn, "cell 1 6, wrap");
        // Starts disabled; only the validator listener enables it, once every registered validator
        // is non-empty and valid.
        reissueBtn.setEnabled(false);

        storageType.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // For the hard disk, the saved name comes back; for any other choice, the current
                // name is saved and JAVA_TOKEN_NAME shown. Example: typed USER_bob, choose
                // Javatoken → field shows JavaToken, oldProfile = USER_bob; choose hard disk →
                // USER_bob returns.
                if (((JComboBox) evt.getSource()).getSelectedIndex() == HDD_INDEX) {
                    profileField.setText(oldProfile);
                } else {
                    oldProfile = profileField.getText();
                    profileField.setText(JAVA_TOKEN_NAME);
                }
            }
        });
        reissueBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                String profile = profileField.getText();
                char[] pass = passField.getPassword();
                // Any failure to open the profile, including a wrong password, counts as missing
                // and creates a new file profile under DEFAULT_STORE_HOME; if it opens, the user
                // must confirm reuse or the click is abandoned.
                if (!checkProfileExists(profile, pass)) {
                    createProfile(profile, pass, DEFAULT_STORE_HOME);
                } else {
                    if (!showInfoDialog(CertReissueForm.this, "Профиль с таким именем уже существует на данном компьютере, использовать его?", "Менеджер сертификатов")) {
                        return;
                    }
                }
                // statusLabel is assigned further down the constructor, but listeners only run
                // after construction, so it is set by the time a click arrives.
                statusLabel.setText("Генерируется ключ...");
                // Always asks for the one-year key and uses personDn as it stands now, which an
                // earlier ADD_USER reply may have changed.
                byte[] openkey = generateGostKeyPair(personDn, profile, pass, true);
                if (openkey != null) {
                    statusLabel.setText("Отправляется запрc на выпуск постоянного сертификата...");
                    // Disabled while the request is in flight; in this file only the validator
                    // listener turns it back on, on a later keystroke.
                    reissueBtn.setEnabled(false);
                    sendReqCertRequest(tsLogin, openkey);
                } else {
                    MsgDialog.viewDialog("Ошибка во время генерации ключа!", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        statusLabel = new JLabel("");
        add(statusLabel, "gapy 30, span 2");

        add(new JLabel(), "");
    }

    /**
     * Returns true only for Yes; closing the dialog gives CLOSED_OPTION, which counts as No.
     */
    private boolean showInfoDialog(JComponent parent, String msg, String title) {
        return JOptionPane.showOptionDialog(parent, new JLabel(msg),
                title,
                JOptionPane.YES_NO_OPTION,
                JOptionPane.INFORMATION_MESSAGE, null, null, null) == JOptionPane.YES_OPTION;
    }


    /**
     * Wires one validator to its field: key events drive validation, and the callbacks keep
     * reissueBtn in step with all validators, not just the one that fired.
     */
    private void addValidator(final JComponent comp, Validator validator) {
        comp.addKeyListener(validator);
        validator.addListener(new Validator.ValidListener() {
            @Override
            public void onFieldIsValid(JComponent c) {
                boolean v = true;
                // The scan stops at the first validator that is empty or invalid and disables the
                // button. Example: password valid but retype still empty → button stays off.
                for (Validator val : validators) {
                    if (val.isEmpty() || !val.isValid()) {
                        // if any of the fields are invalid - break all
                        v = false;
                        reissueBtn.setEnabled(false);
                        break;
                    }
                }
                // Assignment, not comparison: stores the scan result in allValid and enables the
                // button when it is true.
                if (allValid = v) {
                    reissueBtn.setEnabled(true);
                }
            }

            @Override
            public void onFieldIsInvalid(JComponent c) {
                allValid = false;
                reissueBtn.setEnabled(false);
            }

            @Override
            public void onFieldIsEmpty(JComponent c) {
                allValid = false;
                reissueBtn.setEnabled(false);
            }
        });
        // Appended after its listener is attached; the button can turn on only when every field
        // registered so far passes.
        validators.add(validator);
    }

    /**
     * Opens a CSP context, creates a file-based profile in storagePath with the given password,
     * then releases the context; the result string is only logged and not returned to the caller.
     */
    public static void createProfile(String profile, char[] passChars, String storagePath) {
        String password = new String(passChars);
        // The trimmed, normalised name is passed to cpCreateProfile as both the first and the
        // third argument.
        profile = ProfileParams.getProfileName(profile.trim(), false);
        // context flags 0xF0000000
        Number hProv = TumarCspFunctions.cpAcquireContext("", -268435456, LibraryWrapper.PV_TABLE);
        String result = TumarCspFunctions.cpCreateProfile(profile, "file", profile, password, storagePath, "bin", 41029, 43578, hProv);
        TumarCspFunctions.cpReleaseContext(hProv, 0);
        log.debug("Profile creation result: " + result);
    }

    /**
     * Reports the profile as existing when the GAMMA "GKS" key store loads from the profile name
     * with this password and lists its aliases; any exception gives false.
     */
    private static boolean checkProfileExists(String profile, char[] passChars) {
        try {
            // Security.addProvider adds nothing and returns -1 when a provider of the same name is
            // already installed, so repeated calls leave one registration.
            Security.addProvider(new GammaTechProvider());
            KeyStore store = KeyStore.getInstance("GKS", "GAMMA");
            // The stream holds the bytes of the profile name in the platform default charset, not
            // key data.
            store.load(new ByteArrayInputStream(profile.getBytes()), passChars);
            store.aliases();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Generates a GOST key pair in the given profile.
     *
     * @param personDn  subject DN of the key owner
     * @param profile   profile to store the key in
     * @param passChars profile password
     * @param permanent one-year key if true, two-week key otherwise
     * @return the open key as byte[], or null on failure
     */
    private static byte[] generateGostKeyPair(String personDn, String profile, char[] passChars, boolean permanent) {
        log.debug("Generating gost key pair for profle '" + profile + "', personDn = " + personDn);
        // Any exception is logged and becomes null, which the click handler reports as a
        // key-generation error.
        try {
            if (permanent) {
                return SignHelper.generateGOSTOneYearKeyPair(personDn, profile, passChars);
            } else {
                return SignHelper.generateGostTwoWeekKeyPair(personDn, profile, passChars);
            }
        } catch (Exception e) {
            log.error(e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Signs the open key with the application's sign helper and sends an ISSUE request tagged
     * REQUEST_CERTIFICATE; the answer comes back later through onMessageReceived. If signing
     * fails, the user sees an error and nothing is sent.
     */
    public void sendReqCertRequest(String login, byte[] openKey) {
        log.debug("Building certificate issue request...");
        byte[] signed;
        try {
            signed = CertManagerTool.getSignHelper().sign(openKey);
        } catch (Exception e) {
            log.error(e);
            MsgDialog.viewDialog("Не получилось подписать ключ!", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // ByteString.copyFrom copies the arrays, so the built message no longer depends on openKey
        // or signed.
        connector.sendMessage(Certificates.CertIssueRequest.newBuilder()
                .setType(Certificates.CertIssueRequest.Type.ISSUE)
                .setTsLogin(login)
                .setOpenKey(ByteString.copyFrom(openKey))
                .setOpenKeySigned(ByteString.copyFrom(signed))
                .build(), Certificates.ClientRequestType.REQUEST_CERTIFICATE);
    }


    @Override
    public boolean matchType(Certificates.ClientRequestType type) {
        // Lets through only replies to user registration and certificate requests; matchUser
        // narrows them further to this form's login.
        return type == Certificates.ClientRequestType.ADD_USER ||
                type == Certificates.ClientRequestType.REQUEST_CERTIFICATE;
    }

    @Override
    public boolean matchUser(String user) {
        return tsLogin.equals(user);
    }

    @Override
    public void onMessageReceived(MessageLite message, Certificates.ClientRequestType type, Certificates.Status status, String user, String erMessage) {
        // The message is cast to CertIssueResult whatever the status, so this branch expects that
        // message type for error replies too.
        if (type == Certificates.ClientRequestType.REQUEST_CERTIFICATE) {
            statusLabel.setText("");
            Certificates.CertIssueResult result = (Certificates.CertIssueResult) message;
            if (status == Certificates.Status.OK) {
                log.info("Got result message: " + status);
                Certificates.Cert cert = result.getCertData();
                byte[] certData = cert.getCertData().toByteArray();
                // Profile name and password are read again at reply time, so edits made while
                // waiting change where the certificate is saved.
                String profile = profileField.getText();
                char[] pass = passField.getPassword();
                try {
                    // The certificate serial becomes the store alias; a failure here returns
                    // before the profile is registered.
                    saveCertInStore(certData, cert.getSerial(), profile, pass);
                } catch (Exception e) {
                    MsgDialog.viewDialog("Не удалось сохранить сертификат в хранилище!", JOptionPane.ERROR_MESSAGE);
                    log.error(e);
                    return;
                }
                // If parsing fails, expiry stays 0 and the profile is still registered with that
                // value.
                long expired = 0;
                try {
                    X509Certificate x509 = CertificateHelper.createCertificate(certData);
                    expired = x509.getNotAfter().getTime();
                } catch (CryptoException e) {
                    e.printStackTrace();
                }
                TumarProfile newProfile = new TumarProfile(profile, cert.getSerial());
                newProfile.setExpirationTime(expired);
                CertManagerTool.setProfile(newProfile);
                String mesText;
                // Only clients also get the Strade configuration pointed at the new profile;
                // others are told to log in again with the new key.
                if (this.user.getRole() == Certificates.User.Role.CLIENT) {
                    CertManagerTool.updateStradeConfig(newProfile);
                    mesText = "Постоянный сертификат успешно выпущен. Нажмите 'Ok' и откройте Strade.";
                } else {
                    mesText = "Постоянный сертификат успешно выпущен. Заново войдите в Менеджер сертификатов под новым ключом.";
                }
                // viewDialog returns false for OK, which exits the application.
                if (!MsgDialog.viewDialog(mesText, JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE))
                    System.exit(0);
            } else {
                log.error("Got server error, status: " + status);
                // Known error statuses get specific messages; any other status is shown by name.
                switch (status) {
                    case ERROR_VERIFICATION:
                        MsgDialog.viewDialog("Неверная подпись запроса.", JOptionPane.ERROR_MESSAGE);
                        break;
                    case ERROR_CERT_USER_NOT_FOUND:
                        MsgDialog.viewDialog("Пользователь не найден на сервере.", JOptionPane.ERROR_MESSAGE);
                        break;
                    case ERROR_IN_KISC_WS:
                        MsgDialog.viewDialog("Возникла ошибка на стороне УЦ КЦМР", JOptionPane.ERROR_MESSAGE);
                        break;
                    case ERROR_WRONG_USER_RIGHTS:
                        MsgDialog.viewDialog("У менеджера нет прав на выпуск сертификатов для данного пользователя.", JOptionPane.ERROR_MESSAGE);
                        break;
                    default:
                        MsgDialog.viewDialog("Возникла ошибка сервера: " + status, JOptionPane.ERROR_MESSAGE);
                        break;
                }
            }
        } else if (type == Certificates.ClientRequestType.ADD_USER) {
            // Only an OK status updates personDn; failed registrations are logged nowhere and
            // leave it unchanged.
            Certificates.KiscUserResult res = (Certificates.KiscUserResult) message;
            if (status == Certificates.Status.OK) {
                log.debug("User registered, setting personDn to: " + res.getPersonDn());
                this.personDn = res.getPersonDn();
            }
        }
    }

    /**
     * Logs before saving, so the message appears even when saving throws; the serial is passed
     * through as the alias.
     */
    private static void saveCertInStore(byte[] certData, String serial, String profile, char[] passChars) throws IOException, CryptoException {
        log.debug("Certificate saved in base with alias: " + serial);
        CertificateHelper.saveCertificate(certData, profile, passChars, serial);
    }
}
