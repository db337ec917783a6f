/*
 * Shows auto-repo orders in a configurable table inside a black scroll pane and keeps it in step
 * with server updates. The constructor builds a right-click popup whose delete item asks for
 * confirmation and sends a delete request for the row last right-clicked, which is held in the
 * shared selected field. The panel registers itself as a message listener. Auto-repo order updates
 * are applied on the event dispatch thread: delete actions remove rows, and other actions update a
 * matching row or append a new one.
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
import kz.peldarix.slim.items.AutoRepoOrderItem;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.ui.utils.ConfigurableTable;
import kz.peldarix.slim.ui.utils.MessageBox;
import kz.peldarix.slim.ui.utils.splits.StradeTable;
import kz.peldarix.slim.utils.Lang;

import org.apache.log4j.Logger;

public class AutoRepoOrdersTable extends StradeTable implements MessageListener {
    private static final String ORDER_DELETE = "order_delete";
    private static final Logger log = Logger.getLogger(AutoRepoOrdersTable.class);
    public static final String ORDER_DELETE_MSG = "order_delete_msg";
    public static final String ORDER_DELETE_TITLE = "order_delete_title";
    private ConfigurableTable<AutoRepoOrderItem> table;
    private JPopupMenu popup = new JPopupMenu();
    /**
     * Set by the table's right-click handler and cleared when a right-click misses every row; the
     * delete menu action reads it.
     */
    private AutoRepoOrderItem selected;
    private JMenuItem menuItem = new JMenuItem(Lang.getInstance().getString(ORDER_DELETE));

    public AutoRepoOrdersTable() {
        super(new BorderLayout());
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Does nothing unless a row was right-clicked first.
                if (selected != null) {
                    if (MessageBox.showConfirm(Lang.getStr(ORDER_DELETE_TITLE), Lang.getStr(ORDER_DELETE_MSG))) {
                        // Only the id and instrument id are sent. The row stays in the table until
                        // a DELETE update for that id arrives through onObjectUpdateReceived.
                        Strade.getInstance().getMessageSender().sendDeleteAutoRepoOrder(
                            Markets.AutoRepoOrder.newBuilder().setId(selected.getId()).setIdInstr(selected.getInstrId()).build()
                        );
                        log.debug("Delete Action for Order where id: " + selected.getId() + " and serial: " + selected.getSerial());
                    }
                }
            }
        });
        popup.add(menuItem);
        table = new ConfigurableTable<AutoRepoOrderItem>(true) {
            @Override
            protected AutoRepoOrderItem getEmpty() {
                return AutoRepoOrderItem.getPrototype();
            }
        };
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON3) {
                    // Gives a view row index, or -1 when the click is below the last row or
                    // outside the rows.
                    int row = table.rowAtPoint(new Point(e.getX(), e.getY()));
                    if (row > -1) {
                        table.setRowSelectionInterval(row, row);
                        // translate to model index
                        row = table.convertRowIndexToModel(row);
                        // getItem takes a model index, so the conversion above keeps the right
                        // item picked when view order differs from model order.
                        selected = table.getItem(row);
                        // The popup is still shown for items that cannot be deleted; only the
                        // delete entry is disabled.
                        menuItem.setEnabled(selected.canDelete());
                        popup.show(table, e.getX(), e.getY());
                    } else {
                        selected = null;
                    }
                } else if (e.getButton() == MouseEvent.BUTTON2) {
                    // Middle click clears the visible selection but leaves selected unchanged.
                    table.clearSelection();
                }
            }
        });
        table.getHeader().addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON3) {
                    // Right-click on the header opens the column configuration menu at the click
                    // point.
                    table.showConfigMenu(table.getHeader(), e.getPoint().x, e.getPoint().y);
                }
            }
        });
        JScrollPane scroll = new JScrollPane();
        scroll.setBackground(Color.black);
        scroll.setBorder(new LineBorder(Color.black, 1, false));
        scroll.setViewportView(table);
        scroll.getViewport().setBackground(Color.black);

        add(scroll, BorderLayout.CENTER);
        // Registering here makes every constructed panel receive order updates from then on.
        Strade.getInstance().addMessageListener(this);
    }

    @Override
    public int getRowsNum() {
        return table.getItemsSize();
    }

    @Override
    public int getTableHeight() {
        return table.getHeight();
    }

    @Override
    public JTable getTable() {
        return table;
    }

    public void addOrders(Iterable<Markets.AutoRepoOrder> orders) {
        // A null iterable adds nothing. Rows are appended without the id/serial matching used for
        // updates, and no row-count change is fired.
        if (orders != null) {
            for (Markets.AutoRepoOrder order : orders) {
                table.addItem(new AutoRepoOrderItem(order));
            }
        }
    }

    @Override
    public boolean acceptMessage(Markets.ObjectType type) {
        // Only auto-repo order objects reach onObjectUpdateReceived.
        return type == Markets.ObjectType.AUTO_REPO_ORDER;
    }

    @Override
    public void onObjectUpdateReceived(final Markets.ObjectType type, final Markets.ObjectAction action, final Object mes) {
        // Table changes are queued onto the Swing event thread because the listener may be called
        // from another thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The payload must be a list of orders; any other type fails with a
                // ClassCastException inside the queued task.
                List<Markets.AutoRepoOrder> orderList = (List<Markets.AutoRepoOrder>)mes;
                for (Markets.AutoRepoOrder order : orderList) {
                    log.debug("Got order: " + order.getSerial() + ", action: " + action);

                    if(action == Markets.ObjectAction.DELETE) {
                        // Deletes match by id only, unlike the update path below.
                        AutoRepoOrderItem item = table.getItemById(order.getId());
                        if (item != null) {
                            table.removeItem(item);
                            fireRowNumChanged(table.getRowCount());
                        }
                    } else {
                        AutoRepoOrderItem item = null;
                        for (AutoRepoOrderItem i: table.getItems()) {
                            // A row matches on equal id or equal non-zero serial. For example, an
                            // incoming order with id 57 and serial 12 matches a row with id 0 and
                            // serial 12. Serial 0 never matches, so two orders that both have
                            // serial 0 stay separate.
                            if (i.getId() == order.getId() || (i.getSerial() == order.getSerial() && i.getSerial() != 0)) {
                                item = i;
                                break;
                            }
                        }

                        if (item == null) {
                            item = new AutoRepoOrderItem(order);
                            table.addItem(item);
                            // Row-count listeners are told only when a row is added or removed,
                            // not when a row is updated in place.
                            fireRowNumChanged(table.getRowCount());
                        } else {
                            item.update(order);
                        }
                    }
                }
                // A single full refresh after the whole batch repaints in-place updates as well as
                // added and removed rows.
                table.fireTableDataChanged();
            }
        });
    }
}
