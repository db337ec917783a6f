/*
 * Builds an undecorated, fixed-size message window centered on the screen's center point. It has a
 * header with a title and a close icon, then a mode-dependent row, a scrolling text area and a
 * close button. In receive mode the text area is read-only and shows the given text; in send mode
 * it starts empty and editable under a recipient field. installDecoration lets the frame be
 * dragged by its body. sendMessage builds a TextMessage, caches it under a random reference and
 * sends its bytes with that same reference.
 */
package kz.peldarix.slim.ui.messanger;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import kz.peldarix.slim.Strade;
import kz.peldarix.slim.core.service.StradeService;
import kz.peldarix.slim.core.service.StradeServiceFactory;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.resource.Resource;
import kz.peldarix.slim.resource.color.Colors;
import kz.peldarix.slim.utils.Lang;
import kz.peldarix.slim.utils.system.DateTS;

import net.miginfocom.swing.MigLayout;

public class MessageForm extends JFrame {

    /**
     * The constructor subtracts half of each size from the screen center: a center of (960, 540)
     * puts the top-left at (710, 318), because 445 / 2 rounds down to 222.
     */
    private static final int MESS_WIDTH = 500;
    private static final int MESS_HEIGHT = 445;
    private static final Icon CLOSE_ICON = Resource.getIcon("delete_button.png");

    /**
     * Modes for the constructor's type argument. Any other value adds no second-row component, so
     * the text area and close button each move up one layout row.
     */
    public static final int RECEIVE_MESSAGE = 0;
    public static final int SEND_MESSAGE = 1;
    protected StradeService service = StradeServiceFactory.getService();
    private static Color BACK_COLOR = new Color(76, 76, 76);
    private String body = "Hello world";
    private String from;

