package kz.peldarix.slim.ui.utils;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Button painted as a gradient from the top color to the bottom one, in the bottom color while
 * pressed. Rounded corners are numbered 1 top left, 2 top right, 3 bottom left, 4 bottom right,
 * so two buttons side by side, (1, 3) and (2, 4), make one rounded bar.
 */
public class CustomButtonUI extends BasicButtonUI
{
  private static final int ARC = 10;

  private final List<Integer> roundCorners;
  private Color top = Color.WHITE;
  private Color bottom = Color.LIGHT_GRAY;

  private CustomButtonUI(List<Integer> roundCorners)
  {
    this.roundCorners = roundCorners;
  }

  public static CustomButtonUI setupButtonUI(JButton button)
  {
    return setupButtonUI(button, Arrays.asList(1, 2, 3, 4));
  }

  public static CustomButtonUI setupButtonUI(JButton button, List<Integer> roundCorners)
  {
    CustomButtonUI ui = new CustomButtonUI(roundCorners);
    button.setUI(ui);
    return ui;
  }

  public void setStaticColor(Color top, Color bottom)
  {
    this.top = top;
    this.bottom = bottom;
  }

  @Override
  public void installUI(JComponent c)
  {
    super.installUI(c);
    c.setOpaque(false);
    c.setForeground(Color.BLACK);
  }

  @Override
  public void paint(Graphics g, JComponent c)
  {
    Graphics2D g2 = (Graphics2D) g.create();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    int w = c.getWidth() - 1;
    int h = c.getHeight() - 1;
    Area shape = new Area(new RoundRectangle2D.Double(0, 0, w, h, ARC, ARC));
    // a corner left out of the list is filled back to a square one
    for (int corner = 1; corner <= 4; corner++)
      if (!roundCorners.contains(corner))
        shape.add(new Area(new Rectangle2D.Double(corner % 2 == 1 ? 0 : w - ARC, corner <= 2 ? 0 : h - ARC, ARC, ARC)));
    boolean pressed = ((AbstractButton) c).getModel().isPressed();
    g2.setPaint(pressed ? bottom : new GradientPaint(0, 0, top, 0, h, bottom));
    g2.fill(shape);
    g2.setColor(bottom.darker());
    g2.draw(shape);
    g2.dispose();
    super.paint(g, c);
  }
}
