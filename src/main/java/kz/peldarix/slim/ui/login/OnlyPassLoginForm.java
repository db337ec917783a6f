/*
 * Builds a login panel with a logo, a grey italic version line, a user-name field prefilled with
 * the last user from Configuration, a password field and a submit button. The button, or Enter
 * anywhere in the focused window, hands the name and the password to fireOnSubmit, with the
 * password as a String. The constructor then stores the saved language (Russian by default) back
 * into Configuration, reloads Lang, and relabels the login label and the frame title.
 */
package kz.peldarix.slim.ui.login;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import kz.peldarix.slim.resource.Resource;
import kz.peldarix.slim.utils.Configuration;
import kz.peldarix.slim.utils.Lang;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class OnlyPassLoginForm extends AbstractLoginForm {
    
    private static final Logger log = Logger.getLogger(OnlyPassLoginForm.class);
    
    public static final Icon LOGO_ICON = Resource.getIcon("strade_logo_dark.png");
    public static final int DEFAULT_FIELD_SIZE = 15;
    
    private JFrame frame;
    /** Метка и поле для ввода имени */
    private JLabel loginLabel;
    private JTextField loginField;
    /** Поле для ввода пароля пользователя */
    private JPasswordField passField;
    
    public static final String RUS = "Русский";
    public static final String KZ = "Казахский";
    public static final String EN = "English";
    
    public static final String WARN_MESSAGE = "Сюда можно вводить только буквы!";
    
    /**
     *  Конструктор
     * 
     * @param frame
     */
    public OnlyPassLoginForm(JFrame frame) {
        // The label column is 200 pixels wide and right-aligned, a 10-pixel gap follows, then a
        // 110-pixel field column; there are no outer insets.
        super(new MigLayout("", "0[200, right]10[110]0", ""));
        this.frame = frame;
        final String lastUser = Configuration.getInstance().getLastUser();
        frame.setIconImage(((ImageIcon) Resource.getIcon("strade_icon.png")).getImage());

        // The logo sits 110 pixels in from the left and spans three cells. The empty label
        // carrying wrap then closes the row, so the version line starts on a new one.
        add(new JLabel(LOGO_ICON), "gapy 10, gapx 110, left, span 3");
        add(new JLabel(), "");
        add(new JLabel(), "wrap");
        
        final JLabel versionLbl = new JLabel("Версия: 1.06.03");
        versionLbl.setFont(versionLbl.getFont().deriveFont(Font.ITALIC));
        versionLbl.setForeground(Color.gray);
        // skip leaves the label column empty, so the grey italic version text starts under the
        // fields.
        add(versionLbl, "skip, left, span 3, wrap");

        //Логин
        loginLabel = new JLabel(Lang.getInstance().getString("login"));
        add(loginLabel, "gapy 15");
        
        loginField = new JTextField(lastUser, DEFAULT_FIELD_SIZE);
        
        add(loginField, "wrap");
        // Focus is requested only when no previous user is stored, so the empty name field is the
        // first thing to type into.
        if (lastUser == null) {
            loginField.requestFocusInWindow();
        }
        
        //Пароль
        add(new JLabel("Пароль:"));
        passField = new JPasswordField(DEFAULT_FIELD_SIZE);
        add(passField, "wrap");
        //кнопка ок
        //Войти
        final JButton submitButton = new JButton("Войти");
                
        ActionListener onOkListen = new ActionListener() {
      
            @Override
            public void actionPerformed(ActionEvent evt) {
                 // getPassword returns a char array, which is copied into a String because
                 // fireOnSubmit takes the password as text; the name goes as typed.
                 fireOnSubmit(loginField.getText(), new String(passField.getPassword()), false, null);
                                
            }
            
        };
        submitButton.addActionListener(onOkListen);
        // WHEN_IN_FOCUSED_WINDOW makes Enter submit from the name or password field as well, not
        // only from the focused button.
        submitButton.registerKeyboardAction(onOkListen,
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                JButton.WHEN_IN_FOCUSED_WINDOW);
        // skip puts the button under the fields rather than in the label column.
        add(submitButton, "gapy 15, skip, wrap");
        add(new JLabel(), "gapy 20");

        //выбор языка с конфигурации
        final String lang = Configuration.getInstance().getLang(RUS);
        // Must run after loginLabel exists, because setLang rewrites its text.
        setLang(lang);

    }
    
    
    /**
     * Установить данный язык
     * 
     * @param lang 
     */
    private void setLang(String lang) {
        //сохранение последнего языка
        Configuration.getInstance().setLang(lang);

        // Lang is reloaded before the label and the title are read again, so both show the chosen
        // language.
        Lang.reinit();
        loginLabel.setText(Lang.getInstance().getString("login"));
        frame.setTitle(Lang.getInstance().getString("prog_name"));
    }
}
