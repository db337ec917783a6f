/*
 * Shows a scrolling list of news items, newest first, merged from RSS feeds and from text messages
 * pushed through the application's messaging. A single scheduler thread calls loadData 2 seconds
 * after construction and then 10 seconds after each run ends. Each run reads every parser's feed,
 * adds unseen items to the shared sorted set, and queues fireDataChanged on the event thread,
 * which rebuilds one FeedMsgPanel per item. Messages from onObjectUpdateReceived go into the same
 * set and trigger the same rebuild. A right-click opens NewsConfig with the current channels, and
 * applying changes there replaces the parsers and forces a reload.
 */
package kz.peldarix.slim.ui.news;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import kz.peldarix.slim.Strade;
import kz.peldarix.slim.core.MessageListener;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.resource.Resource;
import kz.peldarix.slim.resource.color.Colors;
import kz.peldarix.slim.ui.news.feed.Channel;
import kz.peldarix.slim.ui.news.feed.Feed;
import kz.peldarix.slim.ui.news.feed.FeedMessage;
import kz.peldarix.slim.ui.news.feed.RSSFeedParser;
import kz.peldarix.slim.ui.utils.FlexTextPane;
import kz.peldarix.slim.utils.Lang;
import kz.peldarix.slim.utils.system.TimeTS;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Registers itself with Strade as a message listener and accepts only MESSAGE objects, which it
 * shows alongside the feed items.
 */
public class NewsPanel extends JPanel implements MessageListener {
    public static final Logger log= Logger.getLogger(NewsPanel.class);
    public static final Icon CONFIG_ICON=Resource.getIcon("wrench.png");
    /**
     * Holds one parser per channel; addChannel appends to it and updateParsers replaces its
     * contents, while the poller and the right-click menu read it.
     */
    private List<RSSFeedParser> parsers=new ArrayList<RSSFeedParser>();
    // newest messages first
    // Filled by the feed poller and the messaging thread and read on the event thread, hence
    // synchronized; it is iterated over copies.
    private Set<FeedMessage> feedMsgs=Collections.synchronizedSortedSet(new TreeSet<FeedMessage>(new Comparator<FeedMessage>() {
        public int compare(FeedMessage f1,FeedMessage f2){
            // Messages with the same publication date are ordered by title and link, so only the
            // same item read again compares as equal. A null date throws here.
            int byDate=-f1.getPubDate().compareTo(f2.getPubDate());
            return byDate!=0 ? byDate : (f1.getTitle()+"\n"+f1.getLink()).compareTo(f2.getTitle()+"\n"+f2.getLink());
        }
    }));
    /**
     * Mirrors the rows currently in msgBar in the set's order, so the resize listener can reach
     * each row without walking the container.
     */
    private List<FeedMsgPanel> panels=new ArrayList<FeedMsgPanel>();
    /**
     * Scroll view content that holds one row per message; the "wrap" constraint used when rows are
     * added puts each row on its own line.
     */
    private JPanel msgBar;
    /**
     * Panel width less 25, recomputed on every resize; for example, a 300-pixel panel gives rows a
     * width of 275.
     */
    private int width=0;
    private JScrollPane scroll;
    private NewsConfig config;
    private MouseListener mouseListener;

