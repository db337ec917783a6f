/*
 * A JTable base class whose columns come from an ItemConfigurator built from the subclass's empty
 * item, and whose rows are the viewed subset of all added items. Adding and removing items update
 * both lists. doFilter rebuilds the viewed list from all items through every registered filter.
 * The inner model maps view columns through the configurator, shifted by one when a leading "#"
 * column is shown. The popup menu toggles columns and must reinstall the shared renderer after
 * each structure change. One renderer formats each value by its type, then lets the row's item
 * adjust the cell.
 */
package kz.peldarix.slim.ui.utils;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import kz.peldarix.slim.items.ConfigurableItem;
import kz.peldarix.slim.items.Filter;
import kz.peldarix.slim.items.InstrumentItem;
import kz.peldarix.slim.items.ItemConfigurator;
import kz.peldarix.slim.items.PriceWithYield;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.resource.color.Colors;
import kz.peldarix.slim.utils.FormatUtil;
import kz.peldarix.slim.utils.system.DateTS;
import kz.peldarix.slim.utils.system.TimeTS;

public abstract class ConfigurableTable<T extends ConfigurableItem> extends JTable
{
  private List<T> items = new ArrayList<T>();
  /**
   * The model shows only this list, and getItem and getItems read it too, so callers see the
   * filtered rows rather than every added item.
   */
  private List<T> viewed = new ArrayList<T>();
  /**
   * A copy-on-write list lets filters be added or removed while FilterPredicate is iterating over
   * them.
   */
  private List<Filter<T>> filters = new CopyOnWriteArrayList<Filter<T>>();
  /**
   * Stays null when sorting is disabled, so setSorterComparator needs sorting to have been
   * enabled.
   */
  private TableRowSorter<TableModel> sorter;
  private TableModel model = new TableModel();
  protected ItemConfigurator configurator;
  protected Comparator<T> defaultComparator;
  private ConfigMenu configMenu;
  private DefaultTableCellRenderer cellRenderer;
  private JTableHeader header;
  /**
   * When true, a "#" column is placed first and every configured column moves one place to the
   * right.
   */
  protected boolean showRowNumbers = false;

  public ConfigurableTable()
  {
    this(null, false, true);
  }

  public ConfigurableTable(boolean showRowNumbers)
  {
    this(null, showRowNumbers, true);
  }

  public ConfigurableTable(List<Integer> checkLst)
  {
    this(checkLst, false, true);
  }

  public ConfigurableTable(List<Integer> checkLst, boolean showRowNumbers, boolean enableSorting)
  {
    // This runs inside the super constructor of any subclass, before the subclass's own fields are
    // initialised, so getEmpty must not depend on them.
    configurator = new ItemConfigurator(getEmpty().getColumnCount(), checkLst);
    this.showRowNumbers = showRowNumbers;
    model = new TableModel();
    // The model is installed before the sorter and the renderer, because both read their columns
    // from it.
    setModel(model);

    if (enableSorting)
    {
      sorter = new TableRowSorter<TableModel>(model);
      setRowSorter(sorter);
    }

    header = getTableHeader();
    header.removeAll();
    header.setBorder(null);
    header.setBackground(Colors.TABLE_HEADER_BACKGROUND);
    header.setForeground(Colors.TABLE_HEADER_FOREGROUND);
    ((DefaultTableCellRenderer) header.getDefaultRenderer()).setHorizontalAlignment(JLabel.CENTER);

    setBackground(Colors.TABLE_BACKGROUND);
    setForeground(Colors.TEXT_COLOR);
    setGridColor(Colors.TABLE_GRID_COLOR);
    setSelectionForeground(Colors.TABLE_SELECTION);
    setSelectionBackground(Colors.TABLE_SELECTION_BACKGROUND);
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    setFocusable(false);
    setFillsViewportHeight(true);

    // The renderer is kept in a field so the column menu can reinstall it after the columns are
    // rebuilt.
    cellRenderer = new CellRenderer();
    setCellRenderer(cellRenderer);
    // Built last, because each menu entry reads its checked state from the configurator.
    configMenu = new ConfigMenu();
  }

  /**
   * col is a model column index, counting the "#" column when it is shown.
   */
  public void setSorterComparator(int col, Comparator<T> comp) {
    sorter.setComparator(col, comp);
  }

  public JTableHeader getHeader()
  {
    return header;
  }

  public ItemConfigurator getConfigurator()
  {
    return configurator;
  }

  public void setDefaultComparator(Comparator<T> defaultComparator)
  {
    this.defaultComparator = defaultComparator;
  }


  public void showConfigMenu(JComponent c, int x, int y)
  {
    configMenu.show(c, x, y);
  }

