/*
 * Swing panel where a manager issues a certificate for one user. It collects a storage medium,
 * profile name, password (typed twice) and directory, and enables the two issue buttons only once
 * the validators pass. On a click it generates a GOST key pair into the profile, signs the open
 * key with the tool's sign helper and sends an issue request through the Connector. The panel is a
 * Connector listener, so the reply reaches onMessageReceived, which stores the returned
 * certificate in the profile then named in the fields. allValid, oldPath and oldProfile are shared
 * by the validator callbacks and the storage combo so switching media can restore earlier input
 * and button state.
 */
package kz.peldarix.certTool.forms;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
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
import kz.peldarix.certTool.core.Connector;
import kz.peldarix.certTool.validation.PassRetypeVerifier;
import kz.peldarix.certTool.validation.RegexpVerifier;
import kz.peldarix.certTool.validation.Validator;
import kz.peldarix.crypto.lib.CertificateHelper;
import kz.peldarix.crypto.lib.SignHelper;
import kz.peldarix.crypto.lib.exception.CryptoException;
import kz.peldarix.slim.resource.Resource;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

@SuppressWarnings({"SameParameterValue", "FieldCanBeLocal"})
public class CertIssueForm extends JPanel implements Connector.MessageListener {

    public static final Logger log = Logger.getLogger(CertIssueForm.class);

    public final static Icon FOLDER_ICON = Resource.getIcon("folder.png");

    public final static String HDD_PATH_PREFIX = "profile://";
    // Written into the path field while token storage is selected, replacing the directory the
    // user had typed.
    public static final String JAVA_TOKEN_PATH_PREFIX = "javatoken://";
    public final static String JAVA_TOKEN_NAME = "JavaToken";
    // Position of the disk entry in STORAGE_TYPES; every other combo index is handled as token
    // storage.
    public final static int HDD_INDEX = 0;
    public final static String[] STORAGE_TYPES = new String[] {
            "Жесткий диск",
            "Javatoken"
    };

    // Shared warning text for the three regexp checks on profile, password and password repeat.
    public static final String WARN_MESSAGE = "Сюда можно вводить только буквы!";


    public final static char sep = File.separatorChar;
    public final static String PROJECT_HOME = System.getProperty("user.dir");
    // Directory named "key" under the process working directory.
    public final static String storeHome = PROJECT_HOME + sep + "key";

    // Every validator registered through addValidator; the valid-field callback scans this whole
    // list, so a field only gates the buttons once it is added here.
    private List<Validator> validators = new ArrayList<Validator>();

    private JButton issue14dayBtn, issue1yearBtn;
    private JComboBox storageType;
    // Disk-mode profile name and path saved when token storage is chosen, so they can be put back
    // when the disk entry is selected again.
    private String oldPath = "", oldProfile = "";

    // Result of the last validator aggregate; the storage combo listener reads it to decide
    // whether switching media may enable buttons.
    private boolean allValid = false;

    private Connector connector;
    private JTextField profileField;
    private JTextField pathField;
    private JPasswordField passField;
    private JButton chooseFileBtn;
    private JLabel statusLabel;
    private String tsLogin;
    // Starts as the user's DN and can be replaced by an ADD_USER reply for the same login; each
    // later key generation uses the current value.
    private String personDn;

