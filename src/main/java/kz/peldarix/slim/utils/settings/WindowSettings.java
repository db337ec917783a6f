/*
 * Persists Swing window layout in an XML file in the working directory: split-pane divider
 * positions, and instrument container grids with the symbol shown in each cell. Forms register as
 * Configurable; loadForms asks each to read from the shared document, and saveForms asks each to
 * write into it and then rewrites the file through update. Save methods find a child element by
 * tag and attribute values or create it, then set attributes, so repeated saves update elements in
 * place. The generic getters read a child's text or an attribute and convert it to String,
 * Boolean, Integer, Long or Element, falling back to a default.
 */
package kz.peldarix.slim.utils.settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JSplitPane;

import kz.peldarix.slim.ui.InstrContainerForm;
import kz.peldarix.slim.ui.InstrContainerGroup;
import kz.peldarix.slim.ui.ViewType;
import kz.peldarix.slim.ui.instrument.InstrumentViewForm;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class WindowSettings {
    private static final String DEFAULT_SETTINGS_FILE = "window-settings.xml";
    
    public static final String ROOT_ELEMENT = "settings";
    public static final String ELEMENT_MAIN_FORM = "main";
    public static final String ELEMENT_CONTAINER_GROUP = "group";
    public static final String ELEMENT_CONTAINER = "container";
    public static final String ELEMENT_INSTRUMENT = "instrument";

    public static final String ELEMENT_SPLIT_PANE = "split";

    public static final String PROPERTY_GROUP_ROWS = "rows";
    public static final String PROPERTY_GROUP_COLS = "cols";
    public static final String PROPERTY_GROUP_MAX_ROWS = "max-rows";
    public static final String PROPERTY_GROUP_MAX_COLS = "max-cols";
    public static final String PROPERTY_GROUP_TYPE = "type";
    public static final String PROPERTY_COL = "col";
    public static final String PROPERTY_ROW = "row";
    public static final String PROPERTY_SYMBOL = "symbol";
    public static final String PROPERTY_INSTR_SYBBOL = "symbol";

    public static final String PROPERTY_SPLIT_DIV_POS = "divPos";

    public static final String MAIN_SPLIT_NAME = "main-split";
    public static final String NEWS_MARKET_NAME = "news-market-split";
    public static final String POSITION_NAME = "position-split";
    public static final String DEALS_NAME = "deals-split";
    public static final String VER_SPLIT = "ver-split";
    public static final String HOR_SPLIT = "hor-split";


    private static final Logger log = Logger.getLogger(WindowSettings.class);

    /**
     * The first number-format locale whose language is Russian, or null when the JVM offers none;
     * computed once at class load.
     */
    public static final Locale defaultLocale = createDefaultLocale();

    private static WindowSettings instance;
    public static final String GROUP_MAIN_NAME = "instr-group";

    /**
     * If building the document throws, doc and rootEl both stay null, and update then writes
     * nothing.
     */
    private Document doc;
    private Element rootEl;

    /**
     * loadForms and saveForms visit forms in registration order; a form added twice is visited
     * twice.
     */
    private List<Configurable> forms = new ArrayList<Configurable>();


    /**
     * A missing file starts an empty document with a settings root, while a parse error is only
     * logged.
     */
    private WindowSettings() {
        try {
            File settingsFile = new File(DEFAULT_SETTINGS_FILE);
            if(!settingsFile.exists()) {
                doc = new Document();
                rootEl = new Element(ROOT_ELEMENT);
                doc.addContent(rootEl);
            } else {
                SAXBuilder builder = new SAXBuilder();
                // no DOCTYPE, hence no external entities, in the settings file
                builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                doc = builder.build(settingsFile);
                if(!(doc.getRootElement().getName()).equals(ROOT_ELEMENT)) {
                    rootEl = new Element(ROOT_ELEMENT);
                    doc.addContent(rootEl);
                } else
                    rootEl = doc.getRootElement();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    public static WindowSettings getInstance() {
        if(instance == null)
            instance = new WindowSettings();
        return instance;
    }

    public void addConfigurable(Configurable configurable) {
        forms.add(configurable);
    }

    public void loadForms() {
        for(Configurable form : forms)
            form.loadFromSettings(this);
    }

    /**
     * Every form writes into the document first, then the file is rewritten once; an IOException
     * from update is printed and not passed on.
     */
    public void saveForms() {
        for(Configurable form : forms)
            form.saveToSettings(this);
        try {
            update();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Element getRootEl() {
        return rootEl;
    }


    /**
     * The group is matched by its name attribute and created when absent. Every cell up to maxRows
     * by maxCols is written, not only the rows by cols shown, so with a 3 by 3 maximum and 2 by 2
     * shown, nine container elements are saved. Any exception is logged and ends the save partway.
     */
    public void saveContainerGroup(Element fromEl, InstrContainerGroup group, String name) {
        try {
            Element groupEl = getElByNameAndAttr(fromEl, ELEMENT_CONTAINER_GROUP, "name", name);
            if(groupEl == null) {
                groupEl = new Element(ELEMENT_CONTAINER_GROUP);
                groupEl.setAttribute("name", name);
                fromEl.addContent(groupEl);
            }
            groupEl.setAttribute(PROPERTY_GROUP_ROWS, group.getRows() + "");
            groupEl.setAttribute(PROPERTY_GROUP_COLS, group.getCols() + "");
            groupEl.setAttribute(PROPERTY_GROUP_MAX_ROWS, group.getMaxRows() + "");
            groupEl.setAttribute(PROPERTY_GROUP_MAX_COLS, group.getMaxCols() + "");

            for(int row = 0; row < group.getMaxRows(); row++)
                for(int col = 0; col < group.getMaxCols(); col++)
                    saveInstrumentContainer(groupEl, row, col, group.getContainers()[row][col]);
            // The type attribute is set only for the GROUP view; for any other view a previously
            // saved value is left as it was.
            if(group.getViewType() == ViewType.GROUP)
                groupEl.setAttribute(PROPERTY_GROUP_TYPE, group.getViewType().toString());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    public void loadContainerGroup(Element fromEl, InstrContainerGroup group, String name) {
        Element groupEl = getElByNameAndAttr(fromEl, ELEMENT_CONTAINER_GROUP, "name", name);
        if(groupEl == null)
            return;

        // Missing size attributes default to 2 by 2; a non-numeric value throws
        // NumberFormatException, which is not caught here.
        int rows = getAttribute(groupEl, PROPERTY_GROUP_ROWS, Integer.class, 2);
        int cols = getAttribute(groupEl, PROPERTY_GROUP_COLS, Integer.class, 2);
        group.changeSizes(rows, cols);

        // Every stored container element is applied; loadInstrumentContainer skips those outside
        // the group's bounds.
        List<Element> contElms =  getElements(groupEl, ELEMENT_CONTAINER);
        if(contElms != null)
            for(Element contEl : contElms)
                loadInstrumentContainer(contEl, group);
    }

    private void saveInstrumentContainer(Element fromEl, int row, int col, InstrContainerForm container) {
        // A cell is identified by both row and col attributes as decimal strings, for example row
        // "1" and col "0".
        Element contEl = getElByNameAndAttr(fromEl, ELEMENT_CONTAINER, PROPERTY_ROW, "" + row, PROPERTY_COL, "" + col);
        if(contEl == null) {
            contEl = new Element(ELEMENT_CONTAINER);
            contEl.setAttribute(PROPERTY_ROW, "" + row);
            contEl.setAttribute(PROPERTY_COL, "" + col);
            fromEl.addContent(contEl);
        }
        saveInstrumentView(contEl, container.getInstrumentForm());
    }

    private void loadInstrumentContainer(Element fromEl, InstrContainerGroup group) {
        // The -1 default marks a missing coordinate, so a cell without row or col is ignored, as
        // is one at or beyond maxRows or maxCols.
        int row = getAttribute(fromEl, PROPERTY_ROW, Integer.class, -1);
        int col = getAttribute(fromEl, PROPERTY_COL, Integer.class, -1);
        if(row < 0 || col < 0 || row >= group.getMaxRows() || col >= group.getMaxCols())
            return;

        InstrContainerForm container = group.getContainers()[row][col];

        loadInstrumentView(fromEl, container);
    }

    private void saveInstrumentView(Element fromEl, InstrumentViewForm instrForm) {
        // An empty cell drops its instrument element so that a later load leaves the cell empty;
        // removeChild drops only the first child with that name.
        if(instrForm == null || instrForm.getCurrInstr() == null) {
            fromEl.removeChild(ELEMENT_INSTRUMENT);
            return;
        }

        // With no attribute pairs given, the first instrument child matches.
        Element instrEl = getElByNameAndAttr(fromEl, ELEMENT_INSTRUMENT);
        if(instrEl == null) {
            instrEl = new Element(ELEMENT_INSTRUMENT);
            fromEl.addContent(instrEl);
        }

        instrEl.setAttribute(PROPERTY_INSTR_SYBBOL, instrForm.getCurrInstr().getSymbol());

        // The two panes are stored under the instrument element with distinct names, so their
        // dividers don't overwrite each other.
        saveSplitPane(instrEl, instrForm.getVerSplit(), VER_SPLIT);
        saveSplitPane(instrEl, instrForm.getHorSplit(), HOR_SPLIT);
    }

    private void loadInstrumentView(Element fromEl, InstrContainerForm container) {
        Element instrEl = getElement(fromEl, ELEMENT_INSTRUMENT);
        if(instrEl == null)
            return;

        String symbol = getAttribute(instrEl, PROPERTY_INSTR_SYBBOL);
        if(symbol == null)
            return;
        
        // A null result from installInstrument skips restoring the dividers.
        InstrumentViewForm instrForm = container.installInstrument(symbol);
        if(instrForm == null)
            return;

        loadSplitPane(instrEl, instrForm.getVerSplit(), VER_SPLIT);
        loadSplitPane(instrEl, instrForm.getHorSplit(), HOR_SPLIT);
        // Lays the form out again after the divider locations have changed.
        instrForm.revalidate();
    }

    /**
     * Root-level overload for split panes that are not inside any instrument.
     */
    public void saveSplitPane(JSplitPane splitPane, String name) {
        saveSplitPane(rootEl, splitPane, name);
    }

    public void saveSplitPane(Element fromEl, JSplitPane splitPane, String name) {
        Element formEl = getElByNameAndAttr(fromEl, ELEMENT_SPLIT_PANE, "name", name);
        if(formEl == null) {
            formEl = new Element(ELEMENT_SPLIT_PANE);
            formEl.setAttribute("name", name);
            fromEl.addContent(formEl);
        }

        // The divider location is the pixel value reported by the pane.
        int divPos = splitPane.getDividerLocation();
        formEl.setAttribute(PROPERTY_SPLIT_DIV_POS, Integer.valueOf(divPos).toString());
    }

    /**
     * Root-level counterpart of the Element overload below.
     */
    public void loadSplitPane(JSplitPane splitPane, String name) {
        loadSplitPane(rootEl, splitPane, name);
    }

    public void loadSplitPane(Element fromEl, JSplitPane splitPane, String name) {
        Element formEl = getElByNameAndAttr(fromEl, ELEMENT_SPLIT_PANE, "name", name);
        if(formEl == null)
            return;

        // A missing divPos leaves the pane unchanged; a non-integer value is printed and ignored.
        Attribute attr = formEl.getAttribute(PROPERTY_SPLIT_DIV_POS);
        if(attr != null) {
            try {
                splitPane.setDividerLocation(attr.getIntValue());
            } catch (DataConversionException e) {
                e.printStackTrace();
            }
        }
    }

    private static Locale createDefaultLocale() {
        for(Locale locale : NumberFormat.getAvailableLocales()) {
            if("ru".equalsIgnoreCase(locale.getLanguage()))
                return locale;
        }
        return null;
    }

    /**
     * Rewrites the whole file, pretty-printed, on every call, and does nothing if the document was
     * never built. A failure on close is printed, so it does not replace an earlier write error.
     */
    public void update() throws IOException {
        if(doc == null)
            return;
        OutputStream out = null;
        try {
            out = new FileOutputStream(DEFAULT_SETTINGS_FILE);
            XMLOutputter xmlOut = new XMLOutputter();
            xmlOut.setFormat(Format.getPrettyFormat());
            xmlOut.output(doc, out);
        } finally {
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getProperty(String name) {
        return getProperty(name, null);
    }

    public String getProperty(String name, String defaultValue) {
        return getProperty(name, String.class, defaultValue);
    }

    public <T> T getProperty(String name, Class<T> expectedType, T defaultValue) {
        return getProperty(doc.getRootElement(), name, expectedType, defaultValue);
    }

    /**
     * Reads the text of the first child with that name and converts it by comparing expectedType's
     * class name; a missing child or an unlisted type gives defaultValue. Bad text makes the
     * Integer and Long cases throw NumberFormatException, while Boolean.parseBoolean yields false
     * for anything other than "true" in any letter case.
     */
    public <T> T getProperty(Element el, String name, Class<T> expectedType, T defaultValue) {
        if(el == null)
            return defaultValue;
        Element elm = el.getChild(name);
        if(elm != null) {
            String txt = elm.getText();
            String clazz = expectedType.getName();
            if(String.class.getName().equals(clazz))
                return expectedType.cast(txt);
            if(Boolean.class.getName().equals(clazz))
                return expectedType.cast(Boolean.parseBoolean(txt));
            if(Integer.class.getName().equals(clazz))
                return expectedType.cast(Integer.parseInt(txt));
            if(Long.class.getName().equals(clazz))
                return expectedType.cast(Long.parseLong(txt));
            if(Element.class.getName().equals(clazz))
                return expectedType.cast(elm);
        }
        return defaultValue;
    }

    public String getAttribute(String tag, String attr, String defaultValue) {
        return getAttribute(tag, attr, String.class, defaultValue);
    }

    public <T> T getAttribute(String tag, String attr, Class<T> expectedType, T defaultValue) {
        return getAttribute(doc.getRootElement(), tag, attr, expectedType, defaultValue);
    }

    public String getAttribute(Element el, String attr) {
        return getAttribute(el, attr, String.class, null);
    }

    public <T> T getAttribute(Element el, String attr, Class<T> expectedType, T defaultValue) {
        return getAttribute(el, null, attr, expectedType, defaultValue);
    }

    /**
     * With a null tag the attribute is read from el itself, otherwise from el's first child with
     * that tag. Element is not among the conversions here, so asking for it returns the default.
     */
    public <T> T getAttribute(Element el, String tag, String attr, Class<T> expectedType, T defaultValue) {
        if(el == null)
            return defaultValue;
        Element elm = tag != null ? el.getChild(tag) : el;
        if(elm != null) {
            Attribute attribute = elm.getAttribute(attr);
            if(attribute != null) {
                String txt = attribute.getValue();
                String clazz = expectedType.getName();
                if(String.class.getName().equals(clazz))
                    return expectedType.cast(txt);
                if(Boolean.class.getName().equals(clazz))
                    return expectedType.cast(Boolean.parseBoolean(txt));
                if(Integer.class.getName().equals(clazz))
                    return expectedType.cast(Integer.parseInt(txt));
                if(Long.class.getName().equals(clazz))
                    return expectedType.cast(Long.parseLong(txt));
            }
        }
        return defaultValue;
    }

    /**
     * Collects every child with that name, converted as in getProperty; a child of an unsupported
     * type is skipped, so the list can be shorter than the number of children.
     */
    public <T> List<T> getProperties(Element el, String name, Class<T> expectedType) {
        if(el == null)
            return null;
        List<Element> children = el.getChildren(name);

        List<T> result = new ArrayList<T>(children.size());
        for(Element elm : children) {
            if(elm != null) {
                String txt = elm.getText();
                String clazz = expectedType.getName();
                if(String.class.getName().equals(clazz))
                    result.add(expectedType.cast(txt));
                else if(Boolean.class.getName().equals(clazz))
                    result.add(expectedType.cast(Boolean.parseBoolean(txt)));
                else if(Integer.class.getName().equals(clazz))
                    result.add(expectedType.cast(Integer.parseInt(txt)));
                else if(Long.class.getName().equals(clazz))
                    result.add(expectedType.cast(Long.parseLong(txt)));
                else if(Element.class.getName().equals(clazz))
                    result.add(expectedType.cast(elm));
            }
        }
        return result;
    }

    /**
     * Matches the name attribute ignoring case, unlike getElByNameAndAttr, which compares exactly;
     * a null name throws NullPointerException.
     */
    public Element getEl(String tag, String name) {
        if(rootEl == null)
            return null;
        List<Element> children = rootEl.getChildren(tag);
        if(children != null)
            for(Element el : children)
                if(name.equalsIgnoreCase(el.getAttributeValue("name")))
                    return el;
        return null;
    }

    public Element getElByNameAndAttr(String tag, String attr, String attrVal) {
        return getElByNameAndAttr(rootEl, tag, attr, attrVal);
    }

    /**
     * attrMap is a flat list of name and value pairs, and an odd length returns null. The first
     * child with the tag whose every listed attribute equals its value is returned, so an empty
     * list matches the first such child.
     */
    public Element getElByNameAndAttr(Element fromEl, String tag, String... attrMap) {
        if(fromEl == null || attrMap == null || attrMap.length % 2 != 0)
            return null;
        List<Element> children = fromEl.getChildren(tag);
        if(children != null) {
            for(Element el : children) {
                boolean matches = true;
                for(int i = 0; i < attrMap.length; i += 2) {
                    String attr = attrMap[i];
                    String attrVal = attrMap[i+1];
                    Attribute a = el.getAttribute(attr);
                    if(a == null || !a.getValue().equals(attrVal)) {
                        matches = false;
                        break;
                    }
                }
                if(matches)
                    return el;
            }
        }
        return null;
    }

    public Element getElement(Element fromEl, String tagName) {
        List<Element> res = getElements(fromEl, tagName);
        // The first child with that tag, or null when fromEl is null or has none.
        return res != null && res.size() > 0 ? res.get(0) : null;
    }

    public List<Element> getElements(Element fromEl, String tagName) {
        if(fromEl == null)
            return null;
        return fromEl.getChildren(tagName);
    }
}
