/*
 * Shows auto-repo deals in a ConfigurableTable inside a scroll pane and keeps the table in step
 * with AUTO_REPO_DEAL updates. addDeals bulk-loads deals without any notification.
 * onObjectUpdateReceived applies deletes, inserts and in-place updates on the Swing event thread,
 * reports row-count changes through fireRowNumChanged and then refreshes the whole table once.
 * Rows are ordered by creation date, then by creation time.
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
import kz.peldarix.slim.items.AutoRepoDealItem;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.ui.utils.ConfigurableTable;
import kz.peldarix.slim.ui.utils.splits.StradeTable;
import kz.peldarix.slim.utils.system.DateTS;
import kz.peldarix.slim.utils.system.TimeTS;

import org.apache.log4j.Logger;

public class AutoRepoDealsTable extends StradeTable implements MessageListener {

    public static final Logger log = Logger.getLogger(AutoRepoDealsTable.class);
    private ConfigurableTable<AutoRepoDealItem> table = new ConfigurableTable<AutoRepoDealItem>(true) {
        @Override
        protected AutoRepoDealItem getEmpty() {
            return AutoRepoDealItem.getPrototype();
        }
    };

    public AutoRepoDealsTable() {
        super(new BorderLayout());
        // Compares by creation date and breaks ties with creation time. If either item or its
        // message is null, the pair counts as equal, so such rows are not ordered against the
        // others.
        table.setDefaultComparator(new Comparator<AutoRepoDealItem>() {
            @Override
            public int compare(AutoRepoDealItem d1, AutoRepoDealItem d2) {
                if (d1 != null && d1.getMessage() != null && d2 != null && d2.getMessage() != null) {
                    int res = DateTS.compare(d1.getMessage().getDateCreated(), d2.getMessage().getDateCreated());
                    if (res == 0) {
                        res = TimeTS.compare(d1.getMessage().getTimeCreated(), d2.getMessage().getTimeCreated());
                    }
                    return res;
                }
                return 0;
            }
        });
        // A middle click clears the row selection; a right click on the header opens the column
        // configuration menu at the click point.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON2) {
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
        JScrollPane scroll = new JScrollPane(table);
        scroll.setBackground(Color.black);
        scroll.setBorder(new LineBorder(Color.black, 1, false));
        scroll.setMaximumSize(new Dimension(100, 100));
        scroll.getViewport().setBackground(Color.black);
        scroll.setPreferredSize(new Dimension(100, 100));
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
     * Adds one item per deal with no check for an existing id, and without fireRowNumChanged or a
     * table refresh. A null iterable is ignored.
     */
    public void addDeals(Iterable<Markets.AutoRepoDeal> deals) {
        if (deals != null) {
            for (Markets.AutoRepoDeal deal : deals) {
                table.addItem(new AutoRepoDealItem(deal));
            }
        }
    }

    @Override
    public boolean acceptMessage(Markets.ObjectType type) {
        return type == Markets.ObjectType.AUTO_REPO_DEAL;
    }

    @Override
    public void onObjectUpdateReceived(final Markets.ObjectType type, final Markets.ObjectAction action, final Object mes) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                List<Markets.AutoRepoDeal> deals = (List<Markets.AutoRepoDeal>) mes;
                for (Markets.AutoRepoDeal deal : deals) {
                    // Items are matched by deal id. A DELETE for an unknown id does nothing. Any
                    // other action adds the deal if its id is new, or otherwise updates the
                    // existing item in place. Row-count listeners hear only of adds and removals,
                    // and they receive the view's row count.
                    AutoRepoDealItem item = table.getItemById(deal.getId());
                    if (action == Markets.ObjectAction.DELETE) {
                        if (item != null) {
                            table.removeItem(item);
                            fireRowNumChanged(table.getRowCount());
                        }
                    } else {
                        if (item == null) {
                            table.addItem(new AutoRepoDealItem(deal));
                            fireRowNumChanged(table.getRowCount());
                        } else {
                            item.update(deal);
                        }
                    }
                }
                // The table is refreshed once after the whole batch rather than once per deal.
                table.fireTableDataChanged();
            }
        });
    }
}
