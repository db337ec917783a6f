/*
 * A JTextPane that inserts all of its text with one stored attribute set, so every piece of text
 * shares that style.
 */
package kz.peldarix.slim.ui.utils;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class FlexTextPane extends JTextPane
{

  private SimpleAttributeSet attributes;

  public FlexTextPane(SimpleAttributeSet attributes)
  {
    // The caller's set is kept and used directly.
    this.attributes = attributes;
  }

  public FlexTextPane()
  {
    this.attributes = new SimpleAttributeSet();
  }

  public FlexTextPane(String text)
  {
    this();
    setText(text);
  }

  public FlexTextPane(String text, boolean bold)
  {
    this();
    // Bold goes into this pane's own set before the text is inserted, so the text is bold.
    if (bold)
      attributes.addAttribute(StyleConstants.CharacterConstants.Bold, Boolean.TRUE);
    setText(text);
  }

  public SimpleAttributeSet getAttributes()
  {
    return attributes;
  }

  @Override
  public void setText(String text)
  {
    try
    {
      // Appends at the end instead of replacing; call clearText first to replace the content.
      getDocument().insertString(getDocument().getLength(), text, attributes);
    }
    catch (BadLocationException e)
    {
      e.printStackTrace();
    }
  }

  public void clearText()
  {
    try
    {
      // Removing the whole length keeps the stored attributes for later inserts.
      getDocument().remove(0, getDocument().getLength());
    }
    catch (BadLocationException e)
    {
      e.printStackTrace();
    }
  }
}
