/*
 * Reads length-delimited StradeMessage frames from an input stream one after another until
 * stopped, optionally copying each raw frame to a backup stream, and dispatches each frame by its
 * message type. System messages update the server time or the connection state. Object updates and
 * client action responses are queued through WorkerUtil.invokeLater, so they run one at a time, in
 * arrival order, on its single queue thread. That thread stores the objects through StradeService
 * or shows a result dialog. After each frame is handled, a heartbeat is sent back. The loop ends
 * on end of stream or on a socket or other non-parse exception, firing ERROR_OCCURED in each case.
 */
package kz.peldarix.slim.core.workers;

import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;

import kz.peldarix.slim.Strade;
import kz.peldarix.slim.core.ServerStatuses;
import kz.peldarix.slim.core.StradeState;
import kz.peldarix.slim.core.service.StradeService;
import kz.peldarix.slim.core.service.StradeServiceFactory;
import kz.peldarix.slim.proto.Markets;
import kz.peldarix.slim.proto.Markets.AutoRepoInfo;
import kz.peldarix.slim.proto.Markets.AutoRepoOrder;
import kz.peldarix.slim.proto.Markets.ClientRequestType;
import kz.peldarix.slim.proto.Markets.ClientResponse;
import kz.peldarix.slim.proto.Markets.DirectRepoInfo;
import kz.peldarix.slim.proto.Markets.DirectRepoOrder;
import kz.peldarix.slim.proto.Markets.Instrument;
import kz.peldarix.slim.proto.Markets.LimitOrder;
import kz.peldarix.slim.proto.Markets.StradeObject;
import kz.peldarix.slim.proto.Markets.Transit;
import kz.peldarix.slim.ui.utils.MessageBox;
import kz.peldarix.slim.utils.Lang;
import kz.peldarix.slim.utils.system.TError;

import org.apache.log4j.Logger;

public class ReadWorker implements Runnable {

    public final static Logger log = Logger.getLogger(ReadWorker.class);
    /**
     * These three values are compared against the STATUS system message value alongside the
     * ServerStatuses constants, and each maps to a gateway state change in run.
     */
    public static final int SLIM_TYPE_SYS_TS_DISCONNECTED = 100;
    public static final int SLIM_TYPE_SYS_TS_ERROR = 101;
    public static final int SLIM_TYPE_SYS_TS_RECONNECTED = 102;
    private InputStream in;
    /**
     * The pattern renders the server time carried in each frame header in the connection log
     * lines, for example 2000-01-31 14:05:09.
     */
    public static final DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Uses the default locale's number format and renders prices and quantities in the order
     * confirmation dialog.
     */
    public static final NumberFormat numberFormatter = NumberFormat.getInstance();
    /**
     * Read only at the top of each loop pass, so a call to setStop takes effect once the current
     * blocking read returns a frame or fails.
     */
    private boolean stop = false;
    private boolean backupData = false;
    private OutputStream backupOut;
    /**
     * Both singletons are obtained once, when the worker is constructed, and are shared by the
     * reader thread and the runnables it queues.
     */
    private Strade strade = Strade.getInstance();
    private StradeService service = StradeServiceFactory.getService();
    /**
     * Counts read timeouts; it is reset to zero after every fully handled frame.
     */
    private int timeouts = 0;
    private boolean printMessages = true;

