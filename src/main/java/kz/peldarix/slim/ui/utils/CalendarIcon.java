/*
 * Draws a small calendar-style icon from plain Graphics rectangles, and its main method shows it
 * in a label inside a frame for a quick look. Swing is told the size from the two fields, but the
 * painting reaches a little past them.
 */
package kz.peldarix.slim.ui.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class CalendarIcon implements Icon
{
  private int width=17;
  private int height=17;

  public CalendarIcon()
  {

  }

  @Override
  public int getIconHeight()
  {
    return height;
  }

  @Override
  public int getIconWidth()
  {
    return width;
  }

  public Dimension getSize()
  {
    return new Dimension(width, height);
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y)
  {
    g.setColor(Color.white);
    // The white fill covers width+2 by height+2, so with 17 it spans 19 pixels each way. That is
    // one more than the 18-pixel outline drawn after the shift below.
    g.fillRect(x, y, width + 2, height + 2);
    x++;
    y++;
    g.setColor(Color.gray);
    g.drawRect(x, y, width, height);
    g.setColor(new Color(0xBCBCBC));
    g.drawRect(x + 2, y + 5, width - 4, height - 7);
    g.setColor(new Color(0x009000));
    g.drawRect(x, y, width, 3);
    g.drawRect(x + 10, y + 5, 5, 3);
    g.setColor(new Color(0x00CA00));
    // The lighter inner strip sits one pixel inside the darker top band, so the band reads as a
    // two-tone bar.
    g.drawRect(x + 1, y + 1, width - 2, 1);
  }

  public static void main(String s[])
  {
    JFrame frame = new JFrame();
    JLabel label = new JLabel(new CalendarIcon());
    frame.getContentPane().add("Center", label);
    frame.setMinimumSize(new Dimension(100, 100));
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.pack();
    frame.setVisible(true);
  }
}
