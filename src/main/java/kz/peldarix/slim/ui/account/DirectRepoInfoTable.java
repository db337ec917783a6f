/*
 * Lists direct repo info records in a configurable table and lets the user ask the server to
 * execute or reject a record from a right-click menu. Rows come from addInfos and then from
 * onObjectUpdateReceived, which upserts or deletes by id on the Swing event thread for
 * DIRECT_REPO_INFO messages. A menu choice hands the item it was built for to a small listener
 * class, and that class calls sendChangeStatus. sendChangeStatus caches the full message under a
 * random ref and then sends a partial change carrying that same ref.
 */
package kz.peldarix.slim.ui.account;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Comparator;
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
import kz.peldarix.slim.items.DirectRepoInfoItem;
import kz.peldarix.slim.items.RepoStatus;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.ui.utils.ConfigurableTable;
import kz.peldarix.slim.ui.utils.splits.StradeTable;
import kz.peldarix.slim.utils.system.DateTS;

import org.apache.log4j.Logger;

public class DirectRepoInfoTable extends StradeTable implements MessageListener {

	public static final Logger log = Logger.getLogger(DirectRepoInfoTable.class);
	/**
	 * Used only by sendChangeStatus, to store the full message of a record before its change
	 * request is sent.
	 */
	private StradeService service = StradeServiceFactory.getService();
	private ConfigurableTable<DirectRepoInfoItem> table = new ConfigurableTable<DirectRepoInfoItem>(true) {
		@Override
		protected DirectRepoInfoItem getEmpty() {
			return DirectRepoInfoItem.getPrototype();
		}
	};

