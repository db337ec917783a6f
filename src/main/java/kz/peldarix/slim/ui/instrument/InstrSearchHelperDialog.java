/*
 * Offers a small popup list of instruments whose symbols start with text supplied from outside
 * through filter; the dialog has no input field of its own. The table model remembers the last
 * prefix, so typing further narrows the current rows locally, while any other change rescans every
 * instrument from the StradeService. A double click with the left button hides the popup and sends
 * the instrument to each Listener, and Enter sends the selected one without hiding. showMe and
 * hideMe set the shown flag that callers read through isShown.
 */
package kz.peldarix.slim.ui.instrument;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import kz.peldarix.slim.core.service.StradeService;
import kz.peldarix.slim.core.service.StradeServiceFactory;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.utils.Lang;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class InstrSearchHelperDialog extends JDialog {
    private final static Logger log = Logger.getLogger(InstrSearchHelperDialog.class);
    public static final int WIN_WIDTH = 250;
    public static final int WIN_HEIGHT = 150;

    private List<Listener> listeners = new ArrayList<Listener>();
    /**
     * Changes only in showMe and hideMe; no focus listener hides this popup.
     */
    private boolean shown = false;

    private JTable table;
    private TableModel model;

    public InstrSearchHelperDialog() {
        setUndecorated(true);
        setLayout(new MigLayout("", "0[center, grow, fill]0", "0[]3[grow, fill, center]0"));

        getContentPane().setBackground(Color.WHITE);


        model = new TableModel(StradeServiceFactory.getService());
        table = new JTable(model);
        table.setTableHeader(null);
        table.setGridColor(Color.WHITE);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setColumnSelectionAllowed(false);
        table.setRowSelectionAllowed(true);
        table.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    int row = table.getSelectedRow();
                    Markets.Instrument instr = model.getInstrumentAt(row);
                    fireInstrumentSelected(instr);
                }
            }
        });
        table.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                // A single click just selects the row through the table's normal handling. Only
                // the release that ends a double click acts, and a null instrument is ignored.
                if ((e.getButton() == MouseEvent.BUTTON1) && (e.getClickCount() > 1)) {
                    int row = table.getSelectionModel().getLeadSelectionIndex();
                    Markets.Instrument instr = model.getInstrumentAt(row);
                    if (instr != null) {
                        hideMe();
                        fireInstrumentSelected(instr);
                    }
                }
            }
        });
        int first = 70;
        table.getColumnModel().getColumn(0).setPreferredWidth(first);
        // The symbol column is 70 pixels wide and the name column 250 - 70 - 10 = 170.
        table.getColumnModel().getColumn(1).setPreferredWidth(WIN_WIDTH - first - 10);
        add(table);


        setMinimumSize(new Dimension(WIN_WIDTH, WIN_HEIGHT));
    }


    /**
     * Rows stay empty until this is first called.
     */
    public void filter(String text) {
        model.filter(text);
    }

    public void showMe(int x, int y) {
        setBounds(x, y, WIN_WIDTH, WIN_HEIGHT);
        setVisible(true);
        shown = true;
    }

    public void hideMe() {
        setVisible(false);
        dispose();
        shown = false;
    }

    public boolean isShown() {
        return shown;
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    private void fireInstrumentSelected(Markets.Instrument instr) {
        for (Listener l : listeners) {
            l.onInstrumentSelected(instr);
        }
    }

    public static interface Listener {
        public void onInstrumentSelected(Markets.Instrument instr);

    }

    private static class TableModel extends AbstractTableModel {
        private StradeService service;
        private List<Markets.Instrument> instrs;
        /**
         * Prefix of the previous filter call; it is null until the first call, which forces a full
         * scan.
         */
        private String lastPrefix;

        private TableModel(StradeService service) {
            this.service = service;
            instrs = new ArrayList<Markets.Instrument>();
        }

        @Override
        public String getColumnName(int col) {
            if (col == 0) {
                return Lang.getInstance().getString("symbol");
            } else {
                return Lang.getInstance().getString("name_ru");
            }
        }

        public int getRowCount() {
            return instrs.size();
        }

        public int getColumnCount() {
            return 2;
        }

        public Markets.Instrument getInstrumentAt(int row) {
            return ((row < 0) || (row >= instrs.size())) ? null : instrs.get(row);
        }

        @Override
        public Object getValueAt(int row, int col) {
            Markets.Instrument instr = getInstrumentAt(row);

            if (instr != null) {
                if (col == 0) {
                    return "  " + instr.getSymbol();
                } else {
                    return instr.getNameRu();
                }
            }
            return null;
        }

        public void filter(String namePrefix) {
            // a longer prefix only narrows the current list; otherwise reload from the service
            if ((lastPrefix == null) || !namePrefix.startsWith(lastPrefix)) {
                // A full rescan keeps every instrument whose lower-cased symbol starts with the
                // lower-cased prefix, in the service's iteration order.
                instrs.clear();
                int cnt = 0;
                for (Markets.Instrument instr : service.getAll(Markets.Instrument.class)) {
                    if (instr.getSymbol().toLowerCase().startsWith(namePrefix.toLowerCase())) {
                        instrs.add(instr);
                        if (cnt >= 10) {
                            break;
                        }
                    }
                }
            } else {
                // Narrowing pass: after "ab", a call with "abc" drops rows that no longer match,
                // while a call with "a" or "xy" takes the rescan branch above.
                List<Markets.Instrument> remList = new ArrayList<Markets.Instrument>();
                for (Markets.Instrument instr : instrs) {
                    if (!instr.getSymbol().toLowerCase().startsWith(namePrefix.toLowerCase())) {
                        remList.add(instr);
                    }
                }
                // Non-matches are gathered first and removed afterwards, because removing from
                // instrs inside the for-each loop would throw ConcurrentModificationException.
                instrs.removeAll(remList);
            }
            // Stored after either branch, so the next call compares against the prefix now shown.
            lastPrefix = namePrefix;
            fireTableDataChanged();
        }
    }

}
