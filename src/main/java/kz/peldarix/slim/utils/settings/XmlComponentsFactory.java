/*
 * Keeps one XmlParser in a static field that every instance and both static accessors share; each
 * constructor or setXmlParser call replaces it, so whichever ran last decides the parser all
 * callers see.
 */
package kz.peldarix.slim.utils.settings;

import kz.peldarix.slim.ui.FavoritesTable;
import kz.peldarix.slim.ui.MarketViewTable;
import kz.peldarix.slim.ui.utils.splits.CollapsibleTable;

import org.apache.log4j.Logger;

public class XmlComponentsFactory {
    /**
     * Stays null until a constructor or setXmlParser assigns it, so getXmlParser returns null
     * before then.
     */
    static XmlParser xmlParser;
    
    static final Logger logger = Logger.getLogger(XmlComponentsFactory.class);
    
    public XmlComponentsFactory(){
        xmlParser = XmlParser.getInstance();
    }
    
    public XmlComponentsFactory(XmlParser ws){
        xmlParser = ws;
    }
    
    public static XmlParser getXmlParser(){
        return xmlParser;
    }
    
    public static void setXmlParser(XmlParser ws){
        xmlParser = ws;
    }
    
    private CollapsibleTable addChartSelectionListener(CollapsibleTable collapsible){
        if(!(collapsible.getTable() instanceof MarketViewTable) && collapsible.getTable() instanceof FavoritesTable){
        }
        return null;
    }
}
