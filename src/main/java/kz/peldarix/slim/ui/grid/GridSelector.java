/*
 * Pops up a borderless grid of maxRows by maxCols empty cells from which the user picks a size by
 * pointing. Moving the mouse highlights the rectangle from the top-left cell to the cell under the
 * pointer. Pressing reports that rectangle's row and column counts to every registered Listener.
 * The dialog hides itself when it loses window focus, and showMe places it at the given screen
 * coordinates with a fixed size.
 */
package kz.peldarix.slim.ui.grid;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;
import javax.swing.table.AbstractTableModel;

public class GridSelector extends JDialog {
    public static final Color GRID_COLOR = new Color(153, 102, 0);
    public static final int WIN_WIDTH = 80;
    public static final int WIN_HEIGHT = 48;

    /**
     * Zero-based indices of the cell last pressed or passed to setSelection; the highlight itself
     * comes from the table's own selection, not from these fields.
     */
    private int col = 0;
    private int row = 0;

    private int maxRows;
    private int maxCols;

    private List<Listener> listeners = new ArrayList<Listener>();

    public GridSelector(int maxRows, int maxCols) {
        this.maxRows = maxRows;
        this.maxCols = maxCols;

        setMinimumSize(new Dimension(WIN_WIDTH, WIN_HEIGHT));
        setLayout(new BorderLayout());
        setUndecorated(true);

        // Hiding on focus loss makes the dialog act as a popup, so clicking anywhere else
        // dismisses it.
        addWindowFocusListener(new WindowFocusListener() {
            public void windowLostFocus(WindowEvent e) {
                setVisible(false);
            }

            public void windowGainedFocus(WindowEvent e) {

            }
        });

        // The model supplies only dimensions and every cell value is null, so the table draws just
        // the grid and the selection highlight.
        final JTable table = new JTable(new AbstractTableModel() {
            public int getRowCount() {
                return GridSelector.this.maxRows;
            }

            public int getColumnCount() {
                return GridSelector.this.maxCols;
            }

            public Object getValueAt(int row, int col) {
                return null;
            }
        });
        table.setTableHeader(null);
        // With both row and column selection on, JTable treats a cell as selected only when its
        // row and its column are both selected, which turns the two intervals set in mouseMoved
        // into a rectangle.
        table.setColumnSelectionAllowed(true);
        table.setRowSelectionAllowed(true);
        table.setBorder(new LineBorder(GRID_COLOR, 2, false));

        table.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                row = table.rowAtPoint(e.getPoint());
                col = table.columnAtPoint(e.getPoint());
                // Indices are zero-based, so the counts are one more: pressing the cell at row 1,
                // column 2 fires onGridSelected(2, 3).
                fireGridSelected(row + 1, col + 1);
            }

            public void mouseExited(MouseEvent e) {
                JTable table = (JTable) e.getSource();
                // With both flags off, JTable reports no cell as selected, so the highlight
                // vanishes while the intervals are reset to the first cell; mouseMoved turns the
                // flags back on.
                if (table.getColumnSelectionAllowed()) {
                    table.setColumnSelectionAllowed(false);
                    table.setRowSelectionAllowed(false);
                }
                table.setColumnSelectionInterval(0, 0);
                table.setRowSelectionInterval(0, 0);
            }
        });
        table.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                JTable table = (JTable) e.getSource();
                if (!table.getColumnSelectionAllowed()) {
                    table.setColumnSelectionAllowed(true);
                    table.setRowSelectionAllowed(true);
                }
                // Selecting from index 0 to the hovered index on both axes highlights a 3 by 4
                // block when the pointer is over row 2, column 3.
                table.setColumnSelectionInterval(0, table.columnAtPoint(e.getPoint()));
                table.setRowSelectionInterval(0, table.rowAtPoint(e.getPoint()));
            }
        });
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        add(table, BorderLayout.CENTER);

    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    private void fireGridSelected(int rows, int cols) {
        for (Listener l : listeners) {
            l.onGridSelected(rows, cols);
        }
    }

    public void setSelection(int x, int y) {
        col = x;
        row = y;
    }

    public void showMe(int x, int y) {
        setBounds(x, y, WIN_WIDTH, WIN_HEIGHT);
        setVisible(true);
    }

    public static interface Listener {
        public void onGridSelected(int rows, int cols);

    }
}
