/*
 * Listens for object updates of type MESSAGE and opens a read-only message window for each one.
 * The window shows the first text message's body, with its sender and formatted time as the title.
 * getInstance creates one shared instance lazily.
 */
package kz.peldarix.slim.ui.messanger;

import java.util.List;

import kz.peldarix.slim.core.MessageListener;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.utils.system.TimeTS;

public class MessageProcessor implements MessageListener {
    
    static MessageProcessor instance;

    private MessageProcessor() {
    }

    public static MessageProcessor getInstance() {
        if (instance == null) {
            instance = new MessageProcessor();
        }
        return instance;
    }

    public void onObjectUpdateReceived(Markets.ObjectType type,
            Markets.ObjectAction action,
            Object mes) {
        // Assumes the payload is a non-empty list of TextMessage. An empty list throws
        // IndexOutOfBoundsException, and entries after the first are not shown.
        List<Markets.TextMessage> messages = (List<Markets.TextMessage>) mes;
        Markets.TextMessage message = messages.get(0);
        new MessageForm(MessageForm.RECEIVE_MESSAGE, message.getBody(), message.getFrom() + " " + new TimeTS((int) message.getTime()).getDate(true));
        
    }

    public boolean acceptMessage(Markets.ObjectType type) {
        return type == Markets.ObjectType.MESSAGE;
    }
}
