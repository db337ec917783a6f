/*
 * Abstract panel for tables shown inside a CollapsibleTable. Subclasses report their row count and
 * table height, and call fireRowNumChanged when rows change so listeners such as the collapsed
 * title can update.
 */
package kz.peldarix.slim.ui.utils.splits;

import java.awt.LayoutManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;
import javax.swing.JTable;

public abstract class StradeTable extends JPanel {
	
	private List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	
	protected StradeTable() {
	}

	public abstract int getRowsNum();
	
	public abstract int getTableHeight();
	
	public abstract JTable getTable();
	
	protected StradeTable(LayoutManager layout) {
		super(layout);
	}
	
	public void addListener(Listener l) {
		listeners.add(l);
	}
	
	/**
	 * Uses a copy-on-write list, so listeners added during a notification do not disturb the loop.
	 */
	protected void fireRowNumChanged(int newValue) {
		for (Listener l : listeners)
			l.onRowNumChanged(newValue);
	}

	public interface Listener {
		public void onRowNumChanged(int newValue);
	}
}