    @SuppressWarnings("unchecked")
    public CertIssueForm(Certificates.User user, Connector connector) {
        // Column spec: 30 px margin, right-aligned label column, a related gap, the field column,
        // 5 px, a third column, then a 30 px margin.
        super(new MigLayout("", "30[right]rel[]5[]30", ""));
        this.connector = connector;
        // After this call, replies accepted by matchType and matchUser are delivered to
        // onMessageReceived.
        connector.addListener(this);

        setBackground(Color.WHITE);

        this.tsLogin = user.getTsLogin();
        this.personDn = user.getKiscDn();

        JLabel label = new JLabel("Выпуск сертификата");
        Font labelFont = new Font("Sans", Font.PLAIN, 18);
        label.setFont(labelFont);
        add(label, "north, gapx 10, gapy 5");

        add(new JLabel("Клиент"), "gap 10, gapy 20");
        JTextField clientField = new JTextField(tsLogin, 10);
        clientField.setEnabled(false);
        add(clientField, "wrap para");

        add(new JLabel("Носитель данных"), "gap 10");
        storageType = new JComboBox(STORAGE_TYPES);
        add(storageType, "wrap");

        add(new JLabel("Имя хранилища"), "gap 10");
        // Default profile name built from the login, e.g. login "ivanov" gives "USER_ivanov_TMP",
        // which also fits the profile regexp.
        profileField = new JTextField("USER_"+user.getTsLogin()+"_TMP", 10);
        add(profileField, "wrap");
        // The regexp admits only ASCII letters, digits, underscore and hyphen.
        addValidator(profileField, new Validator(profileField).add(new RegexpVerifier("[a-zA-Z0-9\\_\\-]+"), WARN_MESSAGE));

        add(new JLabel("Пароль"), "gap 10");
        passField = new JPasswordField("", 10);
        add(passField, "wrap");
        addValidator(passField, new Validator(passField).add(new RegexpVerifier("[a-zA-Z0-9\\_\\-]+"), WARN_MESSAGE));

        add(new JLabel("Пароль еще раз"), "gap 10");
        JPasswordField repassField = new JPasswordField("", 10);
        add(repassField, "wrap");
        // The repeat field carries two checks: the same character regexp, then equality with the
        // first password field.
        addValidator(repassField, new Validator(repassField)
                .add(new RegexpVerifier("[a-zA-Z0-9\\_\\-]+"), WARN_MESSAGE)
                .add(new PassRetypeVerifier(passField), "Пароли не совпадают"));

        add(new JLabel("Путь к хранилищу"), "gap 10");
        pathField = new JTextField(PROJECT_HOME, 10);
        add(pathField, "");
        chooseFileBtn = new JButton(FOLDER_ICON);
        chooseFileBtn.setMaximumSize(new Dimension(24,24));
        // Places the folder button in column 1, row 5, the cell the path field flowed into, so the
        // two sit side by side.
        add(chooseFileBtn, "cell 1 5, wrap para");
        chooseFileBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                // The chooser opens at whatever the path field holds and accepts only directories;
                // an approved choice overwrites the field with its absolute path.
                JFileChooser fc = createFileChooser(pathField.getText());
                int res = fc.showOpenDialog(CertIssueForm.this);
                if (res == JFileChooser.APPROVE_OPTION) {
                    File file = fc.getSelectedFile();
                    pathField.setText(file.getAbsolutePath());
                }
            }
        });

        add(new JLabel("Выпустить сертификат"), "gapy 20");
        issue14dayBtn = new JButton("Временный");
        issue1yearBtn = new JButton("Постоянный");
        issue14dayBtn.setToolTipText("Выпустить временный (14 дней) сертификат");
        issue1yearBtn.setToolTipText("Выпустить постоянный (1 год) сертификат");
        // Both issue buttons share cell 1 6 and so appear in one row.
        add(issue14dayBtn, "cell 1 6");
        add(issue1yearBtn, "cell 1 6, wrap");

        // Buttons stay disabled until a validator callback finds every registered field non-empty
        // and valid.
        issue14dayBtn.setEnabled(false);
        issue1yearBtn.setEnabled(false);

        storageType.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Any non-disk selection saves the current profile and path, substitutes the fixed
                // token name and prefix, and locks path editing.
                if (!(((JComboBox)evt.getSource()).getSelectedIndex()==HDD_INDEX)) {
                    oldProfile = profileField.getText();
                    profileField.setText(JAVA_TOKEN_NAME);
                    pathField.setEnabled(false);
                    chooseFileBtn.setEnabled(false);
                    oldPath = pathField.getText();
                    pathField.setText(JAVA_TOKEN_PATH_PREFIX);
                    // With valid input, token storage enables both the temporary and the permanent
                    // button.
                    if (allValid) {
                        issue14dayBtn.setEnabled(true);
                        issue1yearBtn.setEnabled(true);
                    }
                } else {
                    // Back on disk storage the saved values return; even with valid input the
                    // permanent button is disabled, matching onFieldIsValid.
                    profileField.setText(oldProfile);
                    pathField.setEnabled(true);
                    chooseFileBtn.setEnabled(true);
                    pathField.setText(oldPath);
                    if (allValid) {
                        issue14dayBtn.setEnabled(true);
                        issue1yearBtn.setEnabled(false);
                    }
                }
            }
        });

        issue14dayBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // A temporary issue only proceeds while CertManagerTool reports state VOID; in any
                // other state the click is ignored.
                if (CertManagerTool.getState() != CertManagerTool.State.VOID) {
                    return;
                }
                String profile = profileField.getText();
                char[] pass = passField.getPassword();

                String pathToStore = pathField.getText();
                // The profile is probed with the disk prefix and the typed password; if it cannot
                // be opened, a new profile is created at the chosen path, otherwise the user must
                // confirm reuse and "No" stops before key generation.
                if (!checkProfileExists(HDD_PATH_PREFIX + profile, pass)) {
                    createProfile(profile, pass, pathToStore);
                } else {
                    if (!showInfoDialog(CertIssueForm.this, "Профиль с таким именем уже существует на данном компьютере, использовать его?", "Менеджер сертификатов")) {
                        return;
                    }
                }

                statusLabel.setText("Генерируется ключ...");
                // permanent=false selects the two-week key pair; null means generation threw.
                byte[] openkey = generateGostKeyPair(personDn, profile, pass, false);
                if (openkey != null) {
                    statusLabel.setText("Отправляется запрc на выпуск временного сертификата...");
                    // Both buttons are disabled while the request is outstanding; nothing in the
                    // reply handler re-enables them, only later validator or storage-combo events
                    // do.
                    issue14dayBtn.setEnabled(false);
                    issue1yearBtn.setEnabled(false);
                    sendReqCertRequest(tsLogin, openkey);
                } else {
                    MsgDialog.viewDialog("Ошибка во время генерации ключа!", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // Same flow as the temporary button, except key generation gets permanent=true and the
        // message names the permanent certificate.
        issue1yearBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                String profile = profileField.getText();
                char[] pass = passField.getPassword();

                if (!checkProfileExists(HDD_PATH_PREFIX + profile, pass)) {
                    createProfile(profile, pass, pathField.getText());
                } else {
                    if (!showInfoDialog(CertIssueForm.this, "Профиль с таким именем уже существует на данном компьютере, использовать его?", "Менеджер сертификатов")) {
                        return;
                    }
                }


                statusLabel.setText("Генерируется ключ...");
                byte[] openkey = generateGostKeyPair(personDn, profile, pass, true);
                if (openkey != null) {
                    statusLabel.setText("Отправляется запрc на выпуск постоянного сертификата...");
                    issue14dayBtn.setEnabled(false);
                    issue1yearBtn.setEnabled(false);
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

    // Returns true only for Yes; closing the dialog yields CLOSED_OPTION, which counts as No.
    private boolean showInfoDialog(final JComponent parent, final String msg, final String title) {
        return (JOptionPane.showOptionDialog(parent, new JLabel(msg), title,
                JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, null, null)
                == JOptionPane.YES_OPTION);
    }

    // The validator is attached as a key listener, so each keystroke re-checks the field and fires
    // one of the three callbacks below.
    private void addValidator(JComponent comp, Validator validator) {
        comp.addKeyListener(validator);
        validator.addListener(new Validator.ValidListener() {
            @Override
            public void onFieldIsValid(JComponent c) {
                // One valid field says nothing about the others, so all validators are rechecked;
                // the first empty or invalid one disables both buttons and ends the scan.
                boolean v = true;
                for (Validator val : validators) {
                    if (val.isEmpty() || !val.isValid()) {
                        v = false;
                        issue14dayBtn.setEnabled(false);
                        issue1yearBtn.setEnabled(false);
                        break;
                    }
                }
                allValid = v;
                if (allValid) {
                    issue14dayBtn.setEnabled(true);
                    // With everything valid the temporary button is always enabled, the permanent
                    // one only when token storage is selected.
                    if(!(storageType.getSelectedIndex() == HDD_INDEX)) {
                        issue1yearBtn.setEnabled(true);
                    } else {
                        issue1yearBtn.setEnabled(false);
                    }
                }
            }

            @Override
            public void onFieldIsInvalid(JComponent c) {
                allValid = false;
                issue14dayBtn.setEnabled(false);
                issue1yearBtn.setEnabled(false);
            }

            @Override
            public void onFieldIsEmpty(JComponent c) {
                allValid = false;
                issue14dayBtn.setEnabled(false);
                issue1yearBtn.setEnabled(false);
            }
        });
        validators.add(validator);
    }

    // Static so it needs no form instance; the returned chooser hides the all-files filter and
    // selects directories only.
    public static JFileChooser createFileChooser(String currentDir) {
        JFileChooser fc = new JFileChooser();
        fc.setCurrentDirectory(new File(currentDir));
        fc.setAcceptAllFileFilterUsed(false);
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        return fc;
    }

    /**
     * Создание профиля на указанном пути
     * @param profile название профиля
     * @param passChars символы пароля
     * @param storagePath путь к хранилищу
     */
    public static void createProfile(final String profile, final char[] passChars, final String storagePath) {
        // The CSP call takes the password as a String, so the char array is copied into one here.
        String password = new String(passChars);
        String profileName = ProfileParams.getProfileName(profile.trim(), false);
        // A provider context is acquired for the creation call and released right after it.
        Number hProv = TumarCspFunctions.cpAcquireContext("", -268435456, LibraryWrapper.PV_TABLE);

        String result = TumarCspFunctions.cpCreateProfile(
                profileName,
                "file",
                profileName,
                password,
                storagePath,
                "bin",
                41029,
                43578,
                hProv
        );
        TumarCspFunctions.cpReleaseContext(hProv, 0);
        // The result string is only logged; the caller goes on to key generation whatever it
        // contains.
        log.debug("Profile creation result: " + result);
    }

    // Any exception while registering the provider, getting the key store, loading it or listing
    // aliases is reported as "profile does not exist".
    private static boolean checkProfileExists(String profile, char[] passChars) {
        try {
            // Security.addProvider returns -1 and changes nothing when a provider with the same
            // name is already installed, so repeated calls are harmless.
            Security.addProvider(new GammaTechProvider());
            KeyStore store = KeyStore.getInstance("GKS", "GAMMA");
            // The store is loaded from the bytes of the profile reference string, with the typed
            // password.
            store.load(new ByteArrayInputStream(profile.getBytes()), passChars);
            store.aliases();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Returns the byte array the SignHelper call produces, which the caller sends as the open key;
    // any exception is logged and turned into null so the caller can show its error dialog.
    private static byte[] generateGostKeyPair(String personDn, String profile, char[] passChars, boolean permanent) {
        log.debug("Generating gost key pair for profle '" + profile +"', personDn = " + personDn);
        try {
            if (permanent) {
                return SignHelper.generateGOSTOneYearKeyPair(personDn, profile, passChars);
            } else {
                return SignHelper.generateGostTwoWeekKeyPair(personDn, profile, passChars);
            }
        } catch (Exception e) {
            log.error(e);
            e.printStackTrace();
            return null;
        }
    }


    // The open key is signed with the tool-wide SignHelper; if signing fails a dialog is shown and
    // nothing is sent.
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

        // The request carries the login, the raw open key and its signature; the reply is routed
        // back by type REQUEST_CERTIFICATE and the same login.
        Certificates.CertIssueRequest reqCert = Certificates.CertIssueRequest.newBuilder()
                .setType(Certificates.CertIssueRequest.Type.ISSUE)
                .setTsLogin(login)
                .setOpenKey(ByteString.copyFrom(openKey))
                .setOpenKeySigned(ByteString.copyFrom(signed))
                .build();

        connector.sendMessage(reqCert, Certificates.ClientRequestType.REQUEST_CERTIFICATE);
    }

    @Override
    public boolean matchType(Certificates.ClientRequestType type) {
       // Only user-registration and certificate-issue replies are accepted; all other types never
       // reach onMessageReceived.
       return type == Certificates.ClientRequestType.ADD_USER || type == Certificates.ClientRequestType.REQUEST_CERTIFICATE;
    }

    @Override
    public boolean matchUser(String user) {
        // Replies for other logins are filtered out, so several open forms each see only their own
        // user.
        return tsLogin.equals(user);
    }

    @Override
    public void onMessageReceived(MessageLite message, Certificates.ClientRequestType type, Certificates.Status status, String user, String erMessage) {
        // For a certificate reply the message is cast to CertIssueResult, relying on the server
        // pairing this type with that message.
        if (type == Certificates.ClientRequestType.REQUEST_CERTIFICATE) {
            statusLabel.setText("");
            Certificates.CertIssueResult result = (Certificates.CertIssueResult) message;
            if (status == Certificates.Status.OK) {
                log.info("Got result message: " + status);
                Certificates.Cert cert = result.getCertData();
                byte[] certData = cert.getCertData().toByteArray();

                // Profile and password are re-read from the fields when the reply arrives, so
                // edits made after sending change where the certificate is stored.
                String profile = profileField.getText();
                char[] pass = passField.getPassword();
                try {
                    // The certificate serial becomes the alias under which it is saved in the
                    // profile.
                    saveCertInStore(certData, cert.getSerial(), profile, pass);
                } catch (Exception e) {
                    MsgDialog.viewDialog("Не удалось сохранить сертификат в хранилище!", JOptionPane.ERROR_MESSAGE);
                    log.error(e);
                    return;
                }
                MsgDialog.viewDialog("Cертификат для пользователя '" + tsLogin + "' успешно выпущен.", JOptionPane.INFORMATION_MESSAGE);

            } else {
                log.error("Got server error, status: " + status);
                // Four known error statuses get specific messages; any other non-OK status shows
                // its raw name.
                switch (status) {
                    case ERROR_IN_KISC_WS:
                        MsgDialog.viewDialog("Возникла ошибка на стороне УЦ КЦМР", JOptionPane.ERROR_MESSAGE);
                        break;
                    case ERROR_CERT_USER_NOT_FOUND:
                        MsgDialog.viewDialog("Пользователь не найден на сервере.", JOptionPane.ERROR_MESSAGE);
                        break;
                    case ERROR_VERIFICATION:
                        MsgDialog.viewDialog("Неверная подпись запроса.", JOptionPane.ERROR_MESSAGE);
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
            // Only an OK registration reply updates personDn; other statuses are ignored without a
            // message.
            Certificates.KiscUserResult res = (Certificates.KiscUserResult) message;
            if (status == Certificates.Status.OK) {
                log.debug("User registered, setting personDn to: " + res.getPersonDn());
                personDn = res.getPersonDn();
            }
        }
    }

    // Exceptions from CertificateHelper propagate to onMessageReceived, which shows the
    // save-failure dialog and skips the success message.
    private static void saveCertInStore(byte[] certData, String serial, String profile, char[] passChars) throws IOException, CryptoException {
        log.debug("Certificate saved in base with alias: " + serial);
        CertificateHelper.saveCertificate(certData, profile, passChars, serial);
    }
}
