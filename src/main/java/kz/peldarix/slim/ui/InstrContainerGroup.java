/*
 * Holds a fixed grid of instrument forms and lays out only part of it, letting instruments be
 * placed into the next free visible slot. The constructor creates all maxRows x maxCols forms
 * once. rebuild() then adds the top-left rows x cols block to a MigLayout panel, and
 * initDimensions() sizes each visible form from the panel's current size. In the WINDOW view, a
 * grid icon opens a GridSelector whose choice goes through changeSizes(). That call lays out the
 * block again and resizes it.
 */
package kz.peldarix.slim.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import kz.peldarix.certTool.utils.LaFHelper;
import kz.peldarix.slim.Strade;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.resource.Resource;
import kz.peldarix.slim.resource.color.Colors;
import kz.peldarix.slim.ui.grid.GridSelector;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;
import org.jfree.ui.RefineryUtilities;

/**
 * Class contains and groups instrument containers in specified grid size.
 * Grid of instrument forms; the group always holds maxRows x maxCols forms but lays out only
 * the top-left rows x cols block.
 */
public class InstrContainerGroup extends JPanel {
	public static final Logger log = Logger.getLogger(InstrContainerGroup.class);
	
	public static final int HOR_PADDING = 5;
	public static final int VER_PADDING = 5;
	
	public static final int DEFAULT_ROWS = 2;
	public static final int DEFAULT_COLS = 2;
	
	static final int MAX_ROWS = 3;
	static final int MAX_COLS = 3;

	private int itemWidth;
	private int itemHeight;
	/**
	 * Fixed at construction: the dimensions of the containers array and the upper limit for rows
	 * and cols.
	 */
	private int maxRows;
	private int maxCols;
	/**
	 * Size of the visible block; rebuild, initDimensions and getNextEmptyContainer loop only over
	 * these.
	 */
	private int rows;
	private int cols;
	
	private ViewType viewType;
	
	private InstrContainerForm[][] containers;


	public InstrContainerGroup() {
		this(ViewType.GROUP, MAX_ROWS, MAX_COLS);
	}
	
