/*
 * Swing panel that gathers registration data for one user, checks each field as it is typed, and
 * sends the result as a protobuf KiscUserRegister request through a Connector. Each field is
 * paired with a RegValidator tagged with a ClientType, and all of them are kept in one list.
 * checkValidators enables the submit button only when every validator for the selected tab's type,
 * plus every ANY validator, reports a non-empty, valid field. A click sends the request and
 * disables the button. The panel is registered with the connector as a listener, so the reply
 * arrives in onMessageReceived, which enables the button again and shows either a success dialog
 * or an ErrorDialog.
 */
package kz.peldarix.certTool.forms;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.MessageLite;
import com.toedter.calendar.JDateField;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import kz.peldarix.cert.server.messages.proto.Certificates;
import kz.peldarix.cert.server.messages.proto.Certificates.ClientRequestType;
import kz.peldarix.cert.server.messages.proto.Certificates.KiscUserRegister;
import kz.peldarix.cert.server.messages.proto.Certificates.KiscUserResult;
import kz.peldarix.cert.server.messages.proto.Certificates.OrgData;
import kz.peldarix.cert.server.messages.proto.Certificates.Status;
import kz.peldarix.certTool.core.Connector;
import kz.peldarix.certTool.validation.PassRetypeVerifier;
import kz.peldarix.certTool.validation.RegexpVerifier;
import kz.peldarix.certTool.validation.Validator;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class KiscRegisterForm extends JPanel implements Connector.MessageListener {
    /**
     * Tags each validator. INDIVIDUAL and ORGANIZATION validators count only while the matching
     * tab is selected; ANY validators always count.
     */
    public static enum ClientType {
        INDIVIDUAL,
        ORGANIZATION,
        ANY
    }

    private final static Logger log = Logger.getLogger(KiscRegisterForm.class);

    /**
     * Shown in the region combo box. The selected string is copied unchanged into the request's
     * region field.
     */
    public static final String KZ_REGIONS[] = {
            "Акмолинская",
            "Актюбинская",
            "Алматинская",
            "Атырауская",
            "Восточно-Казахстанская",
            "Жамбылская",
            "Западно-Казахстанская",
            "Карагандинская",
            "Костанайская",
            "Кызылординская",
            "Мангистауская",
            "Павлодарская",
            "Северо-Казахстанская",
            "Южно-Казахстанская",
    };

    /**
     * Accepts 6 to 70 characters from the class. For example, the default login "USER-ab" has 7
     * characters, all letters or a hyphen, so it fits.
     */
    public static final String LOGIN_REGEXP = "[«»№ \\-~a-zA-Z0-9]{6,70}";
    public static final String PASS_REGEXP = "[ «»№!&quot;#$%&amp;&apos;\\(\\)\\*\\+\\-\\./:;&lt;=&gt;\\?@\\[\\]\\^_`\\{\\|\\}a-zA-Z0-9]{6,30}";
    public static final String UNAME_REGEXP = "[\\- \u04e8\u04e9\u04d8\u04d9\u0492\u0493\u049a\u049b\u04a2\u04a3\u04b0\u04b1\u04ae\u04af\u04ba\u04bb\u0406\u0456\u0430-\u044f\u0410-\u042f\u0401\u0451a-zA-Z]{1,50}";
    public static final String ID_NO_REGEXP = "[«»№ -/:-@\\[-`\\{-~A-Z0-9]{1,150}";
    /**
     * The trailing empty alternative lets the pattern match an empty string. Whether an empty
     * field is accepted still depends on the isEmpty check in checkValidators.
     */
    public static final String INN_REGEXP = "\\d{12}|";
    public static final String CITY_REGEXP = "[\\- а-яА-Яa-zA-Z]{1,255}|";
    public static final String EMAIL_REGEXP = "([\\.a-zA-Z0-9%\\+_\\-])+@([a-zA-Z0-9_\\-])+(([a-zA-Z0-9_\\-])*\\.([a-zA-Z0-9_\\-])+)+";
    /**
     * The {0,255} bound also admits an empty string, in the same way as the empty alternatives
     * above.
     */
    public static final String PHONE_REGEXP = "[ 0-9\\-\\+\\.\\(\\)\\\\]{0,255}";

    public static final String LOGIN_MESSAGE = "От 6 до 70 символов, латинские буквы, спец. символы";
    public static final String PASS_MESSAGE = "От 6 до 30 символов";

    /**
     * Every validator created through addValidator, across both tabs. checkValidators filters it
     * by type on each pass.
     */
    private List<RegValidator> validators = new ArrayList<RegValidator>();

    // global vars
    private JButton submitButton;

    // User fields
    private JTextField clientField;
    private JTextField loginField;
    private JTextField lastName;
    private JTextField firstName;
    private JTextField middleName;
    private JTextField idNumber;
    private JTextField idIssuer;

    // Individual fields
    private JTextField innNumber;
    private JTextField indCity;
    private JTextField indAddress;
    private JTextField indPhone;
    private JTextField indMobile;
    private JTextField indEmail;

    // Tabbed pane
    private JTabbedPane tabbedPane;


    // Organization fields
    private JDateField orgCertIssueDate;

    private JTextField orgName;
    private JTextField orgCertificate;
    private JTextField orgCertIssuer;
    private JTextField orgDirectorSirname;
    private JTextField orgDirectorPosition;
    private JTextField orgRnn;
    private JTextField orgBin;
    private JTextField orgPhone;
    private JTextField orgFax;
    private JTextField orgAddress;
    private JTextField orgBik;
    private JTextField orgAccount;

    JPasswordField passField;
    JPasswordField repassField;

    JDateField birthDate;
    JDateField issueDate;

    JComboBox region;

    private Connector connector;
    /**
     * Saved from the user passed to the constructor. matchUser compares reply user names against
     * it so the panel reacts only to its own user.
     */
    private String tsLogin;

    public static final String WARN_MESSAGE = "Сюда можно вводить только буквы!";

    public KiscRegisterForm(Certificates.User user, Connector connector) {
        // Column constraints give two grid columns with 5-pixel insets, so label and field pairs
        // sit side by side and "span" rows stretch across both.
        super(new MigLayout("", "5[][]5", ""));

        this.connector = connector;
        // Registers before any UI exists. A reply can only come after a request is sent, and only
        // sendAddUserRequest sends one.
        connector.addListener(this);

        this.setBackground(Color.WHITE);

        tsLogin = user.getTsLogin();

        JLabel label = new JLabel("Регистрация пользователя в УЦ КЦМР");
        Font labelFont = new Font("Sans", Font.BOLD, 16);
        label.setFont(labelFont);

        this.add(label, "north, gapx 10, gapy 5");

        this.add(new JLabel("Пользователь ТС"), "gapx 30, right, gapy 20");
        clientField = new JTextField(user.getTsLogin(), 10);
        clientField.setEnabled(false);
        this.add(clientField, "wrap para");

        this.add(new JLabel("Логин КЦМР"), "gapx 30, right");
        // Prefills the login from the user's login so the login validator can pass without typing.
        loginField = new JTextField("USER-" + user.getTsLogin(), 10);
        this.add(loginField, "wrap");

        addValidator(loginField, new RegValidator(loginField, ClientType.ANY).add(new RegexpVerifier(LOGIN_REGEXP), LOGIN_MESSAGE));

        this.add(new JLabel("Пароль КЦМР"), "gapx 30, right");
        passField = new JPasswordField("", 10);
        this.add(passField, "span, wrap");

        addValidator(passField, new RegValidator(passField, ClientType.ANY).add(new RegexpVerifier(PASS_REGEXP), PASS_MESSAGE));

        this.add(new JLabel("Пароль еще раз"), "gapx 30, right, ");
        repassField = new JPasswordField("", 10);
        this.add(repassField, "span, wrap para");

        // Chains two verifiers on the retype field. This validator runs only on keys typed in
        // repassField, because addValidator attaches it to that component alone.
        addValidator(repassField, new RegValidator(repassField, ClientType.ANY).
                add(new RegexpVerifier(PASS_REGEXP), PASS_MESSAGE).
                add(new PassRetypeVerifier(passField), "Пароли не совпадают"));

        tabbedPane = new JTabbedPane();
        tabbedPane.setBackground(getBackground());
        // addTab below selects the first tab and fires this listener while submitButton is still
        // null. That is why checkValidators returns early on null. Later tab switches re-check
        // only the validators for the newly selected type.
        tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                checkValidators();
            }
        });
        this.add(tabbedPane, "span");
        this.add(new JLabel(), "wrap");

        JPanel indPanel = new JPanel(new MigLayout("", "5[right]5[]5", ""));
        indPanel.setBackground(getBackground());

        JPanel orgPanel = new JPanel(new MigLayout("", "5[right]5[]5", ""));
        orgPanel.setBackground(getBackground());


        tabbedPane.addTab("Физическое лицо", indPanel);
        tabbedPane.addTab("Организация", orgPanel);
        // The organization tab starts disabled. While it stays that way, getClientType returns
        // INDIVIDUAL and the ORGANIZATION validators are ignored.
        tabbedPane.setEnabledAt(1, false);

        // Individual
        {
            indPanel.add(new JLabel("Ф.И.О."), "gap 10");
            lastName = new JTextField("", 9);
            indPanel.add(lastName, "split 3");

            addValidator(lastName, new RegValidator(lastName, ClientType.INDIVIDUAL).add(new RegexpVerifier(UNAME_REGEXP), WARN_MESSAGE));

            firstName = new JTextField("", 9);
            indPanel.add(firstName, "");

            addValidator(firstName, new RegValidator(firstName, ClientType.INDIVIDUAL).add(new RegexpVerifier(UNAME_REGEXP), WARN_MESSAGE));

            middleName = new JTextField("", 9);
            indPanel.add(middleName, "wrap");

            addValidator(middleName, new RegValidator(middleName, ClientType.INDIVIDUAL).add(new RegexpVerifier(UNAME_REGEXP), WARN_MESSAGE));

            indPanel.add(new JLabel("Дата рождения"), "gap 10");
            birthDate = new JDateField();
            birthDate.setBackground(Color.WHITE);

            // If the current year is Y, the year chooser allows Y-100 to Y-18 and starts at Y-35.
            // Month and day are set to the first month and first day of that year.
            int curYear = birthDate.getYearChooser().getYear();
            birthDate.getYearChooser().setMaximum(curYear - 18);
            birthDate.getYearChooser().setValue(curYear - 35);
            birthDate.getYearChooser().setMinimum(curYear - 100);
            birthDate.getMonthChooser().setMonth(0);
            birthDate.getDayField().setValue(1);

            indPanel.add(birthDate, "wrap");

            indPanel.add(new JLabel("Номер паспорта"), "gap 10");
            idNumber = new JTextField("", 9);
            indPanel.add(idNumber, "wrap");

            addValidator(idNumber, new RegValidator(idNumber, ClientType.INDIVIDUAL).add(new RegexpVerifier(ID_NO_REGEXP), "7 цифр"));

            indPanel.add(new JLabel("Когда выдан"), "gap 10");
            issueDate = new JDateField();
            issueDate.setBackground(Color.WHITE);

            indPanel.add(issueDate, "wrap");

            indPanel.add(new JLabel("Кем выдан"), "gap 10");
            idIssuer = new JTextField("", 15);
            indPanel.add(idIssuer, "wrap");

            // Requires at least one letter, whitespace or dot. There is no upper length bound,
            // unlike the other patterns.
            addValidator(idIssuer, new RegValidator(idIssuer, ClientType.INDIVIDUAL).add(new RegexpVerifier("[a-zA-Zа-яА-Я\\s\\.]+"), WARN_MESSAGE));

            indPanel.add(new JLabel("Номер ИНН"), "gap 10");
            innNumber = new JTextField("", 9);
            indPanel.add(innNumber, "wrap para");

            addValidator(innNumber, new RegValidator(innNumber, ClientType.INDIVIDUAL).add(new RegexpVerifier(INN_REGEXP), "12 цифр"));

            // RNN field sits on the individual panel but is validated only for organizations
            indPanel.add(new JLabel("РНН"));
            orgRnn = new JTextField(15);
            indPanel.add(orgRnn, "wrap");

            // The RNN field has no key checks while the individual tab is active, yet its text is
            // read only into OrgData.
            addValidator(orgRnn, new RegValidator(orgRnn, ClientType.ORGANIZATION).add(new RegexpVerifier("\\d{12}"), WARN_MESSAGE));

            indPanel.add(new JLabel("Область"), "gap 10");
            region = new JComboBox(KZ_REGIONS);
            indPanel.add(region, "wrap");

            indPanel.add(new JLabel("Город"), "gap 10");
            indCity = new JTextField("", 15);
            indPanel.add(indCity, "wrap");

            addValidator(indCity, new RegValidator(indCity, ClientType.INDIVIDUAL).add(new RegexpVerifier(CITY_REGEXP), WARN_MESSAGE));

            indPanel.add(new JLabel("Адрес"), "gap 10");
            indAddress = new JTextField("", 15);
            indPanel.add(indAddress, "wrap");

            indPanel.add(new JLabel("Телефон"), "gap 10");
            indPhone = new JTextField("", 15);
            indPanel.add(indPhone, "wrap");

            addValidator(indPhone, new RegValidator(indPhone, ClientType.INDIVIDUAL).add(new RegexpVerifier(PHONE_REGEXP), WARN_MESSAGE));

            indPanel.add(new JLabel("Мобильный"), "gap 10");
            indMobile = new JTextField("", 15);
            indPanel.add(indMobile, "wrap");

            addValidator(indMobile, new RegValidator(indMobile, ClientType.INDIVIDUAL).add(new RegexpVerifier(PHONE_REGEXP), WARN_MESSAGE));

            indPanel.add(new JLabel("Email"), "gap 10");
            indEmail = new JTextField("", 15);
            indPanel.add(indEmail, "wrap para");

            addValidator(indEmail, new RegValidator(indEmail, ClientType.INDIVIDUAL).add(new RegexpVerifier(EMAIL_REGEXP), WARN_MESSAGE));
        }

        // Organization panel
        {
            orgPanel.add(new JLabel("Название организации"));
            orgName = new JTextField(20);
            orgPanel.add(orgName, "wrap");

            // Accepts 1 to 255 characters of anything except a double quote.
            addValidator(orgName, new RegValidator(orgName, ClientType.ORGANIZATION).add(new RegexpVerifier("[^\"]{1,255}"), WARN_MESSAGE));

            JLabel orgCertLabel = new JLabel("Свидетельство");
            orgCertLabel.setToolTipText("Свидетельство гос.регистрации");
            orgPanel.add(orgCertLabel);
            orgCertificate = new JTextField(20);

            addValidator(orgCertificate, new RegValidator(orgCertificate, ClientType.ORGANIZATION).
                    add(new RegexpVerifier("[\\- \\(\\)а-яА-ЯЁёa-zA-Z0-9]{1,30}"), "От 6 до 70 символов, латинские буквы, спец. символы"));

            orgPanel.add(orgCertificate, "wrap");

            JLabel orgCertIssuerLbl = new JLabel("Кем выдано");
            orgCertIssuerLbl.setToolTipText("Орган, выдавший свидетельство");
            orgPanel.add(orgCertIssuerLbl);
            orgCertIssuer = new JTextField(20);
            orgPanel.add(orgCertIssuer, "wrap");

            addValidator(orgCertIssuer, new RegValidator(orgCertIssuer, ClientType.ORGANIZATION).
                    add(new RegexpVerifier("[\\- \\.,&quot;\u04e8\u04e9\u04d8\u04d9\u0492\u0493\u049a\u049b\u04a2\u04a3\u04b0\u04b1\u04ae\u04af\u04ba\u04bb\u0406\u0456\u0430-\u044f\u0410-\u042f\u0401\u0451a-zA-Z0-9]{1,30}"), "От 6 до 70 символов, латинские буквы, спец. символы"));

            JLabel orgCertIssueDateLbl = new JLabel("Когда выдано");
            orgCertIssueDateLbl.setToolTipText("Дата выдачи свидетельства");
            orgPanel.add(orgCertIssueDateLbl);
            orgCertIssueDate = new JDateField();
            orgPanel.add(orgCertIssueDate, "wrap para");

            JLabel orgDirectorSirnameLbl = new JLabel("Руководитель");
            orgDirectorSirnameLbl.setToolTipText("Фамилия первого руководителя");
            orgPanel.add(orgDirectorSirnameLbl);
            orgDirectorSirname = new JTextField(20);
            orgPanel.add(orgDirectorSirname, "wrap");

            JLabel orgDirPosLbl = new JLabel("Его должность");
            orgDirPosLbl.setToolTipText("Должность первого руководителя");
            orgPanel.add(orgDirPosLbl);
            orgDirectorPosition = new JTextField(20);
            orgPanel.add(orgDirectorPosition, "wrap para");

            orgPanel.add(new JLabel("БИН"));
            orgBin = new JTextField(15);
            orgPanel.add(orgBin, "wrap");

            addValidator(orgBin, new RegValidator(orgBin, ClientType.ORGANIZATION).add(new RegexpVerifier(INN_REGEXP), WARN_MESSAGE));

            orgPanel.add(new JLabel("БИК"));
            orgBik = new JTextField(15);
            orgPanel.add(orgBik, "wrap");

            // Either exactly 8 digits or capital letters, or nothing.
            addValidator(orgBik, new RegValidator(orgBik, ClientType.ORGANIZATION).add(new RegexpVerifier("[0-9A-Z]{8}|"), WARN_MESSAGE));

            orgPanel.add(new JLabel("Расчетный счет"));
            orgAccount = new JTextField(15);
            orgPanel.add(orgAccount, "wrap para");

            // The {20,20} quantifier means exactly 20 characters. The empty alternative also
            // allows a blank field.
            addValidator(orgAccount, new RegValidator(orgAccount, ClientType.ORGANIZATION).add(new RegexpVerifier("[0-9A-Z]{20,20}|"), WARN_MESSAGE));

            orgPanel.add(new JLabel("Телефон"));
            orgPhone = new JTextField(15);

            addValidator(orgPhone, new RegValidator(orgPhone, ClientType.ORGANIZATION).add(new RegexpVerifier(PHONE_REGEXP), WARN_MESSAGE));
            orgPanel.add(orgPhone, "wrap");

            orgPanel.add(new JLabel("Факс"));
            orgFax = new JTextField(15);
            orgPanel.add(orgFax, "wrap");

            addValidator(orgFax, new RegValidator(orgFax, ClientType.ORGANIZATION).add(new RegexpVerifier(PHONE_REGEXP), WARN_MESSAGE));

            orgPanel.add(new JLabel("Адрес"));
            orgAddress = new JTextField(15);
            // The organization address has no validator, so it never blocks submission.
            orgPanel.add(orgAddress, "wrap");
        }

        submitButton = new JButton("Зарегистрировать");
        this.add(submitButton, "skip, span, gapy 20, wrap");
        this.add(new JLabel(), "gapy 30");

        // Disables the button before sending, so a second click cannot queue another request.
        // onMessageReceived turns it back on.
        submitButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                submitButton.setEnabled(false);
                sendAddUserRequest();
            }
        });

        // The button starts disabled. Every counted validator must first report a valid, non-empty
        // field through checkValidators.
        submitButton.setEnabled(false);
    }

    /**
     * Links a validator to its field. As a key listener on the component, it re-runs on each
     * keystroke. A valid result re-evaluates the whole form, while an invalid or empty result
     * disables submit at once without scanning the other fields.
     */
    private void addValidator(JComponent comp, RegValidator validator) {
        comp.addKeyListener(validator);
        validator.addListener(new Validator.ValidListener() {
            public void onFieldIsValid(JComponent c) {
                checkValidators();
            }

            public void onFieldIsInvalid(JComponent c) {
                submitButton.setEnabled(false);
            }

            public void onFieldIsEmpty(JComponent c) {
                submitButton.setEnabled(false);
            }
        });

        // Order in the list is not significant. checkValidators stops at the first failing
        // validator it meets.
        validators.add(validator);
    }

    /**
     * Recomputes submit availability from scratch. For example, on the individual tab, an empty
     * orgName validator (ORGANIZATION) is skipped, while an empty lastName validator (INDIVIDUAL)
     * sets allValid to false and disables submit.
     */
    private void checkValidators() {
        // Guards the calls made during construction, before submitButton is assigned.
        if (submitButton == null) return;

        ClientType type = getClientType();

        boolean allValid = true;
        for (RegValidator val : validators) {
            if (val.getType() == type || val.getType() == ClientType.ANY) {
                if (val.isEmpty() || !val.isValid()) {
                    allValid = false;
                    break;
                }
            }
        }

        submitButton.setEnabled(allValid);
    }

    /**
     * Builds the request from the current field text and hands it to the connector. Field validity
     * is not re-checked here; it relies on the button having been enabled by checkValidators.
     */
    private void sendAddUserRequest() {
        log.debug("Adding new person...");

        char[] pass = passField.getPassword();
        char[] repass = repassField.getPassword();

        // The button was already disabled by the click. On this early return it stays disabled
        // until a later validation event enables it.
        if (pass == null || repass == null || pass.length == 0 || repass.length == 0) {
            MsgDialog.viewDialog("Нужно ввести пароль!", JOptionPane.ERROR_MESSAGE);
            return;
        }

        ClientType clientType = getClientType();

        KiscUserRegister.Builder userBldr = KiscUserRegister.newBuilder();

        // Both passwords were read, but only the first is sent. The match check happens earlier,
        // in the retype field's PassRetypeVerifier.
        userBldr.
                setTsLogin(clientField.getText()).
                setKiscLogin(loginField.getText()).
                setKiscPass(new String(pass));

        // Only the selected tab's fields are copied. The other tab's fields are left unset in the
        // builder.
        if (clientType == ClientType.INDIVIDUAL) {
            userBldr.setLastName(lastName.getText()).
                    setFirstName(firstName.getText()).
                    setMiddleName(middleName.getText()).
                    setIdNumber(idNumber.getText()).
                    setIdIssuer(idIssuer.getText()).
                    setIdIssueDate(issueDate.getDate().getTime()).
                    setBirthDate(birthDate.getDate().getTime()).
                    setInnType("IIN").
                    setInnNumber(innNumber.getText()).
                    setRegion((String) region.getSelectedItem()).
                    setCity(indCity.getText()).
                    setAddress(indAddress.getText()).
                    setPhone(indPhone.getText()).
                    setMobile(indMobile.getText()).
                    setEmail(indEmail.getText());
        } else {
            // Organization details go into a nested OrgData message. BIK and account are set
            // directly on the user builder instead, at 489 and 490.
            OrgData legalData = OrgData.newBuilder().
                    setOrgName(orgName.getText()).
                    setCertificate(orgCertificate.getText()).
                    setCertificateIssuer(orgCertIssuer.getText()).
                    setCertificateIssueDate(orgCertIssueDate.getDate().getTime()).
                    setDirectorSirname(orgDirectorSirname.getText()).
                    setDirectorPosition(orgDirectorPosition.getText()).
                    setRnn(orgRnn.getText()).
                    setBin(orgBin.getText()).
                    setPhone(orgPhone.getText()).
                    setFax(orgFax.getText()).
                    setAddress(orgAddress.getText()).
                    build();

            userBldr.setLegalData(legalData);
            userBldr.setBik(orgBik.getText());
            userBldr.setAccount(orgAccount.getText());
        }

        // Tagged ADD_USER, which is the only type matchType accepts, so the reply is routed back
        // to this panel.
        connector.sendMessage(userBldr.build(), ClientRequestType.ADD_USER);
    }

    /**
     * Name of the protobuf field that getStamp leaves out of the concatenated text.
     */
    public static final String SIGN_FIELD = "sign";

    /**
     * Concatenates the value of every field set in the builder, except the sign field, with no
     * separators. ByteString values are decoded as UTF-8, and all other values use toString, so
     * numbers such as dates appear as decimal text.
     */
    private static String getStamp(KiscUserRegister.Builder user) {
        StringBuilder buf = new StringBuilder();
        Map<Descriptors.FieldDescriptor, Object> items = user.getAllFields();

        for (Descriptors.FieldDescriptor key : items.keySet()) {
            if (SIGN_FIELD.equals(key.getName())) continue;

            Object val = items.get(key);

            if (val instanceof ByteString) {
                buf.append(((ByteString) val).toStringUtf8());
            } else buf.append(val.toString());
        }

        return buf.toString();
    }

    /**
     * Index 0 is the individual tab. Any other index, including -1 when no tab is selected, maps
     * to ORGANIZATION.
     */
    private ClientType getClientType() {
        return tabbedPane.getSelectedIndex() == 0 ? ClientType.INDIVIDUAL : ClientType.ORGANIZATION;
    }

    /**
     * Together with matchUser, this decides whether this panel is the target of a message from the
     * Connector.
     */
    public boolean matchType(ClientRequestType type) {
        return type == ClientRequestType.ADD_USER;
    }

    public boolean matchUser(String user) {
        return tsLogin.equals(user);
    }

    /**
     * Runs for each reply that matches ADD_USER and this panel's login. The message is cast to
     * KiscUserResult only when the status is OK, because other statuses are reported through
     * erMessage instead.
     */
    public void onMessageReceived(MessageLite message, ClientRequestType type, Status status, String user, String erMessage) {
        // Re-enabled on success and on failure, so the user can resubmit after an error.
        submitButton.setEnabled(true);

        if (status == Status.OK) {
            KiscUserResult result = (KiscUserResult) message;
            log.debug("Ok, got registered: " + result.getPersonId());

            MsgDialog.viewDialog("Пользователь '" + user + "' был успешно зарегистрирован в КЦМР!",
                    "Менеджер сертификатов", JOptionPane.INFORMATION_MESSAGE);
        } else {
            log.error("Got 'error' response: " + status);
            new ErrorDialog("Ошибка регистрации!", erMessage).showMe();
        }
    }

    /**
     * A Validator that also records which client type it belongs to. checkValidators uses that
     * type to decide whether the validator counts for the current tab.
     */
    public static class RegValidator extends Validator {
        private ClientType type;

        public RegValidator(JComponent c, ClientType type) {
            super(c);
            this.type = type;
        }

        public ClientType getType() {
            return type;
        }

        /**
         * Narrows the chained return type so add calls can be strung together in the constructor.
         * The cast succeeds only when Validator.add returns the same object.
         */
        public RegValidator add(InputVerifier verifier, String erMessage) {
            return (RegValidator) super.add(verifier, erMessage);
        }
    }

    /**
     * Non-modal dialog that shows server error text in a read-only text area. The user can select
     * the text and copy it from a right-click menu.
     */
    public static class ErrorDialog extends JDialog {
        public ErrorDialog(String title, String erText) {
            setTitle(title);
            this.getContentPane().setLayout(new MigLayout("", "10[center]10", "10[]15[]10"));

            final JTextArea textField = new JTextArea();
            textField.setEditable(false);
            textField.setFont(new Font("SansSerif", Font.PLAIN, 12));
            textField.setText(erText);
            // Matches the area's background to the dialog's background so the text reads as a
            // label rather than an input box.
            textField.setBackground(getBackground());

            this.getContentPane().add(textField, "wrap");

            textField.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // BUTTON3 is the secondary mouse button. A new popup is built on each click at
                    // the pointer position.
                    if (e.getButton() == MouseEvent.BUTTON3) {
                        // Show menu copy
                        JPopupMenu menu = new JPopupMenu();

                        JMenuItem copyItem = new JMenuItem("Копировать");
                        copyItem.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                String selection = textField.getSelectedText();
                                StringSelection data = new StringSelection(selection);

                                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                                // The StringSelection is passed as both the contents and the
                                // clipboard owner, so no separate owner object is needed.
                                clipboard.setContents(data, data);
                            }
                        });

                        menu.add(copyItem);

                        menu.show(textField, e.getX(), e.getY());
                    }
                }
            });

            JButton okBut = new JButton("Ok");
            okBut.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // dispose releases the dialog's native resources. It is not merely hidden, so
                    // the dialog cannot be shown again.
                    dispose();
                }
            });
            this.getContentPane().add(okBut);

            setResizable(false);
        }

        /**
         * pack runs after setBounds and replaces the 100 by 100 size with the preferred size. The
         * 300, 100 location is kept.
         */
        public void showMe() {
            setVisible(true);
            setBounds(new Rectangle(300, 100, 100, 100));
            pack();
        }
    }

    /**
     * Prints two Date values built from fixed millisecond counts, each in the default toString
     * format.
     */
    public static void main(String[] args) {
        System.out.println(new Date(1217827289501L));
        System.out.println(new Date(1217827900081L));
    }
}
