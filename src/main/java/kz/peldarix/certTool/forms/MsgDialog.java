/*
 * Static helpers that show modal JOptionPane option dialogs with no parent window, with the
 * message inside a JLabel. Overloads without a title take it from the Lang string "attention" for
 * information messages and "error" for error messages, and leave it empty for other types. The
 * void overloads supply their own buttons and ignore the choice. The boolean ones use the standard
 * buttons of the option type and return true when the answer is not OK_OPTION.
 */
package kz.peldarix.certTool.forms;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import kz.peldarix.slim.utils.Lang;

public class MsgDialog {
    /**
     * Single-button set for the void overloads; its first entry is also their initially selected
     * button.
     */
    private static String[] button_names = { "OK" };

    public static void viewDialog(String msg, String title, int msgType) {
        if (JOptionPane.showOptionDialog(null, new JLabel(msg), title, JOptionPane.DEFAULT_OPTION, msgType, null, button_names,
                button_names[0]) == JOptionPane.OK_OPTION) {
            ;
        }
    }

    /**
     * Returns false only for OK_OPTION, which has the same value as YES_OPTION; No, Cancel and
     * closing the window (CLOSED_OPTION) all give true.
     */
    public static boolean viewDialog(String msg, String title, int option, int msgType) {
        return (JOptionPane.showOptionDialog(null, new JLabel(msg), title, option, msgType, null, null, null) != JOptionPane.OK_OPTION);
    }

    /**
     * Same result rule as the titled overload above, with the title chosen by message type.
     */
    public static boolean viewDialog(String msg, int option, int msgType) {
        String title= "";
 	if (msgType==JOptionPane.INFORMATION_MESSAGE) title= Lang.getInstance().getString("attention");
 	else if (msgType==JOptionPane.ERROR_MESSAGE) title= Lang.getInstance().getString("error");

        return JOptionPane.showOptionDialog(null, new JLabel(msg), title, option, msgType, null, null, null) !=
               JOptionPane.OK_OPTION;
    }

    public static void viewDialog(String msg, int msgType) {
        String title = "";
        if (msgType == JOptionPane.INFORMATION_MESSAGE) {
            title = Lang.getInstance().getString("attention");
        } else if (msgType == JOptionPane.ERROR_MESSAGE) {
            title = Lang.getInstance().getString("error");
        }
        if (JOptionPane.showOptionDialog(null, new JLabel(msg), title, JOptionPane.DEFAULT_OPTION, msgType, null, button_names,
                button_names[0]) == JOptionPane.OK_OPTION) {
            ;
        }
    }

    /**
     * Like the two-argument overload, but the caller supplies the button captions.
     */
    public static void viewDialog(String msg, int msgType, String[] buttonTitle) {
        String title = "";
        if (msgType == JOptionPane.INFORMATION_MESSAGE) {
            title = Lang.getInstance().getString("attention");
        } else if (msgType == JOptionPane.ERROR_MESSAGE) {
            title = Lang.getInstance().getString("error");
        }
        if (JOptionPane.showOptionDialog(null, new JLabel(msg), title, JOptionPane.DEFAULT_OPTION, msgType, null, buttonTitle,
                button_names[0]) == JOptionPane.OK_OPTION) {
            ;
        }
    }

    /**
     * Puts the label on the left and textField on the right in one row; the field belongs to the
     * caller, so the fixed 150 by 20 preferred size and any typed text remain on it after the
     * dialog closes.
     */
    public static void viewDialog(String msg, JTextField textField, int msgType) {
        String title = "";
        if (msgType == JOptionPane.INFORMATION_MESSAGE) {
            title = Lang.getInstance().getString("attention");
        } else if (msgType == JOptionPane.ERROR_MESSAGE) {
            title = Lang.getInstance().getString("error");
        }
        JPanel panel = new JPanel(new BorderLayout());
        JPanel items = new JPanel(new BorderLayout());

        textField.setPreferredSize(new Dimension(150, 20));
        items.add(new JLabel(msg), BorderLayout.WEST);
        items.add(textField, BorderLayout.EAST);
        panel.add(items, BorderLayout.SOUTH);

        if (JOptionPane.showOptionDialog(null, panel, title, JOptionPane.DEFAULT_OPTION, msgType, null, button_names, button_names[0]) ==
            JOptionPane.OK_OPTION) {
            ;
        }
    }
}