	public InstrContainerGroup(ViewType viewType, int maxRows, int maxCols) {
		// Puts a 5-pixel gap on each side of the grid; every cell grows and fills its share of the
		// space.
		super(new MigLayout("", HOR_PADDING + "[grow, fill]" + HOR_PADDING, VER_PADDING + "[grow, fill]" + VER_PADDING));
		this.viewType = viewType;
		setBackground(Colors.PANEL_BACKGROUND);
		
		containers = new InstrContainerForm[maxRows][maxCols];
		this.maxRows = maxRows;
		this.maxCols = maxCols;

		// Starts with a 2 x 2 block, clamped to the maximum. For example, maxRows 1 gives rows 1.
		this.rows = Math.min(DEFAULT_ROWS, maxRows);
		this.cols = Math.min(DEFAULT_COLS, maxCols);

		// Every form is created here and reused by each rebuild, so a form hidden by shrinking the
		// grid keeps its instrument and shows it again when the grid grows.
		for (int i = 0; i < maxRows; i++) {
			for (int j = 0; j < maxCols; j++) {
				InstrContainerForm form = new InstrContainerForm();
				containers[i][j] = form;
			}
		}
		
		// Each resize recomputes the per-form size from the new panel size, so the forms share the
		// space evenly.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				initDimensions();
				repaint();
			}
		});
		
		rebuild();
	}

	
	public ViewType getViewType() {
		return viewType;
	}

	
	public int getRows() {
		return rows;
	}

	
	public int getCols() {
		return cols;
	}

	
	public int getMaxRows() {
		return maxRows;
	}

	
	public int getMaxCols() {
		return maxCols;
	}

	
	public InstrContainerForm[][] getContainers() {
		return containers;
	}


	private void rebuild() {
		// Clears the old layout first; without this each rebuild would append the forms again
		// after the previous ones.
		removeAll();
		
		if (viewType == ViewType.WINDOW) {
			// A new selector is made on each rebuild, bounded by this group's maximum grid size. A
			// choice applies the size and hides the popup.
			final GridSelector selector = new GridSelector(maxRows, maxCols);
			selector.addListener(new GridSelector.Listener() {
				@Override
				public void onGridSelected(int rows, int cols) {
					changeSizes(rows, cols);
					selector.setVisible(false);
				}
			});

			JLabel gridBtn = new JLabel(Resource.getIcon("grid.png"));
			gridBtn.setPreferredSize(new Dimension(20, 20));
			gridBtn.setMaximumSize(new Dimension(20, 20));
			gridBtn.setToolTipText("Изменение размеров сетки");
			gridBtn.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					Point pt = e.getPoint();
					SwingUtilities.convertPointToScreen(pt, (JLabel)e.getSource());
					// The click point is converted to screen coordinates so the popup opens with
					// its right edge at the pointer.
					selector.showMe(pt.x - selector.getWidth(), pt.y);
				}


				@Override
				public void mouseEntered(MouseEvent e) {
					((JLabel)e.getSource()).setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				}


				@Override
				public void mouseExited(MouseEvent e) {
					((JLabel)e.getSource()).setCursor(Cursor.getDefaultCursor());
				}
			});

			
			JPanel btnPanel = new JPanel(new MigLayout("", "0[grow,fill]0[right]15", "3[]1"));
			btnPanel.setBackground(getBackground());
			btnPanel.add(new JLabel());
			btnPanel.add(gridBtn);
			add(btnPanel, "north");
		}
		
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				InstrContainerForm form = containers[i][j];
				form.setShown(true);
				// "wrap" after the last column starts the next row. For example, with cols 3 the
				// forms at j = 0 and j = 1 stay on one row and j = 2 ends it.
				add(form, (j == cols-1) ? "wrap" : "");
			}
		}
	}
	
	
	private void initDimensions() {
		int width = getWidth();
		// For example, width 600 and cols 2 give 600 / 2 - 5 = 295. A zero width keeps the
		// previous value.
		if (width > 0) itemWidth = width / cols - HOR_PADDING; 
		
		int height = getHeight();
		if (height > 0) itemHeight = height / rows - VER_PADDING; 
	
		// Until the panel has a positive size in both directions, the forms keep their current
		// preferred sizes.
		if (itemWidth > 0 && itemHeight > 0) {
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					InstrContainerForm form = containers[i][j];
					Dimension size = new Dimension(itemWidth, itemHeight);
					form.setPreferredSize(size); 
					form.setMaximumSize(size); 
					form.revalidate();
					form.repaint();								
				}
			}
		}
	}
	
	
	public void changeSizes(int rows, int cols) {
		// A zero in either dimension is ignored and leaves the layout as it is.
		if (rows == 0 || cols == 0) return;
		// Callers must keep rows at most maxRows and cols at most maxCols, because rebuild indexes
		// containers directly with them.
		this.rows = rows;
		this.cols = cols;
		rebuild();
		initDimensions();
		revalidate(); 
		repaint(); 
	}
	
	
	public void addNextChart(Markets.Instrument instr) {
		// When every visible form already holds an instrument, the instrument is not placed
		// anywhere.
		InstrContainerForm cont = getNextEmptyContainer();
		if (cont != null) {
			cont.installInstrument(instr);
		}
	}

	
	/**
	 * Scans row by row, so with a 2 x 2 grid the order is [0][0], [0][1], [1][0], [1][1].
	 */
	private InstrContainerForm getNextEmptyContainer() {
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				InstrContainerForm form = containers[i][j];
				if (form.isShown() && form.isEmpty()) return form;
			}
		}
		return null;
	}
	
	
	public void showInNewWindow() {
        //Set the System Look and Feel
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
        catch (Exception e) { e.printStackTrace(); }

        LaFHelper.initStradeLookAndFeel();
        
        final JFrame frame = new JFrame();
        frame.setIconImage(((ImageIcon) Resource.getIcon("strade_icon.png")).getImage());
        frame.setTitle("Навигатор инструмента");
        frame.getRootPane().setOpaque(true);
        frame.getRootPane().setBackground(Color.WHITE);
        frame.setPreferredSize(new Dimension(650, 450)); 
        frame.getContentPane().setLayout(new MigLayout("", "fill, grow", "fill, grow, center"));        
        frame.getContentPane().setBackground(Colors.CONTAINER_BACK);
        // Closing the window disposes it, and the forms in it take no more messages.
        Strade.getInstance().removeMessageListenersOnClose(frame);
        
        // The new window gets its own WINDOW-view group with the same maximum size. Its forms are
        // new and empty, not shared with this group.
        InstrContainerGroup newGroup = new InstrContainerGroup(ViewType.WINDOW, maxRows, maxCols);
        frame.getContentPane().add(newGroup);

        frame.setLocationRelativeTo(null);
        // pack() uses the 650 x 450 preferred size. The frame is centred again after it is shown,
        // because setLocationRelativeTo ran before packing, when the frame had no size yet.
        frame.pack(); 
        frame.setVisible(true);
        RefineryUtilities.centerFrameOnScreen(frame);
	}
	
}
