/*
 * Lists deals in one flat table, with no status filtering or grouping by instrument. Initial deals
 * come from addDeals. DEAL messages then add, update or remove items by deal id on the Swing event
 * thread, firing a row-count change whenever an item is added or removed. Rows sort by creation
 * date, with creation time breaking ties.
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
import kz.peldarix.slim.items.DealItem;
import kz.peldarix.slim.proto.Markets.Deal;
import kz.peldarix.slim.proto.Markets.ObjectAction;
import kz.peldarix.slim.proto.Markets.ObjectType;
import kz.peldarix.slim.ui.utils.ConfigurableTable;
import kz.peldarix.slim.ui.utils.splits.StradeTable;
import kz.peldarix.slim.utils.system.DateTS;
import kz.peldarix.slim.utils.system.TimeTS;

import org.apache.log4j.Logger;

public class DealsTable extends StradeTable implements MessageListener {
    public static final Logger log = Logger.getLogger(DealsTable.class);

    private ConfigurableTable<DealItem> table;
    
    public DealsTable() {
        super(new BorderLayout());

        table = new ConfigurableTable<DealItem>(true) {			
			@Override
			protected DealItem getEmpty() {
				return DealItem.getPrototype();
			}
		};

        table.setDefaultComparator(new Comparator<DealItem>() {
            @Override
            public int compare(DealItem d1, DealItem d2) {
                // Items without a message compare equal to everything, so the sort leaves them
                // unordered.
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

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A middle click only clears the selection.
                if (e.getButton() == MouseEvent.BUTTON2) {
                    table.clearSelection();
                }
            }
        });

        table.getHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A right click on the header opens the column configuration menu.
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
        add(scroll, BorderLayout.CENTER);

        // Messages are handled as soon as they arrive, with no check of the application's load
        // state, unlike DealsHistoryPanel.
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
	
	public void addDeals(Iterable<Deal> deals) {
        // Appends a new item for each deal without the id lookup used by the message path, and
        // fires no row-count or data-changed event.
        if (deals != null) {
            for (Deal deal : deals) {
                table.addItem(new DealItem(deal));
            }
        }
	}

    @Override
    public boolean acceptMessage(ObjectType type) {
        return type == ObjectType.DEAL;
    }

    @Override
    public void onObjectUpdateReceived(final ObjectType type, final ObjectAction action, final Object mes) {
        // The whole batch is processed on the event thread, followed by one data-changed event.
        SwingUtilities.invokeLater(new Runnable() {
            @SuppressWarnings("unchecked")
			@Override
            public void run() {
                List<Deal> deals = (List<Deal>) mes;
                for (Deal deal : deals) {
                    DealItem item = table.getItemById(deal.getId());
                    if (action == ObjectAction.DELETE) {
                        if (item != null) {
                            table.removeItem(item);
    						// The row count is fired only for additions and removals; an update
    						// leaves it unchanged.
    						fireRowNumChanged(getRowsNum());
                        }
                    } else {
                        if (item == null) {
                            table.addItem(new DealItem(deal));
    						fireRowNumChanged(getRowsNum());
                        } else {
                            item.update(deal);
                        }
                    }
                }
                table.fireTableDataChanged();
            }
        });
    }
}