    public ReadWorker(InputStream in) {
        // The assert only runs when assertions are enabled; otherwise a null stream fails on the
        // first read and ends run through the generic catch.
        assert in != null;
        this.in = in;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    /**
     * Устанавливает бекап поток, куда пишутся данные прочитанные из инпута.
     */
    public void setBackup(boolean backupData, OutputStream out) {
        // Both values are stored together; if out is null, backupMessage writes nothing even when
        // backupData is true.
        this.backupData = backupData;
        this.backupOut = out;
    }

    @Override
    public void run() {
        log.info("Read Thread Started");
        while (!stop) {
            try {
                //Полное сообщение.
                final Markets.StradeMessage header = Markets.StradeMessage.parseDelimitedFrom(in);
                if (header != null) {
                    if (backupData) {
                        // The header is copied before any dispatch, so frames of unhandled types
                        // and frames whose body later fails to parse are still backed up.
                        backupMessage(header);
                    }

                    // Built once per frame from the header time and captured by the load-complete
                    // runnable, so the logged time is the frame's time, not the time the task
                    // runs.
                    final Date date = new Date(header.getTime());
                    //Если мы получили системное сообщение, то его и будем разбирать.
                    if (header.getType() == Markets.MessageType.SYSTEM_MESSAGE) {
                        Markets.SystemMessage message = Markets.SystemMessage.parseFrom(header.getData());
                        switch (message.getType()) {
                            case HEARTBEAT: {
                                // The server time is set on the queue thread, so it is ordered
                                // with the object updates queued before and after it.
                                WorkerUtil.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        strade.setServerTime(header.getTime());
                                    }
                                });
                                break;
                            }
                            case STATUS: {
                                switch (message.getValue()) {
                                    case ServerStatuses.SLIM_STATUS_OFFLINE: { // closed
                                        log.info("Client was Disconnected server time: " + dateFormatter.format(date));
                                        break;
                                    }
                                    case ServerStatuses.SLIM_STATUS_ONLINE: { // connected
                                        log.info("Client was Connected server time: " + dateFormatter.format(date));
                                        break;
                                    }
                                    // Unlike the gateway states below, load-complete is fired from
                                    // the queue thread, after every object update queued ahead of
                                    // it has been stored.
                                    case ServerStatuses.SLIM_STATUS_LOAD_COMPLETE: { // all primary data loaded
                                        WorkerUtil.invokeLater(new Runnable() {
                                            @Override
                                            public void run() {
                                                log.info("All primary data has been loaded, server time is " + dateFormatter.format(date) + ". Enjoy the flight!\n");
                                                strade.fireStateChanged(StradeState.LOAD_COMPLETE);
                                            }
                                        });
                                        break;
                                    }
                                    case SLIM_TYPE_SYS_TS_DISCONNECTED: {
                                        log.error("Got error status from gateway: Trade header is disconnected!");
                                        // Gateway states are fired directly on the reader thread,
                                        // not through the queue.
                                        strade.fireStateChanged(StradeState.GATEWAY_IS_OFFLINE);
                                        break;
                                    }
                                    case SLIM_TYPE_SYS_TS_ERROR: {
                                        log.error("Got error status from gateway: Trade header is got error!");
                                        strade.fireStateChanged(StradeState.GATEWAY_IS_OFFLINE);
                                        break;
                                    }
                                    case SLIM_TYPE_SYS_TS_RECONNECTED: {
                                        log.error("Got status from gateway: Trade header is online again!");
                                        strade.fireStateChanged(StradeState.GATEWAY_IS_ONLINE_AGAIN);
                                        break;
                                    }
                                    default: {
                                    }
                                }
                                break;
                            }
                            default: {
                            }
                        }
                    } // if MessageType.SYSTEM_MESSAGE
                    // object updates are processed on the worker thread
                    else if (header.getType() == Markets.MessageType.OBJECT_UPDATE) {
                        WorkerUtil.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                Markets.ObjectType type = null;
                                Markets.ObjectAction action = null;
                                List<? extends GeneratedMessage> data = null;
                                try {
                                    // The body is parsed on the queue thread; a parse failure
                                    // leaves data null, so nothing is stored and no update event
                                    // fires for that frame.
                                    StradeObject object = StradeObject.parseFrom(header.getData());
                                    type = object.getType();
                                    action = object.getAction();
                                    data = ObjectFactory.parse(object);
                                } catch (InvalidProtocolBufferException e) {
                                    e.printStackTrace();
                                }

                                if (data != null) {
                                    // The enum name is lowercased for the log; for example, with
                                    // one element the line ends in "object" and with three it ends
                                    // in "objects".
                                    String name = type.toString().toLowerCase();
                                    if (data.size() > 0) {
                                        log.debug("Got " + data.size() + " " + name + " object" + (data.size() == 1 ? "" : "s"));
                                    } else {
                                        log.debug("Got empty " + name + "-list, nothing to process!");
                                    }
                                    for (GeneratedMessage mes : data) {
                                        // The same action applies to every element; an action not
                                        // listed skips storage, but the update event below still
                                        // fires with the full list.
                                        switch (action) {
                                            case CREATE:
                                                service.saveObject(mes);
                                                break;
                                            case UPDATE:
                                                service.updateObject(mes);
                                                break;
                                            case DELETE:
                                                service.deleteObject(mes);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // Fired after all elements are stored, so listeners see the
                                    // service already holding the new state.
                                    strade.fireObjectUpdateReceived(type, action, data);
                                }
                            }
                        });
                    }
                    else if(header.getType()==Markets.MessageType.CLIENT_ACTION_RESPONSE){
                        // The response body is parsed on the reader thread, so a malformed body is
                        // caught below as InvalidProtocolBufferException, logged, and reading
                        // continues.
                        final ClientResponse response = ClientResponse.parseFrom(header.getData());
                        WorkerUtil.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                switch(response.getType()){
                                    // Each order kind's create and delete request types share one
                                    // handler, which branches on the type again.
                                    case CREATE_TRANSIT:    case CREATE_LIMIT_ORDER:    case CREATE_AUTO_REPO_ORDER:    case CREATE_DIRECT_REPO_ORDER:
                                        processOrderCreateResult(response); break;
                                    case DELETE_TRANSIT:    case DELETE_LIMIT_ORDER:    case DELETE_AUTO_REPO_ORDER:    case DELETE_DIRECT_REPO_ORDER:
                                        processOrderDeleteResult(response); break;
                                    case CHANGE_AUTO_REPO_INFO:
                                        processChangeAutoRepoInfo(response);
                                        break;
                                    case CHANGE_DIRECT_REPO_INFO:
                                        processChangeDirectRepoInfo(response);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                    }

                    // send heart beat signal back
                    Strade.getInstance().getMessageSender().sendHeartbeat();
                    //А если дошли до этого места, значит сообщение прочитали весь.
                    timeouts = 0;

                } //if data вернул нулл, либо пришло закрытие соединения его обрабатывать
                else {
                    // A null frame means end of stream, so the reader fires the error state and
                    // exits without checking stop.
                    log.warn("Got close message from server! Stopping...");
                    strade.fireStateChanged(StradeState.ERROR_OCCURED);
                    return;
                }
            } catch (InvalidProtocolBufferException e) {
                log.error(e.getMessage(), e);
            } catch (SocketTimeoutException e) {
                // A read timeout ends the reader just like a socket error; the counter is raised
                // before returning.
                timeouts++;
                log.error(e.getMessage(), e);
                strade.fireStateChanged(StradeState.ERROR_OCCURED);
                return;
            } catch (SocketException e) {
                log.error(e.getMessage(), e);
                strade.fireStateChanged(StradeState.ERROR_OCCURED);
                return;
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                strade.fireStateChanged(StradeState.ERROR_OCCURED);
                return;
            }
        }
    }

    /**
     * Passes the cache constant and class matching the request type, plus the response's
     * reference, to service.pushObject, then reads the instrument id, price and quantity from the
     * returned object; direct repo orders use their open price.
     */
    private void processOrderCreateResult(ClientResponse result) {
        Instrument instr = null;
        String price = null;
        String qty = null;
        if (result.getType() == ClientRequestType.CREATE_LIMIT_ORDER) {
            LimitOrder order = service.pushObject(StradeService.SENT_LIMIT_ORDERS_CACHE, LimitOrder.class, result.getRefference());
            instr = service.getObject(Instrument.class, order.getInstrId());
            price = numberFormatter.format(order.getPrice());
            qty = numberFormatter.format(order.getQuantity());
        } else if (result.getType() == ClientRequestType.CREATE_AUTO_REPO_ORDER) {
            AutoRepoOrder order = service.pushObject(StradeService.SENT_AUTO_REPO_ORDERS_CACHE, AutoRepoOrder.class, result.getRefference());
            instr = service.getObject(Instrument.class, order.getIdInstr());
            price = numberFormatter.format(order.getPrice());
            qty = numberFormatter.format(order.getQuantity());
        } else if (result.getType() == ClientRequestType.CREATE_DIRECT_REPO_ORDER) {
            DirectRepoOrder order = service.pushObject(StradeService.SENT_DIRECT_REPO_ORDERS_CACHE, DirectRepoOrder.class, result.getRefference());
            instr = service.getObject(Instrument.class, order.getInstrId());
            price = numberFormatter.format(order.getOpenPrice());
            qty = numberFormatter.format(order.getQuantity());
        } else if (result.getType() == ClientRequestType.CREATE_TRANSIT) {
            Transit transit = service.pushObject(StradeService.SENT_TRANSITS_CACHE, Transit.class, result.getRefference());
            instr = service.getObject(Instrument.class, transit.getInstrId());
            price = numberFormatter.format(transit.getPrice());
            qty = numberFormatter.format(transit.getQuantity());
        }
        // On success the localized template has its {instr}, {price} and {qty} placeholders
        // filled; with no instrument found they become fixed placeholder text and question marks,
        // and no dialog appears if the template key is missing.
        if (result.getStatus() == ClientResponse.Status.OK) {
            String mes = Lang.getStr("msg_order_ok");
            if (mes != null) {
                if (instr != null) {
                    mes = mes.replace("{instr}", instr.getSymbol())
                            .replace("{price}", price)
                            .replace("{qty}", qty);
                } else {
                    mes = mes.replace("{instr}", "<не определен>").replace("{price}", "?").replace("{qty}", "?");
                }
                MessageBox.viewDialog(mes, JOptionPane.INFORMATION_MESSAGE);
            }
        } else {
            log.debug("Got order error: " + result.getErType());
            // The error code is mapped through TError, and that value's text is used as the key
            // for the localized error message.
            String error = TError.getTError(result.getErType()).toString();
            String mes = Lang.getStr(error);
            if (error.equals("err_OrderDispOpenPrice") || error.equals("err_OrderDispLastDealPrice")) {
            }
            MessageBox.viewDialog(mes, JOptionPane.ERROR_MESSAGE);
        }
    }

    private void processOrderDeleteResult(ClientResponse result) {
        System.out.println("ReadWorker.processTransitDeleteResult");
        // Every delete response type routed here is looked up with the limit-order cache and the
        // LimitOrder class.
        LimitOrder order = service.pushObject(StradeService.SENT_LIMIT_ORDERS_CACHE, LimitOrder.class, result.getRefference());
        // A missing reference only logs a warning; no dialog is shown.
        if (order != null) {
            Instrument instr = service.getObject(Instrument.class, order.getInstrId());
            if (result.getStatus() == ClientResponse.Status.OK) {
                String symbol = instr.getSymbol();
                MessageBox.viewDialog("Заявка по инструменту '" + symbol + "' успешно удалена.", JOptionPane.INFORMATION_MESSAGE);
            } else {
                // The failure text is resolved the same way as in processOrderCreateResult,
                // through TError and then Lang.
                String error = TError.getTError(result.getErType()).toString();
                String mes = Lang.getStr(error);
                MessageBox.viewDialog(mes, JOptionPane.ERROR_MESSAGE);
            }
        } else {
            log.warn("Could not find order with id: " + result.getRefference());
        }
    }

    private void processChangeDirectRepoInfo(ClientResponse result) {
        // The sent direct repo info is obtained from its sent cache by the response's reference;
        // if none is returned, only a warning is logged.
        DirectRepoInfo info = service.pushObject(StradeService.SENT_DIRECT_REPO_INFOS_CACHE, DirectRepoInfo.class, result.getRefference());
        if (info != null) {
            Instrument instr = service.getObject(Instrument.class, info.getInstrId());
            // Three outcomes: instrument found with OK status gives a success dialog with its
            // symbol; any non-OK status gives the error dialog whether or not the instrument
            // exists; OK with no instrument gives the success text with N/A.
            if (instr != null || result.getStatus() != ClientResponse.Status.OK) {
                if (result.getStatus() == ClientResponse.Status.OK) {
                    String symbol = instr.getSymbol();
                    MessageBox.viewDialog("Репо обязательство по инструменту '" + symbol + "' было успешно изменено.",
                            JOptionPane.INFORMATION_MESSAGE);
                } else {
                    String error = TError.getTError(result.getErType()).toString();
                    String mes = Lang.getStr(error);
                    MessageBox.viewDialog(mes, JOptionPane.ERROR_MESSAGE);
                }
            } else {
                MessageBox.viewDialog("Репо обязательство по инструменту N/A было успешно изменено.",
                        JOptionPane.INFORMATION_MESSAGE);
            }
        } else {
            log.warn("Could not find repoInfo by ref: " + result.getRefference());
        }
    }

    private void processChangeAutoRepoInfo(ClientResponse result) {
        // Mirrors processChangeDirectRepoInfo, but uses the auto repo info cache and class.
        AutoRepoInfo info = service.pushObject(StradeService.SENT_AUTO_REPO_INFOS_CACHE, AutoRepoInfo.class, result.getRefference());
        if (info != null) {
            Instrument instr = service.getObject(Instrument.class, info.getInstrId());
            // The same three-way choice applies here: OK with an instrument shows its symbol,
            // non-OK shows the error, and OK without an instrument shows N/A.
            if (instr != null || result.getStatus() != ClientResponse.Status.OK) {
                if (result.getStatus() == ClientResponse.Status.OK) {
                    String symbol = instr.getSymbol();
                    MessageBox.viewDialog("Репо обязательство по инструменту '" + symbol + "' было успешно изменено.",
                            JOptionPane.INFORMATION_MESSAGE);
                } else {
                    String error = TError.getTError(result.getErType()).toString();
                    String mes = Lang.getStr(error);
                    MessageBox.viewDialog(mes, JOptionPane.ERROR_MESSAGE);
                }
            } else {
                MessageBox.viewDialog("Репо обязательство по инструменту N/A было успешно изменено.",
                        JOptionPane.INFORMATION_MESSAGE);
            }
        } else {
            log.warn("Could not find repoInfo by ref: " + result.getRefference());
        }
    }

    /**
     * Writes the whole message with the same varint length-delimited framing the reader consumes,
     * so the backup can be read back with parseDelimitedFrom.
     */
    private void backupMessage(MessageLite mes) {
        if (backupOut != null) {
            log.debug("Backup message: " + mes.getClass().getSimpleName());
            boolean error = false;

            try {
                try {
                    // A write failure is printed and marks the error, so the finally block closes
                    // the stream.
                    mes.writeDelimitedTo(backupOut);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            } finally {
                // Only a failed write closes the stream; backupOut and backupData are left as they
                // were.
                if (error) {
                    try {
                        backupOut.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }
}
