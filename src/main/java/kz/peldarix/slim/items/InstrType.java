/*
 * Pairs a Markets.InstrType with a selection flag, so that a list of instrument types can record
 * which entries are chosen; the flag can be changed later through setSelected.
 */
package kz.peldarix.slim.items;

import kz.peldarix.slim.proto.Markets;

public class InstrType {

    private Markets.InstrType type;
    private boolean selected;

    /**
     * With no flag given, the type starts out selected.
     */
    public InstrType(Markets.InstrType type) {
        this(type, true);
    }

    public InstrType(Markets.InstrType type, boolean selected) {
        this.type = type;
        this.selected = selected;
    }

    public Markets.InstrType getType() {
        return type;
    }

    public void setType(Markets.InstrType type) {
        this.type = type;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
