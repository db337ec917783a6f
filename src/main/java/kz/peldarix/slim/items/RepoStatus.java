/*
 * Repo status codes, each bound to a fixed integer, that render as one-character marks; the static
 * int forms let a raw code be shown or resolved to its constant without first building the enum.
 */
package kz.peldarix.slim.items;

public enum RepoStatus {
    rsWaiting(0),
    rsExecuted(1),
    rsRejected(2),
    rpWaitInvestor(3),
    rpInvestorConfirmed(4),
    rpInvestorRejected(5);

    private int value;

    private RepoStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String toString() {
        return toString(value);
    }

    /**
     * Codes outside 0..5 render as "N/A" rather than failing, so unknown statuses still display.
     */
    static public String toString(int value) {
        if (value == 0) {
            return " ";
        }
        if (value == 1) {
            return "+";
        }
        if (value == 2) {
            return "-";
        }
        if (value == 3) {
            return "W";
        }
        if (value == 4) {
            return "C";
        }
        if (value == 5) {
            return "R";
        }

        return "N/A";
    }

    /**
     * Linear scan over the constants; a code with no match, such as 6 or -1, yields null, so
     * callers must check the result.
     */
    static public RepoStatus getByValue(int val) {
        for (RepoStatus r : RepoStatus.values()) {
            if (r.value == val) {
                return r;
            }
        }
        return null;
    }
}
