/*
 * Contract for objects that load and save their settings through a JDOM XML element.
 */
package kz.peldarix.slim.utils.settings;

import org.jdom.Element;

public interface XmlConfigurable {
	
	void loadFromXml(Element el);
	void saveToXml(Element el);
}
