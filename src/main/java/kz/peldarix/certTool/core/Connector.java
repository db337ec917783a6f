/*
 * Opens a TLS connection to the certificate server, runs a login handshake in which the server's
 * session id is signed with the manager's key, then hands the socket's streams to a reader thread
 * and a writer thread. Outgoing requests are signed and put on a bounded queue that the writer
 * drains. The reader decodes incoming responses and passes them to fireMessageReceived, which
 * delivers them to matching listeners. Only connect starts the writer, so it must run before
 * anything sent can leave the queue. closeConnections stops both threads and closes the socket.
 */
package kz.peldarix.certTool.core;

import static com.google.protobuf.ByteString.copyFrom;
import static kz.peldarix.slim.core.connector.ConnectorHelper.checkSessionIsOk;
import static kz.peldarix.slim.core.connector.ConnectorHelper.checkSessionStatus;
import static kz.peldarix.slim.core.connector.ConnectorHelper.createSocketConnection;
import static kz.peldarix.slim.core.connector.ConnectorHelper.sendAuthorize;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JOptionPane;

import kz.peldarix.cert.server.messages.proto.Certificates.ClientRequest;
import kz.peldarix.cert.server.messages.proto.Certificates.ClientRequestType;
import kz.peldarix.cert.server.messages.proto.Certificates.Status;
import kz.peldarix.certTool.CertManagerTool;
import kz.peldarix.certTool.TumarProfile;
import kz.peldarix.certTool.forms.MsgDialog;
import kz.peldarix.crypto.lib.exception.CryptoException;
import kz.peldarix.slim.core.connector.ConnectorException;
import kz.peldarix.slim.proto.PBLogin.MLogin;
import kz.peldarix.slim.proto.PBSession.MSession;
import kz.peldarix.slim.proto.PBSession.MSession.Builder;
import kz.peldarix.slim.utils.CryptoHelper;
import kz.peldarix.slim.utils.Lang;

import org.apache.log4j.Logger;

public class Connector {

    public static final Logger log = Logger.getLogger(Connector.class);

    public static final String USER_DIR = System.getProperty("user.dir");

    public static final String SEP = File.separator;

    /**
     * Resolved against the working directory, so a tool started in /opt/tool on Unix looks for
     * /opt/tool/key/server-truststore.jks.
     */
    public static final String PATH_TO_JKS = USER_DIR + SEP + "key" + SEP + "server-truststore.jks";
    public static final String JKS_PASSWORD = "ServerJKS";

    /**
     * Read timeout in milliseconds: if no response arrives for 60 seconds, the reader's blocked
     * read fails with an IOException and the reader thread ends.
     */
    public static final int DEFAULT_SOCKET_TIMEOUT = 60000;

    private SSLSocket socket;

    /**
     * Copy-on-write lets listener threads iterate while addListener appends from another thread,
     * without a ConcurrentModificationException.
     */
    private List<MessageListener> listeners = new CopyOnWriteArrayList<MessageListener>();

    /**
     * Holds at most 20 requests; a 21st sendMessage blocks until the writer takes one. Before
     * connect has started a writer, that wait has no end.
     */
    private BlockingQueue<ClientRequest> sendingQueue = new ArrayBlockingQueue<ClientRequest>(20);

    private MessageReader reader;
    private MessageWriter writer;

    public static final Object lock = new Object();
    private String host;
    private int port;

