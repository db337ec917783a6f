/*
 * Stacks CollapsibleTables vertically in nested vertical JSplitPanes. The first split holds tables
 * 1 and 2, and each later table gets a new split whose top is the previous outermost split and
 * whose bottom is the table. So `splits` runs from innermost to outermost, and only the outermost
 * split is a child of this panel. Collapse and expand events from the tables move dividers by
 * fixed pixel amounts. Header drags and divider drags both go through dragDivider, which passes
 * any movement beyond one split's limit outward. On the first resize, it resets preferred sizes
 * and then collapses empty tables and expands the rest.
 */
package kz.peldarix.slim.ui.utils.splits;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.plaf.SplitPaneUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import kz.peldarix.certTool.utils.LaFHelper;
import kz.peldarix.slim.resource.Resource;
import kz.peldarix.slim.resource.color.Colors;
import kz.peldarix.slim.utils.Lang;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class MultiSplit extends JPanel implements CollapsibleTable.Listener {
	
	private static final Logger log = Logger.getLogger(MultiSplit.class);
	
	/**
	 * For each k, splits.get(k) has components.get(k + 1) as its bottom. Only splits.get(0) has a
	 * table as its top.
	 */
	private List<JSplitPane> splits = new ArrayList<JSplitPane>();
	private List<JComponent> components = new ArrayList<JComponent>();	
	private MouseHandler mouseHandler = new MouseHandler();
	private MouseAdapter debugHandler = new DebugMouseHandler();
	
	/**
	 * True only while optimizeSplitHeights runs. Expands then place outer dividers relative to the
	 * next inner split instead of shifting them.
	 */
	boolean isoptimizing;
	
	public MultiSplit(int orientation) {
		super(new MigLayout("",	"0[grow,fill]0","5[grow,fill]5"));
		
		addComponentListener(new ComponentAdapter() {
			private boolean firstTime = true;
			@Override
			public void componentResized(ComponentEvent e) {
				// The first resize restores preferred sizes, then sets collapse state and divider
				// positions. Later resizes do nothing here.
				if(firstTime) {
					resizeAll();
					firstTime = false;
					optimizeSplitHeights();
				}
			}
		});
	}
	
	public void clearAll() {
		splits = new ArrayList<JSplitPane>();
		components = new ArrayList<JComponent>();
		removeAll();
	}
	
	public void addToSplit(CollapsibleTable comp) {
		JSplitPane split = null;
		
		// Three cases: the first table starts split 0 alone, the second fills that split's bottom,
		// and each later table wraps the whole stack in a new split.
		if(components.size() == 0) {
			JSplitPane newSplit = createSplitPane(JSplitPane.VERTICAL_SPLIT);
			newSplit.setTopComponent(comp);
			add(newSplit);
			splits.add(newSplit);
			components.add(comp);
		} else {
			// The outermost split is the panel's only child.
			Component last = getComponent(0);
			assert last instanceof JSplitPane;
			
			split = (JSplitPane) last;
			
			if(components.size() == 1) {
				//add on the first level
				split.setBottomComponent(comp);
				components.add(comp);
			} else {
				//add on the second layer
				remove(split);
				JSplitPane newSplit = createSplitPane(JSplitPane.VERTICAL_SPLIT);
				newSplit.setTopComponent(split);
				newSplit.setBottomComponent(comp);
				add(newSplit);
				split = newSplit;
				components.add(comp);
				splits.add(newSplit);
			}
		}
		
		JPanel header = comp.getHeader();
		// Null for the first table, whose header moves no divider. Otherwise it is the split whose
		// bottom is this table, so dragging its header moves that divider.
		final JSplitPane finalSplit = split;
		MouseAdapter handler = new MouseAdapter(){
			@Override
			public void mousePressed(MouseEvent e) {
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				header.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
			@Override
			public void mouseDragged(MouseEvent e) {
				header.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
				// The offset is the pointer's y within the header, not the distance moved since
				// the press. A pointer above the header top gives a negative value, which moves
				// only this divider up.
				if(finalSplit != null)
					dragDivider(finalSplit, e.getY());
			}
		};
		header.addMouseListener(handler);
		header.addMouseMotionListener(handler);
		// Collapse and expand events from the table arrive in onCollapsed and onExpanded.
		comp.addListener(this);
		
		revalidate();
	}
	
	public void onExpanded(CollapsibleTable source, int newHeight) {
		resizeComponent(source, newHeight, false);
	}
	
	public void onCollapsed(CollapsibleTable source, int newHeight) {
		resizeComponent(source, newHeight, true);
	}
	
	public void resizeAll() {
		// Walks from outermost to innermost. Only split 0 has tables on both sides, so only the
		// first two tables get their state checked here, but every split is reset to preferred
		// sizes.
		for(int i = splits.size() - 1; i >= 0; i--) {
			JSplitPane split = splits.get(i);
			if(split.getTopComponent() instanceof CollapsibleTable &&
			   split.getBottomComponent() instanceof CollapsibleTable) {
				revalidateCollapseState((CollapsibleTable)split.getTopComponent());
				revalidateCollapseState((CollapsibleTable)split.getBottomComponent());
			}
			split.resetToPreferredSizes();
		}
	}
	
	private void revalidateCollapseState(CollapsibleTable comp) {
		// An empty table is collapsed and any other is expanded. The call happens only when the
		// state differs, so no event fires when nothing changes.
		if(comp.getRowsNum() == 0) {
			if(!comp.isCollapsed())
				comp.collapse();
		} else {
			if(comp.isCollapsed())
				comp.expand();
		}
	}
	
	private void resizeComponent(CollapsibleTable comp, int newHeight, boolean collapse) {

		// Only the first table is ever a top component. Every other table is the bottom of exactly
		// one split, so the loop stops at the first match.
		for(JSplitPane split : splits) {
			
			if(split.getTopComponent() == comp) {
				if(collapse) {
					// Collapsing the top table pulls split 0's divider up to its minimum location
					// before the outer dividers are rearranged.
					split.setDividerLocation(split.getMinimumDividerLocation());
					revalidateAfterCollapse(split);
				} else {
					revalidateAfterExpand(split, true, isoptimizing);
				}
				break;
			} else if(split.getBottomComponent() == comp) {
				if(collapse) {
					revalidateAfterCollapse(split);
				} else {
					revalidateAfterExpand(split, false, isoptimizing);
				}
				break;
			}
		}
		
	}
	
	public int getCountUpperSplit(JSplitPane split) {

		// Gives -1 for the innermost split and -2 for a split not in the list.
		return splits.indexOf(split)- 1;
	}
	
	public void optimizeSplitHeights() {
		isoptimizing = true;
		CollapsibleTable colTab;
		
		for(JSplitPane sp : splits) {
			
			// Split 0 has both of its tables set here. Every other split has a nested split as its
			// top, so only its bottom table is handled.
			if(splits.indexOf(sp) == 0) {
				
				//*******topPane***********
				colTab = (CollapsibleTable)sp.getTopComponent();
				// Unlike revalidateCollapseState, collapse and expand are called even when the
				// state already matches, so each one fires its listeners and moves dividers.
				if(colTab.getRowsNum() == 0) 
					colTab.collapse();
				else 
					colTab.expand();
				
				//*********bottompane*********
				colTab = (CollapsibleTable)sp.getBottomComponent();
				if(colTab.getRowsNum() == 0) 
					colTab.collapse();
				else 
					colTab.expand();
			}else 
				colTab = (CollapsibleTable)sp.getBottomComponent();
			
			if(colTab.getRowsNum() == 0)
				colTab.collapse();
			else {
				colTab.expand();
			}
		}
		isoptimizing = false;

	}
	
	private void revalidateAfterExpand(JSplitPane jsplit, boolean top, boolean optimize) {
		CollapsibleTable clt = null;
		
		if(top)
			clt = (CollapsibleTable)jsplit.getTopComponent();
		else
			clt = (CollapsibleTable)jsplit.getBottomComponent();
		
		int i = splits.indexOf(jsplit);
		int rows = clt.getRowsNum();
		
		// Height is 22 px per row, or 40 when empty. It is then clamped: 1 row gives 22, which
		// becomes 60; 2 rows gives 44; 7 rows gives 154; 8 rows gives 176, which becomes 160.
		int height = rows != 0 ? rows*22 : 40;
		//check for extremes
		if(height < 40) 
			height = 60;
		else if(height > 170)
			height = 160;
		
		// A top table moves its own split's divider. A bottom table's divider sits above it, so
		// the work starts at the next split outward, and every outer split is pushed down in turn.
		for(int k = top ? i : i+1; k < splits.size(); k++) {
				JSplitPane spl = splits.get(k);
			
			// The divider grows by the height, capped at 170. For example, 17 + 60 = 77.
			if(top && k == i)
				if(spl.getDividerLocation() + height > 170) 
					spl.setDividerLocation(170);
				else
					spl.setDividerLocation(spl.getDividerLocation() + height);
			else 
				if(optimize)
					spl.setDividerLocation(getUpperSplit(spl).getDividerLocation()+height + 30);
				else spl.setDividerLocation(spl.getDividerLocation()+height + 30);
			
			// Reinstalling the look-and-feel UI can replace the divider. updateSplitPane must
			// follow to restyle it and reattach mouseHandler.
			spl.setUI((SplitPaneUI)UIManager.getUI(spl));
			updateSplitPane(spl);
			spl.revalidate();
		}
	}
	
	private void revalidateAfterCollapse(JSplitPane jsplit) {
	
		boolean isUpCol;
		int index;
		CollapsibleTable clt;
		int oldLocation = 0;

		for(JSplitPane spl : splits) {
			index = splits.indexOf(jsplit);
			isUpCol = isUpperSplitCollapsed(spl);
			// Splits at or inside the collapsed one keep their dividers. Each outer split is
			// placed from the divider of the split just inside it.
			oldLocation = splits.indexOf(spl) > index ? getUpperSplit(spl).getDividerLocation(): 0;
			// If the table just above this split's bottom is collapsed, the divider sits 25 px
			// below the inner divider.
			if(splits.indexOf(spl) > index && isUpCol)
				if(spl == splits.get(index)) 
					continue;
				else 
					spl.setDividerLocation(getUpperSplit(spl).getDividerLocation()+25);
			else if(splits.indexOf(spl) > index && !isUpCol) {
				clt = (CollapsibleTable)spl.getBottomComponent();
				int rows = clt.getRowsNum();
				// Otherwise the divider is sized by this split's own rows: 85 px when empty, rows
				// × 20 + 25 up to 9 rows, and 195 beyond that. For example, 4 rows with the inner
				// divider at 100 gives 205.
				if(rows == 0)
					spl.setDividerLocation(oldLocation+85);
				else if(rows <= 9)
					spl.setDividerLocation(oldLocation+rows*20+25);
				else 
					spl.setDividerLocation(oldLocation+195);
			}	
		}
	}
	
	public boolean isCollapsed(JSplitPane jsplit){
		// Reads only the bottom table, which is the table directly under this split's divider.
		CollapsibleTable colTable = (CollapsibleTable)jsplit.getBottomComponent();
		
		return colTable.isCollapsed();
	}

	
	public JSplitPane getUpperSplit(JSplitPane split) {
		int index = splits.indexOf(split);
		
		// The innermost split returns itself, so isUpperSplitCollapsed on split 0 checks split 0's
		// own bottom table.
		if(index != 0) {
			return splits.get(index-1);
		}
		return split;
	}
	
	public JSplitPane getLowerSplit(JSplitPane split) {
		int index = splits.indexOf(split);
		
		// The outermost split likewise returns itself.
		if(index != splits.size()-1) {
			return splits.get(index+1);
		}
		return split;
	}
	
	public boolean isUpperSplitCollapsed(JSplitPane split) {	
		JSplitPane upsplit = getUpperSplit(split);
		return isCollapsed(upsplit);
	}
	
	public JSplitPane createSplitPane(int orientation) {
		JSplitPane split = new JSplitPane(orientation);
		split.setBorder(null);
		split.setDividerSize(5);
		updateSplitPane(split);
		// Resize weight 0 gives all extra space to the bottom component.
		split.setResizeWeight(0);
		split.setPreferredSize(new Dimension(100, 100));
		return split;
	}
	
	public void updateSplitPane(JSplitPane split) {
		/* only a Basic split pane UI exposes a divider to customize */
		if(!(split.getUI() instanceof BasicSplitPaneUI)) {
			return;
		}
		
		BasicSplitPaneDivider divider = ((BasicSplitPaneUI)split.getUI()).getDivider();
		if(divider != null) {
			divider.setBorder(null);
			divider.setBackground(Colors.PANEL_BACKGROUND);
			// Removes only the first mouse listener the divider has, then routes press, release
			// and drag events to mouseHandler.
			if(divider.getMouseListeners().length > 0)
				divider.removeMouseListener(divider.getMouseListeners()[0]);
			
			divider.addMouseListener(mouseHandler);		
			divider.addMouseMotionListener(mouseHandler);
			
			split.addMouseListener(debugHandler);
			split.setBorder(null);
		}
	}
	
	private void dragDivider(JSplitPane from, int offset) {
		// A downward move starts at `from` and goes outward. Each split takes what fits before its
		// maximum, and the rest carries on. For example, with `from` at 100 and max 150, an offset
		// of 80 sets it to 150 and carries 30 to the next split (200 becomes 230). An upward move
		// or zero changes only `from`, clamped to its minimum.
		if(offset > 0) {
			boolean found = false;
			for(JSplitPane split : splits) {
				if(split == from)
					found = true;
				if(!found)
					continue;
				if(split.getDividerLocation() + offset > split.getMaximumDividerLocation()) {
					offset -= split.getMaximumDividerLocation() - split.getDividerLocation();
					split.setDividerLocation(split.getMaximumDividerLocation());
				} else {
					split.setDividerLocation(split.getDividerLocation() + offset);
					return;
				}
			}
		} else {
			if(from.getDividerLocation() + offset < from.getMinimumDividerLocation())
				from.setDividerLocation(from.getMinimumDividerLocation());
			else
				from.setDividerLocation(from.getDividerLocation() + offset);
		}
	}
	
	/**
	 * Follows one press on a divider. exitedY records where the pointer left that divider while
	 * pressed, and drag offsets are measured from it. Until then exitedY is 0, so the offset is
	 * the pointer's y within the divider.
	 */
	private class MouseHandler extends MouseAdapter {
		
		private JSplitPane pressedSplit;
		private boolean mousePressed;
		private int exitedY;
		
		public MouseHandler() {}
		
		public void mousePressed(MouseEvent e) {
			JSplitPane split = getSplit(e);
			mousePressed = true;
			exitedY = 0;
			pressedSplit = split;
		}
		public void mouseReleased(MouseEvent e) {
			mousePressed = false;
			pressedSplit = null;
		}
		public void mouseExited(MouseEvent e) {
			if(mousePressed) {
				JSplitPane split = getSplit(e);
				if(split == pressedSplit)
					exitedY = e.getY();
			}
		}
		public void mouseDragged(MouseEvent e) {
			JSplitPane split = getSplit(e);
			int offset = e.getPoint().y - exitedY;
			dragDivider(split, offset);
		}
		
		private JSplitPane getSplit(MouseEvent e) {
			if(e.getSource() instanceof BasicSplitPaneDivider) {
				BasicSplitPaneDivider divider = (BasicSplitPaneDivider)e.getSource();
				return (JSplitPane)divider.getParent();
			}
			return null;
		}
	}
	
	/**
	 * A right-button press outlines the split and its divider in red. Release restores the borders
	 * saved at that press.
	 */
	private class DebugMouseHandler extends MouseAdapter {
		
		private boolean highlighted = false;
		private Border oldBorder;			
		private Border oldDivBorder;	
		
		public DebugMouseHandler() {}
		
		public void mousePressed(MouseEvent e) {
			JSplitPane split = getSplitPane(e);
			BasicSplitPaneDivider divider = ((BasicSplitPaneUI)split.getUI()).getDivider();
			if(e.getButton() == MouseEvent.BUTTON3) {
				this.oldBorder = split.getBorder();
				split.setBorder(BorderFactory.createLineBorder(Color.red));
				if(divider != null) {
					this.oldDivBorder = divider.getBorder();
					divider.setBorder(BorderFactory.createLineBorder(Color.red));
				}
				this.highlighted = true;
			}
		}
		public void mouseReleased(MouseEvent e) {
			if(this.highlighted) {
				JSplitPane split = getSplitPane(e);
				BasicSplitPaneDivider divider = ((BasicSplitPaneUI)split.getUI()).getDivider();
				split.setBorder(this.oldBorder);
				if(divider != null)
					divider.setBorder(this.oldDivBorder);
			}
		}
		
		/**
		 * The event source is either the split itself, a direct child of it, or a grandchild.
		 */
		private JSplitPane getSplitPane(MouseEvent e) {
			if(e.getSource() instanceof JSplitPane)
				return (JSplitPane)e.getSource();
			
			JSplitPane split;
			if(((JComponent)e.getSource()).getParent() instanceof JSplitPane)
				split = (JSplitPane)((JComponent)e.getSource()).getParent();
			else
				split = (JSplitPane)((JComponent)e.getSource()).getParent().getParent();
			return split;
		}
	}
	
	/**
	 * Applies the system look and feel and then the app's own, and shows a fixed-size frame with
	 * an empty MultiSplit. Closing the window exits the JVM.
	 */
	public static void main(String args[]) {
        try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		LaFHelper.initStradeLookAndFeel();
		

        JFrame frame = new JFrame(Lang.getInstance().getString("prog_name"));
        frame.setIconImage(((ImageIcon)Resource.getIcon("strade_icon.png")).getImage());
        MultiSplit multiSplit = new MultiSplit(JSplitPane.HORIZONTAL_SPLIT);
        frame.setMinimumSize(new Dimension(300, 400));
        frame.setResizable(false);
		frame.add(multiSplit, BorderLayout.CENTER);
		
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.setVisible(true);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }         
        });
	}
}
