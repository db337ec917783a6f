/*
 * Accepts a text field only when its whole text matches the given regular expression, e.g. \d+
 * rejects 12a, and components that are not text fields always pass.
 */
package kz.peldarix.certTool.validation;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class RegexpVerifier extends InputVerifier {

  private String regexp;

  public RegexpVerifier(String regexp) {
    this.regexp = regexp;
  }

  @Override
  public boolean verify(JComponent c) {
    if (c instanceof JTextField) {
      String text = ((JTextField) c).getText();
      return text != null && text.matches(regexp);
    }
    return true;
  }
}
