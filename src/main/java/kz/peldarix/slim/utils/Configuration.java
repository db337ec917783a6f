/*
 * Keeps two property sets read from files in the working directory: a user config that can be
 * changed and written back, and a network config that is only read. The constructor loads both,
 * and the setters change only memory until update rewrites the user file. getTumarProfile and
 * saveProfile map a TumarProfile onto three keys of the user config. getInstance hands out one
 * lazily built shared object, so edits made through it are seen by every caller.
 */
package kz.peldarix.slim.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import kz.peldarix.certTool.TumarProfile;

public class Configuration {

    public static final String LANG = "lang";
    public static final String LAST_USER = "last_user";
    public static final String IP_NAME = "strade.server.ip";
    public static final String PORT = "strade.server.port";
    public static final String USE_SIGN = "use_sign";
    public static final String PROP_PROFILE = "profile";
    public static final String PROP_CERT_SERIAL = "serial";
    public static final String PROP_EXPIRED = "expired";
    public static final String DEFAULT_PORT = "1570";
    public static final String DEFAULT_CONFIG_FILE = "config.properties";
    public static final String DEFAULT_NET_CONFIG_FILE = "net-config.properties";
    public static final String PROP_TUMAR_PATH = "tumar_path";
    public static final String DEFAULT_WIN_TUMAR_PATH = "c:/Program Files/GammaTech/TumarCSP/lib/";
    public static final String KASE_NEWS_URL = "http://www.exchange.example/ru/feed/news/main";

    private Properties config = new Properties();
    private Properties netConfig = new Properties();
    private static Configuration instance;

    /**
     * A missing or unreadable file leaves that set empty, because loadConfig only prints the
     * error; every getter then falls back to its default or null.
     */
    public Configuration() {
        loadConfig(config, DEFAULT_CONFIG_FILE);
        loadConfig(netConfig, DEFAULT_NET_CONFIG_FILE);
    }



    /**
     * Writes every key of the user config over the whole existing file; the network config is
     * never saved.
     */
    public void update() {
        saveToFile(DEFAULT_CONFIG_FILE);
    }

    public String getConfig(String name, String defaultValue) {
        return config.getProperty(name, defaultValue);
    }

    public String getConfig(String name) {
        return getConfig(name, null);
    }

    public void setConfig(String name, String value) {
        config.setProperty(name, value);
    }

    /**
     * Returns null when the key is absent, since no default address is given.
     */
    public String getIP() {
        return netConfig.getProperty(IP_NAME);
    }

    public int getPort() {
        // default port = 1570 if no property exists
        String portStr = netConfig.getProperty(PORT, DEFAULT_PORT);
        // A value that is not a decimal integer throws NumberFormatException here instead of
        // falling back to the default.
        return Integer.parseInt(portStr);
    }

    public String getLang(String defaultValue) {
        return getConfig(LANG, defaultValue);
    }

    public void setLang(String lang) {
        setConfig(LANG, lang);
    }

    public String getLastUser() {
        return getConfig(LAST_USER);
    }

    /**
     * Properties rejects null values, so a null name throws NullPointerException; like every
     * setter, the change is lost unless update is called.
     */
    public void setLastUser(String userName) {
        config.setProperty(LAST_USER, userName);
    }


    public TumarProfile getTumarProfile() {
        String profileName = getConfig(PROP_PROFILE);
        String certSerial = getConfig(PROP_CERT_SERIAL);
        String expiredStr = getConfig(PROP_EXPIRED);
        // The profile name and certificate serial are both required; the expiration is optional,
        // but a stored value must parse as a long or this throws NumberFormatException.
        if(profileName == null || certSerial == null)
            return null;
        TumarProfile profile = new TumarProfile(profileName, certSerial);
        if(expiredStr != null)
            profile.setExpirationTime(Long.parseLong(expiredStr));
        return profile;
    }

    public void saveProfile(TumarProfile profile)  {
        setConfig(PROP_PROFILE, profile.getProfile());
        setConfig(PROP_CERT_SERIAL, profile.getActiveCertSn());
        // The expiration is stored through string concatenation and read back with Long.parseLong,
        // so it must print as an integer.
        setConfig(PROP_EXPIRED, profile.getExpirationTime() + "");
    }


    private static void loadConfig(Properties config, String configFile) {
        try {
            // The relative name resolves against the working directory, and FileReader decodes
            // with the platform default charset; any IOException, a missing file included, is
            // printed and swallowed.
            config.load(new BufferedReader(new FileReader(configFile)));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private void saveToFile(String configFile) {
        try {
            // store always writes a timestamp comment line before the entries, even with a null
            // comment.
            config.store(new BufferedWriter(new FileWriter(configFile)), null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * Built on the first call; later calls return the same object.
     */
    public static Configuration getInstance() {
        if(instance == null) {
            instance = new Configuration();
        }
        return instance;
    }
}