    public Connector(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void connect(String login, String pass, TumarProfile profile) throws IOException, ConnectorException {

        SSLSocketFactory factory = CryptoHelper.createSSLSocketFactory(PATH_TO_JKS, JKS_PASSWORD);

        socket = createSocketConnection(factory, host, port);

        socket.setSoTimeout(DEFAULT_SOCKET_TIMEOUT);

        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();


        // Logs in as the cert manager and passes the serial number of the profile's active
        // certificate.
        sendAuthorize(out, login, pass, MLogin.Source.CERT_MANAGER, true, profile.getActiveCertSn());

        MSession session;

        // The first reply is a session whose id must be signed and sent back; this proves the
        // client holds the key for the certificate named above.
        session = MSession.parseDelimitedFrom(in);
        checkSessionIsOk(session, Lang.getInstance());
        session = signSession(session);

        session.writeDelimitedTo(out);


        // The second reply carries the final session id, which is checked before any traffic
        // starts.
        long sessionId = MSession.parseDelimitedFrom(in).getIdSession();
        checkSessionStatus(sessionId, Lang.getInstance());

        CertManagerTool.setManagerLogin(login);

        // The reader starts only after the handshake. It reads from the same stream, so starting
        // it earlier would consume the handshake replies.
        startReader(in);
        startWriter(out);

        // Each server heartbeat is answered with a bare heartbeat request. It has no data and no
        // signature, and it goes straight onto the queue.
        addListener(new MessageListener() {
            @Override
            public boolean matchType(ClientRequestType type) {
                return type == ClientRequestType.HEARTBEAT;
            }

            @Override
            public boolean matchUser(String user) {
                return true;
            }

            @Override
            public void onMessageReceived(MessageLite message, ClientRequestType type, Status status, String user, String erText) {
                sendMessage(ClientRequest.newBuilder().setType(ClientRequestType.HEARTBEAT).build());
            }
        });
    }

    /**
     * Signs the numeric session id and returns a copy of the session with signedId set. Any
     * IOException or CryptoException becomes a ConnectorException whose message and second
     * argument are both "Sign error".
     */
    public static MSession signSession(MSession session) throws ConnectorException {
        ByteString signedId;
        try {
            byte[] sign = CertManagerTool.getSignHelper().sign(session.getIdSession());
            signedId = sign != null ? copyFrom(sign) : null;
        } catch (IOException e) {
            String mes = "Sign error";
            throw new ConnectorException(mes, e, mes);
        } catch (CryptoException e) {
            String mes = "Sign error";
            throw new ConnectorException(mes, e, mes);
        }

        Builder sesBuilder = MSession.newBuilder(session);
        sesBuilder.setSignedId(signedId);

        return sesBuilder.build();
    }

    /**
     * Setting the stop flags alone does not end a reader that is blocked on a read. Closing the
     * socket makes that read fail, which ends the reader's loop.
     */
    public void closeConnections() {
        log.debug("Closing connections...");
        if (writer != null) {
            writer.stop();
            // a later connect starts a new writer and reader on the new socket's streams
            writer = null;
        }

        if (reader != null) {
            reader.stop();
            reader = null;
        }

        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (socket != null) {
            try {
                socket.close();
                log.debug("In socket is closed.");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With no body, the request carries random filler data, and the signature is computed over
     * that filler.
     */
    public void sendMessage(ClientRequestType type) {
        sendMessage(null, type);
    }

    public void sendMessage(MessageLite message, ClientRequestType type) {
        // The signature is computed over exactly the bytes placed in the data field, so the server
        // can verify the two together.
        ByteString data = message != null ?
                message.toByteString() :
                buildDummyData();
        log.info("Signing message " + type + "...");
        ByteString sign = sign(data);
        // A request that can't be signed is not sent, and the user is shown the error.
        if (sign == null) {
            MsgDialog.viewDialog("Sign error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        log.info("Sending message " + type + "...");
        sendMessage(ClientRequest.newBuilder()
                .setType(type)
                .setData(data)
                .setSign(sign)
                .build());

    }

    // Random filler payload signed in place of an absent message body
    private static ByteString buildDummyData() {
        Random random = new Random();
        // nextInt(100) yields a length from 0 to 99, so the filler may be empty.
        byte[] bytes = new byte[random.nextInt(100)];
        random.nextBytes(bytes);
        return ByteString.copyFrom(bytes);
    }

    /**
     * Returns null when signing fails, and sendMessage then shows the error and sends nothing.
     */
    private ByteString sign(ByteString data) {
        try {
            byte[] sign = CertManagerTool.getSignHelper().sign(data.toByteArray());
            return ByteString.copyFrom(sign);
        } catch (CryptoException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Blocks while the queue is full. If the wait is interrupted, the request is dropped after the
     * stack trace is printed.
     */
    private void sendMessage(ClientRequest request) {
        try {
            sendingQueue.put(request);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    private void startReader(InputStream in) {
        // After closeConnections has cleared the field, a new reader is built on the new stream.
        // Each call starts a new thread.
        if (reader == null) {
            reader = new MessageReader(this, in);
        }
        new Thread(reader).start();
    }

    private void startWriter(OutputStream out) {
        if (writer == null) {
            writer = new MessageWriter(out, sendingQueue);
        }
        new Thread(writer).start();
    }

    /**
     * The lock covers only the scheduling. Each response is delivered on its own new thread, so
     * two responses can reach listeners at the same time or out of order.
     */
    public synchronized void fireMessageReceived(final MessageLite mes, final ClientRequestType type, final Status status, final String user, final String erText) {
        invokeLater(new Runnable() {
            @Override
            public void run() {
                for (MessageListener l : listeners) {
                    if (l.matchType(type) && l.matchUser(user)) {
                        l.onMessageReceived(mes, type, status, user, erText);
                    }
                }
            }
        });
    }

    public void addListener(MessageListener listener) {
        listeners.add(listener);
    }


    /**
     * A listener is called only when both matchType and matchUser return true for a response.
     */
    public interface MessageListener {
        boolean matchType(ClientRequestType type);

        boolean matchUser(String user);

        void onMessageReceived(MessageLite message, ClientRequestType type, Status status, String user, String erText);
    }


    /**
     * Runs the task on a new plain thread, not the Swing event thread, so listeners that touch
     * Swing components are off the event thread.
     */
    public static void invokeLater(Runnable runnable) {
        new Thread(runnable).start();
    }

}
