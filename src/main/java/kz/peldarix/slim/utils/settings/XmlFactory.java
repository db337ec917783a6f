/*
 * Turns elements of the GUI settings tree into the UI objects that read and write them, and turns
 * colour settings into AWT colours. create picks a class from the element's tag name. For tab and
 * collaps_table elements it also uses their name attribute, and it compares all of these without
 * regard to case. Each collapsible table it builds is also appended to a static map keyed by its
 * name attribute, which getComponents reads back. setBackgroundColor and makeColor accept either a
 * named colour constant or three space-separated three-digit numbers.
 */
package kz.peldarix.slim.utils.settings;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kz.peldarix.slim.resource.color.Colors;
import kz.peldarix.slim.ui.FavoritesTable;
import kz.peldarix.slim.ui.InstrContainerForm;
import kz.peldarix.slim.ui.InstrContainerGroup;
import kz.peldarix.slim.ui.MainForm;
import kz.peldarix.slim.ui.MarketViewTable;
import kz.peldarix.slim.ui.account.AccountInfoPanel;
import kz.peldarix.slim.ui.account.AutoRepoDealsTable;
import kz.peldarix.slim.ui.account.AutoRepoInfoTable;
import kz.peldarix.slim.ui.account.AutoRepoOrdersTable;
import kz.peldarix.slim.ui.account.DealsHistoryPanel;
import kz.peldarix.slim.ui.account.DealsTable;
import kz.peldarix.slim.ui.account.DirectRepoDealsTable;
import kz.peldarix.slim.ui.account.DirectRepoInfoTable;
import kz.peldarix.slim.ui.account.DirectRepoOrdersTable;
import kz.peldarix.slim.ui.account.OrdersTable;
import kz.peldarix.slim.ui.account.PositionsTable;
import kz.peldarix.slim.ui.account.TransitsTable;
import kz.peldarix.slim.ui.instrument.InstrumentViewForm;
import kz.peldarix.slim.ui.news.NewsPanel;
import kz.peldarix.slim.ui.utils.CustomTabbedPanel;
import kz.peldarix.slim.ui.utils.splits.MultiSplit;

import org.jdom.Element;

public class XmlFactory {
    /**
     * Tag names of settings elements that create recognises; the TABLE_ constants are instead
     * values of the name attribute of a collaps_table element.
     */
    public static final String MAIN_FORM = "main_form";
    public static final String CONTAINER = "container";
    public static final String INSTRUMENT = "instrument";

    public static final String CUSTOM_TAB = "custom_tabpane";
    public static final String TAB = "tab";
    public static final String COLLAPSE_TABLE = "collaps_table";

    /**
     * Value of a tab element's name attribute that selects an instrument container group instead
     * of a split panel.
     */
    public static final String INSTR_CONTAINER = "instrContainer";

    public static final String TABLE_POSITONS = "PositionsTable";
    public static final String TABLE_DEALS_HIST = "DealsHistoryPanel";
    public static final String TABLE_ORDERS = "OrdersTable";
    public static final String TABLE_AUTO_REPO_ORD = "AutoRepoOrdersTable";
    public static final String TABLE_DIRECT_REPO_ORD = "DirectRepoOrdersTable";
    public static final String TABLE_DEALS = "DealsTable";
    public static final String TABLE_AUTO_REPO_DEAL = "AutoRepoDealsTable";
    public static final String TABLE_DIRECT_REPO_DEAL = "DirectRepoDealsTable";
    public static final String TABLE_DIRECT_REPO_INFO = "DirectRepoInfoTable";
    public static final String TABLE_AUTO_REPO_INFO = "AutoRepoInfoTable";
    public static final String TABLE_FAVORITES = "FavoritesTable";
    public static final String TABLE_TRANSITS = "TransitsTable";
    public static final String TABLE_MARKET_VIEW = "MarketViewTable";
    public static final String PANEL_ACCOUNT = "account_panel";
    public static final String PANEL_NEWS = "news_panel";
    /**
     * Shared by the whole program: maps a table's name attribute to the tables create has built
     * under that name, in creation order. Keys are stored exactly as written in the settings, so
     * lookups here are case-sensitive even though create matches names without case.
     */
    private static final Map<String, List<XmlConfigurable>> components = new HashMap<String, List<XmlConfigurable>>();

    /**
     * Appends rather than replaces, so building two tables with the same name keeps both in the
     * list for that name.
     */
    private static void saveInCache(String name, XmlConfigurable comp) {
        List<XmlConfigurable> list = components.get(name);
        if (list == null) {
            list = new ArrayList<XmlConfigurable>();
            components.put(name, list);
        }
        list.add(comp);
    }

    /**
     * Returns the list held in the cache itself, or null for a name create has never cached.
     */
    public static List<XmlConfigurable> getComponents(String name) {
        return components.get(name);
    }

