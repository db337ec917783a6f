/*
 * A login panel with a user-name field, a tab for the password of the current key profile, a tab
 * for importing or choosing a profile, and a submit button. The button is enabled only while every
 * validator registered through addValidator reports its field as valid and non-empty. The profile
 * starts as the one held by CertManagerTool, can be replaced by the import tab, and receives the
 * typed password on each key release. On submit the profile is checked and stored, the login is
 * saved as the last user, the connector connects and a user list is requested; failures are shown
 * in dialogs. showMe places the panel in its own centred frame, and only then does a successful
 * login hide a frame.
 */
package kz.peldarix.certTool.forms;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

import kz.peldarix.cert.server.messages.proto.Certificates;
import kz.peldarix.certTool.CertManagerTool;
import kz.peldarix.certTool.TumarProfile;
import kz.peldarix.certTool.core.Connector;
import kz.peldarix.certTool.validation.RegexpVerifier;
import kz.peldarix.certTool.validation.Validator;
import kz.peldarix.slim.core.connector.ConnectorException;
import kz.peldarix.slim.utils.CryptoHelper;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class LoginForm extends JPanel {

    // logging
    private static final Logger log = Logger.getLogger(LoginForm.class);

    // static
    public static final String WARN_MESSAGE
            = "Сюда можно вводить только буквы!";
    /**
     * Text field width in columns, shared by all fields on the form.
     */
    public static final int DEFAULT_FIELD_SIZE = 15;

    // components
    private JFrame parent; // if parent frame is null, we don't need to close
                           // since this is embedded form
    private List<Validator> validators = new ArrayList<Validator>();
    /**
     * Starts disabled and is toggled only by the validator listeners set up in addValidator.
     */
    private JButton submitButton;
    /**
     * Set only by showMe; stays null when the panel is embedded elsewhere.
     */
    private JFrame showFrame;
    public static final Color BORDER_COLOR = new Color(171, 171, 171);
    
    /**
     * Null when no profile is stored; the password tab is then disabled and the import tab is
     * shown instead.
     */
    private TumarProfile profile = CertManagerTool.getProfile();

    public LoginForm(final Connector connector) {
        // Columns: a 110 pixel right-aligned label column and a field column.
        super(new MigLayout("", "5[110, right]0[]0", ""));

        // The check has to follow the super call, which Java requires to come first.
        if(connector == null) {
            // do not continue
            throw new IllegalStateException("Connector is null!");
        }

        // load last user
        final String lastUser = CertManagerTool.getProperty(CertManagerTool.PROP_LAST_USER);

        // ------------ user

        add(new JLabel("Пользователь"), "gapy 20, gapx 30");

        final JTextField loginField
                = new JTextField(lastUser, DEFAULT_FIELD_SIZE);
        add(loginField, "gapx 10, wrap");
        // Accepts only Latin letters, digits, underscore and hyphen: "user_01" passes, a Cyrillic
        // name fails.
        addValidator(loginField, new Validator(loginField).add(
                new RegexpVerifier("[a-zA-Z0-9_\\-]+"),
                WARN_MESSAGE));

        final JTabbedPane tabbedPane = new JTabbedPane();
        
        // Paints every tab edge in BORDER_COLOR and uses the panel background for the dark shadow,
        // so the tab border blends with the form.
        tabbedPane.setUI(new BasicTabbedPaneUI() {
            @Override
            protected void installDefaults() {
                super.installDefaults();
                highlight = BORDER_COLOR;
                lightHighlight = BORDER_COLOR;
                shadow = BORDER_COLOR;
                darkShadow = LoginForm.this.getBackground();
            }            
        });
                
        final JPanel passEnterPanel = new JPanel(new MigLayout("", "[100, right]10[]0", ""));
        
        passEnterPanel.add(new JLabel("Профиль"), "gapy 5");
        // Read-only display of the profile name; empty when there is no profile.
        final JTextField profileField = new JTextField((profile != null) ? profile.getProfile() : "" , DEFAULT_FIELD_SIZE);
        passEnterPanel.add(profileField, "wrap");
        profileField.setEditable(false);
        
        
        
        passEnterPanel.add(new JLabel("Пароль"), "");
        final JPasswordField passToStoreField
                = new JPasswordField("", DEFAULT_FIELD_SIZE);
        passEnterPanel.add(passToStoreField, "wrap");
        // Copies the whole field into the profile after each key release, so the profile always
        // holds the latest text; nothing is copied while profile is null.
        passToStoreField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                char[] typed = ((JPasswordField) e.getSource()).getPassword();
                if(profile != null) {
                    profile.setPass(new String(typed));
                }
            }
        });
        // validate
        final Validator passToStoreValidator = new Validator(passToStoreField)
                .add(
                new InputVerifier() {
                    @Override
                    public boolean verify(JComponent input) {
                        return true;    // always ok for profile pass
                    }
                },
                "Сюда можно вводить только буквы!"
                );
        // The verifier above accepts any text, so this field can hold the submit button back only
        // through the validator's empty state.
        addValidator(passToStoreField, passToStoreValidator);

        // When CryptoHelper returns a day count, a red expiry notice is added and the password tab
        // grows from 90 to 114 pixels high to fit it.
        Integer days = CryptoHelper.getExpireDays(profile);
        if (days != null) {
            JLabel warnMes = new JLabel(
                    CryptoHelper.createExpireMessage(days));
            warnMes.setForeground(Color.RED);
            passEnterPanel.add(warnMes,
                    "span 2, hidemode 2, gapy 7");
            // An empty label fills the row's second column before wrapping.
            passEnterPanel.add(new JLabel(), "wrap");
        }
        
        
        final StoreImportForm importForm = new StoreImportForm(
                new MigLayout("", "0[100, right]10[]0", ""));
        // A chosen profile replaces the current one, refreshes the name and password fields,
        // enables and selects the password tab, and re-runs validation so the submit button
        // reflects the restored password. A null choice is ignored.
        importForm.addListener(new StoreImportForm.CertListener() {
            @Override
            public void onProfileChoosed(TumarProfile chosenProfile) {
                if (chosenProfile != null) {
                    profile = chosenProfile;
                    profileField.setText(profile.getProfile());
                    passToStoreField.setText(profile.getPass());
                    tabbedPane.setEnabledAt(0, true);
                    tabbedPane.setSelectedIndex(0);
                    passToStoreValidator.validate(passToStoreField);
                }
            }
        });
        
        tabbedPane.addTab("Ключ ЭЦП", passEnterPanel);
        tabbedPane.addTab("Импорт хранилища", importForm);
        // Both tabs are 350 pixels wide; the password tab is 90 or 114 high and the import tab
        // 310.
        Dimension passDim = new Dimension(350,(days != null) ? 114 : 90);
        Dimension impDim = new Dimension(350,310);
        if(profile == null) {
            tabbedPane.setEnabledAt(0, false);
            tabbedPane.setSelectedIndex(1);
            tabbedPane.setPreferredSize(impDim);
            tabbedPane.setMaximumSize(impDim);
        } else {
            tabbedPane.setSelectedIndex(0);
            tabbedPane.setPreferredSize(passDim);
            tabbedPane.setMaximumSize(passDim);
        }
        add(tabbedPane, "span 2, hidemode 2");
        add(new JLabel(), "gapx 5, wrap");
        // Resizes the tab area to match the selected tab, then repacks the frame so the window
        // follows the new size.
        tabbedPane.addChangeListener(new ChangeListener(){
            @Override
            public void stateChanged(ChangeEvent e) {
                Component p = ((JTabbedPane) e.getSource()).getSelectedComponent();
                if(p == passEnterPanel){
                    tabbedPane.setPreferredSize(passDim);
                    tabbedPane.setMaximumSize(passDim);
                }else{
                    tabbedPane.setPreferredSize(impDim);
                    tabbedPane.setMaximumSize(impDim);
                }
                // showFrame is null until showMe runs; an embedded form has no frame to pack.
                if (showFrame != null) {
                    showFrame.pack();
                }
            }
        });
        

        // submit
        submitButton = new JButton("Войти");
        // "skip" leaves the label column empty so the button lines up with the fields.
        add(submitButton, "skip, gapx 10");
        // disabled by default
        submitButton.setEnabled(false);
        submitButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                String login = loginField.getText();
                
                
                // A profile that fails the check stops the login before anything is stored or a
                // connection is attempted.
                try {
                    CryptoHelper.checkProfile(profile, false);
                } catch (ConnectorException e) {
                    log.debug(e.getLogMessage());
                    MsgDialog.viewDialog(e.getUserMessage(), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // The profile and last user are saved before connecting, so they persist even if
                // the connection fails.
                CertManagerTool.setProfile(profile);
                // save last user
                CertManagerTool.setProperty(CertManagerTool.PROP_LAST_USER, login);
                try {
                    // Connects with the login, an empty second argument and the chosen profile; a
                    // parent frame is hidden only if this call returns normally.
                    connector.connect(login, "", profile);

                    if(parent != null) {
                        // close this frame if not embedded
                        parent.setVisible(false);
                    }

                    // need to get user info
                    connector.sendMessage(Certificates.ClientRequestType.LIST_USERS);
                } catch (IOException e) {
                    // An IOException gets a generic connection error, while a ConnectorException
                    // supplies its own user message.
                    e.printStackTrace();
                    MsgDialog.viewDialog("Ошибка соединения!",
                            JOptionPane.ERROR_MESSAGE);
                } catch (ConnectorException e) {
                    e.printStackTrace();
                    MsgDialog.viewDialog(e.getUserMessage(),
                            JOptionPane.ERROR_MESSAGE);
                }                
            }
        });

        add(new JLabel(), "gapy 30");
    }

    /**
     * The validator listens to key events on its field; its callbacks enable or disable the shared
     * submit button.
     */
    private void addValidator(JComponent comp, Validator validator) {
        comp.addKeyListener(validator);
        validator.addListener(new Validator.ValidListener(){
            public void onFieldIsValid(JComponent c) {
                // One field becoming valid does not make the form valid, so every validator is
                // rechecked and the first empty or invalid one keeps the button disabled.
                boolean allValid = true;
                for(Validator val : validators) {
                    if(val.isEmpty() || !val.isValid()) {
                        allValid = false;
                        submitButton.setEnabled(false);
                        break;
                    }
                }
                if(allValid) {
                    submitButton.setEnabled(true);
                }
            }
            public void onFieldIsInvalid(JComponent c) {
                submitButton.setEnabled(false);
            }
            public void onFieldIsEmpty(JComponent c) {
                submitButton.setEnabled(false);
            }
        });
        validators.add(validator);
    }

    /**
     * Wraps the panel in a new non-resizable frame whose closing exits the application; setting
     * parent lets a successful login hide it.
     */
    public void showMe() {
        showFrame = new JFrame();
        showFrame.setTitle("Менеджер сертификатов");
        showFrame.getRootPane().setOpaque(true);
        showFrame.getRootPane().setBackground(Color.WHITE);
        Container mainPanel = showFrame.getContentPane();
        mainPanel.setLayout(new BorderLayout(5, 5));
        mainPanel.setBackground(Color.WHITE);
        mainPanel.add(this, BorderLayout.CENTER);
        parent = showFrame;
        showFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            
        showFrame.setResizable(false);
        showFrame.setLocationRelativeTo(null);
        showFrame.pack();
        // Centres the packed frame on the screen: a 400×300 frame on a 1920×1080 screen is placed
        // at (760, 390).
        Dimension pos = Toolkit.getDefaultToolkit().getScreenSize();
        showFrame.setBounds((pos.width-showFrame.getWidth())/2,
            (pos.height-showFrame.getHeight())/2,
            showFrame.getWidth(), showFrame.getHeight());
        showFrame.setVisible(true);
    }
}
