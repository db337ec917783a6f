/*
 * Loads classpath images and XML documents by file name and caches them in one static map, so
 * repeated requests for a name reuse the first loaded object. The static getIcon and getDocument
 * go through the lazily created instance, whose private lookups check the cache before building an
 * ImageIcon or parsing with JDOM's SAXBuilder. The constants are the file names callers pass as
 * keys.
 */
package kz.peldarix.slim.resource;

import java.net.URL;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

public class Resource {
  
  
  /**
   * Each constant is a bare file name, resolved by Class.getResource against this class's package
   * directory on the classpath.
   */
  public final static String BROWSER_ICON = "browser_window.png";
  public final static String STRADE_MICRO = "strade_icon.png";
  public final static String CLOSE_MINI_RED = "close_mini_red.png";
  public final static String CLOSE_MINI = "close_mini.png";
  public final static String DIMINISH = "diminish.png";
  public final static String EXPAND = "expand.png";
  public final static String EXPAND_NONACTIVE = "expand_disabled.png";
  public final static String LOGO = "strade_logo_dark.png";
  public final static String LOGO_LIGHT = "strade_logo_light.png";
  public final static String DOWN_ARROW_WHITE = "down_arrow_wt.png";
  public final static String ZOOM_IN = "zoom_in.png";
  public final static String ZOOM_OUT = "zoom_out.png";
  public final static String LOADING = "loading.gif";
  public final static String WRENCH = "wrench.png";
  public final static String WRENCH_NONACTIVE = "wrench_disabled.png";
  public final static String DELETE= "close_button.png";
  public final static String DELETE_NONACTIVE= "close_button.png";
  public final static String QUOTES = "buildings.png";
  public final static String CHARTS = "line_chart.png";
  public final static String GRID = "grid.png";
  public static final String MARKET_UP = "market_up.gif";
  public static final String MARKET_DOWN = "market_down.gif";
  public static final String MARKET_UP_GRAY = "market_up_gray.gif";
  public static final String MARKET_DOWN_GRAY = "market_down_gray.gif";
  public static final String DELETE_BTN= "delete_button.png";
  public static final String ADD_BTN= "add.png";
  public static final String GEAR_BTN= "gear_wheel.png";
  public static final String FOLDER_BTN= "folder.png";
  public static final String SCRIPT_ICON = "script.png";
  public static final String TABLE_ICON = "table.png";
  
  private static Resource instance;
  /**
   * Icons and documents share this map, keyed by file name, and each value is cast to whatever
   * type the caller asks for, so a name must be requested as only one kind.
   */
  private static HashMap<String, Object> loadedItem = new HashMap<String, Object>();
  
  public static Icon getIcon(String key) {
    return Resource.getInstanse().getIconByKey(key);
  }
  
  /**
   * Returns the cached icon if present; otherwise builds an ImageIcon from the classpath URL and
   * stores it, so a second getIcon(LOADING) returns the very same instance.
   */
  private Icon getIconByKey(String key) {
    Icon icon = null;
    if(loadedItem.containsKey(key)) {
      return (Icon)loadedItem.get(key);
    } else {
      icon = new ImageIcon(getClass().getResource(key));
      loadedItem.put(key, icon);       
    }
    return icon;
  }
  public static Document getDocument(String key) throws Exception {
    return Resource.getInstanse().getDocumentByKey(key);
  }
  public URL getUrl(String key){
    return getClass().getResource(key);
  }
  /**
   * Parses the resource once with a new SAXBuilder and caches the Document; a parse failure
   * propagates before the put, leaving nothing cached.
   */
  private Document getDocumentByKey(String key) throws Exception {

    Document doc = null;
    if (loadedItem.containsKey(key)) {
      return (Document) loadedItem.get(key);
    } else {
      SAXBuilder saxBuilder = new SAXBuilder();      
      doc = saxBuilder.build(getClass().getResource(key));
      loadedItem.put(key, doc);
    }
    return doc;
  }
  private Resource() {
  }

  /**
   * Creates the instance on first call and returns it thereafter; it holds no state of its own,
   * since the cache is static.
   */
  public static Resource getInstanse() {
    if (instance == null) {
      instance = new Resource();
    }
    return instance;
  }
}
