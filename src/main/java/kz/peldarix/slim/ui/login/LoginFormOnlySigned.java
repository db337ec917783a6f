/*
 * Builds a login panel that signs in with a Tumar CSP key profile: the user types a login and the
 * key store password, and can import another store through a dialog. The constructor first checks
 * the CSP install, then lays out the fields with MigLayout. It shows a red warning when the
 * profile's certificate expires within INFORM_BEFORE_DAYS days and wires a submit button that also
 * answers Enter. Key events run the field validators, which enable the button only when every
 * field is filled and matches its pattern. Submitting re-checks the profile and passes the login
 * to the listeners with an empty password, because typing keeps the password inside the profile
 * object.
 */
package kz.peldarix.slim.ui.login;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import kz.gamma.tumarcsp.params.StoreObjectParam;
import kz.peldarix.certTool.TumarProfile;
import kz.peldarix.certTool.forms.MsgDialog;
import kz.peldarix.certTool.forms.StoreImportForm;
import kz.peldarix.certTool.utils.TumarChecker;
import kz.peldarix.certTool.validation.RegexpVerifier;
import kz.peldarix.certTool.validation.Validator;
import kz.peldarix.crypto.lib.CertificateHelper;
import kz.peldarix.slim.core.connector.ConnectorException;
import kz.peldarix.slim.resource.Resource;
import kz.peldarix.slim.utils.Configuration;
import kz.peldarix.slim.utils.CryptoHelper;
import kz.peldarix.slim.utils.Lang;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class LoginFormOnlySigned
    extends AbstractLoginForm
{
    private static final Logger log = Logger.getLogger(LoginFormOnlySigned.class);

    public static final int DEFAULT_FIELD_SIZE = 15;
    
    /**
     * 24*60*60*1000 = 86,400,000 milliseconds.
     */
    public static final long MILIS_IN_DAY = 24*60*60*1000L;
    public static final int INFORM_BEFORE_DAYS = 14;
    public static final Icon LOGO_ICON = Resource.getIcon("strade_logo_dark.png");
    public static final Icon GEAR_ICON = Resource.getIcon("gear_wheel.png");
    private JFrame frame;


    private JTextField loginField;
    private JTextField profileField;
    private JPasswordField passToStore;
    private Validator passToStoreValidator;

    public static final String RUS = "Русский";
    public static final String KZ = "Казахский";
    public static final String EN = "English";
    public static final String WARN_MESSAGE = "Сюда можно вводить только буквы!";

    /**
     * Static, so the choice made by setLang is shared by all instances and read through
     * getLangFile.
     */
    private static String langFile = "lang.ru.xml";
    private JLabel langLabel;
    private JLabel loginLabel;

    private JButton submitButton;
    
    /**
     * Read from the configuration when the object is built; it may be null, which the uses below
     * check, and an import replaces it.
     */
    private TumarProfile profile = Configuration.getInstance().getTumarProfile();
    
    /**
     * Holds every validator registered through addValidator; checkValidity requires all of them to
     * pass.
     */
    private List<Validator> validators = new ArrayList<Validator>();

    //--------------------------- INIT ---------------------------//

    public LoginFormOnlySigned(JFrame frame)
    {
        // Two columns: a right-aligned 110-pixel label column and a field column, 10 pixels apart.
        super(new MigLayout("", "0[110, right]10[]0", ""));
        this.frame = frame;

        // проверка CSP, не выйдет ли ошибки после логина
        checkTumar();

        String lastUser = Configuration.getInstance().getLastUser();
        
        frame.setIconImage(((ImageIcon)Resource.getIcon("strade_icon.png")).getImage());

        //---- LOGO ----//

        add(new JLabel(LOGO_ICON), "gapy 10, gapx 110, left, span 3");
        add(new JLabel(), "");
        add(new JLabel(), "wrap");
        
        JLabel versionLbl = new JLabel("Версия: 1.06.03");
        versionLbl.setFont(versionLbl.getFont().deriveFont(Font.ITALIC));
        versionLbl.setForeground(Color.gray);
        // "skip" leaves the label column empty so the version lines up with the fields.
        add(versionLbl, "skip, left, span 3, wrap");

        //---- LOGIN & PASSWORD ----//

        loginLabel = new JLabel(Lang.getInstance().getString("login"));
        add(loginLabel, "gapy 12, gapx 30");

        loginField = new JTextField(lastUser, DEFAULT_FIELD_SIZE);
        add(loginField, "wrap");
        // The pattern allows Latin letters, digits, '_' and '-', and must match the whole text.
        addValidator(
            loginField,
            new Validator(loginField).add(new RegexpVerifier("[a-zA-Z0-9_-]+"), WARN_MESSAGE));
        
        // Focus goes to the login field only when there is no remembered user.
        if (lastUser == null) {
            loginField.requestFocusInWindow();
        }
        
        add(new JLabel("Профиль ЭЦП:"), "");
        profileField = new JTextField(profile != null ? profile.getProfile() : "", DEFAULT_FIELD_SIZE);
        profileField.setEditable(false);
        
        add(profileField, "split 2");
        JButton configBtn = new JButton(GEAR_ICON);
        configBtn.setToolTipText("Импортировать ключ");
        configBtn.addActionListener(new ActionListener()
        {   public void actionPerformed(ActionEvent e)
            {   JComponent comp = (JComponent) e.getSource();
                showImportDialog(comp.getX(), comp.getY());
            }
        });
        configBtn.setMaximumSize(new Dimension(24, 24));
        
        add(configBtn, "wrap");

        add(new JLabel("Пароль ЭЦП:"), "");
        
        passToStore = new JPasswordField(DEFAULT_FIELD_SIZE);
        
        add(passToStore, "wrap para");
        
        // On every key release the whole field is copied into the current profile, so the profile
        // holds the latest password; with no profile the text stays only in the field.
        passToStore.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyReleased(KeyEvent e)
            {   char[] typed = ((JPasswordField)e.getSource()).getPassword();
                if (profile != null) {
                    profile.setPass(new String(typed));
                }
            }
        });
        
        // Kept in a field so the import dialog can revalidate the password it fills in.
        passToStoreValidator = new Validator(passToStore).add(new RegexpVerifier("[a-zA-Z0-9_-]+"), WARN_MESSAGE);
        addValidator(passToStore, passToStoreValidator);

        langLabel = new JLabel(Lang.getInstance().getString("lang"));
        JComboBox langBox = new JComboBox(new String[] { RUS, KZ, EN });

        //---- TIMING ----//

        // если истек или скоро истечет срок действия ключа - вывести соотвестующее сообщение
        Integer days = getExpireDays(profile);
        // Null means no warning: there is no profile, no expiration time, or at least
        // INFORM_BEFORE_DAYS days left.
        if (days != null) {
            JLabel label = new JLabel(createExpireMessage(days));
            label.setForeground(Color.RED);
            add(label, "span 2, hidemode 2");
            add(new JLabel(), "wrap");
        }

        //---- SUBMIT BUTTONS ----//

        submitButton = new JButton("Войти");
        ActionListener onOkListen = new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // проверить валидность профиля еще раз перед логином
                try {
                    // On ConnectorException the error is logged and shown to the user, and no
                    // listener is called.
                    CryptoHelper.checkProfile(profile, false);
                } catch (ConnectorException e) {
                    log.debug(e.getLogMessage());
                    MsgDialog.viewDialog(e.getUserMessage(), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                // The password argument is empty; listeners get the password from the profile,
                // which the key listener keeps current.
                fireOnSubmit(loginField.getText(), "", true, profile);
            }
        };
        submitButton.addActionListener(onOkListen);
        submitButton.registerKeyboardAction(onOkListen, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), WHEN_IN_FOCUSED_WINDOW);
        add(submitButton, "skip, wrap");
        
        add(new JLabel(), "gapy 20");
        String lang = Configuration.getInstance().getLang(RUS);
        // Runs after langLabel and loginLabel exist, because setLang sets their text.
        setLang(lang);
        langBox.setSelectedItem(lang);
        
        // Starts disabled even when the login is prefilled; validators run on key events, so the
        // button is enabled only after typing leaves every field valid.
        submitButton.setEnabled(false);
    }

    private static void checkTumar()
    {
        // The path comes from the "tumar_path" setting, with a default install path as the
        // fallback.
        String defaultPath = Configuration.getInstance().getConfig("tumar_path", "c:/Program Files/GammaTech/TumarCSP/lib/");
        if (!TumarChecker.checkTumarInstall(defaultPath, null)) {
            // Thrown out of the constructor, so no form is built without the CSP.
            throw new IllegalStateException("Tumar CSP is not selected, exit");
        }
        String changedPath = TumarChecker.getTumarPath();
        // A non-blank path reported by TumarChecker is saved and written out so later starts use
        // it.
        if (changedPath != null && !"".equals(changedPath.trim())) {
            Configuration.getInstance().setConfig("tumar_path", changedPath);
            Configuration.getInstance().update();
        }
    }
    
    private void showImportDialog(int x, int y)
    {
        final JDialog dialog = new JDialog();
        dialog.setTitle("Импорт хранилища");
        dialog.setIconImage(((ImageIcon)Resource.getIcon("strade_icon.png")).getImage());
        JPanel importPanel = new JPanel(new MigLayout("", "10[left]10", "0[]15"));

        dialog.setContentPane(importPanel);

        final StoreImportForm instForm = new StoreImportForm(new MigLayout("", "0[100, right]10[]0", ""));
        instForm.addListener(new StoreImportForm.CertListener()
        {
            public void onProfileChoosed(TumarProfile profile2)
            {
                // A null choice is ignored and the dialog stays open.
                if (profile2 != null) {
                    // Replacing the field also makes the password key listener write to the new
                    // profile from then on.
                    profile = profile2;
                    instForm.setVisible(false);
                    validate();
                    frame.pack();
                    
                    profileField.setText(profile2.getProfile());
                    // Setting the text does not fire key events, so the validator is run directly
                    // to update the submit button.
                    passToStore.setText(profile2.getPass());
                    passToStoreValidator.validate(passToStore);
                    
                    dialog.dispose();
                }
            }
        });
        importPanel.add(instForm, "span 2");
        importPanel.add(new JLabel(), "wrap");

        dialog.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowOpened(WindowEvent e)
            {
                // Packing on open replaces the size given by setBounds; only the position from
                // setBounds remains.
                dialog.pack();
                dialog.setResizable(false);
            }
        });
        
        // x and y are the gear button's coordinates within its parent; the dialog is first sized
        // like this panel.
        dialog.setBounds(new Rectangle(x, y, this.getBounds().width, this.getBounds().height));
        dialog.setVisible(true);
    }

    private static Integer getExpireDays(final TumarProfile profile)
    {
        if (profile != null) {
            long expTime = profile.getExpirationTime();
            if (expTime == 0) {
                return null;
            }
            // Integer division truncates toward zero: 36 hours left gives 1 ("tomorrow") and 12
            // hours past expiry gives 0 ("today"); the count turns negative only after a full day
            // past expiry.
            long days = (expTime - System.currentTimeMillis())/MILIS_IN_DAY;
            if (days < INFORM_BEFORE_DAYS) {
                return (int) days;
            }
        }
        return null;
    }

    private static String createExpireMessage(int days)
    {
        StringBuilder buf = new StringBuilder();

        if (days < 0) {
            buf.append("Сертификат истек!");
        } else {
            buf.append("Сертификат истекает ");

            if (days == 0) {
                buf.append("сегодня");
            } else if (days == 1) {
                buf.append("завтра");
            } else {
                buf.append("через ").append(days).append(" ");
                // Picks the Russian plural form: below 20 the number itself decides, so 2 to 4
                // take "дня" and 5 to 19 the third form; from 20 on the last digit decides, so 21
                // takes "день" and 23 "дня".
                int mod = (days < 20) ? days%20 : days%10;
                if (mod == 1) {
                    buf.append("день");
                } else if (mod > 1 && mod < 5) {
                    buf.append("дня");
                } else {
                    buf.append("\u0434\u043de\u0439");
                }
            }

            // The exclamation mark closes only the "expires" message; the expired text already has
            // its own.
            buf.append("!");
        }
        return buf.toString();
    }
    
    private void addValidator(JComponent comp, Validator validator)
    {
        // The validator is registered as a key listener, so validation happens on key events in
        // the component.
        comp.addKeyListener(validator);
        validator.addListener(new Validator.ValidListener()
        {
            @Override
            public void onFieldIsValid(JComponent c)
            {
                // One field becoming valid rechecks all of them, since other fields may still be
                // empty or invalid.
                checkValidity();
            }
            @Override
            public void onFieldIsInvalid(JComponent c)
            {
                submitButton.setEnabled(false);
            }
            @Override
            public void onFieldIsEmpty(JComponent c)
            {
                submitButton.setEnabled(false);
            }
        });
        validators.add(validator);
    }
    
    /**
     * With no validators registered the button is enabled.
     */
    private void checkValidity()
    {
        boolean allValid = true;
        for (Validator val: validators) {
            if (val.isEmpty() || !val.isValid()) {
                allValid = false;
                break;
            }
        }
        submitButton.setEnabled(allValid);
    }

    public static String getLangFile()
    {
        return langFile;
    }

    private void setLang(String lang)
    {
        // An unknown name leaves langFile unchanged but is still saved as the language.
        if(lang.equals(RUS)) {
            langFile = "lang.ru.xml";
        } else {
            if(lang.equals(EN)) {
                langFile = "lang.en.xml";
            } else {
                if (lang.equals(KZ)) {
                    langFile = "lang.kz.xml";
                }
            }
        }
        Configuration.getInstance().setLang(lang);

        // langFile is set before Lang.reinit, and the labels and frame title are refreshed after
        // it.
        Lang.reinit();
        langLabel.setText(Lang.getInstance().getString("lang"));
        loginLabel.setText(Lang.getInstance().getString("login"));
        frame.setTitle(Lang.getInstance().getString("prog_name"));
    }

    /** проверяет наличие серийного номера в профиле на тумаре
     *
     * @param profile
     * @return false - если профиля или его серийного номера нет или хранилище не читается, true - иначе
     */
    private static boolean checkProfile(final TumarProfile profile)
    {
        // Only a missing profile or serial, or an exception while reading the store, gives false;
        // a null object list and a store where no certificate's serial matches both end in true.
        if (profile == null || profile.getActiveCertSn() == null) {
            return false;
        }
        try {
            List<StoreObjectParam> objects = CertificateHelper.getStoreObjects(profile.getProfile(), profile.getPass().toCharArray());
            if (objects != null) {
                for (StoreObjectParam p: objects) {
                    X509Certificate cert = p.getX509certificate();
                    if (cert != null) {
                        String serial = CertificateHelper.getStandardSerial(cert);
                        if (serial.equals(profile.getActiveCertSn())) {
                            return true;
                        }
                    }
                }
            } else {
                return true; 
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
