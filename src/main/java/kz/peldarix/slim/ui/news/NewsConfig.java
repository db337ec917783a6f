/*
 * Shows a borderless window for editing RSS channels in a three-column table: title, address and
 * an icon column. showMe loads a copy of the given list into TableModel and opens the window.
 * While lastIsEmpty is true, the model reports one blank row after the channels, and typing there
 * creates a new Channel. Clicking the icon on a channel row asks for confirmation and removes it.
 * Save commits any open cell edit, passes the model's list to every registered Listener and closes
 * the window. Cancel, or losing focus outside the delete dialog, closes it without notifying
 * anyone; the top panel drags the window.
 */
package kz.peldarix.slim.ui.news;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

import kz.peldarix.slim.resource.Resource;
import kz.peldarix.slim.resource.color.Colors;
import kz.peldarix.slim.ui.news.feed.Channel;
import kz.peldarix.slim.ui.utils.CustomButtonUI;

import net.miginfocom.swing.MigLayout;

public class NewsConfig extends JFrame {
    public static final int WIN_WIDTH = 400;

    public static final int WIN_HEIGHT = 250;
    
    public static final Icon REMOVE_ICON = Resource.getIcon("delete_button.png");

    public static final Icon ADD_ICON = Resource.getIcon("add.png");

    private boolean shown = false;
    
    private boolean initialized = false;
    
    private JTable table;

    private TableModel model;
    
    /**
     * Listeners are called in registration order each time the user saves.
     */
    private List<Listener> listeners = new ArrayList<Listener>();
    
    /**
     * True only while the delete confirmation is open, so the focus loss that the modal dialog
     * causes does not close this window.
     */
    private boolean dialogShown = false;
    
