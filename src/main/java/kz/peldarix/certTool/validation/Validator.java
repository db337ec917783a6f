/*
 * Tracks whether one Swing component is empty and whether it passes a set of input verifiers,
 * acting as a key listener that re-checks on each key release. A failing verifier's message is
 * stored, the field gets a red border with its own border saved once, and listeners hear whether
 * the field is valid, invalid or empty. A later valid or empty result restores the saved border.
 * Verifiers arrive after construction through the chaining add method, which checks a pre-filled
 * field at once, and Enter on a non-empty invalid field opens a dialog with the stored message.
 */
package kz.peldarix.certTool.validation;

import com.alee.gui.ValidationDialog;

import java.awt.Color;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

public class Validator extends KeyAdapter {

  /**
   * Maps each verifier to its error message, and since HashMap order is unspecified, which message
   * wins when several verifiers fail is not fixed.
   */
  private Map<InputVerifier, String> verifiers = new HashMap<InputVerifier, String>();
  /**
   * Shared warning border whose identity shows the field is already marked, so the saved original
   * border is never overwritten by the red one.
   */
  private static Border WARN_BORDER = new CompoundBorder(new LineBorder(Color.RED, 2), BorderFactory.createMatteBorder(0, 1, 0, 0, (Color) null));
  private boolean valid;
  private boolean empty;
  private String erMessage = "error";
  private Border oldBorder;

  private List<ValidListener> listeners = new ArrayList<ValidListener>();

  private final JComponent c;

  public Validator(JComponent c) {
    this.c = c;

    // Only text fields and combo boxes set this, and other components keep the default false, so
    // they are treated as filled.
    if(c instanceof JTextField) {
      String text = ((JTextField) c).getText();
      empty = text == null || text.equals("");
    } else if(c instanceof JComboBox) {
      empty = false;     // пока что комбик всегда не пустой, но это не точно
    }

    // An empty text field keeps valid false, while a non-empty field starts valid unless a
    // verifier fails.
    if(!empty) {
// если после инициализации есть невалидные поля - красим их
      boolean v = true;

      for (InputVerifier verifier : verifiers.keySet()) {
        if (!verifier.verify(c)) {
          erMessage = verifiers.get(verifier);
          if(c.getBorder() != WARN_BORDER) oldBorder = c.getBorder();
          c.setBorder(WARN_BORDER);
          v = false;
          break;
        }
      }

      valid = v;
    }
  }

  private void initComponents() {}

  @Override public void keyReleased(KeyEvent evt) {
    validate((JComponent) evt.getSource());
    // Re-checks on every key release, but only Enter on a filled, invalid field opens the message
    // dialog.
    if(evt.getKeyCode() == KeyEvent.VK_ENTER && !empty && !valid) showTooltip();
  }

  /**
   * An empty text field returns before any verifier runs, so verifiers never see an empty string,
   * and the first failing verifier ends the check.
   */
  public void validate(JComponent c) {
    if (c instanceof JTextField) {
      String text = ((JTextField) c).getText();

      if(text == null || text.equals("")) {
        empty = true;
        valid = false;
        if(oldBorder != null) c.setBorder(oldBorder);   // чтобы обнулить красный цвет если уже не важен

        closeTooltip();

        for(ValidListener l: listeners) l.onFieldIsEmpty(c);

        return;
      } else empty = false;
    }
// решил что красим только невалидное, иначе пока "пустое" - надоедает красный цвет:(
    for (InputVerifier verifier : verifiers.keySet()) {
      if (!verifier.verify(c)) {
        markInvalid(verifiers.get(verifier));

        for(ValidListener l: listeners) l.onFieldIsInvalid(c);

        return;
      }
    }

    if(oldBorder != null) c.setBorder(oldBorder);
    valid = true;
    closeTooltip();

    // valid is true at this point, so the test reduces to the field being non-empty.
    if(valid && !empty) {
      for(ValidListener l: listeners) l.onFieldIsValid(c);
    }
  }

  public Validator add(InputVerifier verifier, String erMessage) {
    // Adding the same verifier again replaces its message, and only the first failing verifier
    // marks a pre-filled field, since valid is false afterwards.
    verifiers.put(verifier, erMessage);
    // the verifiers come after the constructor, so a pre-filled field is checked as each is added
    if(!empty && valid && !verifier.verify(c)) markInvalid(erMessage);

    return this;
  }

  /** Keeps the message, paints the field red (saving its own border once) and marks it invalid. */
  private void markInvalid(String message) {
    erMessage = message;
    if(c.getBorder() != WARN_BORDER) oldBorder = c.getBorder();
    c.setBorder(WARN_BORDER);
    valid = false;
  }

  public Validator addListener(ValidListener listener) {
    listeners.add(listener);

    return this;
  }

  public boolean isEmpty() {
    return empty;
  }

  public boolean isValid() {
    return valid;
  }

  /**
   * Shows the message of the last failing verifier, or error if none has failed yet.
   */
  public void showTooltip() {
    new ValidationDialog(c, erMessage);
  }

  private void closeTooltip() {

  }

  /**
   * Callbacks fired by validate after each check, in the order the listeners were added.
   */
  public static interface ValidListener {
    public void onFieldIsValid(JComponent c);
    public void onFieldIsInvalid(JComponent c);
    public void onFieldIsEmpty(JComponent c);
  }
}
