package kz.peldarix.slim.utils;

/**
 * Fixed build identification strings; nothing here is read from or written to configuration.
 */
public class About {
    public static final String VERSION = "1.06.03";
    public static final String DATE = "25.11.2012";
    public static final String COPYRIGHT = "COPYRIGHT (c)  Example Exchange, 1996-2011. All rights reserved";
    public static final String AUTHOR = "Sample Vendor";
    public static final String CONTACT = "CONTACT address: support@vendor.example";

}
