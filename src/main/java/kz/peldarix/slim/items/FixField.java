/*
 * Keeps named values in the fields map, with a parallel status map that holds one changed-flag for
 * each key. equals checks this object against another FixField and sets those flags, comparing
 * only the keys in compareField, or every key of its own fields when that list is empty. It
 * reports a change when a key is missing from the other object or when any flag is true. The typed
 * getters cast a stored value and turn both a missing key and a wrong type into a checked
 * Exception. Static tables of deal-status and trade-status labels are shared with subclasses.
 */
package kz.peldarix.slim.items;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public abstract class FixField {

    //статусы сделки
    public enum eDealStatus {

        dsConfirmed,
        dsRejectedConf,
        dsRejectedPart,
        dsRejectedSys,
        dsWaitConf,
        dsWaitPart,
        dsWaitSys,
        dsWaitsBuyer,
        dsPaidBuyer,
        dsUnpaid,
        dsNoteDelivered,
        dsUndelivered,
        dsWaitsChange,
        dsWaitsAgree,
        dsRejectDepo,
        dsRejectedSysNoMoney,
        dsRejectedSysNoSecur,
        dsWaitsAgreeDoubleNoMoney,
        dsWaitsAgreeDoubleNoSecur,
        dsNoAgreementNoMoney,
        dsNoAgreementNoSecur,
        dsRejectRepo
    }
    /**
     * Labels in the same order as eDealStatus, so an ordinal indexes them: dsWaitConf (ordinal 4)
     * gives "Wait Conf".
     */
    public static String[] sDealStatus = {
        "Confirmed",
        "Rejected Conf",
        "Rejected Part",
        "Rejected Sys",
        "Wait Conf",
        "Wait Part",
        "Wait Sys",
        "Waits Buyer",
        "Paid Buyer",
        "Unpaid",
        "Note Delivered",
        "Undelivered",
        "Waits Change",
        "Waits Agree",
        "Reject Depo",
        "Rejected sys no Money",
        "Rejected sys no Secur",
        "Waits Agree Double No Money",
        "Waits Agree Double No Secur",
        "No Agreement No Money",
        "No Agreement No Secur",
        "Reject Repo"
    };
    /**
     * Distinct powers of two, so they can be combined as bit flags.
     */
    protected static final int TSLimit = 1, TSMarket = 2, TSDirOrder = 4;
    protected static String DealStatus = "3888999992229988899228";
    /**
     * TradeStatus and TradeStatusSH both have 32 entries and are indexed the same way; index 1
     * gives "Closed" and "C".
     */
    protected static final String[] TradeStatus = {
        "-", "Closed", "PreOpened_deprecated",
        "Opened", "POPaused_deprecated", "OPaused",
        "Clean", "-", "-", "-", "-",
        "PreFixing", "Fixing", "-", "POFrank_deprecated",
        "-", "-", "-", "FrankType",
        "CutType", "DeclaredType", "FrankTypePaused",
        "CutTypePaused", "DeclaredTypePaused", "PreTrade",
        "FrankType1", "tsFrankType2", "tsSpecTrade", "tsSpecPaused",
        "tsCleanM", "tsKZPrimeLock", "tsKZPrimeUnLock"
    };
    /**
     * Keys that limit what equals compares; it is a List, so the same key can appear more than
     * once.
     */
    protected List<String> compareField = new ArrayList<String>();
    protected static final String[] TradeStatusSH = {"-", "C", "A", "T", "a", "t", "X", "-", "-", "-", "-",
        "x", "X", "-", "a", "-", "-", "-", "F", "U", "A", "f", "u", "a", "P", "F", "F", "B", "b", "-", "-", "-"
    };
    protected HashMap<String, Object> fields = new HashMap<String, Object>();
    protected HashMap<String, Boolean> status = new HashMap<String, Boolean>();

    protected void addCompareKeyAll(List<String> key) {
        compareField.addAll(key);
    }

    protected void addCompareKey(String key) {
        compareField.add(key);
    }

    protected void clearCompareKeys() {
        compareField.clear();
    }

    /**
     * True when at least one key is flagged as changed, including flags set by earlier equals
     * calls or by the three-argument addField.
     */
    public boolean GetStatus() {
        return status.containsValue(true);
    }

    /**
     * This overloads equals rather than overriding Object.equals, so hash-based collections do not
     * use it. It writes flags only into this object's status map. Example: this holds {a=1, b=2}
     * and old holds {a=1}, so b is new and the result is true at once; if old holds {a=1, b=3},
     * then a is flagged false, b is flagged true, and GetStatus() returns true.
     */
    public boolean equals(FixField old_fields) {

        boolean status_new_fields = false;

        if (compareField.size() > 0) {
            for (String key : compareField.toArray(new String[0])) {
                if (old_fields.fields.containsKey(key) || this.fields.containsKey(key)) {
                    if (!(old_fields.fields.containsKey(key))) {
                        status_new_fields = true;
                        status.put(key, true);
                    } else {
                        if (!fields.get(key).equals((old_fields.fields.get(key)))) {
                            status.put(key, true);
                        } else {
                            status.put(key, false);
                        }
                    }
                }
            }
        } else {
            for (String key : fields.keySet().toArray(new String[0])) {
                if (old_fields.fields.containsKey(key) || fields.containsKey(key)) {
                    if (!(old_fields.fields.containsKey(key))) {
                        status_new_fields = true;
                        status.put(key, true);
                    } else {
                        if (!fields.get(key).equals((old_fields.fields.get(key)))) {
                            status.put(key, true);
                        } else {
                            status.put(key, false);
                        }
                    }
                }
            }
        }

        // A new key decides the result directly; otherwise any true flag counts, including flags
        // on keys that this pass did not visit.
        if (status_new_fields) {
            return status_new_fields;
        } else {
            return this.GetStatus();
        }

    }

    public boolean ContainsKey(String key) {
        return (fields.containsKey(key));
    }

    /**
     * Storing a value through this overload always resets its change flag to false.
     */
    public void addField(String key, Object value) {
        fields.put(key, value);
        status.put(key, false);
    }

    public void addField(String key, Object value, boolean status) {
        this.fields.put(key, value);
        this.status.put(key, status);
    }

    /**
     * The missing-key exception is thrown inside the try, so it is caught and wrapped too; callers
     * see the cast message around it. A stored null comes back as null.
     */
    public String GetString(String key) throws Exception {
        try {
            if (this.fields.containsKey(key)) {
                String ret = (String) this.fields.get(key);
                return ret;
            } else {
                throw new Exception("Field " + key + " not fiend");
            }

        } catch (Exception e) {
            throw new Exception("Error dinamic cast to String: " + e);
        }
    }

    /**
     * Makes no cast, so only a missing key raises the exception.
     */
    public Object GetObject(String key) throws Exception {
        try {
            if (this.fields.containsKey(key)) {
                Object ret = this.fields.get(key);
                return ret;
            } else {
                throw new Exception("Field " + key + " not fiend");
            }
        } catch (Exception e) {
            throw new Exception("Error dinamic cast to Integer: " + e);
        }
    }

    public Boolean getBoolean(String key) throws Exception {
        try {
            if (this.fields.containsKey(key)) {
                Boolean ret = (Boolean) this.fields.get(key);
                return ret;
            } else {
                throw new Exception("Field " + key + " not fiend");
            }
        } catch (Exception e) {
            throw new Exception("Error dinamic cast to Boolean: " + e);
        }
    }

    public Long GetLong(String key) throws Exception {
        try {
            if (this.fields.containsKey(key)) {
                Long ret = (Long) this.fields.get(key);
                return ret;
            } else {
                throw new Exception("Field " + key + " not fiend");
            }
        } catch (Exception e) {
            throw new Exception("Error dinamic cast to Long: " + e);
        }
    }

    public Double GetDouble(String key) throws Exception {
        try {
            if (this.fields.containsKey(key)) {
                Double ret = (Double) this.fields.get(key);
                return ret;
            } else {
                throw new Exception("Field " + key + " not fiend");
            }
        } catch (Exception e) {
            throw new Exception("Error dinamic cast to Double: " + e);
        }
    }

    public Date GetDate(String key) throws Exception {
        try {
            if (this.fields.containsKey(key)) {
                Date ret = (Date) this.fields.get(key);
                return ret;
            } else {
                throw new Exception("Field " + key + " not fiend");
            }
        } catch (Exception e) {
            throw new Exception("Error dinamic cast to Date: " + e);
        }
    }

    public Character GetCharacter(String key) throws Exception {
        try {
            if (this.fields.containsKey(key)) {
                Character ret = (Character) this.fields.get(key);
                return ret;
            } else {
                throw new Exception("Field " + key + " not fiend");
            }
        } catch (Exception e) {
            throw new Exception("Error dinamic cast to Date: " + e);
        }
    }

    /**
     * Missing keys give false. Every key stored through addField also has a status entry, so the
     * unboxing here has a value to work with.
     */
    public boolean GetStatus(String key) {
        if (!TestExist(key)) {
            return false;
        } else {
            return status.get(key);
        }
    }

    public boolean TestExist(String key) {
        if (fields.containsKey(key)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        String ret = "";
        for (String key : fields.keySet().toArray(new String[0])) {
            ret += " | " + key + " - " + fields.get(key).toString() + " | \n";
        }
        return ret;
    }
}
