/*
 * Builds a login panel that asks only for a user name. It has a heading, a label, a text field
 * prefilled with the last user stored in Configuration, and an OK button. The button, or Enter
 * anywhere in the focused window, passes the typed name to fireOnSubmit with no password. The
 * constructor ends by reading the saved language, Russian by default, and applying it through
 * setLang. setLang stores the choice, reloads Lang, and relabels the login field and the frame
 * title.
 */
package kz.peldarix.slim.ui.login;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import kz.peldarix.slim.resource.Resource;
import kz.peldarix.slim.utils.Configuration;
import kz.peldarix.slim.utils.Lang;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class NonPassLoginForm extends AbstractLoginForm {
    
    private static final Logger log = Logger.getLogger(NonPassLoginForm.class);
    
    /** Стандартный размер полей ввода */
    public static final int DEFAULT_FIELD_SIZE = 15;
    
    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86 400 000.
     */
    public static final long MILIS_IN_DAY = 86400000;
    public static final int INFORM_BEFORE_DAYS = 14;
    public static final Icon logoIcon = Resource.getIcon("strade_logo_dark.png");
    private JFrame frame;
    /** Поле для ввода имени пользователя */
    private JTextField loginField;

    /** Возможные выборы языков */
    public static final String RUS = "Русский";
    public static final String KZ = "Казахский";
    public static final String EN = "English";
    
    private static String langFile = "lang.ru.xml";
    
    public static final String WARN_MESSAGE = "Сюда можно вводить только буквы!";
    
    private JLabel loginLabel;
    
    /**
     *  Конструктор
     */
    public NonPassLoginForm(JFrame frame) {
        // Labels sit right-aligned in a 110-pixel column, 10 pixels from the input column, with no
        // outer insets; rows take their gaps from each component's constraints.
        super(new MigLayout("",
        //колонки
        "0[110, right]10[]0",
        //строки
        ""));
        this.frame = frame;
        final String lastUser = Configuration.getInstance().getLastUser();
        frame.setIconImage(((ImageIcon) Resource.getIcon("strade_icon.png")).getImage());
        
        add(new JLabel("Тестовый Strade"), "gapy 10, gapx 100, left, span 3");
        add(new JLabel(), "wrap");

        //Логин
        loginLabel = new JLabel(Lang.getInstance().getString("login"));
        add(loginLabel, "gapy 20, gapx 30");
        loginField = new JTextField(lastUser, DEFAULT_FIELD_SIZE);
        
        add(loginField, "wrap");
        // Focus is requested only when no previous user is stored, that is, when the field starts
        // empty.
        if (lastUser == null) {
            loginField.requestFocusInWindow();
        }
        JButton submitButton = new JButton("OK");
                
        ActionListener onOkListen = new ActionListener() {
      
            @Override
            public void actionPerformed(ActionEvent evt) {
                 fireOnSubmit(loginField.getText(), null, false, null);              
            }
            
        };
        submitButton.addActionListener(onOkListen);
        // WHEN_IN_FOCUSED_WINDOW makes Enter trigger the same submit from any component of the
        // window, not only when the button has focus.
        submitButton.registerKeyboardAction(onOkListen,
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                JButton.WHEN_IN_FOCUSED_WINDOW);
        add(submitButton, "gapy 35, skip, wrap");
        add(new JLabel(), "gapy 20");
        //выбор языка с конфигурации
        final String lang = Configuration.getInstance().getLang(RUS);
        // Must run after loginLabel is created, because setLang rewrites its text.
        setLang(lang);
    }
    
    
    /**
     * Установить данный язык
     * 
     * @param lang 
     */
    private void setLang(String lang) {
        
        // A name outside the three choices leaves langFile at its previous value, but the name is
        // still saved to Configuration below.
        if (lang.equals(RUS)) {
            langFile = "lang.ru.xml";
        } else if (lang.equals(EN)) {
            langFile = "lang.en.xml";
        } else if (lang.equals(KZ)) {
            langFile = "lang.kz.xml";
        }

        //сохранение последнего языка
        Configuration.getInstance().setLang(lang);

        // Lang is reloaded before the strings are read again, so the label and the title come out
        // in the chosen language.
        Lang.reinit();
        loginLabel.setText(Lang.getInstance().getString("login"));
        frame.setTitle(Lang.getInstance().getString("prog_name"));
    }
    
    
}
