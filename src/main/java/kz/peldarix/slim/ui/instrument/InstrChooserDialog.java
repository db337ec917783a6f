/*
 * Provides a popup for picking a trading instrument: a search field above a two-column table of
 * symbol and Russian name, filled from the StradeService and sorted by symbol. The first showMe
 * loads the full list, and each key release in the search field re-queries the service with a
 * case-insensitive symbol-prefix filter. Hovering moves the single-row selection. A left-button
 * release on a row hides the dialog and passes the instrument to every Listener, while Enter
 * passes the selected one without hiding. Losing window focus hides the dialog, and the shown flag
 * tracks visibility for callers.
 */
package kz.peldarix.slim.ui.instrument;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import kz.peldarix.slim.core.service.StradeService;
import kz.peldarix.slim.core.service.StradeServiceFactory;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.resource.color.Colors;
import kz.peldarix.slim.utils.Lang;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class InstrChooserDialog extends JDialog {
    private final static Logger log = Logger.getLogger(InstrChooserDialog.class);
    public static final int WIN_WIDTH = 400;
    public static final int WIN_HEIGHT = 250;

    private List<Listener> listeners = new ArrayList<Listener>();
    /**
     * Kept in step with setVisible by showMe and hideMe, so callers can tell whether the popup is
     * open.
     */
    private boolean shown = false;

    private JTable table;
    private TableModel model;
    /**
     * Set after the first reload, so later showMe calls keep whatever the last filter produced
     * instead of querying the service again.
     */
    private boolean initialized = false;

    private JPanel searchPanel ;
    private JScrollPane scroll ;

    public InstrChooserDialog() {
        setUndecorated(true);
        setLayout(new MigLayout("", "0[center, grow, fill]0", "0[]0[grow, fill, center]0"));

        // Clicking outside the popup takes its focus away and so closes it through hideMe.
        addWindowFocusListener(new WindowFocusListener() {
            public void windowLostFocus(WindowEvent e) {
                hideMe();
            }

            public void windowGainedFocus(WindowEvent e) {

            }
        });

        getContentPane().setBackground(Colors.TABLE_BACKGROUND);

        searchPanel = new JPanel(new MigLayout("", "[]8[grow, fill]", "5[20]3"));
        searchPanel.setBackground(Colors.TABLE_HEADER_BACKGROUND);
        JLabel searchLbl = new JLabel("Поиск:");
        searchLbl.setFont(searchLbl.getFont().deriveFont(Font.BOLD));
        searchLbl.setForeground(Colors.TITLE_TEXT_COLOR);
        searchPanel.add(searchLbl);
        JTextField searchField = new JTextField(1);
        // Every key release, including keys that do not change the text, triggers a new query. An
        // empty field matches every symbol because all strings start with the empty prefix.
        searchField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                JTextField fld = (JTextField) e.getSource();
                String text = fld.getText();
                model.filter(text);
            }
        });
        searchPanel.add(searchField, "");
        searchPanel.add(new JLabel(), "gapx 30");
        add(searchPanel, "wrap");

        final StradeService service = StradeServiceFactory.getService();
        model = new TableModel(service);
        table = new JTable(model);
        table.setBackground(Colors.TABLE_BACKGROUND);
        table.setGridColor(Colors.TABLE_BACKGROUND);
        table.setForeground(Colors.TEXT_COLOR);
        table.setSelectionForeground(Colors.TABLE_SELECTION);
        table.setSelectionBackground(Colors.TABLE_SELECTION_BACKGROUND);
        table.setTableHeader(null);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setColumnSelectionAllowed(false);
        table.setFocusable(true);
        table.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Unlike a mouse click, Enter leaves the dialog open after notifying
                    // listeners.
                    int row = table.getSelectedRow();
                    Markets.Instrument instr = model.getInstrumentAt(row);
                    fireInstrumentSelected(instr);
                }
            }
        });
        table.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1) {
                    // Hovering has already moved the selection to the row under the pointer, so
                    // the lead selection index is the row being clicked; when no instrument is
                    // found for it, nothing happens.
                    int row = table.getSelectionModel().getLeadSelectionIndex();
                    Markets.Instrument instr = model.getInstrumentAt(row);
                    if (instr != null) {
                        hideMe();
                        fireInstrumentSelected(instr);
                    }
                }
            }
        });
        table.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                // The selection follows the pointer, so the row about to be clicked is highlighted
                // beforehand.
                int row = table.rowAtPoint(e.getPoint());
                table.getSelectionModel().setSelectionInterval(row, row);
            }
        });
        // The symbol column gets 70 pixels and the name column the rest of the 400-pixel width
        // less 10, that is 320.
        int first = 70;
        table.getColumnModel().getColumn(0).setPreferredWidth(first);
        table.getColumnModel().getColumn(1).setPreferredWidth(WIN_WIDTH - first - 10);

        scroll= new JScrollPane() ;
        scroll.setBackground(Colors.TABLE_BACKGROUND);
        scroll.setViewportView(table);
        scroll.getViewport().setBackground(Colors.TABLE_BACKGROUND);
        scroll.setBorder(BorderFactory.createLineBorder(Colors.TABLE_GRID_COLOR, 2));
        add(scroll);

        setMinimumSize(new Dimension(WIN_WIDTH, WIN_HEIGHT));
    }

    public void showMe(int x, int y) {
        setBounds(x, y, WIN_WIDTH, WIN_HEIGHT);
        // Loading waits for the first display, so building the dialog does not query the service.
        if (!initialized) {
            model.reload();
            initialized = true;
        }
        setVisible(true);
        shown = true;
    }

    public void hideMe() {
        setVisible(false);
        // dispose frees the native window; a later setVisible(true) recreates it, so the same
        // dialog can be shown again.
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
        private List<Markets.Instrument> viewed;
        private Comparator<Markets.Instrument> comparator;

        private TableModel(StradeService service) {
            this.service = service;
            // Orders by symbol text, and a null on either side counts as equal.
            comparator = new Comparator<Markets.Instrument>() {
                @Override
                public int compare(Markets.Instrument i1, Markets.Instrument i2) {
                    if ((i1 == null) || (i2 == null)) return 0;
                    return i1.getSymbol().compareTo(i2.getSymbol());
                }
            };
        }

        public void reload() {
            viewed = getInstruments(null);
        }

        private List<Markets.Instrument> getInstruments(Predicate<Markets.Instrument> predicate) {
            // The result is an immutable list, so later changes in the service's collection do not
            // alter the rows until the next reload or filter.
            return ImmutableList.copyOf(service.getAll(Markets.Instrument.class, predicate, comparator));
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
            return viewed.size();
        }

        public int getColumnCount() {
            return 2;
        }

        public Markets.Instrument getInstrumentAt(int row) {
            // Any index outside the list, such as -1 for no selection, gives null instead of an
            // exception.
            return ((row < 0) || (row >= viewed.size())) ? null : viewed.get(row);
        }

        @Override
        public Object getValueAt(int row, int col) {
            Markets.Instrument instr = getInstrumentAt(row);

            if (instr != null) {
                if (col == 0) {
                    // The two leading spaces indent the symbol from the cell's left edge.
                    return "  " + instr.getSymbol();
                } else {
                    return instr.getNameRu();
                }
            }
            return null;
        }

        public void filter(String namePrefix) {
            viewed = getInstruments(new InstrumentPredicate(namePrefix));
            // Notifies the table so it rebuilds its rows from the new list.
            fireTableDataChanged();
        }

        private static class InstrumentPredicate implements Predicate<Markets.Instrument> {
            private final String namePrefix;

            public InstrumentPredicate(String namePrefix) {
                this.namePrefix = namePrefix;
            }

            @Override
            public boolean apply(Markets.Instrument instr) {
                // Both sides are lower-cased, so typing "ab" matches symbols starting with "AB" or
                // "Ab".
                return instr.getSymbol().toLowerCase().startsWith(namePrefix.toLowerCase());
            }
        }
    }

    /**
     * These setters recolour parts built in the constructor, letting a host restyle the popup
     * after creation.
     */
    public void setBackColor(Color color) {
        table.setBackground(color);
    }

    public void setUPBackColor(Color color) {
        searchPanel.setBackground(color);
    }

    public void setTableGridColor(Color color) {
        table.setGridColor(color);
    }

    public void setScrollLineBorder(Color color, int thickness) {
        scroll.setBorder(BorderFactory.createLineBorder(color, thickness));
    }
}