    public NewsPanel(){
        super(new MigLayout("","2[grow, fill]2","2[grow, fill]2"));
        this.setBackground(Colors.TABLE_BACKGROUND);
        setBorder(BorderFactory.createLineBorder(Colors.TABLE_BACKGROUND,1));
        msgBar=new JPanel(new MigLayout("","2[grow, fill, left]2","[grow, fill]"));
        msgBar.setBackground(Colors.TABLE_BACKGROUND);
        scroll = new JScrollPane();
        scroll.setBorder(BorderFactory.createLineBorder(Colors.TABLE_GRID_COLOR));
        scroll.setBackground(Colors.CONTAINER_BACK);
        scroll.setViewportView(msgBar);
        scroll.getViewport().setBackground(Colors.CONTAINER_BACK);
        // Rows are never scrolled sideways and the vertical bar is always present, so its width
        // stays reserved whether or not the list overflows.
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
        // Scrolls 16 pixels per wheel notch or arrow click instead of the default single pixel.
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        this.revalidate();
        this.repaint();
        JLabel configBtn=new JLabel(CONFIG_ICON);
        configBtn.addMouseListener(new MouseAdapter(){
            public void mousePressed(MouseEvent e){
            }
        });
        scroll.setCorner(ScrollPaneConstants.UPPER_RIGHT_CORNER, configBtn);
        this.add(scroll);
        // Feed reads run on this thread, off the event thread; with a fixed delay the next run
        // starts only after the previous one finishes, so slow reads never overlap.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        scheduler.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                loadData();
            }
        }, 2, 10, TimeUnit.SECONDS);
        this.setMinimumSize(new Dimension(70,70));
        this.addComponentListener(new ComponentAdapter(){
            public void componentResized(ComponentEvent e){
                // Each row gets the new width but keeps its own preferred height;
                // FeedMsgPanel.setPreferredSize then gives its title pane 10 pixels less.
                width=NewsPanel.this.getWidth()-25;
                for(FeedMsgPanel pnl:panels){
                    Dimension size=new Dimension(width, pnl.getPreferredSize().height);
                    pnl.setPreferredSize(size);
                    pnl.revalidate();
                    pnl.repaint();
                }
            }
        });

        // The panel and every message row share this one listener, and each row forwards it to
        // both of its text panes, so a right-click anywhere in the list opens the same menu.
        mouseListener=new MouseAdapter(){
            public void mouseClicked(final MouseEvent e){
                if(e.getButton()== MouseEvent.BUTTON3){
                    // The channel list is copied at click time, so the dialog gets the channels
                    // the parsers held when the menu opened.
                    final List<Channel> channels=new ArrayList<Channel>();
                    for(RSSFeedParser parser: parsers){
                        channels.add(parser.getChannel());
                    }

                    JPopupMenu menu=new JPopupMenu();
                    JMenuItem showConfigItem=new JMenuItem("Настроить новости");
                    showConfigItem.addActionListener(new ActionListener(){
                        public void actionPerformed(ActionEvent evt) {
                            // Passes the click position relative to the component that was
                            // clicked, which may be a row or a text pane rather than the panel.
                            config.showMe(e.getX(),e.getY(), channels);
                        }
                    });
                    menu.add(showConfigItem);

                    // The event can come from a nested row or pane, so the point is converted into
                    // panel coordinates before the menu is shown on the panel.
                    Point pt = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), NewsPanel.this);
                    menu.show(NewsPanel.this, pt.x, pt.y);
                }
            }
        };
        this.addMouseListener(mouseListener);
        config=new NewsConfig();
        config.addListener(new NewsConfig.Listener(){
            // This runs on whichever thread applies the changes, and the forced load reads every
            // new feed there before returning; the forced load rebuilds the view even when no item
            // is new.
            public void onChangesApplied(List<Channel> channels) {
                updateParsers(channels);
                loadData(true);
            }
        });
        this.setScrollToTop();

        // Registration comes last so that the set, msgBar and listeners exist before any message
        // can arrive.
        Strade.getInstance().addMessageListener(this);
    }

    public void addChannel(Channel channel){
        parsers.add(new RSSFeedParser(channel));
    }

    public void setBackground(Color bg){
        super.setBackground(bg);
        // The null check covers calls made before the constructor has created the scroll pane and
        // msgBar.
        if(scroll!=null&&msgBar!=null){
            scroll.setBackground(bg);
            msgBar.setBackground(bg);
        }
    }

    public void onObjectUpdateReceived(Markets.ObjectType type,Markets.ObjectAction action, Object mes){
        List<Markets.TextMessage> messages=(List<Markets.TextMessage>)mes;
        // Only the first TextMessage in the list is used. Its sender becomes a channel title with
        // an empty link, and the true flag marks it as a plain-text row.
        Markets.TextMessage message=messages.get(0);
        Channel channel=new Channel(message.getFrom(),"");
        FeedMessage msg=new FeedMessage(channel, true);
        msg.setTitle(message.getBody());
        TimeTS date= new TimeTS((int)message.getTime());
        msg.setPubDate(date.getDate(true));
        // Added without containsMessage; the set's comparator still drops an item with the same
        // date, title and link as one already held.
        feedMsgs.add(msg);

        // The set is changed on the messaging thread, but the Swing rebuild is queued on the event
        // thread.
        SwingUtilities.invokeLater(new Runnable(){
            public void run() {
                NewsPanel.this.fireDataChanged();
            }
        });
    }

    public boolean acceptMessage(Markets.ObjectType type){
        return type==Markets.ObjectType.MESSAGE;
    }

    /**
     * Rebuilds the whole list on each change, iterating a copy of the set so that concurrent adds
     * from the poller or messaging thread cannot disturb the loop.
     */
    private void fireDataChanged(){
        msgBar.removeAll();
        panels.clear();
        for(FeedMessage mes: new ArrayList<FeedMessage>(feedMsgs)){
            FeedMsgPanel pnl=new FeedMsgPanel(mes);
            pnl.addMouseListener(mouseListener);
            Dimension currentSize=pnl.getSize();
            int height=3;
            Dimension size=new Dimension(currentSize.width,height);
            pnl.setPreferredSize(size);
            // Rows take the panel's current background, and FeedMsgPanel passes it on to its info
            // line.
            pnl.setBackground(this.getBackground());
            msgBar.add(pnl,"wrap");
            panels.add(pnl);
        }
        this.revalidate();
        this.repaint();
        // The scroll reset is queued after revalidate, so the list is shown from the newest item
        // once the new rows are laid out.
        setScrollToTop();
    }

    private void setScrollToTop(){
        // Deferred to a later event, so it runs after the layout work already queued on the event
        // thread.
        SwingUtilities.invokeLater(new Runnable(){
            public void run() {
                NewsPanel.this.scroll.getVerticalScrollBar().setValue(0);
            }
        });
    }

    /**
     * Synchronized on the panel, like loadData, so parsers are never swapped while a poll is
     * reading them.
     */
    private synchronized void updateParsers(List<Channel> channels){
        parsers.removeAll(parsers);
        for(Channel channel: channels){
            parsers.add(new RSSFeedParser(channel));
        }
    }

    private synchronized void loadData(){
        loadData(false);
    }

    /**
     * A true forceReload queues a rebuild even when no feed produced a new item. The lock is held
     * across all the network reads, so updateParsers waits until every feed has been read.
     */
    private synchronized void loadData(boolean forceReload){
        boolean gotNew=false;
        for(RSSFeedParser parser: parsers){
            Feed feed=parser.readFeed();
            for(FeedMessage msg: feed.getMessages()){
                // Duplicates are checked with equals here, while the set itself rejects items that
                // compare equal by date, title and link.
                if(!containsMessage(msg)){
                    feedMsgs.add(msg);
                    gotNew=true;
                }
            }
        }
        // Without new items the view is left alone, so periodic polls do not reset the scroll
        // position.
        if(forceReload||gotNew){
            SwingUtilities.invokeLater(new Runnable(){
                public void run() {
                    NewsPanel.this.fireDataChanged();
                }
            });
        }
    }

    private boolean containsMessage(FeedMessage msg){
        // A linear scan over a copy of the set, so each incoming item costs one pass over all
        // stored items.
        for(FeedMessage mes:new ArrayList<FeedMessage>(feedMsgs)){
            if(mes.equals(msg)){
                return true;
            }
        }
        return false;
    }

    /**
     * Shared static formatter; it is used only in FeedMsgPanel's constructor, which
     * fireDataChanged runs on the event thread. It prints the short weekday, day, short month,
     * year and 24-hour time, with names in the default locale.
     */
    private static final DateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm");

    /**
     * One news row: the title pane on the first line and a grey info line with the channel title
     * and date below it.
     */
    public static class FeedMsgPanel extends JPanel{
        private FeedMessage message;
        private JTextPane txtPane;
        private JTextPane infoPnl;

        public FeedMsgPanel(final FeedMessage message){
            // 3-pixel insets, a title row that grows and fills, and no gap before the info row.
            super(new MigLayout("","3[grow,fill,left]3","3[grow,fill]0[]3"));
            this.message=message;
            String text=message.getTitle();
            txtPane=new FlexTextPane(text);
            // Pushed messages render as plain, unfocusable text. Feed items behave as links: a
            // left press opens the link, hovering underlines the title, and the cursor becomes a
            // hand.
            if(message.isTsMessage()){
                txtPane.setForeground(Colors.TEXT_COLOR);
                txtPane.setBackground(Colors.TABLE_BACKGROUND);
                txtPane.setFont(txtPane.getFont().deriveFont(16f));
                txtPane.setFocusable(false);
            }else{
                txtPane.addMouseListener(new MouseAdapter(){
                    public void mousePressed(MouseEvent e) {
                        if(e.getButton()== MouseEvent.BUTTON1){
                            openInBrowser(message.getLink());
                        }
                    }

                    public void mouseEntered(MouseEvent e) {
                        NewsPanel.setUnderline(txtPane, text, true);
                    }

                    public void mouseExited(MouseEvent e) {
                        NewsPanel.setUnderline(txtPane, text, false);
                    }
                });
                txtPane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                txtPane.setForeground(Colors.TITLE_TEXT_COLOR);
                txtPane.setBackground(Colors.TABLE_BACKGROUND);
                txtPane.setFont(txtPane.getFont().deriveFont(16f));
                txtPane.setEditable(false);
            }
            add(txtPane,"wrap");

            // Channel title, one space, then the formatted publication date; a pushed message
            // shows its sender as the channel title.
            infoPnl=new FlexTextPane(message.getChannel().getTitle()+" "+formatter.format(message.getPubDate()));
            infoPnl.setForeground(new Color(105,105,105));
            infoPnl.setFont(infoPnl.getFont().deriveFont(12f));
            infoPnl.setBackground(Colors.TABLE_BACKGROUND);
            infoPnl.setEditable(false);
            add(infoPnl,"wrap");
        }

        public FeedMessage getMessage(){
            return message;
        }

        /**
         * Keeps the title pane 10 pixels narrower than the row at the same height; a row width of
         * 275 gives a pane width of 265.
         */
        public void setPreferredSize(Dimension size){
            super.setPreferredSize(size);
            txtPane.setPreferredSize(new Dimension(size.width-10, size.height));
        }

        public void setMinimumSize(Dimension size){
            super.setMinimumSize(size);
            txtPane.setMinimumSize(new Dimension(size.width-10, size.height));
        }

        public void setBackground(Color bg){
            super.setBackground(bg);
            // The null check covers calls made before the constructor has created infoPnl.
            if(infoPnl!=null){
                infoPnl.setBackground(bg);
            }
        }

        /**
         * The text panes receive mouse events over their own area, not the row, so a listener
         * added to the row is also put on both panes once they exist.
         */
        public void addMouseListener(MouseListener l){
            super.addMouseListener(l);
            if(txtPane!=null&&infoPnl!=null){
                txtPane.addMouseListener(l);
                infoPnl.addMouseListener(l);
            }
        }
    }

    /**
     * Styles the whole title: indexOf of the text in itself gives 0, so a 12-character title is
     * styled from 0 with length 12. Passing true replaces every other character attribute in that
     * range.
     */
    private static void setUnderline(JTextPane txtPane, String text, boolean underline){
        MutableAttributeSet attributes = new SimpleAttributeSet();
        StyleConstants.setUnderline(attributes, underline);
        StyledDocument doc=txtPane.getStyledDocument();
        int linkStart = text.indexOf( text );
        int linkEnd = text.length();
        doc.setCharacterAttributes(linkStart, linkEnd-linkStart, attributes, true);
    }

    /**
     * Opens the link only when the desktop supports BROWSE. A malformed URI or an I/O failure is
     * printed and not thrown to the caller.
     */
    public static void openInBrowser(String link) {
        System.out.println("NewsPanel.openInBrowser");
        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop(); 
            if (desktop.isSupported(Desktop.Action.BROWSE)) {
                System.out.println("Open '"+link+"' in system default browser...");
                try {
                    desktop.browse(new URI(link));
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            } else {
                 System.err.println("Browse action is not supported by dektop!");
            }
        } else {
            System.err.println("Desktop is not supported!");
        }

    }

    /**
     * Catching the interruption clears the thread's interrupted status, and the caller gets no
     * sign that the sleep ended early.
     */
    public static void sleep(long milis){
        try {
            Thread.sleep(milis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

   /**
    * Used for both the minimum size and the initial bounds of the test frame.
    */
   public static final int WINDOW_WIDTH=100;
   public static final int WINDOW_HEIGHT=70;
    public static void main(String []args){
        try{
            // If the system look and feel cannot be set, the error is printed and Swing's default
            // is kept.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }catch(Exception e){
            e.printStackTrace();
        }

        // Configures log4j from the bundled XML before any panel logs.
        DOMConfigurator.configure(Resource.getInstanse().getUrl("log4j.xml"));


        JFrame frame = new JFrame(Lang.getInstance().getString("prog_name"));
        frame.setIconImage(((ImageIcon)Resource.getIcon("strade_icon.png")).getImage());
        final NewsPanel form = new NewsPanel();
        // The channel is added right after construction, before the first scheduled poll 2 seconds
        // later.
        form.addChannel(new Channel("РБК Финанасф","http://www.online-anonymizer.com/browse.php?u=http%3A%2F%2Fnews.example%2Fru%2Ffeed%2Fnews&b=4&f=norefer"));
        frame.setMinimumSize(new Dimension(WINDOW_WIDTH,WINDOW_HEIGHT));
        frame.add(form,BorderLayout.CENTER);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        Dimension pos=Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the frame; on a 1920 by 1080 screen it is placed at x 910 and y 505.
        frame.setBounds((pos.width-WINDOW_WIDTH)/2,(pos.height-WINDOW_HEIGHT)/2,WINDOW_WIDTH,WINDOW_HEIGHT);
        frame.setVisible(true);
        // Exiting ends the process even though the scheduler's thread is still running, which
        // disposing the frame alone would not do.
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e){
                System.exit(0);
            }
        });

    }
}