    /**
     * Creates the component described by the given settings element.
     * Collapsible tables are also remembered in the cache by their name.
     *
     * @param el settings element
     * @return XmlConfigurable object, or null for an unknown element
     */
    public static XmlConfigurable create(Element el) {
        String name = el.getName();
        XmlConfigurable object = null;
        if (name.equalsIgnoreCase(MAIN_FORM)) {
            object = new MainForm();
        } else if (name.equalsIgnoreCase(CUSTOM_TAB)) {
            object = new CustomTabbedPanel();
        } else if (name.equalsIgnoreCase(TAB)) {
            // The name attribute is read through getAttribute and getValue, so a tab element must
            // carry it. Only a name equal to instrContainer, ignoring case, gives an instrument
            // container group; any other name gives a MultiSplit.
            String elName = el.getAttribute(XmlParser.PROPERTY_NAME).getValue();
            if (INSTR_CONTAINER.equalsIgnoreCase(elName)) {
                object = new InstrContainerGroup();
            } else {
                object = new MultiSplit();
            }
        } else if (name.equalsIgnoreCase(CONTAINER)) {
            object = new InstrContainerForm();
        } else if (name.equalsIgnoreCase(INSTRUMENT)) {
            object = new InstrumentViewForm();
        } else if (name.equalsIgnoreCase(PANEL_ACCOUNT)) {
            // The account panel comes from getInstance rather than a constructor, unlike every
            // other element here.
            object = AccountInfoPanel.getInstance();
        } else if (name.equalsIgnoreCase(PANEL_NEWS)) {
            object = new NewsPanel();
        } else if (name.equalsIgnoreCase(COLLAPSE_TABLE)) {
            // The name attribute must be present, because its value is compared directly against
            // each table constant.
            String tableName = el.getAttributeValue(XmlParser.PROPERTY_NAME);
            if (tableName.equalsIgnoreCase(TABLE_POSITONS)) {
                object = new PositionsTable();
            } else if (tableName.equalsIgnoreCase(TABLE_TRANSITS)) {
                object = new TransitsTable();
            } else if (tableName.equalsIgnoreCase(TABLE_DEALS_HIST)) {
                object = new DealsHistoryPanel();
            } else if (tableName.equalsIgnoreCase(TABLE_ORDERS)) {
                object = new OrdersTable();
            } else if (tableName.equalsIgnoreCase(TABLE_AUTO_REPO_ORD)) {
                object = new AutoRepoOrdersTable();
            } else if (tableName.equalsIgnoreCase(TABLE_DIRECT_REPO_ORD)) {
                object = new DirectRepoOrdersTable();
            } else if (tableName.equalsIgnoreCase(TABLE_DEALS)) {
                object = new DealsTable();
            } else if (tableName.equalsIgnoreCase(TABLE_AUTO_REPO_DEAL)) {
                object = new AutoRepoDealsTable();
            } else if (tableName.equalsIgnoreCase(TABLE_DIRECT_REPO_DEAL)) {
                object = new DirectRepoDealsTable();
            } else if (tableName.equalsIgnoreCase(TABLE_DIRECT_REPO_INFO)) {
                object = new DirectRepoInfoTable();
            } else if (tableName.equalsIgnoreCase(TABLE_AUTO_REPO_INFO)) {
                object = new AutoRepoInfoTable();
            } else if (tableName.equalsIgnoreCase(TABLE_MARKET_VIEW)) {
                object = new MarketViewTable();
            } else if (tableName.equalsIgnoreCase(TABLE_FAVORITES)) {
                object = new FavoritesTable();
            }
            // Caches under the name exactly as written; for example name="ordersTable" builds an
            // OrdersTable and files it under ordersTable, not OrdersTable.
            saveInCache(tableName, object);
        }
        // Stays null for any tag not listed above.
        return object;
    }

    /**
     * Named constants are resolved here before makeColor, because makeColor itself knows only
     * PANEL_BACKGROUND; a null setting gives the panel background. A string that is neither a
     * known name nor a valid triple makes makeColor return null, and that null is passed on to
     * setBackground.
     */
    public static void setBackgroundColor(Component comp, String color) {
        if (color == null) {
            comp.setBackground(makeColor("PANEL_BACKGROUND"));
        } else if (color.equalsIgnoreCase("PANEL_BACKGROUND")) {
            comp.setBackground(Colors.PANEL_BACKGROUND);
        } else if (color.equalsIgnoreCase("TABLE_BACKGROUND")) {
            comp.setBackground(Colors.TABLE_BACKGROUND);
        } else {
            comp.setBackground(makeColor(color));
        }
    }

    /**
     * Parses "RRR GGG BBB" with exactly three digits per channel; for example "255 128 000" gives
     * Color(255, 128, 0).
     */
    public static Color makeColor(String col) {
        Color made = null;
        // Matched without case, so "panel_background" also works; col must not be null, since this
        // test runs before the try.
        if (col.equalsIgnoreCase("PANEL_BACKGROUND"))
            return Colors.PANEL_BACKGROUND;
        else {

            try {
                // The whole string must match, so "255 128 0" or an extra space fails and yields
                // null rather than the fallback colour.
                Pattern p = Pattern.compile("[0-9]{3} [0-9]{3} [0-9]{3}");
                Matcher m = p.matcher(col);
                if (!m.matches()) {
                    return made;
                }
                // Fixed offsets work only because the pattern pinned the layout: digits at 0-2,
                // 4-6 and 8-10, with single spaces at 3 and 7.
                String one = col.substring(0, 3);
                int ones = Integer.parseInt(one);
                String two = col.substring(4, 7);
                int twos = Integer.parseInt(two);
                String three = col.substring(8, 11);
                int threes = Integer.parseInt(three);
                return made = new Color(ones, twos, threes);
            } catch (Exception e) {
                return Colors.PANEL_BACKGROUND;
            }
        }
    }
}
