/*
 * Static helpers that show modal JOptionPane dialogs with no parent: a one-button message with a
 * localized title, an information message with the caller's title, and a Yes/No confirmation.
 */
package kz.peldarix.slim.ui.utils;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.UIManager;

import kz.peldarix.slim.utils.Lang;

import org.apache.log4j.Logger;

public class MessageBox {

  private static final Logger log = Logger.getLogger(MessageBox.class);

  /**
   * One shared option array; the single button is both the only choice and the default.
   */
  private static String[] BUTTONS = {"OK"};

  public static void viewDialog(String msg, int msgType) {
    String title = "";

    // Only the information and error types get a localized title; any other type leaves the title
    // empty.
    if (msgType == JOptionPane.INFORMATION_MESSAGE)
      title = Lang.getInstance().getString("attention");
    else if (msgType == JOptionPane.ERROR_MESSAGE)
      title = Lang.getInstance().getString("error");
    
    // The call blocks until the dialog closes; both outcomes simply return.
    if (JOptionPane.showOptionDialog(null, new JLabel(msg),
            title, JOptionPane.DEFAULT_OPTION, msgType, null,
            BUTTONS, BUTTONS[0]) == JOptionPane.OK_OPTION) {
      return;
    }
  }

  public static void viewInformationDialog(String msg, String frameTitle) {
    if (JOptionPane.showOptionDialog(null, new JLabel(msg),
            frameTitle, JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null,
            BUTTONS, BUTTONS[0]) == JOptionPane.OK_OPTION) {
      return;
    }
  }

  public static boolean showConfirm(String title, String message)
  {
    JTextPane textPane = new JTextPane();
    textPane.setText(message);
    // The pane takes the panel background when the look and feel supplies one, so it blends into
    // the dialog.
    Color bg = (Color)UIManager.get("Panel.background");
    if (bg != null)
      textPane.setBackground(bg);
    textPane.setFocusable(false);

    final Object [] opts = {"Да", "Нет"};
    // "Да" is option 0, which equals YES_OPTION, and "Нет" is focused by default. Closing the
    // window returns CLOSED_OPTION, which gives false.
    int res = JOptionPane.showOptionDialog(null, textPane, title, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, opts, opts[1]);
    return res == JOptionPane.YES_OPTION;
  }
}
