/*
 * Base Swing panel for login forms: it keeps a list of submit listeners and lets subclasses hand
 * them the entered credentials through fireOnSubmit.
 */
package kz.peldarix.slim.ui.login;

import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import kz.peldarix.certTool.TumarProfile;
import kz.peldarix.slim.ui.SubmitListener;

public abstract class AbstractLoginForm
    extends JPanel
{
    protected List<SubmitListener> listeners = new ArrayList<SubmitListener>(); 

    protected AbstractLoginForm(LayoutManager layout, boolean isDoubleBuffered)
    {
        super(layout, isDoubleBuffered);
    }

    protected AbstractLoginForm(LayoutManager layout)
    {
        super(layout);
    }

    protected AbstractLoginForm(boolean isDoubleBuffered)
    {
        super(isDoubleBuffered);
    }

    protected AbstractLoginForm()
    {
    }

    /**
     * Calls the listeners in the order they were added, on the caller's thread; an exception
     * thrown by one skips the rest.
     */
    protected void fireOnSubmit(String user, String pass, boolean useSign, TumarProfile profile)
    {
        for(SubmitListener l: listeners) {
            l.onSubmitted(user, pass, useSign, profile);
        }
    }

    /**
     * Duplicates are not filtered, so a listener added twice is called twice.
     */
    public void addListener(SubmitListener l)
    {
        listeners.add(l);
    }
}
