/*
 * Checks that a retyped password equals the one in a reference password field, as a Swing input
 * verifier, where two empty fields count as equal and components other than password fields always
 * pass.
 */
package kz.peldarix.certTool.validation;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JPasswordField;

public class PassRetypeVerifier extends InputVerifier {

  private JPasswordField field;

  public PassRetypeVerifier(JPasswordField field){
    this.field = field;
  }

  @Override
  public boolean verify(JComponent c) {
    if (c instanceof JPasswordField) {
      char[] pass = ((JPasswordField) c).getPassword();
      String text = new String(pass);
      String fieldText = new String(field.getPassword());
      return text.equals(fieldText);
    }
    return true;
  }

}
