package kz.peldarix.slim.items;

import com.google.protobuf.MessageLite;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Configurable ITEM is given to configurator.
 * Configurator makes configured one, based on generic one.
 */
@SuppressWarnings({"Override"})
public abstract class ConfigurableItem<M extends MessageLite> {

    /**
     * Configurator for this item - optional.
     */
    protected ItemConfigurator configurator;

    /**
     * Underlying protobuf message contains the value for this item.
     */
    protected M message;

    /**
     * Set configurator for this item.
     * @param configurator Configurator
     */
    public void setConfigurator(ItemConfigurator configurator) {
        // May be null. In that case visible columns equal actual columns, in the same order.
        this.configurator = configurator;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // PUBLIC METHODS WRAPPING CALLS TO CORRECT ACTIVE MODES

    /**
     * THIS METHOD IS PUBLIC FOR this CLASS.
     * Get title of column for this row
     * @param colNum number of column (zero based)
     * @return String contains this title
     */
    public String getColumnTitle(int colNum) {
        // A negative index from the configurator means the visible column maps to no actual
        // column, and null is returned.
        int idx = getActualIndex(colNum);
        return idx >= 0 ? getActualTitle(idx) : null;
    }

    /**
     * THIS METHOD IS PUBLIC FOR this CLASS.
     * Get class of value of column for this row
     * @param colNum number of column (zero based)
     * @return Class of value of this column
     */
    public Class<?> getColumnClass(int colNum) {
        int idx = getActualIndex(colNum);
        return idx >= 0 ? getActualColumnClass(idx) : null;
    }

    /**
     * THIS METHOD IS PUBLIC FOR this CLASS.
     * Get value  of column for this row
     * @param colNum number of column (zero based)
     * @return value of this column
     */
    public Object getValue(int colNum) {
        int shifted = getActualIndex(colNum);
        return shifted >= 0 ? getActualValue(shifted) : null;
    }

    /**
     * THIS METHOD IS PUBLIC FOR this CLASS.
     * Get a number of actual columns of an underlying table
     * @return a number of actual columns of an underlying table
     */
    public int getColumnCount() {
        // Without a configurator every actual column is shown. With one, the configurator alone
        // decides how many columns are visible.
        if (configurator == null) {
            return getActualColumns();
        }
        return configurator.getColumnCount();
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // DATA ACCESSORS

    /**
     * Data extract in overriden classes - based on message or what else.
     */
    public abstract Long getId();

    /**
     * Set value of the message, enclosed in this item
     * @param message Proto message corresponding to this item
     * @return this for convenience
     */
    public ConfigurableItem<M> update(M message) {
        // Only replaces the message. Subclasses that keep derived state override this and call it
        // first.
        this.message = message;
        return this;
    }

    /**
     * Get the title of column.
     * @param colNum number of a column in ACTUAL table
     * @return String value of title
     */
    public abstract String getActualTitle(int colNum);

    /**
     * Get the class of value of the column.
     * @param colNum number of a column in ACTUAL table
     * @return Class of value of underlying value in cell
     */
    public abstract Class<?> getActualColumnClass(int colNum);


    /**
     * Get value in column.
     * @param colNum number of a column in ACTUAL table
     * @return Value in column
     */
    public abstract Object getActualValue(int colNum);

    /**
     * Get a number of columns in FULL table
     * @return Number of columns in FULL table
     */
    public abstract int getActualColumns();

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // UTILITY METHODS

    public abstract void configureView(int colNum, DefaultTableCellRenderer renderer, boolean selected);

    public M getMessage() {
        return message;
    }

    // Without a configurator the mapping is the identity, so column 3 stays 3.
    private int getActualIndex(int colNum) {
        return configurator != null ? configurator.getActualIndex(colNum) : colNum;
    }

}
