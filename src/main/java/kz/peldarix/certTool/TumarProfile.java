/*
 * Holds a Tumar profile name, its password, the serial of its active certificate and an expiration
 * time. CertManagerTool saves the name, serial and expiration to properties files and rebuilds
 * profiles from them. The password stays only in memory.
 */
package kz.peldarix.certTool;

public class TumarProfile {
    private String profile;
    private String pass;
    // serial of the active cert, used for finding the cert in store
    private String activeCertSn;
    /**
     * Starts at 0 until setExpirationTime is called; CertManagerTool saves it as a decimal string.
     */
    private long expirationTime;

    /**
     * A new profile counts as temporal and not valid until the setters change these flags.
     */
    private boolean tempCert = true;
    private boolean valid = false;

    public TumarProfile() {
    }

    public TumarProfile(String profile, String activeCertSn) {
        this.profile = profile;
        this.activeCertSn = activeCertSn;
    }

    public String getProfile() {
        return profile;
    }

    public String getPass() {
        return pass;
    }

    public String getActiveCertSn() {
        return activeCertSn;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public void setActiveCertSn(String activeCertSn) {
        this.activeCertSn = activeCertSn;
    }

    public boolean isTempCert() {
        return tempCert;
    }

    public void setTempCert(boolean tempCert) {
        this.tempCert = tempCert;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }
}
