/*
 * Paints a tab button from its enabled state. A disabled button is the selected tab and gets the
 * container background, and an enabled one gets the panel background. The text colour is picked
 * the same way. The constructor only pads the button and makes it unfocusable, so setUI still has
 * to be called separately.
 */
package kz.peldarix.slim.ui.utils;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

import kz.peldarix.slim.resource.color.Colors;

/**
 * Tab button of CustomTabbedPanel: the disabled button is the selected tab and is drawn lit, the
 * others dark.
 */
public class TabbedPaneButtonUI extends BasicButtonUI
{
  public TabbedPaneButtonUI(JButton button)
  {
    button.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
    button.setFocusable(false);
  }

  @Override
  public void paint(Graphics g, JComponent c)
  {
    // Selection is known only from the enabled flag, so the tab pane must disable the chosen tab's
    // button.
    boolean selected = !c.isEnabled();
    g.setColor(selected ? Colors.CONTAINER_BACK : Colors.PANEL_BACKGROUND);
    g.fillRect(0, 0, c.getWidth(), c.getHeight());
    super.paint(g, c);
  }

  @Override
  protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text)
  {
    g.setFont(b.getFont());
    g.setColor(b.isEnabled() ? Colors.TITLE_TEXT_COLOR_PASSIVE : Colors.TEXT_COLOR);
    // The text is drawn directly at textRect's top plus the font ascent, so a disabled button gets
    // TEXT_COLOR instead of the base class's disabled look.
    g.drawString(text, textRect.x, textRect.y + g.getFontMetrics().getAscent());
  }
}
