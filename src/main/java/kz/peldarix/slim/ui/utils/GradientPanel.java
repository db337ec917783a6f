/*
 * A panel that fills its entire area with a vertical two-colour gradient instead of a flat
 * background, using a preset colour pair unless colours are given.
 */
package kz.peldarix.slim.ui.utils;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;

import javax.swing.JPanel;

public class GradientPanel extends JPanel
{
  private Color from = new Color(4, 46, 87);
  private Color to = new Color(2, 22, 42);

  public GradientPanel(LayoutManager layout)
  {
    super(layout);
  }

  public GradientPanel(Color from, Color to)
  {
    this(from, to, new BorderLayout());
  }

  public GradientPanel(Color from, Color to, LayoutManager layout)
  {
    this.from = from;
    this.to = to;
    setLayout(layout);
  }

  /**
   * This overload does not repaint; the new pair takes effect at the next paint.
   */
  public void setBackground(Color from, Color to)
  {
    this.from = from;
    this.to = to;
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    Graphics2D g2 = (Graphics2D) g;
    // Integer division puts the gradient from a quarter of the height to up to three pixels above
    // the bottom. For example, height 103 gives 25 to 100, with solid colour beyond each end.
    GradientPaint gp = new GradientPaint(getWidth()/2, getHeight()/4, from, getWidth()/2, getHeight()/4 * 4, to);

    // The normal background is painted first, and then the fill below covers it completely.
    super.paintComponent(g);

    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setStroke(new BasicStroke(1.2f));

    g2.setPaint(gp);
    g2.fillRect(0, 0, getWidth(), getHeight());
  }
}
