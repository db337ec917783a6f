/*
 * Undecorated popup that lets the user tick instrument types in a two-column table: a checkbox
 * bound to each type's selected flag, and the type's localized name. Ticking a box updates the
 * InstrType in place and passes the whole list to every registered listener. The popup hides and
 * disposes itself as soon as it loses focus, so clicking elsewhere closes it.
 */
package kz.peldarix.slim.ui;

import java.awt.Color;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import kz.peldarix.slim.items.InstrType;
import kz.peldarix.slim.resource.color.Colors;
import kz.peldarix.slim.utils.Lang;

import net.miginfocom.swing.MigLayout;

public class InstrTypeChooserDialog extends JDialog {
	
	public static final int WIN_WIDTH = 110;
	public static final int WIN_HEIGHT = 90;
	
	private boolean initialized = false;
	/**
	 * Tracks visibility through showMe and hideMe, for callers that check isShown().
	 */
	private boolean shown = false;
	
	private List<SelectionListener> listeners = new ArrayList<>();

	
	public InstrTypeChooserDialog(List<InstrType> types) {
		setUndecorated(true);
        setLayout(new MigLayout("", "5[center, grow, fill]5", "5[]5"));
        getContentPane().setBackground(Colors.TABLE_HEADER_FOREGROUND);
		
		// The model keeps a reference to the list it is given, so the selected flags change on the
		// caller's own InstrType objects.
		TableModel model = new TableModel(types);
		JTable table = new JTable(model);
		table.setBackground(Colors.TABLE_HEADER_FOREGROUND);
		table.setGridColor(Colors.TABLE_HEADER_FOREGROUND);
		table.setForeground(Color.WHITE);
		table.setSelectionForeground(Color.WHITE);
		table.setSelectionBackground(Colors.TABLE_HEADER_FOREGROUND);
	    // With no header, the table shows only rows, and the popup's fixed height limits how many
	    // are visible.
	    table.setTableHeader(null);
	    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    table.setColumnSelectionAllowed(false);
	    table.setFocusable(true);

	    int first = 25;
	    table.getColumnModel().getColumn(0).setPreferredWidth(first);
	    // The name column gets 110 - 25 - 10 = 75 pixels; the 10 covers the layout's 5-pixel inset
	    // on each side.
	    table.getColumnModel().getColumn(1).setPreferredWidth(WIN_WIDTH - first - 10);
	    getContentPane().add(table);
	    
		// Losing focus, for example when the user clicks outside, is the popup's only built-in way
		// to close.
		addWindowFocusListener(new WindowFocusListener() {
			@Override
			public void windowLostFocus(WindowEvent e) {
				hideMe();
			}

			@Override
			public void windowGainedFocus(WindowEvent e) {
			}
	    });
	}
	
	
	public void showMe(int x, int y) {
		// Subtracting WIN_WIDTH puts the popup's right edge at x, so it opens to the left of the
		// point given.
		setBounds(x - WIN_WIDTH, y, WIN_WIDTH, WIN_HEIGHT);
		if (!initialized) {
			initialized = true;
		}
		setVisible(true);
		shown = true;
	}
	

	public void hideMe() {
		setVisible(false);
		// Disposing frees the native window. A later showMe makes it visible again with the same
		// table and listeners.
		dispose();
		shown = false;
	}
	
	
	public boolean isShown() {
		return shown;
	}


	// =========================================================================
	// Selection listener
	
	public static interface SelectionListener {
		void onTypesChanged(List<InstrType> types);
	}
	
	
	public void addListener(SelectionListener l) {
		listeners.add(l);
	}
	

	/**
	 * Listeners get the full list, not only the changed item, and must read each item's selected
	 * flag themselves.
	 */
	private void fireTypesSelected(final List<InstrType> types) {
		for (SelectionListener l : listeners) {
			l.onTypesChanged(types);
		}
	}
	
	
	// =========================================================================
	// TableModel
	
	private class TableModel extends AbstractTableModel {
		private List<InstrType> types;

		private TableModel(List<InstrType> types) {
			this.types = types;
		}

	    public String getColumnName(int col) {
	    	if (col == 0) return Lang.getInstance().getString("symbol");
	    	return Lang.getInstance().getString("name_ru");
	    }

	    public int getRowCount() { return types.size(); }
	    
	    public int getColumnCount() { return 2; }
	    
	    public Object getValueAt(int row, int col) {
	    	InstrType item = types.get(row);
	    	if (item != null) {
	    		if (col == 0) {
	    			return item.isSelected();
	    		} else {
	    			// The type's name, lowercased, is used as the key into Lang. For example, a
	    			// type whose toString is "BOND" is looked up under "bond".
	    			return Lang.getInstance().getString(item.getType().toString().toLowerCase());
	    		}
	    	}
	    	return null;
	    }
	    
	    /**
	     * Declaring Boolean for column 0 makes JTable draw and edit that column as a checkbox.
	     */
	    public Class<?> getColumnClass(int col) {
	      if (col == 0) {
	        return Boolean.class ;
	      } else return String.class;
	    }
	    
	    public boolean isCellEditable(int row, int col) {
	      return (col == 0) ;
	    }
	    
	    public void setValueAt(Object val, int row, int col) {
	    		    	
    			if (col == 0) {
    				InstrType item = types.get(row);
    				if (item != null) {
    					// JTable's checkbox editor supplies a Boolean here. Each toggle notifies
    					// the listeners straight away.
    					item.setSelected((Boolean)val);
    					fireTypesSelected(types);
    				}
    			}
	    }
	}
}
