/*
 * Shows a filterable, configurable table of market instruments and keeps it current from
 * instrument messages pushed by the application singleton. A search box and a type chooser feed
 * two filters that the table applies again on each change. Incoming INSTRUMENT updates are moved
 * onto the Swing event thread, then added, updated or removed by instrument id. Right-click menus,
 * a double click and Ctrl key shortcuts open buy, sell or direct repo order dialogs for the chosen
 * row. The popup can also tell chart listeners about an instrument or add it to the favorites
 * table.
 */
package kz.peldarix.slim.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import kz.peldarix.slim.Strade;
import kz.peldarix.slim.core.MessageListener;
import kz.peldarix.slim.items.Filter;
import kz.peldarix.slim.items.InstrType;
import kz.peldarix.slim.items.InstrumentItem;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.resource.Resource;
import kz.peldarix.slim.resource.color.Colors;
import kz.peldarix.slim.ui.order.OrderHelper;
import kz.peldarix.slim.ui.utils.ConfigurableTable;
import kz.peldarix.slim.ui.utils.splits.StradeTable;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class MarketViewTable extends StradeTable implements MessageListener {
	final public static Logger log = Logger.getLogger(MarketViewTable.class);
	public static final Icon wrenchIcon = Resource.getIcon("wrench.png");
	public static final Icon stockIcon = Resource.getIcon("script.png");

	private ConfigurableTable<InstrumentItem> table;
	/**
	 * Copy-on-write, so a listener can be added while fireChartSelected is iterating without a
	 * ConcurrentModificationException.
	 */
	private List<ChartSelectionListener> chartListeners = new CopyOnWriteArrayList<ChartSelectionListener>();
	private InstrTypeChooserDialog typeDialog;
	private JLabel stockTypeLbl;
	private InstrumentNameFilter nameFilter;
	private InstrumentTypeFilter typeFilter;
	private FavoritesTable favorites;
	
	public MarketViewTable() {
		this(null);		
	}
	
	public MarketViewTable(List<Integer> checkList) {
		// Two rows: a 20 px search bar and a table that grows to fill the remaining space.
		super(new MigLayout("", "3[grow, fill]3", "4[20]4[grow, fill]4"));
		setBackground(Colors.TABLE_BACKGROUND);
		
		JPanel searchPanel = new JPanel(new MigLayout("", "[]8[grow,fill]15[20]", "3[20]3"));
		searchPanel.setBackground(Colors.TABLE_HEADER_BACKGROUND);
		
		JLabel searchLbl = new JLabel("Поиск:"); 
		searchLbl.setFont(searchLbl.getFont().deriveFont(Font.BOLD));
		searchLbl.setForeground(Colors.TITLE_TEXT_COLOR);
		searchPanel.add(searchLbl);

		JTextField searchField = new JTextField(1);
		nameFilter = new InstrumentNameFilter();
		
		// Filtering is redone on each key release, so the rows follow the field's text as it is
		// typed.
		searchField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				JTextField fld = (JTextField) e.getSource();
				String text = fld.getText();
				nameFilter.setText(text);
				table.doFilter();
			}
		});
		searchPanel.add(searchField, "");
		
		//stock type contructor
		List<InstrType> instrumentTypes = Arrays.asList(
				new InstrType(Markets.InstrType.STOCK),
				new InstrType(Markets.InstrType.BOND),
				new InstrType(Markets.InstrType.FUTURES, false),
				new InstrType(Markets.InstrType.REPO_AUTO));
		typeFilter = new InstrumentTypeFilter(instrumentTypes);
		typeDialog = new InstrTypeChooserDialog(instrumentTypes);
		stockTypeLbl = new JLabel(stockIcon);
		// Toggles the type chooser, opening it at the label's top-left corner converted to screen
		// coordinates.
		stockTypeLbl.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				Point pt = new Point(0, 0);
				SwingUtilities.convertPointToScreen(pt, stockTypeLbl);
				if (!typeDialog.isShown()) {
					typeDialog.showMe(pt.x, pt.y);
				} else {
					typeDialog.hideMe();
				}
			}
		});
		stockTypeLbl.setToolTipText("Выбрать тип бумаг");
		
		// Replaces the type filter's list with the chooser's selection and filters again.
		typeDialog.addListener(new InstrTypeChooserDialog.SelectionListener() {
			@Override
			public void onTypesChanged(List<InstrType> types) {
				typeFilter.setTypes(types);
				table.doFilter();
			}			
		});		
		
		searchPanel.add(stockTypeLbl);

		
		add(searchPanel, "wrap");
		
		// With no saved column list, shows symbol, trading status, best buy and sell prices and
		// last deal price.
		if (checkList == null) {
			checkList = Arrays.asList(InstrumentItem.Column.SYMBOL.getValue(),
									InstrumentItem.Column.TRADESTATUS.getValue(),
									InstrumentItem.Column.BESTBUYPRICE.getValue(),
									InstrumentItem.Column.BESTSELLPRICE.getValue(),
									InstrumentItem.Column.LASTDEALPRICE.getValue());
		}
		table = new ConfigurableTable<InstrumentItem>(checkList) {
			@Override
			protected InstrumentItem getEmpty() {
				return InstrumentItem.getPrototype();
			}
		};
		
		table.setDefaultComparator(new Comparator<InstrumentItem>() {
			@Override
			public int compare(InstrumentItem i1, InstrumentItem i2) {
				// Orders rows by symbol; if either item has no message the pair compares as equal.
				if (i1.getMessage() != null && i2.getMessage() != null) {
					return i1.getMessage().getSymbol().compareTo(i2.getMessage().getSymbol());
				} else {
					return 0;
				}
			}			
		});
		
		table.addFilter(nameFilter);
		table.addFilter(typeFilter);
		
		JScrollPane scroll = new JScrollPane();
		scroll.setBackground(Color.black);
		scroll.setBorder(BorderFactory.createLineBorder(Colors.TABLE_GRID_COLOR, 2));
		scroll.setViewportView(table);
		scroll.getViewport().setBackground(Color.black);
		scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		add(scroll, "wrap");
		
		// A right click on the header opens the column configuration menu at the click point.
		table.getHeader().addMouseListener(new MouseAdapter() {			
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3) {
					table.showConfigMenu(table.getHeader(), e.getPoint().x, e.getPoint().y);
				}
			}			
		});
		
		setBorder(BorderFactory.createEmptyBorder());
		setMinimumSize(new Dimension(150, 50));
				
		table.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3) {
					// горячее нажатие, показываем контекстное меню выбора операции
					int row = table.rowAtPoint(e.getPoint());
					if (row < 0) {
						return;
					}
					// Selects the clicked row first, so the row under the menu is also the
					// selected one.
					table.getSelectionModel().setSelectionInterval(row, row);
					
					// View index and model index differ once rows are sorted or filtered; getItem
					// needs the model index.
					int convertedRow = table.convertRowIndexToModel(row);
					
					InstrumentItem instr = table.getItem(convertedRow);
					if (instr != null) {
						// The popup's parent is this panel, so the point is converted from the
						// table's coordinates into this panel's.
						Point pt = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), MarketViewTable.this); 
						new PopupMenu(MarketViewTable.this, instr).show(pt);				
					}
				} else if (e.getButton() == MouseEvent.BUTTON2) {
					table.clearSelection();
				}									
			}
			
			public void mouseClicked(MouseEvent e) {
				// A double left click opens a sell order for the selected row.
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 1) {
					sell();
				}
			}
			
		});
		
		// горячие клавиши
		// ConfigurableTable is not focusable; the keys below need a click on a row to focus it.
		table.setFocusable(true);
		// Condition 0 is WHEN_FOCUSED, so these shortcuts fire only while the table holds focus.
		table.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				buy();
			}
		}, KeyStroke.getKeyStroke('B', InputEvent.CTRL_MASK), 0);
		
		table.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sell();
			}
		}, KeyStroke.getKeyStroke('S', InputEvent.CTRL_MASK), 0);
		
		table.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				repo();
			}
		}, KeyStroke.getKeyStroke('R', InputEvent.CTRL_MASK), 0);
		
		// Registered last, after table exists, because update handling uses table at once.
		Strade.getInstance().addMessageListener(this);
	}
	
	/**
	 * Acts on the selected row, mapped to its model index, and does nothing when no row is
	 * selected. sell() and repo() follow the same rule.
	 */
	private void buy() {
		int row = table.getSelectedRow();
		if (row < 0) {
			return;
		}
		int convertedRow = table.convertRowIndexToModel(row);
		InstrumentItem instr = table.getItem(convertedRow);
		OrderHelper.showReularOrder(instr.getMessage(), Markets.OrderDir.BUY);
	}
	
	private void sell() {
		int row = table.getSelectedRow();
		if (row < 0) {
			return;
		}
		int convertedRow = table.convertRowIndexToModel(row);
		InstrumentItem instr = table.getItem(convertedRow);
		OrderHelper.showReularOrder(instr.getMessage(), Markets.OrderDir.SELL);		
	}
	
	private void repo() {
		int row = table.getSelectedRow();
		if (row < 0) {
			return;
		}
		int convertedRow = table.convertRowIndexToModel(row);
		InstrumentItem instr = table.getItem(convertedRow);
		OrderHelper.showDirectRepoOrder(instr.getMessage());
	}
	
	@Override
	public int getRowsNum() {
		return table.getRowCount();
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
	 * Listeners receive the instrument's message when "График" is picked in the row popup.
	 */
	public void addChartSelectionListener(ChartSelectionListener l) {
		chartListeners.add(l);
	}
	
	private void fireChartSelected(Markets.Instrument instr) {
		for (ChartSelectionListener l : chartListeners) {
			l.onChartSelected(instr);
		}
	}
	
	/**
	 * When favorites is null, row popups have no "Добавить в избранное" item.
	 */
	public void setFavorites(FavoritesTable favorites) {
		this.favorites = favorites;
	}
	
	@Override
	public boolean acceptMessage(Markets.ObjectType type) {
		// Only INSTRUMENT messages reach onObjectUpdateReceived.
		return type == Markets.ObjectType.INSTRUMENT;
	}

	@Override
	public void onObjectUpdateReceived(Markets.ObjectType type, final Markets.ObjectAction action, final Object mes) {
		// Updates may arrive off the Swing event thread; invokeLater applies them there, where the
		// table model may be changed.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				@SuppressWarnings("unchecked")
				List<Markets.Instrument> instruments = (List<Markets.Instrument>) mes;
				if (instruments != null) {					
					log.debug("Got instruments: " + instruments.size());
					for (Markets.Instrument instr : instruments) {
						// Items are matched by instrument id. DELETE removes a known id and skips
						// an unknown one; any other action adds an unknown id or updates the
						// existing item in place.
						InstrumentItem item = table.getItemById(instr.getId());
						if (action == Markets.ObjectAction.DELETE) {
							if (item != null) {
								table.removeItem(item);
								// Row-count events fire only when a row is added or removed. A
								// batch of three with two new ids and one known id sends two
								// events and one in-place update.
								fireRowNumChanged(getRowsNum());
							}
						} else {
							if (item == null) {
								table.addItem(new InstrumentItem(instr));
								fireRowNumChanged(getRowsNum());
							} else {
								item.update(instr);
							}
						}
					}
					// One data-changed event for the whole batch, after all items are applied.
					table.fireTableDataChanged();
				}
			}
		});
	}
	

	/**
	 * Keeps an item only when it has a message and its type equals a type that is selected in the
	 * list. A null message or an empty list keeps nothing.
	 */
	private static class InstrumentTypeFilter implements Filter<InstrumentItem> {
		private List<InstrType> types;
		
		public InstrumentTypeFilter(List<InstrType> types) {
			this.types = types;
		}

		public List<InstrType> getTypes() {
			return types;
		}

		public void setTypes(List<InstrType> types) {
			this.types = types;
		}

		@Override
		public boolean matches(InstrumentItem item) {
			if (item.getMessage() != null) {
				for (InstrType type : types) {
					if (type.isSelected() && item.getMessage().getType() == type.getType()) {
						return true;				
					}
				}
			}
			return false;
		}
	}
	
	private static class InstrumentNameFilter implements Filter<InstrumentItem> {
		private String text;
		
		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}
		
		/**
		 * A null or blank text keeps every item. Otherwise the symbol must start with the text,
		 * ignoring case, so "ab" keeps "ABC". The text is not trimmed here, so " ab" keeps
		 * nothing.
		 */
		public boolean matches(InstrumentItem item) {
			return text == null || "".equals(text.trim()) || 
					(item.getMessage() != null && item.getMessage().getSymbol().toLowerCase().startsWith(text.toLowerCase()));			
		}
		
	}
		
	/**
	 * Context menu for one row's instrument. Its actions use that item, not whatever row is
	 * selected when an action runs.
	 */
	private class PopupMenu extends JPopupMenu {
		private InstrumentItem instr;
		private Component parent;
		
		public PopupMenu(Component parent, InstrumentItem instrum) {
			this.instr = instrum;
			this.parent = parent;
												
			assert instr != null;
			
			JMenuItem buyItem = new JMenuItem("Купить");
			JMenuItem sellItem = new JMenuItem("Продать");	
			JMenuItem repoItem = new JMenuItem("Прямое репо");
			JMenuItem showChartItem = new JMenuItem("График");
			add(buyItem);
			add(sellItem);
			
			// Direct repo is offered only when isITrader() is false, direct repo is enabled for
			// the instrument and its type is not REPO_AUTO.
			if (!Strade.getInstance().isITrader()) {
				if (instrum.getMessage().getDirectRepoEnabled() && instrum.getMessage().getType() != Markets.InstrType.REPO_AUTO) {
					add(repoItem);
				}
			}
			
			add(showChartItem);
			
			setMinimumSize(new Dimension(80, 50));
								
			buyItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					OrderHelper.showReularOrder(instr.getMessage(), Markets.OrderDir.BUY);
				}			
			});
			
			sellItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					OrderHelper.showReularOrder(instr.getMessage(), Markets.OrderDir.SELL);
				}			
			});
			
			repoItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					OrderHelper.showDirectRepoOrder(instr.getMessage());
				}			
			});
			
			showChartItem.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					fireChartSelected(instr.getMessage());					
				}
			});
			
			if (favorites != null) {
				JMenuItem addToFavorites = new JMenuItem("Добавить в избранное");			
				add(addToFavorites);
				
				addToFavorites.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent e) {
						// Favorites gets a copy from getCopyOfMe, not the item this table keeps
						// updating.
						favorites.addInstrument(instr.getCopyOfMe());
					}
				});
			}
			
		}
		
		/**
		 * The point is taken in the parent's coordinates, matching the conversion done in the
		 * right-click handler.
		 */
		public void show(Point p) {
			show(parent, p.x, p.y);
		}
	}
}
