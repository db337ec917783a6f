/*
 * Serves localized UI strings from the root element of the lang.ru.xml resource, through a lazily
 * built shared instance. The constructor throws when the root element has an unexpected name;
 * getInstance then logs the failure and returns null. reinit reloads the resource and replaces the
 * instance. Three language-specific id keys are redirected to one shared child name before lookup,
 * and a missing child yields an empty string.
 */
package kz.peldarix.slim.utils;

import com.google.protobuf.ByteString;

import java.io.UnsupportedEncodingException;

import kz.peldarix.slim.resource.Resource;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

public class Lang {

    private static final Logger log = Logger.getLogger(Lang.class);

    /** корневой элемент */
    private static final String LANG_ROOT = "language";

    /**
     * Static, so each construction also replaces the document seen by every instance.
     */
    private static Document ldoc;
    private static Lang instance;

    private Element rootElement;

    private Lang() throws Exception {
        ldoc = Resource.getDocument("lang.ru.xml");
        rootElement = ldoc.getRootElement();

        if (!rootElement.getName().equals(LANG_ROOT))
            throw new Exception();
    }

    public static Lang getInstance() {
        try {
            if (instance == null)
                instance = new Lang();
        } catch (Exception e) {

            log.error(e.getMessage(), e);
        }
        return instance;
    }

    //Пересоздание экземпляра Lang
    public static void reinit() {
        try {
            // On failure the previous instance stays, because the assignment never runs.
            instance = new Lang();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

    }

    public String getString(String id) {
        if (id.equals("name_ru"))
            id = "instr_description";
        else if (id.equals("name_en"))
            id = "instr_description";
        else if (id.equals("name_kz"))
            id = "instr_description";


        // getChildText returns the text of the first direct child with that name, or null when
        // there is none; a null id already throws at the first equals.
        String str = rootElement.getChildText(id);
        if (str == null) return "";
        return str;
    }

    public static String getStr(String id) {
        if (id.equals("name_ru"))
            id = "instr_description";
        else if (id.equals("name_en"))
            id = "instr_description";
        else if (id.equals("name_kz"))
            id = "instr_description";
        // Unlike getString, this goes through getInstance, so no reference needs to be held, but
        // it throws NullPointerException if construction failed.
        String str = getInstance().rootElement.getChildText(id);
        if (str == null) return "";

        return str;
    }

    public static String toWinString(ByteString bs) {
        try {
            // Decodes the raw bytes as windows-1251; null comes back only when the JVM lacks that
            // charset.
            return bs.toString("windows-1251");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }
}
