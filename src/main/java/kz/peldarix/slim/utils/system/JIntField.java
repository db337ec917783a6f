/*
 * Text field that drops typed key events unless their character passes the check below, so Swing
 * never sees the rest.
 */
package kz.peldarix.slim.utils.system;

import java.awt.event.KeyEvent;

import javax.swing.JTextField;

public class JIntField extends JTextField {
	private static final long serialVersionUID = 1L;

	public JIntField(String string) {
		super(string);
	}
	
	public JIntField() {
		super();
	}

    /**
     * Rejected events never reach the superclass, so no listeners or text insertion run for them.
     */
    public void processKeyEvent(KeyEvent evt) {
		char c = evt.getKeyChar();
    	if (( c >= '0' && c <= '9') || c <= '.' || c == KeyEvent.VK_BACK_SPACE || c == KeyEvent.VK_DELETE) {
    		super.processKeyEvent(evt);
    	}
    }
}
