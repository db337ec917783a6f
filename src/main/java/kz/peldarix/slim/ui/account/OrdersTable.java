/*
 * Shows the account's limit orders in a configurable Swing table and keeps it in step with
 * LIMIT_ORDER updates from Strade. addOrders seeds the rows. onObjectUpdateReceived applies later
 * batches on the Swing event thread, adding, updating or removing rows and reporting row-count
 * changes through the inherited fireRowNumChanged. A right-click on a row stores its item in the
 * selected field, which the popup's delete action then reads. After confirmation that action only
 * sends a delete request; the row leaves the table when a DELETE update for that id comes back.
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
import kz.peldarix.slim.items.LimitOrderItem;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.proto.Markets.LimitOrder;
import kz.peldarix.slim.ui.utils.ConfigurableTable;
import kz.peldarix.slim.ui.utils.MessageBox;
import kz.peldarix.slim.ui.utils.splits.StradeTable;
import kz.peldarix.slim.utils.Lang;

import org.apache.log4j.Logger;

public class OrdersTable extends StradeTable implements MessageListener {

    /**
     * Lang keys for the popup entry's label and for the title and text of the confirmation dialog.
     */
    private static final String ORDER_DELETE = "order_delete";
    public static final String ORDER_DELETE_MSG = "order_delete_msg";
    public static final String ORDER_DELETE_TITLE = "order_delete_title";

    private static final Logger log = Logger.getLogger(OrdersTable.class);

    private ConfigurableTable<LimitOrderItem> table;
    private JPopupMenu popup = new JPopupMenu();
    /**
     * Set by a right-click on a row and cleared by a right-click on empty space. The delete action
     * reads it, so it always refers to the last row right-clicked.
     */
    private LimitOrderItem selected;
    private JMenuItem menuItem = new JMenuItem(Lang.getInstance().getString(ORDER_DELETE));


    public OrdersTable() {
        super(new BorderLayout());
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Does nothing if no row has been right-clicked yet, or if the last right-click
                // missed every row.
                if (selected != null) {
                    if (MessageBox.showConfirm(Lang.getStr(ORDER_DELETE_TITLE), Lang.getStr(ORDER_DELETE_MSG))) {
                        // Only the id and instrument id are filled in. A cancelled dialog sends
                        // nothing, and a confirmed one leaves the table unchanged here.
                        Strade.getInstance().getMessageSender().sendDeleteOrder(LimitOrder.newBuilder()
                                .setId(selected.getId())
                                .setInstrId(selected.getInstrId())
                                .build());
                        log.debug("Delete Action for Order where id: " + selected.getId() + " and serial: " + selected.getSerial());
                    }
                }

            }
        });
        popup.add(menuItem);

        // getEmpty hands the generic table LimitOrderItem's prototype item.
        table = new ConfigurableTable<LimitOrderItem>(true){
            @Override
            protected LimitOrderItem getEmpty() {
                return LimitOrderItem.getPrototype();
            }
        };

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON3) {
                    int row = table.rowAtPoint(new Point(e.getX(), e.getY()));
                    if (row > -1) {
                        table.setRowSelectionInterval(row, row);
                        // rowAtPoint gives a view index, which differs from the model index once
                        // the table is sorted. For example, if sorting puts model row 4 at the
                        // top, clicking the top row must read item 4, not item 0.
                        row = table.convertRowIndexToModel(row);
                        selected = table.getItem(row);
                        // The popup is shown even when the item reports it cannot be deleted; the
                        // entry is just greyed out.
                        menuItem.setEnabled(selected.canDelete());
                        popup.show(table, e.getX(), e.getY());
                    } else {
                        selected = null;
                    }
                } else if (e.getButton() == MouseEvent.BUTTON2) {
                    // A middle click clears the visible selection but keeps the selected field.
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
        // Registered last, so the table is built before any update can reach this listener.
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

    /**
     * A null iterable is ignored. Each order is added as a new item, without the id/serial
     * matching done for updates.
     */
    public void addOrders(Iterable<Markets.LimitOrder> orders) {
        if (orders != null) {
            for (LimitOrder order : orders)
                table.addItem(new LimitOrderItem(order));
        }
    }

    public boolean acceptMessage(Markets.ObjectType type) {
        return type == Markets.ObjectType.LIMIT_ORDER;
    }

    /**
     * Table changes are posted to the Swing event thread with invokeLater. The payload must be a
     * List of LimitOrder; anything else fails the cast there.
     */
    public void onObjectUpdateReceived(final Markets.ObjectType type, final Markets.ObjectAction action, final Object mes) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                @SuppressWarnings("unchecked")
                List<LimitOrder> orderList = (List<LimitOrder>) mes;
                LimitOrderItem item;
                for (LimitOrder order: orderList) {
                    log.debug("Got order: " + order.getSerial() + ", action: " + action);
                    // DELETE looks rows up by id only; an id not in the table is ignored.
                    if (action == Markets.ObjectAction.DELETE) {
                        item = table.getItemById(order.getId());
                        if (item != null) {
                            table.removeItem(item);
                            fireRowNumChanged(getRowsNum());
                        }
                    } else {
                        item = null;
                        // Other actions match an existing row by equal id, or by equal serial as
                        // long as that serial is not 0. For example, an incoming order with id 57
                        // and serial 12 updates a row whose serial is 12 even if its id differs. A
                        // row with serial 0 is matched only by id.
                        for (LimitOrderItem i : table.getItems()) {
                            if (i.getId().longValue() == order.getId()
                                      || (i.getSerial().longValue() == order.getSerial() && i.getSerial().longValue() != 0)) {
                                item = i;
                                break;
                            }
                        }
                        if (item == null) {
                            item = new LimitOrderItem(order);
                            table.addItem(item);
                            fireRowNumChanged(getRowsNum());
                        } else item.update(order);
                    }
                }
                // One full refresh after the whole batch rather than one per order.
                table.fireTableDataChanged();
            }
        });
    }

}