  /**
   * The new item is added to the viewed list without being checked against the filters, so it
   * shows until the next doFilter. No model event is fired, so callers must call
   * fireTableDataChanged themselves.
   */
  public void addItem(T item)
  {
    item.setConfigurator(configurator);
    items.add(item);
    viewed.add(item);

    if (defaultComparator != null)
    {
      Collections.sort(items, defaultComparator);
      Collections.sort(viewed, defaultComparator);

    }
  }

  /**
   * An empty hook that subclasses may override.
   */
  public void updateItem(T item) {}

  /**
   * Removes the first occurrence from each list, then repaints through resizeAndRepaint rather
   * than by firing a model event.
   */
  public void removeItem(T item)
  {
    items.remove(item);
    viewed.remove(item);
    resizeAndRepaint();
  }

  public T getItem(int idx)
  {
    // idx indexes the viewed list, not all items; any index outside it returns null instead of
    // throwing.
    return idx >= 0 && idx < viewed.size() ? viewed.get(idx) : null;
  }

  public List<T> getItems()
  {
    // Returns the live list itself, so changes made by a caller alter the rows that are shown.
    return viewed;
  }

  public int getItemsSize()
  {
    return viewed.size();
  }

  public void fireTableDataChanged()
  {
    model.fireTableDataChanged();
  }

  public T getItemById(long id)
  {
    // Searches all items, whether or not they are filtered out. Items with a null id are skipped,
    // and the Long is unboxed for the comparison.
    for (T item : items)
    {
      Long itemId = item.getId();
      if (itemId != null && itemId == id)
        return item;
    }
    return null;
  }

  private void setCellRenderer(DefaultTableCellRenderer renderer)
  {
    // cols counts the "#" column as well, so that every view column gets the renderer.
    int cols = configurator.getColumnCount();
    if (showRowNumbers)
      cols++;

    for (int i = 0; i < cols; i++)
    {
      // Each column is looked up by its header title.
      getColumn(getColumnName(i)).setCellRenderer(renderer);
    }

    if (showRowNumbers)
    {
      DefaultTableColumnModel cm = (DefaultTableColumnModel)getColumnModel();
      TableColumn col = cm.getColumn(0);
      // With row numbers shown, column 0 is the "#" column and is given a narrow preferred width.
      col.setPreferredWidth(15);
    }
  }

  public void addFilter(Filter filter)
  {
    // Adding a filter does not refilter anything; doFilter must be called for it to take effect.
    filters.add(filter);
  }

  public void removeFilter(Filter filter)
  {
    filters.remove(filter);
  }

  /**
   * Matches InstrumentItem rows whose message type equals the given type; any other item never
   * matches.
   */
  private static class InstrItemByType<K extends ConfigurableItem> implements Predicate<K>
  {
    private Markets.InstrType type;

    private InstrItemByType(Markets.InstrType type)
    {
      this.type = type;
    }

    @Override
    public boolean apply(K i)
    {
        if (i instanceof InstrumentItem)
        {
            InstrumentItem item = (InstrumentItem) i;
            return item.getMessage().getType().equals(type);
        }
        else
          return false;
    }
  }

  /**
   * With no filters registered every item is viewed again.
   */
  public void doFilter()
  {
    // The result is a new list taken from all items in their current order. A list obtained
    // earlier from getItems is no longer the one shown.
    viewed = Lists.newArrayList(Iterables.filter(items, new FilterPredicate()));
    fireTableDataChanged();
  }

  //абстрактная пустая заготовка итема
  abstract protected T getEmpty();

  //внутренний класс - модель таблицы
  private class TableModel extends AbstractTableModel
  {
    @Override
    public int getColumnCount()
    {
      int num = configurator.getColumnCount();
      // One extra column when row numbers are shown. For example, 4 shown columns become 5.
      return showRowNumbers ? num + 1 : num;
    }

    @Override
    public String getColumnName(int col)
    {
      if (showRowNumbers && col == 0)
        return "#";

      // The view column is shifted past "#" and mapped to the item's actual column; a negative
      // result gives a null title. For example, with row numbers, view column 2 becomes shown
      // column 1.
      int actualCol = configurator.getActualIndex(showRowNumbers ? --col : col);
      return actualCol >= 0 ? getEmpty().getColumnTitle(actualCol) : null;
    }

    @Override
    public int getRowCount()
    {
      return viewed.size();
    }