    public NewsConfig() {
        // Without a frame the window has no title bar to move it by, so the top panel handles
        // dragging instead.
        setUndecorated(true);
        setTitle("Настройка RSS");
        setLayout(new MigLayout("", "5[center, grow, fill]5", "0[grow, fill]0"));
        
        // The window acts like a popup: clicking anywhere else disposes it, unless the delete
        // dialog currently holds focus.
        this.addWindowFocusListener(new WindowFocusListener() {
            @Override
            public void windowLostFocus(WindowEvent e) {
                if (!dialogShown) {
                    dispose();
                }
            }
            
            @Override
            public void windowGainedFocus(WindowEvent e) {}
        });
        
        getContentPane().setBackground(Color.LIGHT_GRAY);
        
        model = new TableModel(this);
        table = createTable(model);
        
        CellRenderer defaultCellRenderer = new CellRenderer();
        
        DefaultCellEditor defaultEditor = new DefaultCellEditor(new JTextField());
        // Editing starts on a single click instead of the default double click.
        defaultEditor.setClickCountToStart(1);
        
        ButtonCellRenderer btnRenderer = new ButtonCellRenderer();
        
        TableColumn col;
        // Columns are found by header name, so getColumnName must give each column a distinct
        // name; for example, TITLE is index 0, which gives "Rss-канал".
        col = table.getColumn(table.getColumnName(Column.TITLE.index()));
        col.setCellRenderer(defaultCellRenderer);
        col.setCellEditor(defaultEditor);
        col = table.getColumn(table.getColumnName(Column.URL.index()));
        col.setCellRenderer(defaultCellRenderer);
        col.setCellEditor(defaultEditor);
        table.getColumn(table.getColumnName(Column.OPERATION.index())).setCellRenderer(btnRenderer);
        
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // Only a left-button release counts. Outside any column, columnAtPoint gives -1
                // and Column.valueOf gives null, so nothing happens. On the entry row getChannelAt
                // returns null, so no delete is offered.
                if(e.getButton() == MouseEvent.BUTTON1){
                    int colNum = table.columnAtPoint(e.getPoint());
                    Column col = Column.valueOf(colNum);
                    if (col == Column.OPERATION) {
                        int maxRow = table.getModel().getRowCount() - 1;
                        int rowNum = table.rowAtPoint(e.getPoint());
                        Channel channel = model.getChannelAt(rowNum);
                        if(channel != null) {
                            Object[] options = {"Да, удалить", "Нет, спасибо"};
                            dialogShown = true;
                            // "No" is the default button. Only the first option, index 0 =
                            // YES_OPTION, removes the channel; closing the dialog returns
                            // CLOSED_OPTION (-1) and keeps it.
                            int n = JOptionPane.showOptionDialog(table,
                                    "Вы действительно хотите удалить этот канал?", "Удалить канал",
                                    JOptionPane.YES_NO_CANCEL_OPTION,
                                    JOptionPane.QUESTION_MESSAGE,
                                    null,
                                    options,
                                    options[1]);
                            dialogShown = false;
                            if(n == JOptionPane.YES_OPTION){
                                model.removeChannel(channel);
                            }
                        }
                    }
                }
            }
        });
        
        // Shows a hand cursor over the icon column and the default cursor elsewhere, setting it
        // only when it differs from the current one.
        table.addMouseMotionListener(new MouseMotionAdapter() {

            @Override
            public void mouseMoved(MouseEvent e) {
                int colNum = table.columnAtPoint(e.getPoint());
                Column col = Column.valueOf(colNum);
                JComponent comp = (JComponent) e.getSource();
                if (col == Column.OPERATION) {
                    Cursor hand = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
                    if (comp.getCursor() != hand) {
                        comp.setCursor(hand);
                    }
                } else {
                    Cursor def = Cursor.getDefaultCursor();
                    if (comp.getCursor() != def) {
                        comp.setCursor(def);
                    }
                }
            }

        });

        JPanel instrPanel = new JPanel(new MigLayout("", "0[]0",
                "7[]7"));

        instrPanel.setBackground(Color.LIGHT_GRAY);

        add(instrPanel, "north, h 25");

        // Перетаскивание окна без рамки за верхнюю панель
        MouseAdapter mouseAdapter = new MouseAdapter() {
            // Mouse position inside the top panel at the press. The window's new corner is the
            // screen pointer minus this offset, so the grabbed point stays under the mouse.
            private Point pullPt;

            @Override
            public void mousePressed(MouseEvent e) {
                pullPt = e.getPoint();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                Point pt = e.getPoint();
                SwingUtilities.convertPointToScreen(pt, getContentPane());
                Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
                final int w2 = getWidth() / 2;
                final int h2 = getHeight() / 2;
                // The corner is clamped so at least half the window stays on screen. For example,
                // a 400-pixel window on a 1920-pixel screen keeps x between -200 and 1720.
                int topLeftX = Math.min(Math.max(-w2, pt.x - pullPt.x), scr.width - w2);
                int topLeftY = Math.min(Math.max(-h2, pt.y - pullPt.y), scr.height - h2);
                invalidate();
                setBounds(new Rectangle(topLeftX, topLeftY, getWidth(), getHeight()));
                validate();
            }

        };

        instrPanel.addMouseListener(mouseAdapter);
        instrPanel.addMouseMotionListener(mouseAdapter);
        
        JScrollPane scroll = new JScrollPane();
        scroll.setBackground(Colors.TABLE_BACKGROUND);
        scroll.setViewportView(table);
        scroll.getViewport().setBackground(Colors.TABLE_BACKGROUND);
        scroll.setBorder(BorderFactory.createLineBorder(
                Colors.TABLE_GRID_COLOR, 2));

        add(scroll, "wrap");
        
        JButton cancelButton = new JButton("Отмена");
        CustomButtonUI cancelUI = CustomButtonUI.setupButtonUI(cancelButton);
        cancelUI.setStaticColor(Color.LIGHT_GRAY, Color.LIGHT_GRAY);
        cancelButton.setUI(cancelUI);
        cancelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
            
        });
        
        JButton applyButton = new JButton("Сохранить");
        CustomButtonUI applyUI = CustomButtonUI.setupButtonUI(applyButton);
        applyUI.setStaticColor(Color.LIGHT_GRAY, Color.LIGHT_GRAY);
        applyButton.setUI(applyUI);
        applyButton.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // A cell still being edited is committed first, so the typed value is kept.
                if (table.isEditing()) {
                    table.getCellEditor().stopCellEditing();
                }
                // Listeners get the model's own list, not a copy.
                fireChangesApplied(model.getChannels());
                dispose();
            }
        });
        
        JPanel southPanel = new JPanel(new MigLayout("", "5[grow,fill]5", "0[]5"));
        southPanel.setBackground(Color.LIGHT_GRAY);
        
        JPanel btnPanel = new JPanel(new MigLayout("", "130[50]2[50]0", "5[]5"));
        btnPanel.setBackground(Colors.TABLE_BACKGROUND);
        
        btnPanel.add(cancelButton);
        btnPanel.add(applyButton);
        southPanel.add(btnPanel, "");
        add(southPanel, "south");
        
        setMinimumSize(new Dimension(WIN_WIDTH, WIN_HEIGHT));
    }
    
    /**
     * The model gets a new list holding the same Channel objects. Adding or removing rows leaves
     * the caller's list alone, but editing an existing row changes the shared Channel. The window
     * is then placed at (x, y) with the default 400 × 250 size and shown.
     */
    public void showMe(int x, int y, List<Channel> channels) {
        model.setChannels(channels);
        setBounds(x, y, WIN_WIDTH, WIN_HEIGHT);
        if (!initialized) {
            initialized = true;
        }
        setVisible(true);
        shown = true;
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    /**
     * Each listener receives the same list instance.
     */
    private void fireChangesApplied(List<Channel> channels) {
        for(Listener l: listeners) {
            l.onChangesApplied(channels);
        }
    }
    
    private JTable createTable(TableModel model) {
        JTable table = new JTable(model);
        table.setBackground(Colors.PANEL_BACKGROUND);
        table.setGridColor(Colors.TABLE_BACKGROUND);
        table.setForeground(Colors.TEXT_COLOR);
        table.setSelectionForeground(Colors.TABLE_SELECTION);
        table.setSelectionBackground(Colors.TABLE_SELECTION_BACKGROUND);
        final JTableHeader tblHeader = table.getTableHeader();
        tblHeader.removeAll();
        tblHeader.setPreferredSize(new Dimension(100, 20));
        tblHeader.setBorder(BorderFactory.createEmptyBorder());
        tblHeader.setBackground(Colors.TABLE_HEADER_BACKGROUND);
        tblHeader.setForeground(Color.WHITE);
        tblHeader.setReorderingAllowed(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setColumnSelectionAllowed(false);
        table.setFocusable(true);
        
        table.setRowHeight(22);
        // The title column gets 150 pixels and the address column the rest of the window minus 10:
        // 400 - 150 - 10 = 240.
        int first = 150;
        table.getColumnModel().getColumn(0).setPreferredWidth(first);
        table.getColumnModel().getColumn(1).setPreferredWidth(WIN_WIDTH - first - 10);

        return table;
    }
    
    private enum Column {
        TITLE,
        URL,
        OPERATION;

        /**
         * Gives the position among values(), which equals ordinal(): TITLE 0, URL 1, OPERATION 2.
         */
        public int index() {
            for(int i = 0; i < values().length; i++) {
                if (values()[i] == this) {
                    return i;
                }
            }
            return -1;
        }
        
        /**
         * Maps a column number back to its constant. Numbers outside 0..2 give null, such as the
         * -1 that columnAtPoint returns off the columns.
         */
        public static Column valueOf(int val) {
            if (val < 0 || val >= values().length) {
                return null;
            }
            return values()[val];
        }
    }
    
    /**
     * Indents text by one space. It paints the last row, the one where a new channel is entered,
     * white with black text and all other rows in the panel colours. One renderer instance serves
     * every cell, so colours are set on each call.
     */
    private static class CellRenderer extends DefaultTableCellRenderer {
        
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int col) {
            
            if(value != null) {
                setText(" " + value.toString());
            } else {
                setText("");
            }
            
            int maxRow = table.getModel().getRowCount() - 1;
            if(row == maxRow) {
                setBackground(Color.WHITE);
                setForeground(Color.BLACK);
            } else {
                setBackground(Colors.PANEL_BACKGROUND);
                setForeground(Colors.TEXT_COLOR);
            }
            
            return this;
        }
        
    }
    
    /**
     * The last row shows the add icon and tooltip, and every other row shows the remove ones. One
     * shared instance draws all icon cells, so icon, background and tooltip are reset on each
     * call.
     */
    private static class ButtonCellRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            
            int maxRow = table.getModel().getRowCount();
            if(row == maxRow - 1) {
                setBackground(Color.WHITE);
                setIcon(ADD_ICON);
                setToolTipText("Добавить канал");
            } else {
                setBackground(table.getBackground());
                setIcon(REMOVE_ICON);
                setToolTipText("Удалить канал");
            }
            
            setHorizontalAlignment(SwingConstants.CENTER);
            setVerticalAlignment(SwingConstants.CENTER);
            return this;
        }
        
    }
    
    private static class TableModel extends AbstractTableModel {
        
        private NewsConfig newsConfig;

        /**
         * Channel rows in display order; setChannels replaces this list with a copy.
         */
        private List<Channel> channels = new ArrayList<Channel>();
        
        /**
         * When true, one row more than there are channels is reported, a blank entry row at the
         * bottom. Typing there creates a Channel and sets this false, making that channel the last
         * row. It turns true again once the channel has both a title and an address.
         */
        private boolean lastIsEmpty = true;
        
        private TableModel(NewsConfig newsConfig) {
            this.newsConfig = newsConfig;
        }
        
        /**
         * @return the channels
         */
        public List<Channel> getChannels() {
            return channels;
        }
        
        public void setChannels(List<Channel> channels) {
            this.channels = new ArrayList<Channel>(channels);
            lastIsEmpty = true;
        }
        
        public void addChannel(Channel channel) {
            channels.add(channel);
            fireTableDataChanged();
        }
        
        /**
         * List.remove(Object) removes only the first element equal to channel.
         */
        public void removeChannel(Channel channel) {
            channels.remove(channel);
            fireTableDataChanged();
        }
        
        public void removeChannel(int row) {
            channels.remove(row);
            fireTableDataChanged();
        }
        
        @Override
        public String getColumnName(int colNum) {
            // A column number outside 0..2 gives null, and a switch on null throws
            // NullPointerException, so colNum must be a valid column.
            Column col = Column.valueOf(colNum);
            switch(col) {
                case TITLE:
                    return "Rss-канал";
                case URL:
                    return "Адрес";
                case OPERATION:
                    return "";
                default:
                    return null;
            }
        }
        
        @Override
        public int getRowCount() {
            // For example, two channels with lastIsEmpty true give 3 rows, the blank one at index
            // 2.
            return channels.size() + (lastIsEmpty ? 1: 0);
        }

        @Override
        public int getColumnCount() {
            return Column.values().length;
        }
        
        public Channel getChannelAt(int row) {
            // Rows past the list, such as the blank entry row, give null.
            if(row >= 0 && row < channels.size()) {
                return channels.get(row);
            } else {
                return null;
            }
        }

        @Override
        public Object getValueAt(int row, int colNum) {

            Channel ch = getChannelAt(row);
            Column col = Column.valueOf(colNum);

            // The switch below throws NullPointerException for a column number outside 0..2. The
            // icon column and the blank row give null and show nothing.
            if (ch != null) {
                switch (col) {
                    case TITLE: return ch.getTitle();
                    case URL: return ch.getUrl();
                    default: break;
                }
            }

            return null;
        }
        
        @Override
        public void setValueAt(Object val, int row, int colNum) {
            // Blank or whitespace-only input is ignored, so clearing a cell keeps its old text.
            // The value is cast to String, which the text-field editor supplies.
            if(val == null || "".equals(((String)val).trim())) {
                return;
            }
            Column col = Column.valueOf(colNum);
            // Example with two channels and lastIsEmpty true: lastRow is 2 and getChannelAt(2) is
            // null, so a new Channel is appended at index 2 and lastIsEmpty turns false. That
            // leaves 3 rows, with the new channel last. Once its title and address are both
            // non-blank, lastIsEmpty turns true and a fresh blank row appears below it.
            int lastRow = getRowCount() - 1;
            if(row == lastRow) {
                Channel ch = getChannelAt(row);
                if(ch == null) {
                    ch = new Channel();
                    addChannel(ch);
                    lastIsEmpty = false;
                }
                if(col == Column.TITLE) {
                    ch.setTitle((String)val);
                } else if (col == Column.URL) {
                    ch.setUrl((String)val);
                }
                if(!"".equals(ch.getTitle().trim()) && !"".equals(ch.getUrl().trim())) {
                    lastIsEmpty = true;
                    fireTableDataChanged();
                }
            } else {
                // Other rows edit their channel in place, which also changes the Channel object
                // shared with the list given to showMe.
                Channel ch = getChannelAt(row);
                if(col == Column.TITLE) {
                    ch.setTitle((String)val);
                } else if (col == Column.URL) {
                    ch.setUrl((String)val);
                }
            }
        }
        
        @Override
        public boolean isCellEditable(int row, int colNum) {
            // Every column except the icon column can be edited, including the entry row, which is
            // how new channels are added.
            Column col = Column.valueOf(colNum);
            return col != Column.OPERATION;
        }
    }
    
    /**
     * Implemented by callers that need the channel list each time the user saves.
     */
    public interface Listener {
        
        public void onChangesApplied(List<Channel> channels);
        
    }

    /**
     * Opens the window at (200, 200) with one sample channel and prints each saved channel as
     * "title: url". A look-and-feel failure is printed and the demo continues.
     */
    public static void main(String[] args) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        NewsConfig config = new NewsConfig();
        config.addListener(new Listener() {
            @Override
            public void onChangesApplied(List<Channel> channels) {
                StringBuilder buf = new StringBuilder();
                for(Channel ch: channels) {
                    buf.append(ch.getTitle());
                    buf.append(": ");
                    buf.append(ch.getUrl());
                    buf.append("\n");
                }
                System.out.println("Got channels:\n" + buf.toString());
            }
        });
        config.showMe(200, 200, Arrays.asList(
                new Channel("Новости Example", "http://feeds.example/ru/feed/news")
        ));
    }
    
}
