/*
 * Holds one table value together with its display settings: alignment, minimum and maximum size,
 * foreground and background colours, and a tool tip. Setters return the cell itself so calls can
 * be chained. Equality, hashing, ordering and text all come from the wrapped data alone.
 */
package kz.peldarix.slim.ui.grid;

import java.awt.Color;

import javax.swing.SwingConstants;

public class TableCell implements Comparable<TableCell> {
    private int align = SwingConstants.LEFT;
    private int minSize;
    private int maxSize;
    /**
     * Defaults give white text on black with left alignment; both sizes start at 0 and the tool
     * tip at null.
     */
    private Color background = Color.black;
    private Color color = Color.white;
    private String toolTip = null;

    private Object data;

    public TableCell(int align, Object data) {
        this.align = align;
        this.data = data;
    }

    public TableCell() {
    }

    public TableCell setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    public TableCell setMinSize(int minSize) {
        this.minSize = minSize;
        return this;
    }

    public TableCell setBackgroundColor(Color color) {
        this.background = color;
        return this;
    }

    public TableCell setColor(Color color) {
        this.color = color;
        return this;
    }

    public TableCell setAlign(int align) {
        this.align = align;
        return this;
    }

    public TableCell setData(Object data) {
        this.data = data;
        return this;
    }

    public int getAlign() {
        return align;
    }

    public Color getBackground() {
        return background;
    }

    public Color getColor() {
        return color;
    }

    public Object getData() {
        return data;
    }

    public int getMinSize() {
        return minSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public TableCell setToolTip(String tip) {
        toolTip = tip;
        return this;
    }

    public String getToolTip() {
        return toolTip;
    }

    @Override
    public boolean equals(Object o) {
        // Only data takes part, so two cells with equal data are equal whatever their colours,
        // sizes or alignment.
        return o instanceof TableCell && ((TableCell) o).getData().equals(data);
    }

    @Override
    public int hashCode() {
        return data == null ? 0 : data.hashCode();
    }

    public int compareTo(TableCell o) {
        // The cast means data must be Comparable with the other cell's data, otherwise a
        // ClassCastException is thrown; ordering cells orders their data.
        return ((Comparable) data).compareTo(o.data);
    }

    @Override
    public String toString() {
        // A cell with no data shows as N/A.
        return data == null ? "N/A" : data.toString();
    }
}
