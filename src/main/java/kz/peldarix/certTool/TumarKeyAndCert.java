/*
 * Holds the state of one key and certificate pair, identified by serial. It records whether the
 * pair is in the key store and in the cert store, whether it is temporal or valid, and its
 * validity dates. No field is checked or derived here; every value comes from the setters or the
 * constructor.
 */
package kz.peldarix.certTool;

import java.util.Date;

public class TumarKeyAndCert {
    private String serial;
    // in key store
    private boolean withKey;
    // in cert store
    private boolean withCert;
    // checked if cert is temporal
    private boolean temporal;
    /**
     * Set only through setValid, with no link to the dates below.
     */
    private boolean valid;
    private Date fromDate;
    private Date toDate;

    public TumarKeyAndCert() {
    }

    /**
     * The arguments are cert flag first, then key flag, the reverse of the field order. The
     * temporal and valid flags start false and the dates start null.
     */
    public TumarKeyAndCert(String serial, boolean withCert, boolean withKey) {
        this.serial = serial;
        this.withCert = withCert;
        this.withKey = withKey;
    }

    public boolean isWithKey() {
        return withKey;
    }

    public boolean isWithCert() {
        return withCert;
    }

    public boolean isTemporal() {
        return temporal;
    }

    public boolean isValid() {
        return valid;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public String getSerial() {
        return serial;
    }

    public void setTemporal(boolean temporal) {
        this.temporal = temporal;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setWithKey(boolean withKey) {
        this.withKey = withKey;
    }

    public void setWithCert(boolean withCert) {
        this.withCert = withCert;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }
}
