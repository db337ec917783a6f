/*
 * Shows the user's direct repo orders in a configurable table and offers satisfy, decline and
 * delete actions from a right-click menu. A right click records the clicked row in the selected
 * field, then shows a fresh popup holding whichever of the three prebuilt menu items that item
 * allows, and their actions act on selected. Pushed DIRECT_REPO_ORDER updates are applied on the
 * Swing event thread. Deletes match by id, while other actions match an existing row by id or by a
 * non-zero serial before they either update it or add a new one.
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
import kz.peldarix.slim.core.service.StradeService;
import kz.peldarix.slim.core.service.StradeServiceFactory;
import kz.peldarix.slim.items.DirectRepoOrderItem;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.ui.order.OrderHelper;
import kz.peldarix.slim.ui.utils.ConfigurableTable;
import kz.peldarix.slim.ui.utils.MessageBox;
import kz.peldarix.slim.ui.utils.splits.StradeTable;
import kz.peldarix.slim.utils.Lang;

import org.apache.log4j.Logger;

public class DirectRepoOrdersTable extends StradeTable implements MessageListener {
	/**
	 * Keys looked up through Lang for the menu labels and the delete confirmation dialog.
	 */
	private static final String ORDER_DELETE = "order_delete";
	private static final String ORDER_DECLINE = "order_decline";
	private static final String ORDER_SATISFY = "order_satisfy";
	public static final String ORDER_DELETE_MSG = "order_delete_msg";
	public static final String ORDER_DELETE_TITLE = "order_delete_title";

	private static final Logger log = Logger.getLogger(DirectRepoOrdersTable.class);
	private ConfigurableTable<DirectRepoOrderItem> table;
	/**
	 * The item under the last right click, shared by the mouse listener and the three menu
	 * actions. A right click on empty space resets it to null, and the actions then do nothing.
	 */
	private DirectRepoOrderItem selected;
	/**
	 * These items are built once and added again to a new popup on each right click.
	 */
	private JMenuItem deleteItem;
	private JMenuItem satisfyItem;
	private JMenuItem declineItem;

	private StradeService service = StradeServiceFactory.getService();

	public DirectRepoOrdersTable() {
		super(new BorderLayout());
		deleteItem = new JMenuItem(Lang.getInstance().getString(ORDER_DELETE));
		deleteItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Asks for confirmation first. The delete request carries only the order id and
				// instrument id.
				if (selected != null && MessageBox.showConfirm(Lang.getStr(ORDER_DELETE_TITLE), Lang.getStr(ORDER_DELETE_MSG))) {
					Strade.getInstance().getMessageSender().sendDeleteDirectRepoOrder(Markets.DirectRepoOrder.newBuilder()
							.setId(selected.getId())
							.setInstrId(selected.getInstrId())
							.build());
					log.debug("Delete Action for Order where id: " + selected.getId() + " and serial: " + selected.getSerial());
				}
			}
		});
		satisfyItem = new JMenuItem(Lang.getInstance().getString(ORDER_SATISFY));
		satisfyItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (selected != null) {
					// Opens the direct repo order form for the selected item through OrderHelper,
					// with no confirmation.
					OrderHelper.showDirectRepoOrder(selected);
				}
			}
		});

		declineItem = new JMenuItem(Lang.getInstance().getString(ORDER_DECLINE));
		declineItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (selected != null) {
					// Sends the same delete request as the delete item and differs only in the
					// confirmation wording.
					if (MessageBox.showConfirm("Отклонение заявки", "Вы действительно хотите отклонить заявку?")) {

						Strade.getInstance().getMessageSender().sendDeleteDirectRepoOrder(Markets.DirectRepoOrder.newBuilder()
								.setId(selected.getId())
								.setInstrId(selected.getInstrId())
								.build());
						log.debug("Delete Action for Order where id: " + selected.getId() + " and serial: " + selected.getSerial());
					}
				}
			}
		});

		table = new ConfigurableTable<DirectRepoOrderItem>(true) {
			@Override
			protected DirectRepoOrderItem getEmpty() {
				return DirectRepoOrderItem.getPrototype();
			}
		};
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3) {
					int row = table.rowAtPoint(new Point(e.getX(), e.getY()));
					// A valid row is selected and mapped from view index to model index so the
					// right item is found after sorting. Each entry is added only if its matching
					// can* check passes, and the popup is shown even when none of them pass.
					if (row > -1) {
						table.setRowSelectionInterval(row, row);
						int convertedRow = table.convertRowIndexToModel(row);
						selected = table.getItem(convertedRow);
						JPopupMenu popup = new JPopupMenu();
						if (selected.canSatisfy()) {
							popup.add(satisfyItem);
						}
						if (selected.canDecline()) {
							popup.add(declineItem);
						}
						if (selected.canDelete()) {
							popup.add(deleteItem);
						}
						popup.show(table, e.getX(), e.getY());
					} else {
						selected = null;
					}
				} else if (e.getButton() == MouseEvent.BUTTON2) {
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
		// The table is placed into the viewport after the pane is styled, and the viewport gets
		// the same black background.
		JScrollPane scroll = new JScrollPane();
		scroll.setBackground(Color.black);
		scroll.setBorder(new LineBorder(Color.black, 1, false));
		scroll.setViewportView(table);
		scroll.getViewport().setBackground(Color.black);
		add(scroll, BorderLayout.CENTER);
		// Registration comes last, after table is assigned, so an update callback never finds the
		// table field null.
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

	/**
	 * A null iterable is ignored. Each order is added as a new item with no lookup.
	 */
	public void addOrders(Iterable<Markets.DirectRepoOrder> orders) {
		if (orders != null) {
			for (Markets.DirectRepoOrder order : orders) {
				table.addItem(new DirectRepoOrderItem(order));
			}
		}
	}

	@Override
	public boolean acceptMessage(Markets.ObjectType type) {
		return type == Markets.ObjectType.DIRECT_REPO_ORDER;
	}

	@Override
	public void onObjectUpdateReceived(Markets.ObjectType type, final Markets.ObjectAction action, final Object mes) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				List<Markets.DirectRepoOrder> orderList = (List<Markets.DirectRepoOrder>) mes;
				for (Markets.DirectRepoOrder order : orderList) {
					log.debug("Got order: " + order.getSerial() + ", action: " + action);
					// Deletes look up by id only, so a serial match alone never removes a row.
					if (action == Markets.ObjectAction.DELETE) {
						DirectRepoOrderItem item = table.getItemById(order.getId());
						if (item != null) {
							table.removeItem(item);
							fireRowNumChanged(table.getRowCount());
						}
					} else {
						DirectRepoOrderItem item = null;
						// match by id, or by a non-zero serial
						for (DirectRepoOrderItem i : table.getItems()) {
							if ((i.getId().longValue() == order.getId())
									|| ((i.getSerial().longValue() == order.getSerial())
											&& (i.getSerial().longValue() != 0L))) {
								item = i;
								break;
							}
						}
						if (item == null) {
							item = new DirectRepoOrderItem(order);
							table.addItem(item);
							fireRowNumChanged(table.getRowCount());
						} else {
							item.update(order);
						}
					}
				}
				// One full refresh after the batch repaints rows that were updated in place.
				table.fireTableDataChanged();
			}
		});
	}
}