	public DirectRepoInfoTable() {
		super(new BorderLayout());
		// Sorts by open date, cast to int before DateTS.compare. A null item or null message makes
		// the pair compare as equal.
		table.setDefaultComparator(new Comparator<DirectRepoInfoItem>() {
			@Override
			public int compare(DirectRepoInfoItem i1, DirectRepoInfoItem i2) {
				if (i1 != null && i1.getMessage() != null && i2 != null && i2.getMessage() != null) {
					return DateTS.compare((int) i1.getMessage().getOpenDate(), (int) i2.getMessage().getOpenDate());
				} else {
					return 0;
				}
			}
		});
		table.getHeader().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// On the header, a middle click clears the row selection and a right click opens
				// the column configuration menu.
				if (e.getButton() == MouseEvent.BUTTON2) {
					table.clearSelection();
				} else if (e.getButton() == MouseEvent.BUTTON3) {
					table.showConfigMenu(table.getHeader(), e.getPoint().x, e.getPoint().y);
				}
			}
		});
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3) {
					// A click below the last row yields -1, so no menu appears. Otherwise the row
					// is selected and its view index is mapped to the model index, because sorting
					// can reorder the view.
					int row = table.rowAtPoint(new Point(e.getX(),e.getY()));
					if (row < 0) {
						return;
					}
					table.setRowSelectionInterval(row, row);
					int convertedRow = table.convertRowIndexToModel(row);
					final DirectRepoInfoItem selected = table.getItem(convertedRow);
					JPopupMenu popup = new JPopupMenu();
					// The menu depends on the message direction. BUY offers execute and reject,
					// gated by canBuy and canRejectBuy, and SELL gates them by canSell and
					// canRejectSell. The prolong entry is always added but is disabled for BUY.
					// Any other direction leaves the popup empty.
					Markets.OrderDir dir = selected.getMessage().getDir();
					if (dir == Markets.OrderDir.BUY) {
						JMenuItem buyItem = new JMenuItem("Выполнить продажу");
						// Each listener keeps the item chosen when the menu was built, so a later
						// change of selection does not alter which record is sent.
						buyItem.addActionListener(new ExecuteRepoListener(selected));
						JMenuItem rejectItem = new JMenuItem("Отклонить продажу");
						rejectItem.addActionListener(new RejectRepoListener(selected));
						JMenuItem prolongItem = new JMenuItem("Пролонгировать");
						prolongItem.setEnabled(false);
						prolongItem.addActionListener(new ProlongRepoListener(dir));
						if (selected.canBuy()) popup.add(buyItem);
						if (selected.canRejectBuy()) popup.add(rejectItem);
						popup.add(prolongItem);
					} else if (dir == Markets.OrderDir.SELL) {
						JMenuItem sellItem = new JMenuItem("Выполнить покупку");
						sellItem.addActionListener(new ExecuteRepoListener(selected));
						JMenuItem rejectItem = new JMenuItem("Отклонить покупку");
						rejectItem.addActionListener(new RejectRepoListener(selected));
						JMenuItem prolongItem = new JMenuItem("Пролонгировать");
						prolongItem.addActionListener(new ProlongRepoListener(dir));
						if (selected.canSell()) popup.add(sellItem);
						if (selected.canRejectSell()) popup.add(rejectItem);
						popup.add(prolongItem);
					}
					popup.show(table, e.getX(), e.getY());
				} else if (e.getButton() == MouseEvent.BUTTON2) {
					table.clearSelection();
				}
			}
		});
		JScrollPane scroll = new JScrollPane(table);
		scroll.setBackground(Color.black);
		scroll.setBorder(new LineBorder(Color.black, 1, false));
		scroll.setMaximumSize(new Dimension(100, 100));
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
	 * Bulk load: a null iterable is ignored, and each info is added as a new item with no lookup
	 * by id.
	 */
	public void addInfos(Iterable<Markets.DirectRepoInfo> infos) {
		if (infos != null) {
			for (Markets.DirectRepoInfo info : infos) {
				table.addItem(new DirectRepoInfoItem(info));
			}
		}
	}

	@Override
	public boolean acceptMessage(Markets.ObjectType type) {
		return type == Markets.ObjectType.DIRECT_REPO_INFO;
	}

	@Override
	public void onObjectUpdateReceived(Markets.ObjectType type, final Markets.ObjectAction action, final Object mes) {
		// Runs on the Swing event thread for the same reason as any model change. The id is
		// narrowed to int for the lookup, and DELETE ignores ids that are not present.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				List<Markets.DirectRepoInfo> infos = (List<Markets.DirectRepoInfo>) mes;
				for (Markets.DirectRepoInfo info : infos) {
					DirectRepoInfoItem item = table.getItemById((int) info.getId());
					if (action == Markets.ObjectAction.DELETE) {
						if (item != null) {
							table.removeItem(item);
							fireRowNumChanged(table.getRowCount());
						}
					} else {
						if (item == null) {
							table.addItem(new DirectRepoInfoItem(info));
							fireRowNumChanged(table.getRowCount());
						} else {
							item.update(info);
						}
					}
				}
				// A single refresh after the batch covers the in-place updates, which fire no
				// event themselves.
				table.fireTableDataChanged();
			}
		});
	}

	/**
	 * Forwards the direction captured when the menu was built to sendProlong.
	 */
	private class ProlongRepoListener implements ActionListener {

		private final Markets.OrderDir dir;

		public ProlongRepoListener(Markets.OrderDir dir) {
			this.dir = dir;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			sendProlong(dir);
		}
	}

	private void sendProlong(Markets.OrderDir dir) {
	}

	/**
	 * Requests rsExecuted for the captured item.
	 */
	private class ExecuteRepoListener implements ActionListener {

		private final DirectRepoInfoItem selected;

		public ExecuteRepoListener(DirectRepoInfoItem selected) {
			this.selected = selected;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			sendChangeStatus(selected, RepoStatus.rsExecuted);
		}
	}
	
	/**
	 * Requests rsRejected for the captured item.
	 */
	private class RejectRepoListener implements ActionListener {
		
		private final DirectRepoInfoItem selected;

		public RejectRepoListener(DirectRepoInfoItem selected) {
			this.selected = selected;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			sendChangeStatus(selected, RepoStatus.rsRejected);
		}
	}
	
	/**
	 * Builds a DirectRepoInfo holding only the id and one status, given as its numeric getValue.
	 * buyStatus is set when the item's direction is BUY, and sellStatus is set for any other
	 * direction, including SELL.
	 */
	private void sendChangeStatus(DirectRepoInfoItem repo, RepoStatus status) {
		Markets.OrderDir dir = repo.getDir();
		Markets.DirectRepoInfo.Builder changes = Markets.DirectRepoInfo.newBuilder()
				.setId(repo.getId());
		if (dir == Markets.OrderDir.BUY) {
			changes.setBuyStatus(status.getValue());
		} else {
			changes.setSellStatus(status.getValue());
		}
		// A random ref links the request to the cached copy. The item's full current message is
		// saved under that ref in SENT_DIRECT_REPO_INFOS_CACHE first, and only then is the same
		// ref sent with CHANGE_DIRECT_REPO_INFO and the serialized changes.
		int ref = Strade.getRandomRef();
		service.saveObject(StradeService.SENT_DIRECT_REPO_INFOS_CACHE, ref, repo.getMessage());
		Strade.getInstance().getMessageSender().send(Markets.ClientRequestType.CHANGE_DIRECT_REPO_INFO, ref, changes.build().toByteString());
	}
}
