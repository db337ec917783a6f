/*
 * Shows auto-repo info records in a configurable Swing table that is sorted by default on each
 * record's open date. addInfos seeds the rows, and AUTO_REPO_INFO updates keep them current.
 * Updates are applied by id on the Swing event thread: DELETE removes a known row, any other
 * action adds or updates one, and one refresh follows each batch. Mouse listeners on the table and
 * its header handle row selection, clearing the selection, and the column configuration menu. It
 * extends JPanel directly and reports no row-count changes.
 */
package kz.peldarix.slim.ui.account;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import kz.peldarix.slim.Strade;
import kz.peldarix.slim.core.MessageListener;
import kz.peldarix.slim.items.AutoRepoInfoItem;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.ui.utils.ConfigurableTable;
import kz.peldarix.slim.utils.system.DateTS;

import org.apache.log4j.Logger;

public class RepoInfoTable  extends JPanel implements MessageListener {

    public static final Logger log = Logger.getLogger(AutoRepoInfoTable.class);

    /**
     * Built in the field initializer, so it exists before the constructor attaches the comparator
     * and listeners.
     */
    private ConfigurableTable<AutoRepoInfoItem> table = new ConfigurableTable<AutoRepoInfoItem>(true){
        @Override
        protected AutoRepoInfoItem getEmpty() {
            return AutoRepoInfoItem.getPrototype();
        }
    };

    private JPopupMenu popup;
    private AutoRepoInfoItem selected;
    private JMenuItem menuItem;


    public RepoInfoTable() {
        super(new BorderLayout());

        // When either item or either message is null, the two items compare as equal (0). Open
        // dates are cast to int before DateTS.compare, so only the low 32 bits of each value
        // count.
        table.setDefaultComparator(new Comparator<AutoRepoInfoItem>() {
            public int compare(AutoRepoInfoItem i1, AutoRepoInfoItem i2) {
                if (i1 == null || i1.getMessage() == null || i2 == null || i2.getMessage() == null) return 0;
                return DateTS.compare((int)i1.getMessage().getOpenDate(), (int)i2.getMessage().getOpenDate());
            }
        });
        table.getHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // On the header, a middle click clears the row selection and a right click opens
                // the column configuration menu.
                if (e.getButton() == MouseEvent.BUTTON2) {
                    table.clearSelection();
                } else if (e.getButton() == MouseEvent.BUTTON3) {
                    table.showConfigMenu(table.getHeader(), e.getPoint().x, e.getPoint().y);
                }
            }
        });

        // popup menu
        popup = new JPopupMenu();
        menuItem = new JMenuItem();
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (selected != null) {
                    // do nothing at this time
                }
            }
        });
        popup.add(menuItem);

        //Add a mouse listener to handle changing selection
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON3) {
                    int row = table.rowAtPoint(new Point(e.getX(), e.getY()));
                    // A right-click that misses every row ends the handling with no further
                    // effect.
                    if (row > -1) {
                        table.setRowSelectionInterval(row, row);
                        // The view row is converted to a model index before the item is read,
                        // because sorting makes the two differ.
                        row = table.convertRowIndexToModel(row);
                        AutoRepoInfoItem selected = table.getItem(row);
                    } else return;
                } else if (e.getButton() == MouseEvent.BUTTON2) {
                    table.clearSelection();
                }
            }
        });

        // add table
        final JScrollPane scroll = new JScrollPane(table);
        scroll.setBackground(Color.black);
        scroll.setBorder( new LineBorder( Color.black, 1, false ) );
        scroll.setMaximumSize(new Dimension(100, 100));
        scroll.getViewport().setBackground(Color.black);
        add(scroll, BorderLayout.CENTER);

        // register itself to listen for sub messages
        Strade.getInstance().addMessageListener(this);
    }

    /**
     * A null collection throws NullPointerException in the loop. Each info is added as a new item,
     * with no lookup by id.
     */
    public void addInfos(Collection<Markets.AutoRepoInfo> infos) {
        for (Markets.AutoRepoInfo info :  infos) {
            table.addItem(new AutoRepoInfoItem(info));
        }
    }

    public boolean acceptMessage(Markets.ObjectType type) {
        return type == Markets.ObjectType.AUTO_REPO_INFO;
    }

    /**
     * Table changes are posted to the Swing event thread. The payload must be a List of
     * AutoRepoInfo.
     */
    public void onObjectUpdateReceived(final Markets.ObjectType type, final Markets.ObjectAction action, final Object mes) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                @SuppressWarnings("unchecked")
                List<Markets.AutoRepoInfo> infos = (List<Markets.AutoRepoInfo>) mes;
                AutoRepoInfoItem item;
                for (Markets.AutoRepoInfo info : infos) {

                    // The id is cast to int before lookup, so only its low 32 bits are used to
                    // find the row.
                    item = table.getItemById((int)info.getId());

                    // A DELETE for an id not in the table is ignored.
                    if (action == Markets.ObjectAction.DELETE) {
                        if (item != null) {
                            table.removeItem(item);
                        }
                    } else {
                        if (item == null) {
                           table.addItem(new AutoRepoInfoItem(info));
                        } else {
                            item.update(info);
                        }
                    }
                }
                // One refresh per batch. No fireRowNumChanged here, since this class is a plain
                // JPanel.
                table.fireTableDataChanged();
            }
        });
    }

}
