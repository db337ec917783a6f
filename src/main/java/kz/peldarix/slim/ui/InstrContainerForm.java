/*
 * A Swing panel that shows one market instrument at a time and swaps between a logo placeholder
 * and an InstrumentViewForm built for the chosen instrument. In GROUP view a gradient toolbar lets
 * the user pick an instrument by typing a symbol or through InstrChooserDialog, and offers buttons
 * to toggle the form's chart, quotes and news, open a copy in a new window, or clear the panel. In
 * WINDOW view there is no toolbar and the instrument name goes into the owning frame's title.
 * installInstrument and removeInstrument keep currInstr, instrumentForm and the empty flag in
 * step, and the toolbar buttons only react while empty is false. The panel registers itself as a
 * message listener and takes quote updates only while an instrument is installed.
 */
package kz.peldarix.slim.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import kz.peldarix.certTool.utils.LaFHelper;
import kz.peldarix.slim.Strade;
import kz.peldarix.slim.core.MessageListener;
import kz.peldarix.slim.core.service.StradeService;
import kz.peldarix.slim.core.service.StradeServiceFactory;
import kz.peldarix.slim.core.service.predicate.InstrumentBySymbol;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.resource.Resource;
import kz.peldarix.slim.resource.color.Colors;
import kz.peldarix.slim.ui.instrument.InstrChooserDialog;
import kz.peldarix.slim.ui.instrument.InstrumentViewForm;
import kz.peldarix.slim.ui.utils.GradientPanel;
import kz.peldarix.slim.utils.Lang;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;
import org.jfree.ui.RefineryUtilities;

public class InstrContainerForm extends JPanel implements MessageListener {
    public static final Logger log = Logger.getLogger(InstrContainerForm.class);

    public static final Icon logoIcon = Resource.getIcon("strade_logo_light.png");
    public static final Icon downArrowIcon = Resource.getIcon("down_arrow_wt.png");
    public static final Icon configIcon = Resource.getIcon("wrench.png");
    public static final Icon configNonactiveIcon = Resource.getIcon("wrench_disabled.png");
    public static final Icon deleteIcon = Resource.getIcon("close_button.png");
    public static final Icon deleteNonactiveIcon = Resource.getIcon("close_button.png");
    public static final Icon expandIcon = Resource.getIcon("expand.png");
    public static final Icon expandNonactiveIcon = Resource.getIcon("expand_disabled.png");

    private final NumberFormat formatter = NumberFormat.getNumberInstance();

    /**
     * GROUP builds the toolbar with symbolField and nameLbl; WINDOW leaves them and toolBar null,
     * so every use of them is guarded by a view type or null check.
     */
    private ViewType viewType;
    /**
     * Only stored and returned by the accessors; nothing in this class reads it.
     */
    private boolean shown = false;

    private InstrChooserDialog instrChooser;
    private JLabel logoLbl;
    private Markets.Instrument currInstr;
    private Double oldPrice = null;
    private JTextField symbolField;
    private JLabel nameLbl;
    private GradientPanel toolBar;
    private JScrollPane scrollPane;
    private JPanel containerPane;
    private StradeService service = StradeServiceFactory.getService();
    private JFrame frame;
    /**
     * True from construction until installInstrument and again after removeInstrument; the config,
     * expand and delete icons ignore hover and clicks while it is set.
     */
    private boolean empty = true;
    private InstrumentViewForm instrumentForm;

    public InstrContainerForm() {
        this(ViewType.GROUP);
    }

    /**
     * Builds the toolbar-less variant inside the given frame; the frame is assigned after the
     * shared constructor, so it must be set before installInstrument writes the title.
     */
    public InstrContainerForm(JFrame frame) {
        this(ViewType.WINDOW);
        this.frame = frame;
    }

