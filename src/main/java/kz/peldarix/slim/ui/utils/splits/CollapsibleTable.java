/*
 * Wraps a table panel under a dark header bar that hides or shows it. A double-click on the
 * header, or a press on the [+]/[-] label, toggles the state. Collapsing removes the table, shows
 * its row count in the title and remembers its height. Expanding adds the table back and reports
 * that remembered height plus the header height. Listeners get the height the panel should now
 * take, and row-count changes from the table reach the title only while it is collapsed.
 */
package kz.peldarix.slim.ui.utils.splits;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;

import kz.peldarix.slim.resource.color.Colors;

import net.miginfocom.swing.MigLayout;

public class CollapsibleTable extends JPanel {
	
	/**
	 * The header row is fixed at this height by the "!" in its layout row, and the panel's minimum
	 * height is the same value.
	 */
	public final static int HEADER_HEIGHT = 17;
	public final static int TABLE_ROW_HEIGHT = 15;
	public final static int PREFERRED_ROW_NUM = 5;
	
	private final StradeTable stradeTable;
	private final String tableTitle;
	private boolean collapsed = false;
	private JLabel colExpLabel;
	private JLabel titleLabel;
	/**
	 * Table height plus 5, taken at each collapse. It stays 0 until the first collapse, so an
	 * expand before then reports header height + 5.
	 */
	private int oldHeight;
	/**
	 * Copy-on-write, so a listener may add listeners while an event is being fired without a
	 * ConcurrentModificationException.
	 */
	private List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	
	private JPanel header;
	
	public CollapsibleTable(String title, StradeTable table) {
		// One column with 5 px side insets. The first row (the header) is bottom-aligned, and the
		// second row (the table) fills and grows.
		super(new MigLayout("",	"5[fill, grow]5","0[bottom]2[top,fill, grow]0"));
		setBackground(Colors.PANEL_BACKGROUND);
		stradeTable = table;
		tableTitle = title;
		header = new JPanel(new MigLayout("",	"5[]5[]","0[ "+HEADER_HEIGHT+"!]0"));
		header.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		header.setBackground(new Color(55, 55, 55));
		header.addMouseListener(new MouseAdapter(){
			@Override
            public void mouseClicked(MouseEvent e) {
				// The header needs a double-click, while the label below toggles on a single
				// press.
				if(e.getClickCount() > 1) {
					if(!collapsed)
						collapse();
					else
						expand();
				}
			}
		});
		colExpLabel = createTitleLabel("[-]");
		colExpLabel.addMouseListener(new MouseAdapter(){
			@Override
            public void mousePressed(MouseEvent e) {
				if(!collapsed)
					collapse();
				else
					expand();
			}
		});
		titleLabel = createTitleLabel(title);
		header.add(titleLabel);
		header.add(colExpLabel);
		add(header, "wrap");
		
		table.addListener(new StradeTable.Listener(){
			public void onRowNumChanged(int newValue) {
				// While expanded, the title shows no count, so only the collapsed title is
				// refreshed.
				if(collapsed) {
					CollapsibleTable.this.titleLabel.setText(tableTitle+" ("+newValue+")");
					CollapsibleTable.this.repaint();
				}
			}
		});
		
		Dimension minimumSize = new Dimension(0, HEADER_HEIGHT);
		setMinimumSize(minimumSize);
		addComponentListener(new ComponentAdapter(){
			private boolean firstTime = true;
			@Override
            public void componentResized(ComponentEvent e) {
				// Runs once, on the first resize, once the header has a laid-out height. Preferred
				// height is the header plus at most 5 rows of 15 px. For example, 3 rows with a 17
				// px header gives 62, and 8 rows is capped to 17 + 75 = 92. Width is kept.
				if(firstTime) {
					int rows = Math.min(PREFERRED_ROW_NUM, stradeTable.getRowsNum());
					int height = header.getHeight() + rows * TABLE_ROW_HEIGHT;
					Dimension prefSize = new Dimension(getPreferredSize().width, height);
					setPreferredSize(prefSize);
					firstTime = false;
				}
			}
		});
		
		// Added last so the table lands in the second layout row, under the header.
		showTable();
	}

	public boolean isCollapsed() {
		return collapsed;
	}
	
	public int getRowsNum() {
		return stradeTable.getRowsNum();
	}
	
	public int getTableHeight() {
		return stradeTable.getTableHeight();
	}
	
	public JPanel getHeader() {
		return header;
	}

	public void collapse() {
		colExpLabel.setText("[+]");
		colExpLabel.setForeground(Colors.TITLE_TEXT_COLOR_PASSIVE);
		titleLabel.setText(tableTitle+" ("+stradeTable.getRowsNum()+")");
		titleLabel.setForeground(Colors.TITLE_TEXT_COLOR_PASSIVE);
		// Read before hideTable removes the table, while it still has its laid-out height.
		oldHeight = stradeTable.getHeight()+5;
		
		hideTable();
		
		// Only the header is left.
		int newHeight = header.getHeight();
		
		repaint();
		
		// Set before notifying, so listeners see isCollapsed() as true.
		collapsed = true;
		fireCollapsed(newHeight);
	}
	
	public void expand() {
		colExpLabel.setText("[-]");
		colExpLabel.setForeground(Colors.TITLE_TEXT_COLOR_ACTIVE);
		titleLabel.setText(tableTitle);
		titleLabel.setForeground(Colors.TITLE_TEXT_COLOR_ACTIVE);
		
		showTable();
		
		repaint();
		
		collapsed = false;
		// For example, a table 100 px high gives oldHeight 105, and with a 17 px header the
		// listeners get 105 + 17 + 5 = 127.
		fireExpanded(oldHeight+header.getHeight()+5);
	}
	
	private void hideTable() {
		remove(stradeTable);
	}
	
	private void showTable() {
		add(stradeTable);
	}
	
	private JLabel createTitleLabel(String title) {
		JLabel label = new JLabel(title);
		label.setForeground(Colors.TITLE_TEXT_COLOR);
		Font font = new Font("Sanserif", Font.BOLD, 12);
		label.setFont(font);
		return label;
	}
	
	private void fireCollapsed(int newHeight) {
		for (Listener l : listeners)
			l.onCollapsed(this, newHeight);
	}
	
	private void fireExpanded(int newHeight) {
		for (Listener l : listeners)
			l.onExpanded(this, newHeight);
	}
	
	public void addListener(Listener l) {
		listeners.add(l);
	}
	
	public StradeTable getTable() {
		return stradeTable;
	}

	public interface Listener {
		public void onExpanded(CollapsibleTable source, int newHeight);
		public void onCollapsed(CollapsibleTable source, int newHeight);
	}
}
