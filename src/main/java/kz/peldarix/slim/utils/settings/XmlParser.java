/*
 * Holds the GUI settings as one JDOM document in memory, loaded once from the file named by the
 * gui_settings configuration key, and offers typed lookups over it. getInstance creates the single
 * shared parser on first use. The constructor parses the file, or starts from an empty settings
 * root if the file is missing, unreadable or has a different root. Components write themselves
 * into that root through saveToXml, and update then rewrites the whole file. The getProperty,
 * getAttribute and search methods read values back, with defaults for absent elements, and the
 * static helpers work on any element without touching the shared document.
 */
package kz.peldarix.slim.utils.settings;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kz.peldarix.slim.resource.color.Colors;
import kz.peldarix.slim.ui.MainForm;
import kz.peldarix.slim.utils.Configuration;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class XmlParser {
    /**
     * Configuration key whose value is the path of the settings file.
     */
    private static String GUI_SETTINGS = "gui_settings";

    public static final String ROOT_ELEMENT = "settings";
    public static final String PROPERTY_COLOR = "color";
    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_TITLE = "title";
    private static final Logger log = Logger.getLogger(XmlParser.class);

    private static XmlParser instance;
    /**
     * The document and its settings root are fixed after construction, and every reader and writer
     * below works on this one tree, so changes are visible to all callers before they reach disk.
     */
    private Document doc;
    private Element rootEl;
    /**
     * Field initialisers run before the constructor body, so the path is already set when the
     * constructor opens the file; it stays the target of every later update.
     */
    private String filename = Configuration.getInstance().getConfig(GUI_SETTINGS);

    private XmlParser() {
        File settingsFile;
        try {
            settingsFile = new File(filename);
            if (!settingsFile.exists()) {
                doc = new Document();
                rootEl = new Element(ROOT_ELEMENT);
                doc.addContent(rootEl);
            } else {
                SAXBuilder builder = new SAXBuilder();
                // Turning off external general and parameter entities keeps the parser from
                // resolving entity references that point outside the settings file.
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                doc = builder.build(settingsFile);
                // A file whose root is not settings keeps its document but gets a fresh empty
                // settings root, so the old content is dropped from memory and disappears from the
                // file at the next update.
                if (!doc.getRootElement().getName().equals(ROOT_ELEMENT)) {
                    rootEl = new Element(ROOT_ELEMENT);
                    doc.setRootElement(rootEl);
                } else {
                    rootEl = doc.getRootElement();
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // A file that can't be read counts as missing: the settings start empty and the next
            // write replaces the file.
            doc = new Document();
            rootEl = new Element(ROOT_ELEMENT);
            doc.addContent(rootEl);
        }

    }

    /**
     * Created on first call, and the file is read only then, so later edits to it on disk are not
     * picked up by this instance.
     */
    public static XmlParser getInstance() {
        if (instance == null) {
            instance = new XmlParser();
        }
        return instance;
    }

    /**
     * The component writes its state into the root element, then the whole document is written at
     * once. A write failure is printed and not passed on, which leaves the change only in memory.
     */
    public void saveToXml(XmlConfigurable component) {
        component.saveToXml(rootEl);
        try {
            update();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Looks only at the first main_form child of the root; when there is none, the form receives
     * null.
     */
    public void loadMainForm(MainForm form) {
        Element element = rootEl.getChild(XmlFactory.MAIN_FORM);
        form.loadFromXml(element);
    }

    public Element getRootEl() {
        return rootEl;
    }

    /**
     * Scans NumberFormat's available locales in order and returns the first whose language is ru,
     * ignoring case, or null when none matches.
     */
    private static Locale createDefaultLocale() {
        for (Locale locale : NumberFormat.getAvailableLocales())
            if ("ru".equalsIgnoreCase(locale.getLanguage())) return locale;
        return null;
    }

    /**
     * Overwrites the file with the full document in pretty-printed form each time. An error while
     * writing propagates to the caller, while an error on close is only printed.
     */
    public void update() throws IOException {
        if (doc == null) {
            return;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(filename);
            XMLOutputter xmlOut = new XMLOutputter();
            xmlOut.setFormat(Format.getPrettyFormat());
            xmlOut.output(doc, out);
        } finally {
            if (out != null) {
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
        return getProperty(rootEl, name, expectedType, defaultValue);
    }

    /**
     * All getProperty overloads end here. The first child of el with the given tag is read as text
     * and converted according to the class name of expectedType; for example <refresh>15</refresh>
     * read as Integer gives 15. Only String, Boolean, Integer, Long and Element are converted, and
     * any other type, a missing child or a null el gives defaultValue.
     */
    public <T> T getProperty(Element el, String name, Class<T> expectedType, T defaultValue) {
        if (el == null) {
            return defaultValue;
        }
        Element elm = el.getChild(name);
        if (elm != null) {
            String txt = elm.getText();
            String clazz = expectedType.getName();
            if (String.class.getName().equals(clazz)) {
                return expectedType.cast(txt);
            }
            if (Boolean.class.getName().equals(clazz)) {
                // Boolean.parseBoolean never fails: any text other than true, in any case, gives
                // false.
                return expectedType.cast(Boolean.parseBoolean(txt));
            }
            if (Integer.class.getName().equals(clazz)) {
                // Text that is not a number makes parseInt or parseLong throw
                // NumberFormatException, which reaches the caller instead of the default.
                return expectedType.cast(Integer.parseInt(txt));
            }
            if (Long.class.getName().equals(clazz)) {
                return expectedType.cast(Long.parseLong(txt));
            }
            if (Element.class.getName().equals(clazz)) {
                // Asking for Element returns the child itself, so callers can walk into nested
                // settings.
                return expectedType.cast(elm);
            }
        }
        return defaultValue;
    }

    public String getAttribute(String tag, String attr, String defaultValue) {
        return getAttribute(tag, attr, String.class, defaultValue);
    }

    /**
     * Reads the attribute from the root's first child with the given tag.
     */
    public <T> T getAttribute(String tag, String attr, Class<T> expectedType, T defaultValue) {
        return getAttribute(rootEl, tag, attr, expectedType, defaultValue);
    }

    public String getAttribute(Element el, String attr) {
        return getAttribute(el, attr, String.class, null);
    }

    public <T> T getAttribute(Element el, String attr, Class<T> expectedType, T defaultValue) {
        return getAttribute(el, null, attr, expectedType, defaultValue);
    }

    /**
     * Works like getProperty but reads an attribute. A null tag means the attribute is read from
     * el itself, otherwise from el's first child with that tag. Element is not a supported type
     * here, so asking for it gives defaultValue.
     */
    public <T> T getAttribute(Element el, String tag, String attr, Class<T> expectedType, T defaultValue) {
        if (el == null) {
            return defaultValue;
        }
        Element elm = (tag == null ? el : el.getChild(tag));
        if (elm != null) {
            Attribute attribute = elm.getAttribute(attr);
            if (attribute != null) {
                String txt = attribute.getValue();
                String clazz = expectedType.getName();
                if (String.class.getName().equals(clazz)) {
                    return expectedType.cast(txt);
                }
                if (Boolean.class.getName().equals(clazz)) {
                    return expectedType.cast(Boolean.parseBoolean(txt));
                }
                if (Integer.class.getName().equals(clazz)) {
                    return expectedType.cast(Integer.parseInt(txt));
                }
                if (Long.class.getName().equals(clazz)) {
                    return expectedType.cast(Long.parseLong(txt));
                }
            }
        }
        return defaultValue;
    }

    /**
     * Converts every child with the given name in document order. A null el gives null, and having
     * no such children gives an empty list. An unsupported type also gives an empty list, since
     * nothing is added.
     */
    public <T> List<T> getProperties(Element el, String name, Class<T> expectedType) {
        if (el == null) {
            return null;
        }
        List<Element> children = el.getChildren(name);
        List<T> result = new ArrayList<T>(children.size());
        for (Element elm : children) {
            if (elm != null) {
                String txt = elm.getText();
                String clazz = expectedType.getName();
                if (String.class.getName().equals(clazz)) {
                    result.add(expectedType.cast(txt));
                    continue;
                }
                if (Boolean.class.getName().equals(clazz)) {
                    result.add(expectedType.cast(Boolean.parseBoolean(txt)));
                    continue;
                }
                if (Integer.class.getName().equals(clazz)) {
                    result.add(expectedType.cast(Integer.parseInt(txt)));
                    continue;
                }
                if (Long.class.getName().equals(clazz)) {
                    result.add(expectedType.cast(Long.parseLong(txt)));
                    continue;
                }
                if (Element.class.getName().equals(clazz)) {
                    result.add(expectedType.cast(elm));
                }
            }
        }
        return result;
    }

    /**
     * Searches the direct children of the root, for example ("tab", "name", "instrContainer").
     */
    public Element getElByNameAndAttr(String tag, String attr, String attrVal) {
        return getElByNameAndAttr(rootEl, tag, attr, attrVal);
    }

    /**
     * Searches el's siblings, el itself included, for one whose name attribute equals attrName,
     * ignoring case.
     */
    public Element getElBrotherByName(Element el, String attrName) {
        return getElementFromParent(el, PROPERTY_NAME, attrName);
    }

    public Element getElChildByName(Element el, String attrValue) {
        return getElFromMe(el, PROPERTY_NAME, attrValue);
    }

    /**
     * Returns the first direct child whose attribute equals attrVal, ignoring case. Every child
     * checked before a match must carry the attribute, because its value is compared without a
     * null check.
     */
    public Element getElFromMe(Element el, String attrName, String attrVal) {
        List<Element> children = el.getChildren();
        for (Element element : children) {
            if (element.getAttributeValue(attrName).equalsIgnoreCase(attrVal)) {
                return element;
            }
        }
        return null;
    }

    /**
     * el must have a parent element; the siblings are then scanned the same way as in getElFromMe.
     */
    public Element getElementFromParent(Element el, String attr, String attrVal) {
        Element parent = el.getParentElement();
        List<Element> list = parent.getChildren();
        for (Element element : list) {
            if (element.getAttributeValue(attr).equalsIgnoreCase(attrVal)) {
                return element;
            }
        }
        return null;
    }

    /**
     * attrMap holds name and value pairs, so an odd length gives null. A child matches only when
     * each pair matches exactly, with case; for example ("tab", "name", "a", "title", "b") needs
     * both attributes. The first matching child with that tag wins.
     */
    public Element getElByNameAndAttr(Element fromEl, String tag, String... attrMap) {
        if ((fromEl != null) && (attrMap != null) && (attrMap.length % 2 == 0)) {
            List<Element> children = fromEl.getChildren(tag);
            if (children != null) {
                for (Element el : children) {
                    boolean matches = true;
                    for (int i = 0; i < attrMap.length; i += 2) {
                        String attr = attrMap[i];
                        String attrVal = attrMap[i + 1];
                        Attribute attribute = el.getAttribute(attr);
                        if ((attribute == null) || !attribute.getValue().equals(attrVal)) {
                            matches = false;
                            break;
                        }
                    }
                    if (matches) {
                        return el;
                    }
                }
            }
        } else {
            return null;
        }
        return null;
    }


    /**
     * Unlike XmlFactory.setBackgroundColor, the name check here is case-sensitive. A string that
     * fails the pattern falls back to the panel background instead of null.
     */
    public void setColorToComponent(Component comp, String color) {
        if ((color == null) || (color.equals("PANEL_BACKGROUND"))) {
            comp.setBackground(Colors.PANEL_BACKGROUND);
            return;
        } else {
            // "010 020 030" gives Color(10, 20, 30). A channel above 255 still passes the pattern
            // and makes the Color constructor throw IllegalArgumentException to the caller.
            Pattern p = Pattern.compile("[0-9]{3} [0-9]{3} [0-9]{3}");
            Matcher m = p.matcher(color);
            if (m.matches()) {
                String one = color.substring(0, 3);
                int ones = Integer.parseInt(one);
                String two = color.substring(4, 7);
                int twos = Integer.parseInt(two);
                String three = color.substring(8, 11);
                int threes = Integer.parseInt(three);
                comp.setBackground(new Color(ones, twos, threes));
                return;
            } else {
                comp.setBackground(Colors.PANEL_BACKGROUND);
                return;
            }

        }
    }

    /**
     * The result is parallel to the children in document order; a child without the attribute
     * leaves null at its index.
     */
    public static String[] getChildrensAttrValues(Element element, String attribut) {
        List<Element> children = element.getChildren();
        String[] names = new String[children.size()];
        int i = 0;
        for (Element child : children) {
            names[i++] = child.getAttributeValue(attribut);
        }
        return names;
    }

    /**
     * Compares names ignoring case, which JDOM's getChildren(name) does not do; returns an empty
     * list when nothing matches.
     */
    public static List<Element> getChildrenByName(Element parent, String childrenName) {
        List<Element> children = parent.getChildren();
        List<Element> neededChildren = new ArrayList<Element>();
        for (Element child : children) {
            if (child.getName().equalsIgnoreCase(childrenName)) {
                neededChildren.add(child);
            }
        }
        return neededChildren;
    }

    public static int getIntAttr(Element el, String name) {
        return getIntAttr(el, name, 0);
    }

    /**
     * A missing attribute, or one that JDOM can't read as an int, gives defaultValue; the
     * one-argument form uses 0.
     */
    public static int getIntAttr(Element el, String name, Integer defaultValue) {
        try {
            Attribute attr = el.getAttribute(name);
            if (attr == null) {
                return defaultValue;
            }
            return attr.getIntValue();
        } catch (DataConversionException e) {
            return defaultValue;
        }
    }

    /**
     * A missing attribute, or text JDOM can't convert to a boolean, gives false.
     */
    public static boolean getBooleanAttr(Element el, String name) {
        try {
            Attribute attr = el.getAttribute(name);
            return attr != null && attr.getBooleanValue();
        } catch (DataConversionException e) {
            return false;
        }
    }

    /**
     * Tag names are compared ignoring case, as in getChildrenByName.
     */
    public static boolean hasElementChild(Element el, String childName) {
        List<Element> children = el.getChildren();
        for (Element child : children) {
            if (child.getName().equalsIgnoreCase(childName)) {
                return true;
            }
        }
        return false;
    }
}
