/*
 * Shows direct repo deals in a configurable Swing table inside a black-bordered scroll pane and
 * keeps that table in step with pushed updates. Rows are first loaded through addDeals. After
 * that, onObjectUpdateReceived changes them, because the constructor registers this panel with the
 * Strade instance and acceptMessage admits only DIRECT_REPO_DEAL messages. Each update batch runs
 * on the Swing event thread. It removes, adds or updates items by id and reports row count changes
 * to the StradeTable parent.
 */
package kz.peldarix.slim.ui.account;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Comparator;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import kz.peldarix.slim.Strade;
import kz.peldarix.slim.core.MessageListener;
import kz.peldarix.slim.items.DirectRepoDealItem;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.ui.utils.ConfigurableTable;
import kz.peldarix.slim.ui.utils.splits.StradeTable;
import kz.peldarix.slim.utils.system.DateTS;
import kz.peldarix.slim.utils.system.TimeTS;

import org.apache.log4j.Logger;

public class DirectRepoDealsTable extends StradeTable implements MessageListener {

	public static final Logger log = Logger.getLogger(DirectRepoDealsTable.class);
	/**
	 * When the table asks getEmpty for a placeholder item, it gets the shared DirectRepoDealItem
	 * prototype.
	 */
	private ConfigurableTable<DirectRepoDealItem> table = new ConfigurableTable<DirectRepoDealItem>(true) {
		@Override
		protected DirectRepoDealItem getEmpty() {
			return DirectRepoDealItem.getPrototype();
		}
	};
	
	public DirectRepoDealsTable() {
		super(new BorderLayout());
		// Sorts deals by message date and compares times only when the dates tie. If either item
		// or its message is null, the pair counts as equal (0), so such rows have no defined place
		// among the others.
		table.setDefaultComparator(new Comparator<DirectRepoDealItem>() {
			@Override
			public int compare(DirectRepoDealItem d1, DirectRepoDealItem d2) {
				if (d1 != null && d1.getMessage() != null && d2 != null && d2.getMessage() != null) {
					int res = DateTS.compare(d1.getMessage().getDate(), d2.getMessage().getDate());
					if (res == 0) {
						res = TimeTS.compare(d1.getMessage().getTime(), d2.getMessage().getTime());
					}
					return res;
				} else {
					return 0;
				}
			}
		});
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// BUTTON2 is the middle mouse button, so a middle click in the body clears the
				// selection.
				if (e.getButton() == MouseEvent.BUTTON2) {
					table.clearSelection();
				}
			}
		});
		table.getHeader().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A right click (BUTTON3) on the header opens the column configuration menu at the
				// click point, in header coordinates.
				if (e.getButton() == MouseEvent.BUTTON3) {
					table.showConfigMenu(table.getHeader(), e.getPoint().x, e.getPoint().y);
				}
			}
		});
		JScrollPane scroll = new JScrollPane(table);
		scroll.setBackground(Color.black);
		scroll.setBorder(new LineBorder(Color.black, 1, false));
		scroll.setMaximumSize(new Dimension(100,100));
		scroll.getViewport().setBackground(Color.black);
		add(scroll, BorderLayout.CENTER);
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
	 * A null iterable is ignored. Each deal becomes a new item without any lookup by id, unlike
	 * the upsert done in onObjectUpdateReceived.
	 */
	public void addDeals(Iterable<Markets.DirectRepoDeal> deals) {
		if (deals != null) {
			for (Markets.DirectRepoDeal deal : deals) {
				table.addItem(new DirectRepoDealItem(deal));
			}
		}
	}
	
	@Override
	public boolean acceptMessage(Markets.ObjectType type) {
		return type == Markets.ObjectType.DIRECT_REPO_DEAL;
	}

	@Override
	public void onObjectUpdateReceived(Markets.ObjectType type, final Markets.ObjectAction action, final Object mes) {
		// The table is changed inside invokeLater because Swing models must be touched only on the
		// event thread, and this callback's thread is not fixed here. mes is cast to a list of
		// DirectRepoDeal.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				List<Markets.DirectRepoDeal> deals = (List<Markets.DirectRepoDeal>) mes;
				for (Markets.DirectRepoDeal deal : deals) {
					DirectRepoDealItem item = table.getItemById(deal.getId());
					// DELETE removes the item with the matching id and ignores ids not in the
					// table. Any other action upserts: an unknown id is added, while a known one
					// is updated in place. fireRowNumChanged runs only when the row count really
					// changes.
					if (action == Markets.ObjectAction.DELETE) {
						if (item != null) {
							table.removeItem(item);
							fireRowNumChanged(table.getRowCount());
						}
					} else {
						if (item == null) {
							table.addItem(new DirectRepoDealItem(deal));
							fireRowNumChanged(table.getRowCount());
						} else {
							item.update(deal);
						}
					}
				}
				// One full refresh after the whole batch repaints the in-place updates, which fire
				// no event of their own here.
				table.fireTableDataChanged();
			}
		});
	}

}
