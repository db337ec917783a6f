/*
 * Swing panel listing the user's favourite instruments in a configurable, sortable table. The
 * favourite ids are read from a serialized file in the working directory when the panel is built
 * and are written back only through saveInstruments. Instruments enter via the chooser dialog
 * opened from the arrow label and leave via the row's context menu. Rows are created, refreshed
 * and removed by instrument updates from Strade's message listeners, applied on the event thread,
 * so saved favourites appear only once such updates arrive. Chart requests from the menu or a
 * double click go to registered ChartSelectionListeners.
 */
package kz.peldarix.slim.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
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
import javax.swing.SwingUtilities;

import kz.peldarix.slim.Strade;
import kz.peldarix.slim.core.MessageListener;
import kz.peldarix.slim.items.InstrumentItem;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.resource.Resource;
import kz.peldarix.slim.resource.color.Colors;
import kz.peldarix.slim.ui.instrument.InstrChooserDialog;
import kz.peldarix.slim.ui.order.OrderHelper;
import kz.peldarix.slim.ui.utils.ConfigurableTable;
import kz.peldarix.slim.ui.utils.splits.StradeTable;
import kz.peldarix.slim.utils.Lang;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class FavoritesTable extends StradeTable implements MessageListener {
  public static final Logger log = Logger.getLogger(FavoritesTable.class);
  /**
   * Loaded once at class initialisation through the Resource cache; the name matches
   * Resource.DOWN_ARROW_WHITE.
   */
  public static final Icon downArrowIcon = Resource.getIcon("down_arrow_wt.png");
  /**
   * Working directory plus separator plus favorites.dat, fixed when the class is initialised.
   */
  private static final String FAVORITES_STORE = System.getProperty("user.dir") + File.separatorChar + "favorites.dat";
  private ConfigurableTable<InstrumentItem> table;
  /**
   * Copy-on-write so fireChartSelected iterates a snapshot, and a listener added meanwhile causes
   * no ConcurrentModificationException.
   */
  private List<ChartSelectionListener> listeners = new CopyOnWriteArrayList<ChartSelectionListener>();
  private InstrChooserDialog searchDialog = new InstrChooserDialog();
  /**
   * Favourite ids in insertion order, kept free of duplicates by addInstrument; this list, not the
   * table, is what gets saved, and it can hold ids that have no row yet.
   */
  private List<Integer> instrumentIds;

  public FavoritesTable(List<Integer> checkList) {
    // One column with 3 px side gaps; a fixed 20 px row for the header strip sits above a row that
    // grows to hold the table.
    super(new MigLayout("","3[grow, fill]3","4[20]4[grow, fill]4"));
    setBackground(Colors.TABLE_BACKGROUND);
    
    JPanel searchPanel = new JPanel(new MigLayout("","[]8[10]5[10]","3[20]3"));
    searchPanel.setBackground(Colors.TABLE_HEADER_BACKGROUND);
    JLabel  searchLbl = new JLabel("Выбор инструмента:");
    searchLbl.setFont(searchLbl.getFont().deriveFont(Font.BOLD));
    searchLbl.setForeground(Colors.TITLE_TEXT_COLOR);
    searchPanel.add(searchLbl);
    
    // Without a saved column choice the table shows five default columns: symbol, trade status,
    // best buy, best sell and last deal price.
    if (checkList == null)
      checkList =  Arrays.asList(new Integer[] {
            InstrumentItem.Column.SYMBOL.getValue(),
            InstrumentItem.Column.TRADESTATUS.getValue(),
            InstrumentItem.Column.BESTBUYPRICE.getValue(),
            InstrumentItem.Column.BESTSELLPRICE.getValue(),
            InstrumentItem.Column.LASTDEALPRICE.getValue()
          });
    
    table = new ConfigurableTable<InstrumentItem>(checkList) {
      
      @Override
      protected InstrumentItem getEmpty() {
        return InstrumentItem.getPrototype();
      }
    };    
    
    // A chosen instrument goes through addInstrument, which ignores ids already in the favourites.
    searchDialog.addListener(new InstrChooserDialog.Listener() {

      public void onInstrumentSelected(Markets.Instrument instr) {
        addInstrument(new InstrumentItem(instr));
      }
    });
    searchDialog.setBackColor(new Color(56,56,56));
    searchDialog.setUPBackColor(new Color(56,56,56));
    searchDialog.setTableGridColor(new Color(79,79,79));
    searchDialog.setScrollLineBorder(new Color(56,56,56), 2);
    
    final JLabel downBtn = new JLabel(downArrowIcon);
    downBtn.setToolTipText(Lang.getStr("tip_instrument_form"));
    downBtn.addMouseListener(new MouseAdapter() {
      // Toggles the chooser: opens it 120 px left of and 10 px above the computed screen point, or
      // hides it if it is showing.
      public void mouseReleased(MouseEvent e) {    
        Point pt = downBtn.getLocation();
        SwingUtilities.convertPointToScreen(pt, downBtn);
        if (!searchDialog.isShown()) {
          searchDialog.showMe(pt.x-120, pt.y - 10);
        } else {
          searchDialog.hideMe();
        }
      }

      public void mouseEntered(MouseEvent e) {
        ((JLabel) e.getSource()).setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      }

      public void mouseExited(MouseEvent e) {
        ((JLabel) e.getSource()).setCursor(Cursor.getDefaultCursor());
      }
    });
    searchPanel.add(downBtn,"wrap");
    
    JScrollPane scroll = new JScrollPane();
    scroll.setBackground(Color.black);
    scroll.setBorder(BorderFactory.createLineBorder(Colors.TABLE_GRID_COLOR, 2));
    scroll.setViewportView(table);
    scroll.getViewport().setBackground(Color.black);    
    scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    
    add(searchPanel,"wrap");
    add(scroll,"wrap");
    
    table.addMouseListener(new MouseAdapter() {

      public void mousePressed(final MouseEvent me) {
        // A right press first selects the row under the pointer, so the highlighted row is the one
        // the menu acts on; the view row is converted because sorting can reorder rows.
        if (me.getButton() == MouseEvent.BUTTON3) {
          int row = table.rowAtPoint(me.getPoint());
          int convertedRow = table.convertRowIndexToModel(row);
          InstrumentItem instr = table.getItem(convertedRow);
          table.getSelectionModel().setSelectionInterval(row, row);
          if (instr != null) {
            // The point is converted into this panel's coordinates because PopupMenu shows itself
            // relative to the panel, not the table.
            Point pt = SwingUtilities.convertPoint(me.getComponent(), me.getPoint(), FavoritesTable.this);
            new PopupMenu(FavoritesTable.this, instr).show(pt);
          }
        }
      }    

      @Override
      public void mouseClicked(MouseEvent e) {
        // A double left click charts the selected row; a middle click only clears the selection.
        if (e.getButton() == MouseEvent.BUTTON1) {
          if (e.getClickCount() > 1) {
            showChart();
          }
        } else if (e.getButton() == MouseEvent.BUTTON2) {
          table.clearSelection();
        }
      }

    });
    
    table.getHeader().addMouseListener(new MouseAdapter(){
      public void mouseClicked(MouseEvent e) {
        // A right click on the header opens the column configuration menu at the click position.
        if (e.getButton() == MouseEvent.BUTTON3) {
          table.showConfigMenu(table.getHeader(), e.getPoint().x, e.getPoint().y);
        }
      }
    });
    
    setBorder(BorderFactory.createEmptyBorder());
    setMinimumSize(new Dimension(150, 50));
    
    // A read failure is printed and, like a missing file, leaves an empty favourites list.
    try {
      this.instrumentIds = loadFavorites();
    } catch (IOException e1) {
      e1.printStackTrace();
    }
    
    if (instrumentIds == null)
      instrumentIds = new ArrayList<Integer>();
    
    // Registered last, after instrumentIds is set, because update handling reads that list.
    Strade.getInstance().addMessageListener(this);
  }

  /**
   * Context menu for one favourite row, shown with this panel as invoker.
   */
  protected class PopupMenu extends JPopupMenu{

    private Component parent;
    
    public PopupMenu(Container parent, final InstrumentItem instrumItem) {
        this.parent = parent;
        final Markets.Instrument instrum = instrumItem.getMessage();
        JMenuItem buy = new JMenuItem("Купить");
        JMenuItem sell = new JMenuItem("Продать");
        JMenuItem repo = new JMenuItem("Прямое репо");
        JMenuItem graph = new JMenuItem("График");
        JMenuItem delfromTable = new JMenuItem("Удалить из избранных");        
        add(buy);
        add(sell);
        // Direct repo appears only for non-iTrader sessions on instruments that allow it; its
        // listener below is attached anyway but cannot fire unless the item was added.
        if (!Strade.getInstance().isITrader() && instrum.getDirectRepoEnabled()) {
          add(repo);
        }
        add(graph);
        add(delfromTable);
        setMinimumSize(new Dimension(80, 50));
    
        buy.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            OrderHelper.showReularOrder(instrum, Markets.OrderDir.BUY);
          }
        });        
        
        sell.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            OrderHelper.showReularOrder(instrum, Markets.OrderDir.SELL);
          }
        });
    
        repo.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            OrderHelper.showDirectRepoOrder(instrum);
          }
        });
    
        graph.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            fireChartSelected(instrum);
          }
        });
        
        delfromTable.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            removeInstrument(instrumItem);
          }
        });
    }
    public void show(Point point) {
      show(parent, point.x, point.y);
    }
  }

  /**
   * Counts table rows, which can be fewer than the saved ids until updates fill them in.
   */
  @Override
  public int getRowsNum() {
    return table.getItemsSize();
  }
  
  /**
   * Does nothing if the id is already a favourite; otherwise adds the row, records the id and
   * reports the new row count to the StradeTable base.
   */
  public void addInstrument(InstrumentItem instr) {
    if (!instrumentIds.contains(instr.getId().intValue())) {
      table.getRowSorter().modelStructureChanged();
      table.addItem(instr);
      table.repaint();
      instrumentIds.add(instr.getId().intValue());
      fireRowNumChanged(getRowsNum());
    }
  }
  
  public void removeInstrument(InstrumentItem instr) {
    if (instrumentIds.contains(instr.getId().intValue())) {
      table.removeItem(instr);
      table.getRowSorter().modelStructureChanged();
      table.repaint();
      // remove by value, not by index
      instrumentIds.remove(Integer.valueOf(instr.getId().intValue()));
      fireRowNumChanged(getRowsNum());
    }
  }  

  @Override
  public JTable getTable() {
    return table;
  }
  
  @Override
  public int getTableHeight() {
    return table.getHeight();
  }
  
  @Override
  public boolean acceptMessage(Markets.ObjectType type) {
    return (type == Markets.ObjectType.INSTRUMENT);
  }
  
  @SuppressWarnings("unchecked")  
  @Override
  public void onObjectUpdateReceived(final Markets.ObjectType type, final Markets.ObjectAction action, Object mes) {
    final List<Markets.Instrument> instruments = (List<Markets.Instrument>)mes;    
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if (instruments != null) {
          for (Markets.Instrument instr : instruments) {
            // Updates for instruments that are not favourites are ignored.
            if (instrumentIds.contains((int)instr.getId())) {
              InstrumentItem item = table.getItemById(instr.getId());
              // DELETE removes the row but keeps the id, so the id is still saved and a later
              // non-delete update for it brings the row back.
              if (action == Markets.ObjectAction.DELETE) {
                if (item != null) {
                  table.removeItem(item);
                  fireRowNumChanged(getRowsNum());
                }
              } else {
                // A non-delete update for a favourite without a row creates the row, which is how
                // ids loaded at startup get rows; existing rows update in place.
                if (item == null) {
                  item = new InstrumentItem(instr);
                  table.addItem(item);
                  fireRowNumChanged(getRowsNum());
                } else {
                  item.update(instr);
                }
              }              
            }
          }
          // Sorter and model are notified once per batch, after all items are changed.
          table.getRowSorter().modelStructureChanged();
          table.fireTableDataChanged();
        }
      }
    });
  }
  
  public void addListener(ChartSelectionListener l) {
    listeners.add(l);
  }
  
  /**
   * Calls each listener synchronously, in registration order, on the caller's thread.
   */
  private void fireChartSelected(Markets.Instrument instr) {
    for (ChartSelectionListener l : listeners)
      l.onChartSelected(instr);
  }
  
  /**
   * This class never calls it itself; added or removed favourites persist only when a caller
   * invokes it, and the list is written as an Integer array.
   */
  public void saveInstruments() throws IOException {
    saveFavorites(
        instrumentIds.toArray(new Integer[0])        
    );
  }
  
  /**
   * Overwrites the file with a serialized Integer array; write errors propagate, while an error on
   * close is printed and swallowed, and closing also flushes the buffered stream.
   */
  private static void saveFavorites(Integer[] ids) throws IOException {
    ObjectOutputStream out = null;
    try {
      out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(FAVORITES_STORE)));
      out.writeObject(ids);
    } 
    finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }    
  }
  
  /**
   * Returns null when the file is missing or its class cannot be resolved; other read errors
   * propagate. The array is copied into an ArrayList because Arrays.asList is fixed-size, and add
   * or remove on it would throw UnsupportedOperationException.
   */
  private static List<Integer> loadFavorites() throws IOException {
    if (!new File(FAVORITES_STORE).exists())
      return null;
    ObjectInputStream in = null;
    try {
      in = new ObjectInputStream(new FileInputStream(FAVORITES_STORE));
      Integer[] instrs = (Integer[])in.readObject();
      return new ArrayList<Integer>( Arrays.asList(instrs));
    } catch (ClassNotFoundException ce) {
      ce.printStackTrace();
      return null;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }  
  
  /**
   * Charts the row at the selection lead, normally the one the double click landed on, after
   * converting from view order to model order.
   */
  private void showChart() {
    int row = table.getSelectionModel().getLeadSelectionIndex();
    int convertedRow = table.convertRowIndexToModel(row);
    InstrumentItem instr = table.getItem(convertedRow);
    fireChartSelected(instr.getMessage());
  }  
}
