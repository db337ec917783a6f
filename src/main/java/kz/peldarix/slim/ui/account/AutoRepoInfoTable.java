/*
 * Shows auto-repo info records in a ConfigurableTable and keeps the rows in step with
 * AUTO_REPO_INFO updates. A right-click menu lets the user execute or reject the pending side of a
 * record. Updates are applied on the Swing event thread, keyed by id, in the same delete, add and
 * update pattern as the deals table. A menu choice goes to sendChangeStatus, which caches the
 * current record under a random ref and sends a change request carrying only the id and one
 * status. The table itself is left untouched by that call and changes only when a later update
 * arrives.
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
import kz.peldarix.slim.items.AutoRepoInfoItem;
import kz.peldarix.slim.items.RepoStatus;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.ui.utils.ConfigurableTable;
import kz.peldarix.slim.ui.utils.splits.StradeTable;
import kz.peldarix.slim.utils.system.DateTS;

import org.apache.log4j.Logger;

public class AutoRepoInfoTable extends StradeTable implements MessageListener {

    public static final Logger log = Logger.getLogger(AutoRepoInfoTable.class);
    private ConfigurableTable<AutoRepoInfoItem> table;
    private StradeService service = StradeServiceFactory.getService();

    public AutoRepoInfoTable() {
        super(new BorderLayout());
        table = new ConfigurableTable<AutoRepoInfoItem>(true) {
            @Override
            protected AutoRepoInfoItem getEmpty() {
                return AutoRepoInfoItem.getPrototype();
            }
        };
        // Orders rows by open date only, narrowed to int for DateTS.compare. Pairs with a null
        // item or null message compare as equal.
        table.setDefaultComparator(new Comparator<AutoRepoInfoItem>() {
            public int compare(AutoRepoInfoItem i1, AutoRepoInfoItem i2) {
                if (i1 != null && i1.getMessage() != null && i2 != null && i2.getMessage() != null) {
                    return DateTS.compare((int) i1.getMessage().getOpenDate(), (int) i2.getMessage().getOpenDate());
                } else {
                    return 0;
                }
            }
        });
        // On the header, a middle click clears the selection and a right click opens the column
        // configuration menu.
        table.getHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON2) {
                    table.clearSelection();
                } else if (e.getButton() == MouseEvent.BUTTON3) {
                    table.showConfigMenu(table.getHeader(), e.getPoint().x, e.getPoint().y);
                }
            }
        });
        // A right click first selects the row under the pointer. It then converts the view row to
        // the model row before reading the item, because sorting can make the two differ. A click
        // outside any row (index -1) opens nothing.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON3) {
                    int row = table.rowAtPoint(new Point(e.getX(), e.getY()));
                    if (row > -1) {
                        table.setRowSelectionInterval(row, row);
                        int convertedRow = table.convertRowIndexToModel(row);
                        final AutoRepoInfoItem selected = table.getItem(convertedRow);
                        JPopupMenu popup = new JPopupMenu();
                        // For BUY records the two menu items are gated by canBuy and canRejectBuy,
                        // and for SELL records by canSell and canRejectSell. Each choice passes
                        // rsExecuted or rsRejected to sendChangeStatus. The popup is shown even
                        // when no item was added, which includes any other direction.
                        Markets.OrderDir dir = selected.getMessage().getDir();
                        if (dir == Markets.OrderDir.BUY) {
                            JMenuItem buyItem = new JMenuItem("Выполнить продажу");
                            buyItem.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    sendChangeStatus(selected, RepoStatus.rsExecuted);
                                }
                            });
                            JMenuItem rejectItem = new JMenuItem("Отклонить продажу");
                            rejectItem.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    sendChangeStatus(selected, RepoStatus.rsRejected);
                                }
                            });
                            if (selected.canBuy()) {
                                popup.add(buyItem);
                            }
                            if (selected.canRejectBuy()) {
                                popup.add(rejectItem);
                            }
                        } else if (dir == Markets.OrderDir.SELL) {
                            JMenuItem sellItem = new JMenuItem("Выполнить покупку");
                            sellItem.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    sendChangeStatus(selected, RepoStatus.rsExecuted);
                                }
                            });
                            JMenuItem rejectItem = new JMenuItem("Отклонить покупку");
                            rejectItem.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    sendChangeStatus(selected, RepoStatus.rsRejected);
                                }
                            });
                            if (selected.canSell()) {
                                popup.add(sellItem);
                            }
                            if (selected.canRejectSell()) {
                                popup.add(rejectItem);
                            }
                        }
                        popup.show(table, e.getX(), e.getY());
                    }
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
     * Bulk-adds one item per info with no duplicate-id check and no row-count or refresh
     * notification. A null iterable is ignored.
     */
    public void addInfos(Iterable<Markets.AutoRepoInfo> infos) {
        if (infos != null) {
            for (Markets.AutoRepoInfo info : infos) {
                table.addItem(new AutoRepoInfoItem(info));
            }
        }
    }

    public boolean acceptMessage(Markets.ObjectType type) {
        return type == Markets.ObjectType.AUTO_REPO_INFO;
    }

    public void onObjectUpdateReceived(final Markets.ObjectType type, final Markets.ObjectAction action, final Object mes) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The id is narrowed to int for the lookup. DELETE removes a matching item. Other
                // actions add new ids or update the existing item. Row-count listeners are told
                // only of adds and removals, and one table refresh follows the batch.
                List<Markets.AutoRepoInfo> infos = (List<Markets.AutoRepoInfo>) mes;
                for (Markets.AutoRepoInfo info : infos) {
                    AutoRepoInfoItem item = table.getItemById((int) info.getId());
                    if (action == Markets.ObjectAction.DELETE) {
                        if (item != null) {
                            table.removeItem(item);
                            fireRowNumChanged(table.getRowCount());
                        }
                    } else {
                        if (item == null) {
                            table.addItem(new AutoRepoInfoItem(info));
                            fireRowNumChanged(table.getRowCount());
                        } else {
                            item.update(info);
                        }
                    }
                }
                table.fireTableDataChanged();
            }
        });
    }

    /**
     * The direction picks the field: BUY sets buyStatus, and every other direction sets
     * sellStatus. The other status stays unset in the change message.
     */
    private void sendChangeStatus(AutoRepoInfoItem repo, RepoStatus status) {
        Markets.OrderDir dir = repo.getMessage().getDir();
        Markets.AutoRepoInfo.Builder changes = Markets.AutoRepoInfo.newBuilder();
        changes.setId(repo.getId());
        if (dir == Markets.OrderDir.BUY) {
            changes.setBuyStatus(status.getValue());
        } else {
            changes.setSellStatus(status.getValue());
        }
        // The full current message is saved in SENT_AUTO_REPO_INFOS_CACHE under the same ref that
        // accompanies the request. Saving happens before the send, so the entry is already present
        // once the request is out.
        int ref = Strade.getRandomRef();
        service.saveObject(StradeService.SENT_AUTO_REPO_INFOS_CACHE, ref, repo.getMessage());
        Strade.getInstance().getMessageSender().send(Markets.ClientRequestType.CHANGE_AUTO_REPO_INFO, ref, changes.build().toByteString());
    }
}
