/*
 * Shows confirmed deals grouped into one sub-table per instrument symbol, stacked under a single
 * fixed header table. Each group has a title label, its deal rows and a one-row footer that sums
 * up the net position. The header's column widths are copied onto every group. Deals arrive
 * through addDeals or through update messages. Before the application reaches LOAD_COMPLETE, deal
 * messages are buffered in loadDeals and replayed as CREATE when that state change arrives;
 * afterwards they are applied on the Swing event thread, and instrument updates refresh the
 * matching groups.
 */
package kz.peldarix.slim.ui.account;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import kz.peldarix.slim.Strade;
import kz.peldarix.slim.core.MessageListener;
import kz.peldarix.slim.core.StateChangeListener;
import kz.peldarix.slim.core.StradeState;
import kz.peldarix.slim.core.service.StradeService;
import kz.peldarix.slim.core.service.StradeServiceFactory;
import kz.peldarix.slim.items.ConfigurableItem;
import kz.peldarix.slim.items.DealHistItem;
import kz.peldarix.slim.items.DealItem;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.proto.Markets.Deal;
import kz.peldarix.slim.proto.Markets.Instrument;
import kz.peldarix.slim.proto.Markets.ObjectAction;
import kz.peldarix.slim.proto.Markets.ObjectType;
import kz.peldarix.slim.proto.Markets.OrderDir;
import kz.peldarix.slim.resource.color.Colors;
import kz.peldarix.slim.ui.order.OrderHelper;
import kz.peldarix.slim.ui.utils.ConfigurableTable;
import kz.peldarix.slim.ui.utils.splits.StradeTable;
import kz.peldarix.slim.utils.FormatUtil;
import kz.peldarix.slim.utils.system.DateTS;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class DealsHistoryPanel extends StradeTable implements MessageListener, StateChangeListener<StradeState> {
	public static final Logger log = Logger.getLogger(DealsHistoryPanel.class);

	private StradeService service = StradeServiceFactory.getService();
	/**
	 * Groups in creation order; each group is also added to contentPane as a component, so both
	 * are appended together in setupDeal.
	 */
	private List<DealsPanel> panels;
	private JPanel contentPane;
	/**
	 * Holds no deals of its own; its column header is shown pinned above the scrolling groups, and
	 * its column widths drive the widths of every group.
	 */
	private ConfigurableTable<DealHistItem> headerTbl;
	/**
	 * Deal messages received before LOAD_COMPLETE, in arrival order, replayed by onStateChanged.
	 */
	private List<Markets.Deal> loadDeals = new ArrayList<>();

	public DealsHistoryPanel() {
		super(new BorderLayout());

		this.panels = new ArrayList<>();

		/* build table */	
		contentPane = new JPanel(new MigLayout("", "0[grow,fill]0", "0[]12"));
		contentPane.setBackground(Colors.TABLE_BACKGROUND);

		headerTbl = new ConfigurableTable<DealHistItem>(null, true, false) {
			@Override
			protected DealHistItem getEmpty() {
				return DealHistItem.getPrototype();
			}
		};
		headerTbl.setGridColor(Colors.CONTAINER_BACK);
		headerTbl.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		headerTbl.getTableHeader().setReorderingAllowed(false);

		// The 25 pixel row leaves room for the column header that JScrollPane installs for a
		// JTable it wraps; with both scroll bars off, the empty body never scrolls.
		JPanel headerPanel = new JPanel(new MigLayout("", "0[grow,fill]0", "0[25]0"));
		JScrollPane headerScroll = new JScrollPane(headerTbl);
		headerScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		headerScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		headerScroll.setBorder(BorderFactory.createEmptyBorder());
		headerPanel.add(headerScroll);

		JScrollPane scroll = new JScrollPane(contentPane);
		// Installed as the column header view, so the header stays fixed while contentPane scrolls
		// vertically beneath it.
		scroll.setColumnHeaderView(headerPanel);
		scroll.setBackground(Color.black);
		scroll.setBorder(new LineBorder(Color.black, 1, false));
		scroll.getViewport().setBackground(Color.black);
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// Scrolls 16 pixels per wheel or arrow step.
		scroll.getVerticalScrollBar().setUnitIncrement(16);
		add(scroll, BorderLayout.CENTER);

		/* adjust the same column size of header table and content tables */
		headerTbl.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
			@Override
			public void columnAdded(TableColumnModelEvent e) {}
			@Override
			public void columnRemoved(TableColumnModelEvent e) {}
			@Override
			public void columnMoved(TableColumnModelEvent e) {}
			@Override
			public void columnMarginChanged(ChangeEvent e) {
				matchColumnSizes();
			}
			@Override
			public void columnSelectionChanged(ListSelectionEvent e) {}
		});
		// The header uses AUTO_RESIZE_ALL_COLUMNS, so resizing the panel changes its column widths
		// and the groups must be synced again.
		addComponentListener(new ComponentListener() {
			@Override
			public void componentResized(ComponentEvent e) {
				matchColumnSizes();
			}
			@Override
			public void componentMoved(ComponentEvent e) {}
			
			@Override
			public void componentShown(ComponentEvent e) {
				System.out.println("DealsHistoryPanel.componentShown");
			}
			
			@Override
			public void componentHidden(ComponentEvent e) {}
		});

		// Registers for both object messages and state changes; which messages are handled is
		// decided by acceptMessage.
		Strade.getInstance().addMessageListener(this);
		Strade.getInstance().addStateChangeListener(this);
	}
	
	/**
	 * Every deal is treated as CREATE and passes through the same confirmed-only filter and
	 * grouping as messages do.
	 */
	public void addDeals(Iterable<Deal> deals) {
		setupDeals(deals, ObjectAction.CREATE);
	}
	
	@Override
	public int getRowsNum() {
		int count = 0;
		for (DealsHistoryPanel.DealsPanel tbl : panels) {
			count += tbl.getRowsNum();
		}
		return count;
	}
	
	@Override
	public int getTableHeight() {		
		int height = 0;
		for (DealsHistoryPanel.DealsPanel tbl : panels) {
			height += tbl.getHeight();
		}
		return height;
	}
	
	@Override
	public JTable getTable() {
		return headerTbl;
	}

	/**
	 * Copies the width of header column i to column i of each group's deal table and footer as its
	 * preferred width, so the column order must match. The groups use AUTO_RESIZE_OFF, so these
	 * widths are kept as set.
	 */
	private void matchColumnSizes() {
		final TableColumnModel scm = headerTbl.getColumnModel();
		for (DealsHistoryPanel.DealsPanel table : panels) {
			for (int i = 0; i < scm.getColumnCount(); i++) {
				int sWdt = scm.getColumn(i).getWidth();
				table.setPreferredWidth(i, sWdt);
			}
			table.repaint();
		}
	}

	@Override
	public boolean acceptMessage(ObjectType type) {
		// INSTRUMENT is accepted so that price changes can refresh group titles and summaries.
		return type == ObjectType.DEALHIST || type == ObjectType.DEAL || type == ObjectType.INSTRUMENT;
	}

	@Override
	public void onObjectUpdateReceived(final ObjectType type, final ObjectAction action, final Object mes) {
		// Before load completes, nothing is drawn: only deal messages are kept, and instrument
		// messages are dropped.
		if (Strade.getInstance().getState() == StradeState.LOAD_COMPLETE) {
			SwingUtilities.invokeLater(new Runnable() {
				@SuppressWarnings("unchecked")
				@Override
				public void run() {
					// Each deal in the batch is applied on its own, and the row count is fired
					// once per batch.
					if (type == ObjectType.DEALHIST || type == ObjectType.DEAL) {
						List<Deal> deals = (List<Deal>) mes;
						for (Deal deal : deals) {
							setupDeal(deal, action);
						}
						fireRowNumChanged(getRowsNum());
						repaint();
					} else if (type == ObjectType.INSTRUMENT) {
						List<Instrument> instrs = (List<Instrument>) mes;
						for (Instrument instr : instrs) {
							for (DealsHistoryPanel.DealsPanel panel : panels) {
								// Groups are matched here by instrument id, while setupDeal finds
								// them by symbol.
								if (panel.getInstrument().getId() == instr.getId()) {
									log.debug("Updating instrument " + instr.getSymbol() + "...");
									panel.updateInstrument(instr);
								}
							}
						}
					}
				}
			});
		} else if (type == ObjectType.DEALHIST || type == ObjectType.DEAL) {
			// Buffered deals are later treated as CREATE, so a deleted deal leaves the buffer.
			List<Deal> deals = (List<Deal>) mes;
			// removeIf drops every buffered entry with that id, including repeated updates of the
			// same deal.
			if (action == ObjectAction.DELETE) {
				for (Deal deal : deals) {
					loadDeals.removeIf(loaded -> loaded.getId() == deal.getId());
				}
			} else {
				// An update to an already buffered deal is appended as a further entry. On replay
				// the first entry creates the row and later ones update it by id, so the last one
				// in arrival order wins.
				loadDeals.addAll(deals);
			}
		}
	}

	@Override
	public void onStateChanged(StradeState newState) {
		// The buffered list is replayed as CREATE actions through the same path as addDeals.
		if ((newState == StradeState.LOAD_COMPLETE) && (loadDeals != null)) {
			setupDeals(loadDeals, ObjectAction.CREATE);
			repaint();
		}
	}

	/**
	 * Обрабатывает сделки: отображаются только подтвержденные,
	 * при DELETE сделка удаляется из списка.
	 */
	private void setupDeals(Iterable<Deal> deals, ObjectAction action) {
		if (deals != null) {
			for (Deal deal : deals) {
				setupDeal(deal, action);
			}
		}
	}

	/**
	 * Добавляет сделку в таблицу. Сделка добавляется в ту панель. к которой
	 * относится. Если такой панели нет, то создает новую. 
	 */
	private void setupDeal(Deal deal, ObjectAction action) {
		// The status is used as an ordinal into TDealStatus, so a value outside the enum's range
		// throws ArrayIndexOutOfBoundsException. Unconfirmed deals are dropped even for DELETE, so
		// a deletion only removes a row when the deal still carries the confirmed status.
		DealItem.TDealStatus status = DealItem.TDealStatus.values()[deal.getStatus()];
		if (status != DealItem.TDealStatus.dsConfirmed) {
			return;
		}

		// A deal whose instrument the service can't resolve is skipped and is not retried later.
		Instrument instr = service.getObject(Instrument.class, deal.getInstrId());
		if (instr == null) {
			return;
		}
		
		// Ищем, к какой и создаем ее, если нет
		DealsPanel found = null;
		// The first group with the same symbol wins; symbols act as group keys.
		for (DealsPanel tbl : panels) {
			if (tbl.getInstrument().getSymbol().equals(instr.getSymbol())) {
				found = tbl;
				break;
			}
		}
		if (found == null) {
			System.out.println("Creating panel for deal group: " + instr.getSymbol());

			found = new DealsPanel(instr);
			found.setBackground(Colors.TABLE_BACKGROUND);
			panels.add(found);
			// "wrap" puts each new group on its own row below the earlier ones. revalidate lays
			// the panel out again, and matchColumnSizes gives the new group the header's current
			// widths.
			contentPane.add(found, "wrap");
			contentPane.revalidate();
			matchColumnSizes();
		}

		// The lookup by deal id turns a repeated CREATE for the same deal into an update instead
		// of a second row.
		DealHistItem item = found.getItemById(deal.getId());
		if (action == ObjectAction.DELETE) {
			// Сделка подтверждена, удаляем
			if (item != null) {
				found.removeItem(item);
			}
		} else {
			// Создаем/обновляем
			if (item == null) {
				found.addItem(new DealHistItem(deal));
			} else {
				item.update(deal);
			}
		}

		// The summary and title are recomputed after every single deal, so a batch of n deals
		// recalculates n times.
		found.recalculateSummary();
		found.fireTableDataChanged();
	}
	
	/**
	 * One instrument group, laid out as three stacked rows: a 40 pixel title label, the deal table
	 * and a footer holding one InstrSummary row.
	 */
	private static class DealsPanel extends StradeTable {
		private Instrument instrument;
		private JLabel title;
		private ConfigurableTable<DealHistItem> table;
		private ConfigurableTable<InstrSummary> footer;
		
		private DealsPanel(Instrument instr) {
			super(new MigLayout("", "0[fill,grow]0", "2[40]2[grow,fill]0[grow,fill]0"));
			this.instrument = instr;

			table = new ConfigurableTable<DealHistItem>(null, true, false) {
				@Override
				protected DealHistItem getEmpty() {
					return DealHistItem.getPrototype();
				}
			};
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

			// Orders rows by creation date only, so deals from the same day compare equal. A pair
			// where either item has no message also compares equal.
			table.setDefaultComparator(new Comparator<DealHistItem>() {
				@Override
				public int compare(DealHistItem d1, DealHistItem d2) {
					if (d1 != null && d2 != null) {
						if (d1.getMessage() == null) {
							return 0;
						} else if (d2.getMessage() == null){
							return 0;
						}

						Date date1 = new DateTS(d1.getMessage().getDateCreated()).getDate();
						Date date2 = new DateTS(d2.getMessage().getDateCreated()).getDate();
						return date1.compareTo(date2);
					}
					return 0;
				}
			});

			table.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// A right click selects the row under the cursor and opens a one-item menu
					// that starts a sell order for that deal.
					if (e.getButton() == MouseEvent.BUTTON3) {
						int row = table.rowAtPoint(new Point(e.getX(), e.getY()));
						if (row > -1) {
							table.setRowSelectionInterval(row, row);

							// After sorting, the view row can differ from the model row, so the
							// item is fetched by its model index.
							int convertedRow = table.convertRowIndexToModel(row);
							final DealHistItem selected = table.getItem(convertedRow);

							JPopupMenu popup = new JPopupMenu();
							JMenuItem menuItem = new JMenuItem("Продать");
				            menuItem.addActionListener(new ActionListener() {
				                @Override
				                public void actionPerformed(ActionEvent e) {
				                    Instrument instr = selected.getInstrument();
				                    // The deal quantity is cast to int, and the order is opened at
				                    // the instrument's current market price in the SELL direction.
				                    int qty = (int) selected.getMessage().getQuantity();
				                    OrderHelper.showRegularOrder(instr, instr.getMarketPrice(), qty, OrderDir.SELL);
				                }
				            });
				            popup.add(menuItem);
				            popup.show(table, e.getX(), e.getY());
						}
					} else if (e.getButton() == MouseEvent.BUTTON2) {
						table.clearSelection();
					}
				}
			});
			// A right click on the column header opens the table's column configuration menu.
			table.getHeader().addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getButton() == MouseEvent.BUTTON3) {
						table.showConfigMenu(table.getHeader(), e.getPoint().x, e.getPoint().y);
					}
				}
			});
			table.setBorder(BorderFactory.createLineBorder(Colors.TABLE_GRID_COLOR));

			footer = new ConfigurableTable<InstrSummary>(false) {
				@Override
				protected InstrSummary getEmpty() {
					return InstrSummary.getPrototype();
				}
			};
			footer.setBackground(Colors.TABLE_BACKGROUND);
			footer.setCellSelectionEnabled(false);	
			// The footer's only row; recalculateSummary finds it again by id 0.
			footer.addItem(new InstrSummary(0));
			
			title = new JLabel(getInstrumentTitle());
			title.setForeground(Colors.TITLE_TEXT_COLOR);

			add(title, "wrap, gapx 2");
			add(table, "wrap");
			add(footer, "wrap");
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
		 * An HTML label with the bold symbol, the Russian name in parentheses, a line break, then
		 * the last price from DealHistItem.getLastPrice formatted by FormatUtil.
		 */
		private String getInstrumentTitle() {
			return 	  "<html><b>" + instrument.getSymbol() + "</b> "
					+ "(" + instrument.getNameRu() + ")<br>"
					+ "Посл: <b>" + FormatUtil.format(DealHistItem.getLastPrice(instrument)) + "</b>"
					+ "</html>";
		}
		
		/**
		 * Called by matchColumnSizes; it sets the footer column along with the deal column so the
		 * two stay aligned.
		 */
		public void setPreferredWidth(int col, int wdth) {
			table.getColumnModel().getColumn(col).setPreferredWidth(wdth);
			footer.getColumnModel().getColumn(col).setPreferredWidth(wdth);
		}

        public Instrument getInstrument() {
            return instrument;
        }

		/**
		 * Replaces the instrument, passes it to every item, then redraws the rows and recomputes
		 * the summary and title.
		 */
		public void updateInstrument(Instrument newInstr) {
			this.instrument = newInstr;

			for(DealHistItem item : table.getItems()) {
				item.updateInstrument(this.instrument);
			}

			table.fireTableDataChanged();
			
			recalculateSummary();			
		}

		public void fireTableDataChanged() {
			table.fireTableDataChanged();
		}

		public DealHistItem getItemById(long id) {
			return table.getItemById(id);
		}
		
		public void addItem(DealHistItem item) {
			table.addItem(item);
		}
		
		public void removeItem(DealHistItem item) {
			table.removeItem(item);
		}

		/**
		 * Nets buys against sells. For example, buy 10 at 100 (volume 1000), buy 5 at 110 (volume
		 * 550) and sell 4 (volume 440) give qty 11, volume 1110 and price 1550 / 15 ≈ 103.33.
		 */
		public void recalculateSummary() {
			long count = 0;
			long buyCnt = 0;
			double volume = 0;
			double wghPriceSum = 0;

			for (DealHistItem item : table.getItems()) {
				Deal mes = item.getMessage();
				// Any direction other than BUY is counted as a sell.
				OrderDir dir = mes.getDirect();
				if (dir == OrderDir.BUY) {
					count += mes.getQuantity();
					buyCnt += mes.getQuantity();
					volume += mes.getVolume();

					wghPriceSum += (mes.getPrice() * mes.getQuantity());
				} else {
					count -= mes.getQuantity();
					volume -= mes.getVolume();
				}
			}

			// Обновляем footer
			InstrSummary summary = footer.getItemById(0L);
			summary.setQty(count);
			summary.setVolume(volume);
			// The price is the average buy price only; with no buys the footer keeps its previous
			// price.
			if (buyCnt > 0) {
				summary.setPrice(wghPriceSum / buyCnt);
			}
			summary.setMarketPrice(DealHistItem.getLastPrice(instrument));
			footer.fireTableDataChanged();
			
			// обновляем header
			title.setText(getInstrumentTitle());
		}

	}

    /**
     * Footer row model. Column 0 is a leading column, and columns 1 onward follow
     * DealHistItem.Column in order, so getActualColumns returns one more than the enum size.
     */
    public static class InstrSummary extends ConfigurableItem {
        private long id;
        private double price;
        private long qty;
        private double volume;
        private double marketPrice;

        private static InstrSummary prototype;

        public InstrSummary(int id) {
            this.id = id;
        }

    	public void setPrice(double price) {
			this.price = price;
		}

		public void setQty(long qty) {
			this.qty = qty;
		}

		public void setVolume(double volume) {
			this.volume = volume;
		}

		public void setMarketPrice(double marketPrice) {
			this.marketPrice = marketPrice;
		}

		@Override
        public Long getId() {
            return id;
        }

        @Override
        public String getActualTitle(int colNum) {
            return "Column " + colNum;
        }

        @Override
        public Class<?> getActualColumnClass(int colNum) {
			// Column n maps to DealHistItem.Column.valueOf(n - 1) to skip the leading column; a
			// null result falls back to String.
			DealHistItem.Column col = DealHistItem.Column.valueOf(colNum - 1);
			if (col != null) {
				switch (col) {
					case PRICE:
						return Double.class;

					case QUANTITY:
						return Integer.class;

					case VOLUME:
						return Double.class;

					case MARKET_DIF_VOLUME:
						return Double.class;
						
					default:
						return String.class;
				}
			}
			return String.class;
		}

        @Override
        public Object getActualValue(int colNum) {
            if (colNum == 0) {
                return "";
            }

            DealHistItem.Column col = DealHistItem.Column.valueOf(colNum - 1);
			switch (col) {
				case PRICE: return price;
				case QUANTITY: return qty;
				case VOLUME: return volume;
				case MARKET_DIF_VOLUME:
					// The market difference is shown only for a non-negative net quantity. With
					// the example above and a market price of 105: (105 - 103.33) × 11 ≈ 18.33.
					if (qty < 0) {
						return null;
					} else {
						return (marketPrice - price) * qty;
					}

				default: return "";
			}
        }

        @Override
        public int getActualColumns() {
            return DealHistItem.Column.values().length + 1;
        }

        @Override
        public void configureView(int colNum, DefaultTableCellRenderer renderer, boolean selected) {
			if (colNum == 0) {
				renderer.setHorizontalAlignment(JLabel.CENTER);
				return;
			}

			renderer.setIcon(null);
			DealHistItem.Column col = DealHistItem.Column.valueOf(colNum - 1);
			if (col != null) {
				switch (col) {
					case PRICE:
					case QUANTITY:
					case VOLUME:
						renderer.setHorizontalAlignment(JLabel.RIGHT);
						break;

					case MARKET_DIF_VOLUME:
						// An up or down icon appears only for a long net position whose market
						// price differs from the average price.
						if (qty > 0) {
							double diff = (marketPrice - price) * qty;
							if (diff != 0) {
								renderer.setIcon(diff > 0 ? DealHistItem.marketUp : DealHistItem.marketDown);
							}
						}
						break;

					case SERIAL:
					case DIRECT:
						renderer.setHorizontalAlignment(JLabel.CENTER);
						break;

					case DATE:
					case TIME:
						renderer.setHorizontalAlignment(JLabel.CENTER);
						break;

					default:
				}
			}
			// Every column except the leading one, which returned early, is drawn in bold.
			renderer.setFont(renderer.getFont().deriveFont(Font.BOLD));
        }

        /**
         * A lazily created shared instance with id 0, used by the footer table as its empty item.
         */
        public static InstrSummary getPrototype() {
            if (prototype == null) {
                prototype = new InstrSummary(0);
            }
            return prototype;
        }
    }
}
