/*
 * Shows the account's positions in a configurable Swing table, seeded by addPositions and then
 * kept current by POSITION updates from Strade. Updates are applied on the Swing event thread.
 * Money positions are skipped; the rest are matched by id and added, updated or removed, and
 * row-count changes are reported through fireRowNumChanged. The panel also listens for state
 * changes, and on LOAD_COMPLETE it asks every item then present to set up its instrument.
 */
package kz.peldarix.slim.ui.account;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import kz.peldarix.slim.Strade;
import kz.peldarix.slim.core.MessageListener;
import kz.peldarix.slim.core.StateChangeListener;
import kz.peldarix.slim.core.StradeState;
import kz.peldarix.slim.items.PositionItem;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.ui.utils.ConfigurableTable;
import kz.peldarix.slim.ui.utils.splits.StradeTable;

import org.apache.log4j.Logger;

public class PositionsTable extends StradeTable implements MessageListener, StateChangeListener<StradeState> {

    private static final Logger log =  Logger.getLogger(PositionsTable.class);

    private ConfigurableTable<PositionItem> table;

    public PositionsTable() {
        // The layout is set here because, unlike the other tables, the super constructor is not
        // given one.
        setLayout(new BorderLayout());
        table = new ConfigurableTable<PositionItem>(true) {
            @Override
            protected PositionItem getEmpty() {
                return PositionItem.getPrototype();
            }
        };
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A middle click clears the selection; this table has no row popup.
                if (e.getButton() == MouseEvent.BUTTON2) {
                    table.clearSelection();
                }
            }
        });
        table.getHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON3) {
                    table.showConfigMenu(table.getHeader(), e.getPoint().x, e.getPoint().y);
                }
            }
        });
        JScrollPane scroll = new JScrollPane(table);
        scroll.setBackground(Color.black);
        scroll.setBorder(new LineBorder(Color.black, 1, false));
        scroll.getViewport().setBackground(Color.black);
        add(scroll, BorderLayout.CENTER);
        Strade.getInstance().addMessageListener(this);
        // Needed so that onStateChanged receives LOAD_COMPLETE.
        Strade.getInstance().addStateChangeListener(this);
    }

    public void addPositions(Iterable<Markets.Position> positions) {
        // A null iterable is ignored. The isMoney filter used for updates is not applied here, so
        // every position passed in gets a row.
        if (positions != null) {
            for (Markets.Position position : positions)
                table.addItem(new PositionItem(position));
        }
    }

    public int getRowsNum() {
        return table.getItemsSize();
    }

    public int getTableHeight() {
        return table.getHeight();
    }

    @Override
    public JTable getTable() {
        return table;
    }

    public boolean acceptMessage(Markets.ObjectType type) {
        return type == Markets.ObjectType.POSITION;
    }

    public void onObjectUpdateReceived(final Markets.ObjectType type, final Markets.ObjectAction action, final Object mes) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                @SuppressWarnings("unchecked")
                List<Markets.Position> list = (List<Markets.Position>) mes;
                for (Markets.Position position : list) {
                    // Money positions never gain, change or lose a row through updates.
                    if (PositionItem.isMoney(position)) continue;
                    // Looked up once by id before the action check, so both branches work on the
                    // same result.
                    PositionItem item = table.getItemById(position.getId());
                    if (action == Markets.ObjectAction.DELETE) {
                        if (item != null) {
                            table.removeItem(item);
                            fireRowNumChanged(getRowsNum());
                        }
                    } else {
                        if (item == null) {
                            table.addItem(new PositionItem(position));
                            fireRowNumChanged(getRowsNum());
                        } else item.update(position);
                    }
                    // The refresh runs once per position inside the loop, not once per batch.
                    table.fireTableDataChanged();
                }
            }
        });
    }

    public void onStateChanged(StradeState newState) {
        // Every other state is ignored. Only items already in the table at that moment are set up;
        // rows added later are not revisited here.
        if (newState == StradeState.LOAD_COMPLETE) {
            for (PositionItem item : table.getItems()) {
                item.setupInstrument();
            }
        }
    }

}