    /**
     * type selects the mode, mess is shown only in receive mode, and fromWho goes into the header
     * title. The frame makes itself visible at the end, so callers need not call setVisible.
     */
    public MessageForm(int type, String mess, String fromWho) {
        this.setUndecorated(true);
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Point center = ge.getCenterPoint();
        int x = (int) center.getX() - MESS_WIDTH / 2;
        int y = (int) center.getY() - MESS_HEIGHT / 2;
        
        this.setLocation(new Point(x,y));
        
        getContentPane().setBackground(new Color(150,150,150));
        this.setSize(new Dimension(MESS_WIDTH, MESS_HEIGHT));
        this.setResizable(false);

        // One column with 5-pixel edges. The rows are, in order, the header, the spacer or
        // recipient row, the fixed 350-pixel text area and the close-button row, so the add calls
        // below must keep this order.
        this.setLayout(new MigLayout("", 
            "5[grow,fill]5", 
            "5[]15[]10[350!,fill,grow]10[]10"));

        this.add(createHeader(fromWho), "wrap");
        JTextArea messText = new JTextArea();
        JButton sendButton = null;
        String titleAcessButon = null;

        JButton closeButton = new JButton(Lang.getStr("close"));
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                MessageForm.this.dispose();
            }
        });

        if (type == MessageForm.RECEIVE_MESSAGE) {

            messText.setEditable(false);
            messText.setText(mess);
            System.out.println(mess);
            titleAcessButon = Lang.getInstance().getString("answer");

            // This empty label fills the second row so the text area still lands in the
            // fixed-height row.
            this.add(new JLabel(), "wrap");

            sendButton = new JButton(titleAcessButon);
            sendButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    MessageForm.this.sendMessage();
                }
            });
        } else if (type == MessageForm.SEND_MESSAGE) {

                // Send mode puts the label and the recipient field on one row through split 2.
                messText.setEditable(true);
                JLabel name = new JLabel(" Кому");
                name.setForeground(Color.WHITE);
                this.add(name,"split 2");
                JTextField to = new JTextField();
                to.setBackground(BACK_COLOR);
                to.setForeground(Colors.TITLE_TEXT_COLOR);

                this.add(to,"wrap");
        }
       

        // Word wrap with no horizontal scrollbar keeps long lines inside the column width.
        messText.setLineWrap(true);
        messText.setWrapStyleWord(true);
        messText.setForeground((Colors.TITLE_TEXT_COLOR));
        messText.setBackground(BACK_COLOR);
        Font font = new Font("Arial", Font.PLAIN, 14);
        messText.setFont(font);


        JScrollPane scpText =
                new JScrollPane(messText, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scpText.setBorder(BorderFactory.createLineBorder(Color.BLACK, 4));
       
        this.add(scpText, "wrap");
        this.add(closeButton, "w 100!");

        // Dragging is set up before the frame is shown.
        installDecoration();
        this.setVisible(true);

    }

    
    /**
     * Three columns: an empty label takes the left one, the title stretches across the middle, and
     * the close icon sits in the fixed 20-pixel right column. Pressing the icon disposes the
     * frame, as the close button does.
     */
    protected JPanel createHeader(String title) {
        JPanel header = new JPanel(new MigLayout("",
                "0[left][grow,fill][right, 20!]5",
                "0[25,center]0"));
        header.setBackground(Colors.WINDOW_BORDER);
         header.add(new JLabel());
        header.setBorder(BorderFactory.createLineBorder(Color.black, 4)); 
        JLabel titleLabel = new JLabel("Сообщение от: " + title);
        titleLabel.setForeground(Color.WHITE);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        header.add(titleLabel);
        JLabel closeLabel = new JLabel(CLOSE_ICON);
        closeLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                MessageForm.this.dispose();
            }
        });
        header.add(closeLabel);
        return header;
    }

    /**
     * The press point, relative to the frame, is kept and subtracted from each drag point
     * converted to screen space, so the grabbed spot stays under the cursor.
     */
    void installDecoration() {
        MouseAdapter mouseAdapter = new MouseAdapter() {

            private Point pullPt;

            @Override
            public void mousePressed(MouseEvent e) {
                pullPt = e.getPoint();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // window cannot be dragged more than half off screen
                Point pt = e.getPoint();
                SwingUtilities.convertPointToScreen(pt, MessageForm.this);
                // screen boundaries
                Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
                int w2 = MessageForm.this.getWidth() / 2;
                int h2 = MessageForm.this.getHeight() / 2;
                // new top left corner
                int topLeftX = Math.min(Math.max(-w2, pt.x - pullPt.x), scr.width - w2);
                int topLeftY = Math.min(Math.max(-h2, pt.y - pullPt.y), scr.height - h2);

                MessageForm.this.invalidate();
                MessageForm.this.setBounds(
                        new Rectangle(topLeftX, topLeftY, MessageForm.this.getWidth(), MessageForm.this.getHeight()));
                MessageForm.this.validate();
            }
        };
        addMouseListener(mouseAdapter);
        addMouseMotionListener(mouseAdapter);
    }

    /**
     * The message is built with fixed field values; neither the text area nor the recipient field
     * is read.
     */
    private void sendMessage() {
            Markets.TextMessage.Builder mbuilder = Markets.TextMessage.newBuilder()
                    .setBody("Hello World")
                    .setModal(0)
                    .setFrom("ME001")
                    .setToid(19428299L)
                    .setTime(new DateTS(new Date()).getInt().intValue())
                    .setType(0);
            
            int orderRef = Strade.getRandomRef();
         
            Markets.TextMessage message = mbuilder.build();
            // The message is saved before sending, so the cached copy already exists under
            // orderRef when the request with that same reference goes out.
            service.saveObject(StradeService.SENT_LIMIT_ORDERS_CACHE, orderRef, message);
            Strade.getInstance().getMessageSender().send(Markets.ClientRequestType.CREATE_TEXT_MESSAGE, orderRef, message.toByteString());

    }

}
