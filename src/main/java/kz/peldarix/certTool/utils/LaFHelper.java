package kz.peldarix.certTool.utils;

import javax.swing.UIManager;

import kz.peldarix.slim.resource.color.Colors;

/**
 * Look and feel of the windows: the system one, and the terminal's dark colours on top of it for
 * what its forms don't paint themselves (split panes, scroll panes, table headers).
 */
public class LaFHelper {

    public static void initSystemLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void initStradeLookAndFeel() {
        UIManager.put("SplitPane.background", Colors.PANEL_BACKGROUND);
        UIManager.put("SplitPaneDivider.draggingColor", Colors.WINDOW_BORDER);
        UIManager.put("ScrollPane.background", Colors.PANEL_BACKGROUND);
        UIManager.put("Viewport.background", Colors.TABLE_BACKGROUND);
        UIManager.put("TableHeader.background", Colors.TABLE_HEADER_BACKGROUND);
        UIManager.put("TableHeader.foreground", Colors.TABLE_HEADER_FOREGROUND);
    }
}
