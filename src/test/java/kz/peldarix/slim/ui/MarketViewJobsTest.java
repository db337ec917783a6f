/*
 * Drives the main window with real mouse and key events from java.awt.Robot, so a display is
 * needed and the pointer must not be moved during the run. Each round brings the window to the
 * front, clicks the row whose first column holds "HSBK" until the table has focus and that row is
 * selected, then presses Ctrl with the form's letter. It then finds the opened frame by title and
 * checks the instrument label and the preselected direction in the form's combo box. A final round
 * clears the selection with a middle click and counts showing windows before and after Ctrl+S to
 * prove that nothing opened.
 */
package kz.peldarix.slim.ui;

import static kz.peldarix.slim.StradeFixture.await;
import static kz.peldarix.slim.StradeFixture.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Iterables;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import kz.peldarix.slim.StradeFixture;
import kz.peldarix.slim.ui.order.OrderHelper;

import org.junit.BeforeClass;
import org.junit.Test;

/** A click on a row of the short market view, then Ctrl+B, Ctrl+S or Ctrl+R opens that form for the row's instrument. */
public class MarketViewJobsTest {

    @BeforeClass
    public static void login() throws Exception {
        // One login serves every test in the class, through the shared fixture.
        StradeFixture.login("trader", "Trader1");
    }

    @Test
    public void aClickOnARowThenCtrlBSOrROpensItsFormForThatInstrument() throws Exception {
        // Rows arrive from the server after login, so the test waits until the short view holds
        // its 7 rows.
        await(() -> shortView().getRowCount() == 7);
        JTable table = shortView();
        Robot robot = new Robot();
        // Each triple gives the key letter, the title of the form that key must open, and the
        // direction the form's combo box must preselect.
        String[][] forms = {{"B", OrderHelper.LIMIT_ORDER_TITLE, "Покупка"}, {"S", OrderHelper.LIMIT_ORDER_TITLE, "Продажа"},
                {"R", OrderHelper.DIRECT_REPO_TITLE, "Покупка"}};
        for (String[] expected : forms) {
            // clicked until the click has focused the table (the exchange's message windows open over it)
            await(() -> {
                SwingUtilities.getWindowAncestor(table).toFront();
                int row = 0;
                // A linear scan for the row whose first cell reads "HSBK"; the symbol must be
                // present, because the loop has no end bound of its own.
                while (!"HSBK".equals(table.getValueAt(row, 0).toString())) {
                    row++;
                }
                Point at = table.getLocationOnScreen();
                Rectangle cell = table.getCellRect(row, 0, true);
                // The 5-pixel offset lands the pointer inside the cell, not on its border; screen
                // coordinates are the table's screen origin plus the cell's offset in the table.
                robot.mouseMove(at.x + cell.x + 5, at.y + cell.y + 5);
                robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
                robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
                robot.waitForIdle();
                // The await lambda repeats the click until both hold, because a window opened in
                // between may take the click or the focus.
                return table.isFocusOwner() && table.getSelectedRow() == row;
            });
            robot.keyPress(KeyEvent.VK_CONTROL);
            // For letters A to Z the KeyEvent virtual key codes equal the upper-case character
            // codes, so 'B' can be passed straight to keyPress.
            robot.keyPress(expected[0].charAt(0));
            robot.keyRelease(expected[0].charAt(0));
            robot.keyRelease(KeyEvent.VK_CONTROL);
            await(() -> form(expected[1]) != null);
            JFrame form = form(expected[1]);
            // The form must show the clicked row's symbol in one of its labels.
            assertTrue(find(form, JLabel.class).stream().anyMatch(l -> "HSBK".equals(l.getText())));
            assertTrue(find(form, JComboBox.class).stream().anyMatch(b -> expected[2].equals(b.getSelectedItem())));
            form.dispose();
        }
        // a middle click clears the selection: the keys then open nothing (one click, past the double click's interval)
        Thread.sleep(1000);
        SwingUtilities.getWindowAncestor(table).toFront();
        robot.waitForIdle();
        // This press happens where the pointer was last moved, which is on the clicked row's cell,
        // so it restores the table's focus.
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        await(table::isFocusOwner);
        // The number of showing windows before Ctrl+S; an equal count afterwards means the key
        // opened no form.
        long shown = Arrays.stream(Window.getWindows()).filter(Window::isShowing).count();
        robot.mousePress(InputEvent.BUTTON2_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON2_DOWN_MASK);
        robot.keyPress(KeyEvent.VK_CONTROL);
        robot.keyPress(KeyEvent.VK_S);
        robot.keyRelease(KeyEvent.VK_S);
        robot.keyRelease(KeyEvent.VK_CONTROL);
        robot.waitForIdle();
        // The extra sleep gives a form that might open late time to appear before windows are
        // counted again.
        Thread.sleep(500);
        assertEquals(shown, Arrays.stream(Window.getWindows()).filter(Window::isShowing).count());
    }

    /** The table of the market view shown in the main window (the full one is on a hidden tab). */
    private static JTable shortView() {
        // The main window can hold more than one MarketViewTable, so only the one currently
        // showing is used; its first JTable is the grid.
        Window main = Iterables.find(Arrays.asList(Window.getWindows()), w -> w instanceof MainForm && w.isShowing());
        return find(Iterables.find(find(main, MarketViewTable.class), MarketViewTable::isShowing), JTable.class).get(0);
    }

    /**
     * Matches a showing JFrame by exact title; Guava's Iterables.find throws
     * NoSuchElementException when nothing matches.
     */
    private static JFrame form(String title) {
        return (JFrame) Iterables.find(Arrays.asList(Window.getWindows()),
                w -> w instanceof JFrame && w.isShowing() && title.equals(((JFrame) w).getTitle()));
    }
}
