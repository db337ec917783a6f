/*
 * Callback that receives the login, password, NTLM choice and Tumar profile.
 */
package kz.peldarix.slim.ui;

import kz.peldarix.certTool.TumarProfile;

public interface SubmitListener {
	void onSubmitted(String login, String passwd, boolean ntlm, TumarProfile tumarProfile);
}
