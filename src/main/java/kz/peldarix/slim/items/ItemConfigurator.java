/*
 * Maps between the positions of visible table columns and the item's actual column numbers. It
 * keeps a shown or hidden flag per actual column and a running count of shown ones. Example: with
 * 4 columns and only 0, 2 and 3 shown, getActualIndex(1) gives 2, getIndex(2) gives 2 (the shown
 * columns among 0..2), and getColumnCount gives 3.
 */
package kz.peldarix.slim.items;

import java.util.ArrayList;
import java.util.List;

public class ItemConfigurator {

	private List<Column> columns = new ArrayList<Column>();
	private int shownColumns=0;
	
	public ItemConfigurator(int actualColumns) {
		this(actualColumns, null);
	}
	
	/**
	 * A null list shows every column; otherwise only the listed column numbers start shown.
	 */
	public ItemConfigurator(int actualColumns, List<Integer> colsShown) {
		for (int colNum=0; colNum<actualColumns; colNum++) {
			Column column = new Column(colNum, colsShown == null || colsShown.contains(colNum));
			columns.add(column);
			if (column.isShown())
				shownColumns++;
		}
	}

	/**
	 * Walks the columns counting only shown ones; returns -1 when idx is not below the number of
	 * shown columns.
	 */
	public int getActualIndex(int idx) {
		int i = 0;
		for (Column col: columns) {
			if (col.isShown())
				if (i++ == idx) 
					return col.getIdx();
		}
		return -1;
	}
	
	public int getIndex(int idx) {
		int i=0;
		int j=0;
		
		for(i=0; i<=idx; i++) {
			Column column = columns.get(i);
			if (column.isShown()) j++;
		}
		return j;
	}
	
	public int getColumnCount() {
		return shownColumns;
	}

	/**
	 * Does nothing if the column already has the requested state, which keeps shownColumns
	 * accurate.
	 */
	public void show(int colNum, boolean show) {
		Column col=columns.get(colNum);
		if (col!=null && col.isShown()!=show){
			col.setShown(show);
			// Adjusts the shown count by one when the column's state changes.
			shownColumns+=show?1:-1;
		}
	}
	
	public boolean isShown(int i) {
		Column column = columns.get(i);
		return column != null && column.isShown();
	}
	
	private static class Column {
		private int idx; 
		private boolean shown=true;
		
		private Column(int idx, boolean shown) {
			this.idx = idx; 
			this.shown = shown;
		}

		public int getIdx() {
			return idx;
		}

		public boolean isShown() {
			return shown;
		}

		public void setShown(boolean shown) {
			this.shown = shown;
		}
		
		@Override
		public String toString() {
			return "Column [" + idx + "] " + (shown ? "shown" : "hidden");
		}
		
	}


}
