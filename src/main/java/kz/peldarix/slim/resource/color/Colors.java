/*
 * Central palette of AWT colours for the dark theme, exposed as static constants plus a few static
 * getters.
 */
package kz.peldarix.slim.resource.color;

import java.awt.Color;

public class Colors {
  
  public static final Color PANEL_BACKGROUND = new Color(43, 43, 43);
  public static final Color TABLE_HEADER_BACKGROUND = new Color(26, 26, 26);
  public static final Color TABLE_HEADER_FOREGROUND = new Color(138, 138, 138);
  public static final Color TABLE_GRID_COLOR = new Color(26,26,26);
  public static final Color TABLE_BACKGROUND = Color.BLACK;
  public static final Color TABLE_SELECTION = Color.BLACK;
  public static final Color TABLE_SELECTION_BACKGROUND = new Color(255, 204, 0);
  public static final Color CONTAINER_BACK = new Color(69, 69, 69);
  public static final Color TITLE_TEXT_COLOR = new Color(211, 211, 211);
  public static final Color TITLE_TEXT_COLOR_ACTIVE = new Color(235, 235, 235);
  public static final Color TITLE_TEXT_COLOR_PASSIVE = new Color(200, 200, 200);
  /**
   * Same RGB value as the one getRssHeader returns.
   */
  public static final Color TEXT_GRAY = new Color(153, 102, 0);
 
  
  public static final Color WINDOW_BORDER = new Color(97, 97, 97);
    
  public static final Color BUY_COLOR = Color.GREEN;  

  public static final Color SELL_COLOR = new Color(255, 36, 0);
  
  public static final Color MY_BUY_COLOR = new Color(127, 255, 0);  

  public static final Color MY_SELL_COLOR = new Color(255, 99, 71);
  
  public static final Color DIRECT_REPO_NEED_CONFIRM = new Color(210, 105, 30);
  
  public static Color getRssTextBack(){
    return Color.BLACK;
  }
  
  /**
   * getRssHeader and getTextField build a new Color on every call, while getOnDefaultText returns
   * the shared TEXT_COLOR constant.
   */
  public static Color getRssHeader(){
    return new Color(153, 102, 0);
  }
  
  public static Color getTextField(){
    return new Color(179, 179, 179);
  }
  
  public static final Color TEXT_COLOR = new Color(255, 204, 0);    
    
  /**
   * Built from a packed 0xRRGGBB int: 0xB3 is 179 per channel, the same colour getTextField
   * returns.
   */
  public static final Color CHART_TEXT_COLOR = new Color(0xB3B3B3); 
  
  /**
   * Returns the TEXT_COLOR instance itself, so editing that constant changes this too.
   */
  public static Color getOnDefaultText(){
    return TEXT_COLOR;
  }  
}