    @Override
    public Object getValueAt(int row, int col)
    {
      // Numbering starts at 1 and is based on the model row, so under sorting each number travels
      // with its row.
      if (showRowNumbers && col == 0)
        return row + 1;

      T item = viewed.get(row);
      // The item receives the shown-column index, unmapped, unlike getColumnName and
      // getColumnClass.
      return item != null ? item.getValue(showRowNumbers ? --col : col) : null;
    }

    @Override
    public Class<?> getColumnClass(int col)
    {
      if (showRowNumbers && col == 0)
        return Integer.class;

      int actualCol = configurator.getActualIndex(showRowNumbers ? --col : col);
      return actualCol >= 0 ? getEmpty().getActualColumnClass(actualCol) : null;
    }
  }

  //класс менюшки
  private class ConfigMenu extends JPopupMenu implements ActionListener
  {
    public ConfigMenu()
    {
      T empty = getEmpty();
      // There is one checkbox for each actual column, shown or hidden, and its idx is that actual
      // column number.
      for (int colNum = 0; colNum < empty.getActualColumns(); colNum++)
      {
        String title = empty.getActualTitle(colNum);
        MenuItem item = new MenuItem(colNum, title);
        item.setState(configurator.isShown(colNum));
        item.addActionListener(this);
        add(item);
      }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      MenuItem item = (MenuItem) e.getSource();
      // The click has already unchecked the box, so hiding the last shown column is undone by
      // re-checking it and returning.
      if (configurator.getColumnCount() == 1 && !item.getState())
      {
        item.setState(true);
        return;
      }
      configurator.show(item.getIdx(), item.getState());
      // A structure change recreates the table's columns and drops their renderers, so
      // setCellRenderer must run after it.
      model.fireTableStructureChanged();
      setCellRenderer(cellRenderer);
    }

    //внутренний класс пункта
    private class MenuItem extends JCheckBoxMenuItem
    {
      private int idx;

      private MenuItem(int idx, String title)
      {
        super(title);
        this.idx = idx;
      }

      public int getIdx()
      {
        return idx;
      }
    }
  }

  /**
   * One instance paints every cell, so anything not set here stays from the previous cell. A null
   * value is painted empty, and it and the fallback branch keep the previous alignment.
   */
  private class CellRenderer extends DefaultTableCellRenderer
  {
    @Override
    public Component getTableCellRendererComponent(JTable tbl, Object value, boolean isSelected, boolean hasFocus, int row, int col)
    {
      if (value != null)
      {
        // Numbers and PriceWithYield values are right-aligned; dates, times and strings are
        // centred.
        if (value instanceof Number)
        {
          setText(FormatUtil.format((Number) value));
          setHorizontalAlignment(JLabel.RIGHT);
        }
        else if (value instanceof DateTS)
        {
          setText(FormatUtil.format((DateTS) value));
          setHorizontalAlignment(JLabel.CENTER);
        }
        else if (value instanceof TimeTS)
        {
          setText(FormatUtil.format((TimeTS) value));
          setHorizontalAlignment(JLabel.CENTER);
        }
        else if (value instanceof Date)
        {
          setText(FormatUtil.format((Date) value));
          setHorizontalAlignment(JLabel.CENTER);
        }
        else if (value instanceof String)
        {
          setText((String) value);
          setHorizontalAlignment(JLabel.CENTER);
        }
        else if (value instanceof PriceWithYield)
        {
          PriceWithYield py = (PriceWithYield)value;
          setText(py.toString());
          setHorizontalAlignment(JLabel.RIGHT);
        }
        else
          setText(value.toString());
      }
      else
        setText("");

      if (isSelected)
      {
        setBackground(tbl.getSelectionBackground());
        setForeground(tbl.getSelectionForeground());
      }
      else
      {
        setBackground(tbl.getBackground());
        setForeground(tbl.getForeground());
      }


      // The table's view row is converted to a model row, because getItem indexes the viewed list,
      // which is in model order.
      int convertedRow = convertRowIndexToModel(row);
      T item = getItem(convertedRow);
      if (item != null)
      {
        int c = showRowNumbers ? --col : col;
        // The "#" column becomes -1 here and is clamped to 0, so it is configured like the first
        // shown column.
        int actualCol = configurator.getActualIndex(c < 0 ? 0 : c);
        if (actualCol >= 0)
        {
          // This runs after the default text and colours are set, so the item can override them
          // for this cell.
          item.configureView(actualCol, this, isSelected);
        }
      }

      return this;
    }
  }

  private class FilterPredicate implements Predicate<T>
  {
    @Override
    public boolean apply(T t)
    {
      // Every filter must match; an empty filter list accepts every item.
      for (Filter<T> filter : filters)
      {
        if (!filter.matches(t))
          return false;
      }
      return true;
    }
  }
}
