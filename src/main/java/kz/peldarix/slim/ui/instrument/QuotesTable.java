/*
 * Shows the quotes of one instrument in a three-column Swing table (buy volume, price, sell
 * volume) and highlights rows that match the user's own open orders. As a MessageListener the
 * panel takes quote and transit updates, keeps only those for its instrument, and applies them to
 * the TableModel on the Swing event thread. The TableModel keeps quotes sorted by descending price
 * and holds a separate list of own orders. The CellRenderer and PopupMenu look those orders up by
 * row to bold and color the row, set a tooltip and offer order deletion. Mouse clicks notify
 * registered Listeners, open an order dialog or show the context menu.
 */
package kz.peldarix.slim.ui.instrument;

import com.google.common.base.Predicate;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

import kz.peldarix.slim.Strade;
import kz.peldarix.slim.core.MessageListener;
import kz.peldarix.slim.core.service.StradeService;
import kz.peldarix.slim.core.service.StradeServiceFactory;
import kz.peldarix.slim.proto.Markets.Instrument;
import kz.peldarix.slim.proto.Markets.ObjectAction;
import kz.peldarix.slim.proto.Markets.ObjectType;
import kz.peldarix.slim.proto.Markets.OrderDir;
import kz.peldarix.slim.proto.Markets.Quote;
import kz.peldarix.slim.proto.Markets.Transit;
import kz.peldarix.slim.resource.color.Colors;
import kz.peldarix.slim.ui.order.OrderHelper;
import kz.peldarix.slim.ui.utils.MessageBox;
import kz.peldarix.slim.utils.FormatUtil;
import kz.peldarix.slim.utils.Lang;
import kz.peldarix.slim.utils.system.DateTS;
import kz.peldarix.slim.utils.system.TimeTS;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class QuotesTable extends JPanel implements MessageListener {

    public static final Logger log = Logger.getLogger(QuotesTable.class);

    public static final String ORDER_DELETE_MSG = "order_delete_msg";

    public static final String ORDER_DELETE_TITLE = "order_delete_title";

    /**
     * One shared formatter with the default locale; getVolume uses it to format every cell,
     * including the price column.
     */
    private static final NumberFormat formatter = NumberFormat.getNumberInstance();

    /**
     * Fixed at construction; quotes and transits with any other instrument id are ignored by this
     * panel.
     */
    private final long instrId;

    private TableModel model;

    private StradeService service = StradeServiceFactory.getService();

    /**
     * Notified in registration order on each single left-click; there is no way to remove a
     * listener.
     */
    private List<Listener> listeners = new ArrayList<Listener>();

    /**
     * One menu instance, reused for every right-click; each show call replaces the quote and
     * transit it acts on.
     */
    private PopupMenu popupMenu = new PopupMenu(this);


    public QuotesTable(long instrId) {
        // Zero gaps around a single column and row, so the scroll pane sits flush against the
        // panel edges.
        super(new MigLayout("", "0[]0", "0[top]0"));

        this.instrId = instrId;

        model = new TableModel();
        JTable table = new JTable(model);

        // table ui
        table.setBorder(BorderFactory.createEmptyBorder());
        table.setColumnSelectionAllowed(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFocusable(false);
        table.setBackground(Colors.TABLE_BACKGROUND);
        table.setForeground(Colors.TEXT_COLOR);
        table.setGridColor(Colors.TABLE_GRID_COLOR);
        table.setSelectionForeground(Colors.TABLE_SELECTION);
        table.setSelectionBackground(Colors.TABLE_SELECTION_BACKGROUND);

        // table header
        JTableHeader header = table.getTableHeader();
        header.removeAll();
        header.setReorderingAllowed(false);
        header.setBackground(Colors.TABLE_HEADER_BACKGROUND);
        header.setForeground(Colors.TABLE_HEADER_FOREGROUND);
        
        // renderer
        CellRenderer defaultCellRenderer = new CellRenderer();
        // The same renderer instance is set on every column, each column found through its
        // localized header name.
        for (int i=0; i<TableModel.columnNames.length; i++) {
        	table.getColumn(table.getColumnName(i)).setCellRenderer(defaultCellRenderer);
        }

		// mouse listener
        table.addMouseListener(new MouseAdapter() {
			// Left click selects or orders, middle click clears the selection, right click opens
			// the context menu for the row under the pointer.
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					// Reads the lead selection index that the click has just set; getQuoteAt turns
					// an out-of-range index such as -1 into null.
					int row = table.getSelectionModel().getLeadSelectionIndex();
					Quote quote = model.getQuoteAt(row);
					if (e.getClickCount() > 1) {
						Instrument instr = service.getObject(Instrument.class, quote.getInstrId());
						if (instr != null) {
							double price = quote.getPrice();
							// Takes the buy volume when it is positive, otherwise the sell volume;
							// e.g. buy 0 and sell 500 opens the dialog with quantity 500, always
							// as a SELL.
							long qty = quote.getVolumeBuy() > 0 ? quote.getVolumeBuy() : quote.getVolumeSell();
							OrderDir dir = OrderDir.SELL;
							OrderHelper.showRegularOrder(instr, price, (int)qty, dir);
						}
					} else {
						fireQuoteSelected(quote);
					}
				} else if (e.getButton() == MouseEvent.BUTTON2) {
					// Clears the selection without notifying listeners.
					table.clearSelection();
				} else if (e.getButton() == MouseEvent.BUTTON3) {
					// The row under the pointer is selected first, so the menu and the highlighted
					// row refer to the same quote; a click below the last row gives no quote and
					// no menu.
					int row = table.rowAtPoint(e.getPoint());
					table.getSelectionModel().setSelectionInterval(row, row);
					Quote quote = model.getQuoteAt(row);
					if (quote != null) {
						// Converted to panel coordinates because the popup is shown relative to
						// this panel.
						Point pt = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), QuotesTable.this);
						Transit transit = model.getMyOrderAt(row);
						popupMenu.show(pt, quote, transit);
					}
				}
			}
        });

        // scroll panel
        JScrollPane scroll = new JScrollPane();
        scroll.setBorder(BorderFactory.createLineBorder(Colors.TABLE_GRID_COLOR));
        scroll.setBackground(Colors.TABLE_BACKGROUND);
        scroll.setViewportView(table);
        scroll.getViewport().setBackground(Colors.TABLE_BACKGROUND);

        // self
        add(scroll);
        setMinimumSize(new Dimension(140, 100));

        // Seeds the own-order list from the service for this instrument, so rows already show
        // ownership before any transit update arrives.
        Iterable<Transit> orders = service.getAll(Transit.class, new Predicate<Transit>() {
            public boolean apply(Transit transit) {
        		return transit.getInstrId() == instrId;
        	}
        });
        if (orders != null) {
            for (Transit order : orders) {
            	model.addMyOrder(order);
            }
        }
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    private void fireQuoteSelected(Quote quote) {
        for (Listener l : listeners) {
             l.onQuoteSelected(quote);
        }
    }

	@Override
    public boolean acceptMessage(ObjectType type) {
        // Only quote and transit updates reach onObjectUpdateReceived.
        return type == ObjectType.QUOTE || type == ObjectType.TRANSIT;
    }

    @Override
    public void onObjectUpdateReceived(ObjectType type, final ObjectAction action, Object mes) {
        if (type == ObjectType.QUOTE) {
        	// The whole quote batch, including the cast, is handled on the event thread, so model
        	// changes and the table refresh run in order with painting.
        	SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					List<Quote> quotes = (List<Quote>)mes;
					if (quotes != null) {
						boolean changed = false;
						for (Quote quote : quotes) {
							if (quote.getInstrId() == instrId) {
								if (action == ObjectAction.DELETE) {
									model.delete(quote);
								} else {
									model.addOrUpdate(quote);
								}
								changed = true;
							}
						}
						// At most one table event per batch, and none when no quote in it belongs
						// to this instrument; e.g. a batch of ten quotes for other instruments
						// causes no refresh.
						if (changed) {
							model.fireTableDataChanged();
						}
					}
				}
			});
        } else if (type == ObjectType.TRANSIT) {
        	// Transits are filtered on the calling thread and only the matching ones are copied
        	// into a final list for the event thread; if none match, nothing is queued.
        	List<Transit> orderList = (List<Transit>)mes;
        	final List<Transit> orders = new ArrayList<Transit>();
        	for (Transit order : orderList) {
        		if (order.getInstrId() == instrId) {
        			orders.add(order);
        		}
        	}
        	if (orders.size() > 0) {
        		SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// Own-order changes fire no table event; the renderer reads the order list
						// again on its next paint.
						for (Transit order : orders) {
							if (action == ObjectAction.DELETE) {
								model.deleteMyOrder(order);
							} else {
		        				model.addMyOrder(order);
							}
		        		}
					}
				});
        	}
        }
    }


    /**
     * Read-only table model: one row per quote, with own orders kept only to decide how rows are
     * drawn.
     */
    private static class TableModel extends AbstractTableModel {

    	/**
    	 * Header texts are resolved through Lang once, when the class is loaded.
    	 */
    	public static final String[] columnNames = {
    		Lang.getStr("a_buy"),
    		Lang.getStr("price"),
    		Lang.getStr("a_sell")
    	};

        private final List<Quote> quotes = new ArrayList<Quote>();

        private List<Transit> myOrders = new ArrayList<Transit>();


        public String getColumnName(int col) {
        	return columnNames[col];
        }

        @Override
        public int getRowCount() {
            return quotes.size();
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        /**
         * Every column goes through getVolume, so a zero or negative value, price included, shows
         * as an empty cell.
         */
        public Object getValueAt(int row, int col) {
            Quote quote = quotes.get(row);
            if (quote != null) {
                if (col == 0) {
                    return getVolume(quote.getVolumeBuy());
                } else if (col == 1) {
                    return getVolume(quote.getPrice());
                } else if (col == 2) {
                    return getVolume(quote.getVolumeSell());
                }
            }
            return null;
        }

        /**
         * An existing match is replaced in place without re-sorting; a new quote is appended and
         * the list re-sorted. E.g. prices [105, 100] plus a new 102 give [105, 102, 100]. The sort
         * is stable, so equal prices keep their arrival order.
         */
        public synchronized void addOrUpdate(Quote quote) {
            int idx = getQuoteIndex(quote);
            if (idx >= 0) {
                quotes.set(idx, quote);
            } else {
                quotes.add(quote);
                // highest price first
                Collections.sort(quotes, new Comparator<Quote>() {
					public int compare(Quote q1, Quote q2) {
						return Double.compare(q2.getPrice(), q1.getPrice());
					}
                });
            }
        }

        /**
         * A quote that matches no row is ignored.
         */
        public synchronized void delete(Quote quote) {
            int idx = getQuoteIndex(quote);
            if (idx >=  0) {
                quotes.remove(idx);
            }
        }

        /**
         * Returns null for -1 and for any index past the end, which the mouse handler and renderer
         * rely on.
         */
        public Quote getQuoteAt(int idx) {
            if (idx >= 0 && idx < quotes.size()) {
                return quotes.get(idx);
            } else {
                return null;
            }
        }

        /**
         * An order already held under the same id is replaced in place.
         */
        public synchronized void addMyOrder(Transit order) {
            int idx = getMyOrderIndex(order);
            if (idx >= 0) {
                myOrders.set(idx, order);
            } else {
                myOrders.add(order);
            }
        }

        /**
         * Orders are matched by id, so the deleted transit only needs the same id as the held one.
         */
        public synchronized void deleteMyOrder(Transit order) {
            int idx = getMyOrderIndex(order);
            if (idx >= 0) {
                myOrders.remove(idx);
            }
        }

        private int getMyOrderIndex(Transit order) {
            for (int i = 0; i < myOrders.size(); i++) {
                if (myOrders.get(i).getId() == order.getId()) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Resolves the row's quote first; a row outside the list or with no matching open order
         * gives null.
         */
        public Transit getMyOrderAt(int idx) {
            Quote quote = getQuoteAt(idx);
            if (quote != null) {
                Transit order = getMyOrder(quote);
                if (order != null) {
                    return order;
                }
            }
            return null;
        }

        public boolean isMyQuote(Quote quote) {
            return (getMyOrder(quote) != null);
        }

        /**
         * An own order belongs to a quote when the prices are exactly equal as doubles, the order
         * is not yet filled and the quote has positive volume on the order's side. The first order
         * in insertion order wins.
         */
        private Transit getMyOrder(Quote quote) {
            for (Transit order : myOrders) {
                if (order.getPrice() == quote.getPrice() && order.getRemainder() > 0) {
                    OrderDir dir = order.getDirect();
                    // && binds tighter than ||, so each direction is checked only against the
                    // volume on its own side.
                    if (dir == OrderDir.BUY && quote.getVolumeBuy() > 0 ||
                            dir == OrderDir.SELL && quote.getVolumeSell() > 0) {
                        return order;
                    }
                }
            }
            return null;
        }

        /**
         * E.g. 1500 is returned as the locale's formatted number; 0 and negatives give "" so empty
         * sides stay blank.
         */
        private String getVolume(double vol) {
            if (vol > 0) {
                return formatter.format(vol);
            } else {
                return "";
            }
        }

        // matches by id, or by equal price and volumes
        private int getQuoteIndex(Quote quote) {
            for (int i=0; i<quotes.size(); i++) {
                Quote q = quotes.get(i);
                if (q.getId() == quote.getId()) {
                    return i;
                }
                // Checked after the id test for each row, first match wins: a quote under a new id
                // but with the same price and both volumes counts as the same row, so it replaces
                // that row instead of adding a duplicate.
                if (q.getPrice() == quote.getPrice() &&
                        q.getVolumeBuy() == quote.getVolumeBuy() &&
                        q.getVolumeSell() == quote.getVolumeSell()) {
                    return i;
                }
            }
            return -1;
        }
    }


    /**
     * One renderer instance draws every cell, so each call resets the alignment and tooltip and
     * sets the colors; otherwise one cell's look would carry into the next.
     */
    private class CellRenderer extends DefaultTableCellRenderer {
    	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
        	if (value != null) {
            	setText(value.toString());
            }
            setHorizontalAlignment(SwingConstants.RIGHT);
            setToolTipText(null);

            Quote quote = model.getQuoteAt(row);
            if (isSelected) {
                setBackground(table.getSelectionBackground());
                setForeground(table.getSelectionForeground());
			} else {
                setBackground(table.getBackground());
            	Transit order = model.getMyOrderAt(row);
            	if (order != null) {
                	setToolTipText(createToolTipTitle(order));
                
                    // Own rows are bold and colored by side; when both volumes are positive the
                    // buy color wins.
                    setFont(getFont().deriveFont(Font.BOLD));
                    if (quote.getVolumeBuy() > 0) {
                        setForeground(Colors.MY_BUY_COLOR);
                    } else if (quote.getVolumeSell() > 0) {
                        setForeground(Colors.MY_SELL_COLOR);
                    }
                } else {
            		// Rows without an own order get the plain font back and the normal buy or sell
            		// color.
            		setFont(getFont().deriveFont(Font.PLAIN));
                    if (quote.getVolumeBuy() > 0) {
                        setForeground(Colors.BUY_COLOR);
                    } else if (quote.getVolumeSell() > 0) {
                        setForeground(Colors.SELL_COLOR);
                    }
                }
            }
            return this;
		}
    }
    
    
    /**
     * Day and abbreviated month names in the default locale; used for the tooltip date.
     */
    public final static DateFormat dateFormat = new SimpleDateFormat("dd MMM");
    
    /**
     * Builds the Russian tooltip from the order's direction, quantity and price, both formatted by
     * FormatUtil, and its creation date and time.
     */
    private String createToolTipTitle(Transit order){
    	// get order direction
    	final String dirTitle; 
    	OrderDir dir = order.getDirect();
    	if (dir == OrderDir.BUY){
    		dirTitle = "покупку";
    	} 
    	else {
    		dirTitle = "продажу";
    	}
    	// get date time from order
    	DateTS date= new DateTS(order.getDateCreated());
		TimeTS time = new TimeTS(order.getTimeCreated());
		// create string with it
    	final String dateTitle = dateFormat.format(date.getDate())+" в "+time.getHour()+":"+time.getMinute();
    	// return string
    	return "Моя заявка на "+dirTitle+" "+
    		FormatUtil.format(order.getQuantity())+" ц.б. "+
    		"по цене "+FormatUtil.format(order.getPrice())+"\n. "+
    		"Отправлена "+dateTitle;
    };

    /**
     * Context menu for one quote row: buy and sell open an order dialog at the quote's price, and
     * the delete item appears only when the row holds an own order.
     */
    private class PopupMenu extends JPopupMenu {

        private Quote quote;

        private Transit transit;

        private JMenuItem buyItem;

        private JMenuItem sellItem;

        private JMenuItem deleteOrderItem;

        /**
         * The QuotesTable itself; show positions the menu relative to it.
         */
        private Component parent;

        public PopupMenu(Component parent) {
            this.parent = parent;

            buyItem = new JMenuItem("Купить");
            sellItem = new JMenuItem("Продать");
            deleteOrderItem = new JMenuItem("C\u043d\u044f\u0442\u044c \u0437\u0430\u044f\u0432\u043a\u0443");

            add(buyItem);
            add(sellItem);

            setMinimumSize(new Dimension(80, 50));

            buyItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (quote != null) {
                        // The instrument is looked up by this panel's instrId, and the buy-side
                        // volume is passed cast to int.
                        Instrument instr = service.getObject(Instrument.class, instrId);
                        OrderHelper.showRegularOrder(instr, quote.getPrice(), (int)quote.getVolumeBuy(), OrderDir.BUY);
                    }
                }
            });

            sellItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (quote != null) {
                        Instrument instr = service.getObject(Instrument.class, instrId);
                        OrderHelper.showRegularOrder(instr, quote.getPrice(), (int)quote.getVolumeSell(), OrderDir.SELL);
                    }
                }
            });

            deleteOrderItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (transit != null) {
                        if (MessageBox.showConfirm(Lang.getStr(ORDER_DELETE_TITLE), Lang.getStr(ORDER_DELETE_MSG))) {
                            // Sends a delete request that carries only the order id; the local
                            // model is unchanged here, and the own order leaves it only when a
                            // TRANSIT delete update comes through onObjectUpdateReceived.
                            Strade.getInstance().getMessageSender().sendDeleteTransit(
                                    Transit.newBuilder().setId(transit.getId()).build());
                        }
                    }
                }
            });
        }

        /**
         * Shows the menu for a quote with no own order, so the delete item is left out.
         */
        public void show(Point p, Quote quote) {
            show(p, quote, null);
        }

        /**
         * Stores the quote and order for the action listeners before the menu becomes visible.
         */
        public void show(Point p, Quote quote, Transit order) {
            this.quote = quote;
            this.transit = order;

            // Adding an item that is already in the menu moves it to the end, so the menu holds at
            // most one delete item.
            if (order != null) {
                add(deleteOrderItem);
            } else {
                remove(deleteOrderItem);
            }

            show(parent, p.x, p.y);
        }
    }


    /**
     * Callback for a single left-click on a row, called on the event thread with the clicked
     * quote.
     */
    public interface Listener {

        void onQuoteSelected(Quote quote);

    }
}