    private InstrContainerForm(ViewType viewType) {
        // Two columns and two rows: the first row holds the toolbar in GROUP view, the growing
        // second row holds the scroll pane.
        super(new MigLayout("", "0[grow, fill]0[right]0", "0[top]0[grow, fill, center]0"));
        this.viewType = viewType;
        // Registration happens for both view types as soon as the panel is built.
        Strade.getInstance().addMessageListener(this);
        setBackground(Colors.CONTAINER_BACK);
        if(viewType == ViewType.GROUP) {
            toolBar = new GradientPanel(new MigLayout("", "10[50!]4[]10[grow,fill]5[]10[]5[]", "2[20]2"));
            toolBar.setForeground(Color.white);
            toolBar.setFocusable(false);

            symbolField = new JTextField("", 20);
            symbolField.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Pressing Enter looks up the first instrument whose symbol matches; an
                    // unknown symbol is only logged and the current instrument stays installed.
                    String symbol = symbolField.getText();
                    Markets.Instrument found = service.getFirst(Markets.Instrument.class, new InstrumentBySymbol(symbol));
                    if(found != null) {
                        installInstrument(found);
                    } else {
                        log.debug("Instrum: " + symbol + " was not found!");
                    }
                }
            });
            symbolField.setDragEnabled(false);
            toolBar.add(symbolField, "h 18!");
            JLabel downBtn = new JLabel(downArrowIcon);
            downBtn.setToolTipText(Lang.getStr("tip_instrument_form"));
            downBtn.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    // The chooser is placed 8 pixels left of and 18 below the converted point of
                    // the symbol field, and a second click on the arrow hides it again.
                    Point pt = symbolField.getLocation();
                    SwingUtilities.convertPointToScreen(pt, symbolField);

                    if (!instrChooser.isShown()) {
                        instrChooser.showMe(pt.x - 8, pt.y + 18);
                    } else {
                        instrChooser.hideMe();
                    }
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

            toolBar.add(downBtn, "h 16!");

            nameLbl = new JLabel();
            nameLbl.setForeground(Colors.TITLE_TEXT_COLOR);
            nameLbl.setFont(nameLbl.getFont().deriveFont(Font.BOLD, 12f));
            toolBar.add(nameLbl, "");
            JLabel configBtn = new JLabel(configNonactiveIcon);
            configBtn.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    // Only a left click opens the menu, and only with an instrument installed,
                    // because ConfigMenu reads instrumentForm as soon as it is built.
                    if(!empty && e.getButton() == MouseEvent.BUTTON1) {
                        new ConfigMenu().show((JComponent) e.getSource(), e.getX(), e.getY());
                    }
                }
                @Override
                public void mouseEntered(MouseEvent e) {
                    if(!empty) {
                        ((JLabel)e.getSource()).setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                        ((JLabel)e.getSource()).setIcon(configIcon);
                    }
                }
                @Override
                public void mouseExited(MouseEvent e) {
                    if(!empty) {
                        ((JLabel) e.getSource()).setCursor(Cursor.getDefaultCursor());
                        ((JLabel)e.getSource()).setIcon(configNonactiveIcon);
                    }
                }
            });
            configBtn.setToolTipText("Показать/скрыть компоненты");
            toolBar.add(configBtn, "");

            JLabel expandBtn = new JLabel(expandNonactiveIcon);
            expandBtn.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    if(!empty) {
                        showInNewWindow();
                    }
                }
                @Override
                public void mouseEntered(MouseEvent e) {
                    if(!empty) {
                        ((JLabel)e.getSource()).setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                        ((JLabel)e.getSource()).setIcon(expandIcon);
                    }
                }
                @Override
                public void mouseExited(MouseEvent e) {
                    if(!empty) {
                        ((JLabel) e.getSource()).setCursor(Cursor.getDefaultCursor());
                        ((JLabel)e.getSource()).setIcon(expandNonactiveIcon);
                    }
                }
            });
            expandBtn.setToolTipText("Открыть в новом окне");
            toolBar.add(expandBtn, "");

            JLabel deleteBtn = new JLabel(deleteNonactiveIcon);
            deleteBtn.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    // Not gated by empty; clearing an already empty panel just puts the logo back.
                    removeInstrument();
                }
                @Override
                public void mouseEntered(MouseEvent e) {
                    if(!empty) {
                        ((JLabel)e.getSource()).setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                        ((JLabel)e.getSource()).setIcon(deleteIcon);
                    }
                }
                @Override
                public void mouseExited(MouseEvent e) {
                    if(!empty) {
                        ((JLabel) e.getSource()).setCursor(Cursor.getDefaultCursor());
                        ((JLabel)e.getSource()).setIcon(deleteNonactiveIcon);
                    }
                }
            });
            deleteBtn.setToolTipText("Убрать инструмент из группы");
            toolBar.add(deleteBtn, "");
            add(toolBar, "span 2");
            add(new JLabel(), "wrap");
        }

        // The logo stays in containerPane until an instrument replaces it, and comes back on
        // removal.
        containerPane = new JPanel(new MigLayout("", "0[grow, fill]0", "0[center, grow, fill]0"));
        containerPane.setBackground(Colors.CONTAINER_BACK);
        logoLbl = new JLabel(logoIcon);
        logoLbl.setMinimumSize(new Dimension(150, 50));
        containerPane.add(logoLbl);

        // Horizontal scrolling is switched off, so content wider than the panel is never scrolled
        // sideways; only vertical scrolling can appear.
        scrollPane = new JScrollPane(containerPane);
        scrollPane.getViewport().setBackground(getBackground());
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        add(scrollPane);
        // Registers a drop target for this panel; the created object is not kept in a field.
        new PanelDropTarget(this);

        // One chooser per panel, created hidden; a selection in it goes through installInstrument
        // like a typed symbol.
        instrChooser = new InstrChooserDialog();
        instrChooser.setVisible(false);
        instrChooser.addListener(new InstrChooserDialog.Listener() {
            @Override
            public void onInstrumentSelected(Markets.Instrument instr) {
                installInstrument(instr);
            }
        });

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // The name label is re-fitted on every resize because the width it may use depends
                // on the panel width.
                if(InstrContainerForm.this.viewType == ViewType.GROUP) {
                    matchNameLabelWidth();
                }
                // toolBar is non-null only in GROUP view, so WINDOW panels skip this sizing. The
                // content is sized to the panel minus a 2-pixel margin and the toolbar height, but
                // never below containerPane's minimum; e.g. a 600x400 panel with a 24-pixel
                // toolbar and a 150x50 minimum gives 598x374.
                if(toolBar != null) {
                    Dimension minSize = containerPane.getMinimumSize();
                    Dimension newDim = new Dimension(Math.max(minSize.width, InstrContainerForm.this.getSize().width - 2), Math.max(minSize.height, InstrContainerForm.this.getSize().height - toolBar.getSize().height - 2));
                    containerPane.setPreferredSize(newDim);
                    containerPane.revalidate();
                    containerPane.repaint();
                }
            }
        });
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public boolean isEmpty() {
        return empty;
    }

    public InstrumentViewForm getInstrumentForm() {
        return instrumentForm;
    }

    /**
     * Returns null when no instrument has the symbol, leaving the panel unchanged.
     */
    public InstrumentViewForm installInstrument(String symbol) {
        Markets.Instrument instr = service.getFirst(Markets.Instrument.class, new InstrumentBySymbol(symbol));
        if(instr != null) {
            return installInstrument(instr);
        }
        return null;
    }

    /**
     * Each call discards the previous view and builds a fresh InstrumentViewForm, so any chart,
     * quotes or news toggles made in the config menu return to the new form's defaults.
     */
    public InstrumentViewForm installInstrument(Markets.Instrument newItem) {
        currInstr = newItem;
        empty = false;
        if(viewType == ViewType.WINDOW) {
            frame.setTitle(currInstr.getNameRu());
        } else {
            // currInstr is assigned above before this runs, because the label text is taken from
            // it.
            matchNameLabelWidth();
            symbolField.setText(currInstr.getSymbol());
        }
        containerPane.removeAll();
        // The scroll pane is passed to the new form along with the instrument.
        instrumentForm = new InstrumentViewForm(currInstr, scrollPane);
        containerPane.add(instrumentForm);
        containerPane.revalidate();
        repaint();
        return instrumentForm;
    }

    /**
     * Resets currInstr and instrumentForm together with empty, which keeps the assert in
     * ConfigMenu true whenever the menu can be opened.
     */
    public void removeInstrument() {
        currInstr = null;
        instrumentForm = null;
        if(viewType == ViewType.GROUP) {
            nameLbl.setText("");
            nameLbl.setToolTipText("");
            symbolField.setText("");
        }
        containerPane.removeAll();
        containerPane.add(logoLbl);
        empty = true;
        repaint();
    }

    /**
     * Leaves 270 pixels of the panel width for the other toolbar items; the full Russian name is
     * always kept as the tooltip, even when the visible text is shortened.
     */
    private void matchNameLabelWidth() {
        if(currInstr != null) {
            String fullName = currInstr.getNameRu();
            int width = this.getWidth();
            String matchedName = matchTextWidth(fullName, nameLbl.getFont(), width - 270);
            nameLbl.setText(matchedName);
            nameLbl.setToolTipText(fullName);
        }
    }

    @Override
    public boolean acceptMessage(Markets.ObjectType type) {
        // Filters before delivery so that only quote messages reach onObjectUpdateReceived, and
        // none while the panel is empty.
        return type == Markets.ObjectType.QUOTE && currInstr != null;
    }

    @Override
    public void onObjectUpdateReceived(final Markets.ObjectType type, final Markets.ObjectAction action, final Object mes) {
        // The message is handled on the Swing event thread through invokeLater, where currInstr
        // and oldPrice are read and written like the other UI state.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // For QUOTE messages the payload is taken to be a list of Markets.Quote; a null
                // payload is ignored.
                List<Markets.Quote> quotes = (List<Markets.Quote>) mes;
                if(quotes != null) {
                    for (Markets.Quote quote : quotes) {
                        // Only quotes for the installed instrument, matched by id, are considered;
                        // none once it is removed.
                        if(currInstr != null && quote.getInstrId() == currInstr.getId()) {
                            double price = quote.getPrice();
                            boolean buy = quote.getVolumeBuy() > 0;
                            if(action == Markets.ObjectAction.DELETE) {

                            } else {
                                Color color = buy ? Color.GREEN : Color.RED;

                                if(viewType == ViewType.GROUP) {
                                    // The last price of a matching non-delete quote is remembered
                                    // only in GROUP view.
                                    oldPrice = price;
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Text is cut two characters at a time from the end and measured again each round; e.g. a
     * 30-character name measuring over maxWidth loses two characters per pass until it measures
     * under maxWidth, then gets "...". A null text, a non-positive maxWidth, or text of 10
     * characters or fewer is returned as it is.
     */
    private String matchTextWidth(String text, Font f, int maxWidth) {
        if(text != null && maxWidth > 0) {
            // Font metrics come from this panel's current graphics, so the measurement needs the
            // panel to be displayable.
            FontMetrics metrics = getGraphics().getFontMetrics(f);
            boolean changed = false;
            // trim the text until it fits, marking it with an ellipsis once shortened
            while (text.length() > 10) {
                int width = metrics.stringWidth(text);
                if(width < maxWidth) {
                    return text + (changed ? "..." : "");
                } else {
                    text = text.substring(0, text.length() - 2);
                    changed = true;
                }
            }
        }
        return text;
    }

    /**
     * Sets the system look and feel first and then applies the application's own look and feel on
     * top; a failure of the first step is only printed.
     */
    public void showInNewWindow() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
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
        // The new window gets its own WINDOW-type panel, which registers its own listener, and
        // receives the same instrument object, so both panels then show it independently.
        InstrContainerForm newForm = new InstrContainerForm(frame);
        if(currInstr != null) {
            newForm.installInstrument(currInstr);
        }
        frame.getContentPane().add(newForm);
        // Packing fixes the size at the preferred 650x450, and the frame is centred again after
        // packing so the real size is used.
        frame.setLocationRelativeTo(null);
        frame.pack();
        frame.setVisible(true);
        RefineryUtilities.centerFrameOnScreen(frame);
    }

    /**
     * Built anew on each click, so the checkbox states are read from instrumentForm at that
     * moment.
     */
    private class ConfigMenu extends JPopupMenu {
        public ConfigMenu() {
            assert instrumentForm != null;
            final JCheckBoxMenuItem chartItem = new JCheckBoxMenuItem("График");
            chartItem.setState(instrumentForm.isChartShown());
            chartItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The panel's preferred size before the toggle is captured and set back
                    // afterwards, so showing or hiding a part re-lays the form out within the same
                    // preferred size.
                    Dimension dim = InstrContainerForm.this.getPreferredSize();
                    if(chartItem.getState()) {
                        instrumentForm.showChart();
                    } else {
                        // When the last checked item is being unchecked, the hide is refused and
                        // the tick is restored, so the form always keeps at least one part
                        // visible.
                        if(canUnselect()) {
                            instrumentForm.hideChart();
                        } else {
                            chartItem.setState(true);
                            return;
                        }
                    }
                    InstrContainerForm.this.setPreferredSize(dim);
                }
            });
            add(chartItem);


            final JCheckBoxMenuItem quotesItem = new JCheckBoxMenuItem("Котировки");
            quotesItem.setState(instrumentForm.isQuotesShown());
            quotesItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Dimension dim = InstrContainerForm.this.getPreferredSize();
                    if(quotesItem.getState()) {
                        instrumentForm.showQuotes();
                    } else {
                        if(canUnselect()) {
                            instrumentForm.hideQuotes();
                        } else {
                            quotesItem.setState(true);
                            return;
                        }
                    }
                    InstrContainerForm.this.setPreferredSize(dim);
                }
            });
            add(quotesItem);


            final JCheckBoxMenuItem newsItem = new JCheckBoxMenuItem("Новости");
            newsItem.setState(instrumentForm.isNewsShown());
            newsItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Dimension dim = InstrContainerForm.this.getPreferredSize();
                    if(newsItem.getState()) {
                        instrumentForm.showNews();
                    } else {
                        if(canUnselect()) {
                            instrumentForm.hideNews();
                        } else {
                            newsItem.setState(true);
                            return;
                        }
                    }
                    InstrContainerForm.this.setPreferredSize(dim);
                }
            });
            add(newsItem);
        }

        // at least one component must stay selected
        private boolean canUnselect() {
            int cnt = 0;
            for(Component c : getComponents()) {
                if(c instanceof JCheckBoxMenuItem) {
                    JCheckBoxMenuItem item = (JCheckBoxMenuItem) c;
                    if(item.getState()) {
                        cnt++;
                    }
                }
            }
            return cnt > 0;
        }
    }
}
