/*
 * Shows the account's transits in a configurable Swing table and keeps it current from TRANSIT
 * updates. addTransits seeds the rows. onObjectUpdateReceived applies later batches on the Swing
 * event thread: DELETE removes rows by id, and other actions match rows by id or non-zero serial
 * to update them or add new ones, reporting count changes through fireRowNumChanged. A right-click
 * stores the clicked item in the selected field and shows a popup whose delete entry is enabled
 * from the transit's status. Confirming sends a delete request carrying only the id; the row stays
 * until the matching DELETE update arrives.
 */
package kz.peldarix.slim.ui.account;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import kz.peldarix.slim.Strade;
import kz.peldarix.slim.core.MessageListener;
import kz.peldarix.slim.items.TransitItem;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.proto.Markets.Transit;
import kz.peldarix.slim.ui.utils.ConfigurableTable;
import kz.peldarix.slim.ui.utils.MessageBox;
import kz.peldarix.slim.ui.utils.splits.StradeTable;
import kz.peldarix.slim.utils.Lang;

import org.apache.log4j.Logger;

public class TransitsTable extends StradeTable implements MessageListener {

    /**
     * The same Lang keys as the order table, used for the popup label and the confirmation dialog.
     */
    private static final String ORDER_DELETE = "order_delete";
    public static final String ORDER_DELETE_MSG = "order_delete_msg";
    public static final String ORDER_DELETE_TITLE = "order_delete_title";

    private static final Logger log = Logger.getLogger(TransitsTable.class);

    private ConfigurableTable<TransitItem> table;
    private JPopupMenu popup = new JPopupMenu();
    /**
     * Written by the table's right-click handler and read by the menu action, so the action works
     * on the last row right-clicked.
     */
    private TransitItem selected;
    private JMenuItem menuItem = new JMenuItem(Lang.getInstance().getString(ORDER_DELETE));

    public TransitsTable() {
        super(new BorderLayout());
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (selected != null) {
                    // A cancelled dialog sends nothing.
                    if (MessageBox.showConfirm(Lang.getStr(ORDER_DELETE_TITLE), Lang.getStr(ORDER_DELETE_MSG))) {
                        // The request carries only the transit id, and the table is left unchanged
                        // here.
                        Strade.getInstance().getMessageSender().sendDeleteTransit(
                                Transit.newBuilder().setId(selected.getId()).build()
                        );
                        log.debug("Delete Action for Order where id: " + selected.getId() + " and serial: " + selected.getSerial());
                    }
                }

            }
        });
        popup.add(menuItem);

        table = new ConfigurableTable<TransitItem>(true){
            @Override
            protected TransitItem getEmpty() {
                return TransitItem.getPrototype();
            }
        };

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON3) {
                    int row = table.rowAtPoint(new Point(e.getX(), e.getY()));
                    if (row > -1) {
                        table.setRowSelectionInterval(row, row);
                        // Converts the view index to a model index, because sorting makes them
                        // differ. For example, model row 3 shown first is read as item 3 when the
                        // top row is clicked.
                        row = table.convertRowIndexToModel(row);
                        selected = table.getItem(row);
                        TransitItem.TransitStatus status = selected.getStatus();
                        // The nine statuses listed disable the delete entry and any other status
                        // enables it. A null status leaves the entry as the previous right-click
                        // left it.
                        if (status != null) {
                            switch (status) {
                                case trsDelBalBrok: case trsDelBalOper: case trsDelBalInv:
                                case trsReject:  case trsDelOper: case trsDelBrok: case trsDelInv:
                                case trsDeal: case trsDealChg:
                                    menuItem.setEnabled(false);
                                    break;
                                default: menuItem.setEnabled(true);
                            }
                        }
                        // The popup is shown whatever the status; only the entry's enabled state
                        // changes.
                        popup.show(table, e.getX(), e.getY());
                    } else {
                        // Clearing this makes the delete action a no-op after a right-click on
                        // empty space.
                        selected = null;
                    }
                } else if (e.getButton() == MouseEvent.BUTTON2) {
                    // A middle click clears the visible selection without touching the selected
                    // field.
                    table.clearSelection();
                }
            }
        });
        table.getHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON3) {
                    table.showConfigMenu(table.getHeader(), e.getPoint().x, e.getPoint().y);
                }
            }
        });


        final JScrollPane scroll = new JScrollPane();
        scroll.setBackground(Color.black);
        scroll.setBorder( new LineBorder( Color.black, 1, false ) );
        scroll.setViewportView(table);
        scroll.getViewport().setBackground(Color.black);
        add(scroll, BorderLayout.CENTER);
        // Registered last, so the table exists before any update can arrive.
        Strade.getInstance().addMessageListener(this);

    }

    public int getRowsNum() {
        return table.getItemsSize();
    }

    public int getTableHeight() {
        return table.getHeight();
    }

    @Override
    public JTable getTable() {
        return table;
    }

    public void addTransits(Iterable<Markets.Transit> transits) {
        // A null iterable is ignored. Transits are added without the id/serial matching used for
        // updates.
        if (transits == null) return;
        for (Transit transit : transits) table.addItem(new TransitItem(transit));
    }

    public boolean acceptMessage(Markets.ObjectType type) {
        return type == Markets.ObjectType.TRANSIT;
    }

    /**
     * Table changes are posted to the Swing event thread. The payload must be a List of Transit.
     */
    public void onObjectUpdateReceived(final Markets.ObjectType type, final Markets.ObjectAction action, final Object mes) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                @SuppressWarnings("unchecked")
                List<Transit> transitList = (List<Transit>) mes;
                TransitItem item;
                for (Transit transit: transitList) {
                    log.debug("Got transit: " + transit.getSerial() + ", action: " + action);
                    // DELETE matches by id only; an unknown id changes nothing.
                    if (action == Markets.ObjectAction.DELETE) {
                        item = table.getItemById(transit.getId());
                        if (item != null) {
                            table.removeItem(item);
                            fireRowNumChanged(getRowsNum());
                        }
                    } else {
                        item = null;
                        // A row matches by equal id, or by equal serial when that serial is not 0.
                        // For example, an incoming transit with id 9 and serial 40 updates a row
                        // with serial 40 whatever its id. A row with serial 0 is matched only by
                        // id 9.
                        for (TransitItem i: table.getItems()) {
                            if (i.getId().longValue() == transit.getId()
                                      || (i.getSerial().longValue() == transit.getSerial() && i.getSerial().longValue() != 0)) {
                                item = i;
                                break;
                            }
                        }
                        if (item == null) {
                            item = new TransitItem(transit);
                            table.addItem(item);
                            fireRowNumChanged(getRowsNum());
                        } else item.update(transit);
                    }
                }
                // One full refresh after the whole batch.
                table.fireTableDataChanged();
            }
        });
    }

}
