/*
 * Opens a TLS connection to the server and runs the login exchange over it. It sends one
 * length-delimited login message and reads one delimited session reply, and fails with
 * ConnectorException if the session id is a known error status. When the caller asks for it, or
 * the server's session type requires it, it also signs the session id and does a second round
 * trip. connect stores the login, password, sign flag and profile in fields, so reconnect can
 * close the socket and repeat connect with the same values. The shared Strade instance gets the
 * state LOGIN, then the user type, then AUTHORIZED.
 */
package kz.peldarix.slim.core.connector;

import com.google.protobuf.ByteString;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import kz.peldarix.certTool.TumarProfile;
import kz.peldarix.crypto.lib.SignHelper;
import kz.peldarix.crypto.lib.exception.CryptoException;
import kz.peldarix.slim.Strade;
import kz.peldarix.slim.core.StradeState;
import kz.peldarix.slim.proto.PBLogin;
import kz.peldarix.slim.proto.PBSession;
import kz.peldarix.slim.utils.CryptoHelper;
import kz.peldarix.slim.utils.Lang;

import org.apache.log4j.Logger;

/**
 * Class for connect to server
 */
public class Connector {
    public static final Logger log = Logger.getLogger(Connector.class);

    /**
     * Constants
     */
    public static final int SESSION_TYPE_SIGNED = 1;
    public static final String USER_DIR = System.getProperty("user.dir");
    public static final String SEP = File.separator;
    /**
     * Built from user.dir when the class loads, so the truststore is looked up under a key folder
     * inside the directory the process was started from.
     */
    public static final String PATH_TO_JKS = USER_DIR + SEP + "key" + SEP + "server-truststore.jks";
    public static final String JKS_PASSWORD = "ServerJKS";

    /**
     * Fixed by the constructor and reused by every connect and reconnect.
     */
    private String host;
    private int port;

    /**
     * Replaced by each call to connect; the getters return null until the first connect has opened
     * the socket.
     */
    private SSLSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Filled by connect only so that reconnect can repeat the login. The useSign field keeps the
     * caller's value, not the value forced by the server.
     */
    private String login;
    private String pass;
    private boolean useSign = false;

    /**
     * May be null; connect then sends no certificate serial.
     */
    private TumarProfile profile;

    private Lang lang = Lang.getInstance();


    public Connector(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public SSLSocket getSocket() {
        return socket;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * Connecting to Server
     * @param profile  certs
     */
    public void connect(String login, String pass, boolean useSign,
                  TumarProfile profile) throws IOException, ConnectorException {
        //Save login, pass and other parameters for further reconnect
        this.login = login;
        this.pass = pass;
        this.profile = profile;
        this.useSign = useSign;

        log.info("Connecting user '" + login
                + "' and key profile: " + (profile != null ? profile.getProfile() : "none"));
        // A new factory and a new socket are created on every connect. A failed TLS handshake
        // surfaces here as ConnectorException, before any state event is fired.
        SSLSocketFactory factory = CryptoHelper.createSSLSocketFactory(PATH_TO_JKS, JKS_PASSWORD);
        socket = ConnectorHelper.createSocketConnection(factory, host, port);
        outputStream = socket.getOutputStream();
        inputStream = socket.getInputStream();
        // LOGIN is fired only after the TLS handshake has succeeded, and before the login message
        // is written.
        Strade.getInstance().fireStateChanged(StradeState.LOGIN);
        ConnectorHelper.sendAuthorize(outputStream, login, pass, PBLogin.MLogin.Source.STRADE, useSign,
                (profile != null ? profile.getActiveCertSn() : null));

        // Per the protobuf library, parseDelimitedFrom returns null when the stream ends before a
        // message. checkSessionIsOk turns that null into a ConnectorException.
        PBSession.MSession session = PBSession.MSession.parseDelimitedFrom(socket.getInputStream());

        ConnectorHelper.checkSessionIsOk(session, lang);

        // Check user type
        Strade.getInstance().setUserType(session.getType());
        // Session type 1 forces signing. Example: a caller passes useSign=false and the server
        // answers with type 1; the local flag becomes true and the signing branch runs, while the
        // stored field stays false.
        boolean forceUseSign = session.getType() == SESSION_TYPE_SIGNED;
        if (forceUseSign && !useSign) {
            log.debug("Server wants me to use sign");
            useSign = true;
        }
        // Second round trip: the session with its signed id goes back to the server. The id in the
        // server's reply is checked against the same error statuses as the first reply.
        if (useSign) {
            // Шлём обратно подписанную сессию
            session = signSession(session);
            session.writeDelimitedTo(outputStream);
            long sessionId = PBSession.MSession.parseDelimitedFrom(inputStream).getIdSession();

            ConnectorHelper.checkSessionStatus(sessionId, lang);
        }

        // Reached only when every check has passed. Any exception before this point leaves the
        // last state fired by this method at LOGIN.
        Strade.getInstance().fireStateChanged(StradeState.AUTHORIZED);
    }

    /**
     * reconnect to server
     * @param times max count of attempt
     * @param timeout timeout for attempts, ms
     * @return true, if SUCCESS
     */
    public boolean reconnect(final int times, final long timeout) {
        // Closes the old socket first, printing any failure, including a socket that was never
        // opened. Each attempt runs connect and returns true on the first success. A failed
        // attempt is printed and followed by a sleep of timeout ms, even after the last attempt.
        // Example: times=3 and timeout=2000 give at most three attempts and up to 6 s of sleeping.
        // When times is 0 or less, no attempt is made and the result is false.
        log.debug("The Socket was closed start reconnect process");
        try {
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int cnt = 0; cnt < times; cnt++) {
            try {
                connect(login, pass, useSign, profile);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ConnectorException e) {
                e.printStackTrace();
            }

            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Дополняем существующую протобаф-сессию электронной подписью
     *
     * @param ms      Протобаф сессия
     */

    private PBSession.MSession signSession(PBSession.MSession ms) throws ConnectorException {
        // Signs the session id, boxed as a Long, with the SignHelper for the stored profile.
        // IOException and CryptoException both become a ConnectorException whose log and user
        // message is "Sign error". The builder copies every field of the given session and adds
        // only the signed id.
        ByteString signedId;
        try {
            SignHelper signHelper = CryptoHelper.getSignHelper(profile);
            byte[] signed = signHelper.sign(Long.valueOf(ms.getIdSession()));
            signedId = signed != null ? ByteString.copyFrom(signed) : null;
        } catch (IOException e) {
            String mes = "Sign error";
            throw new ConnectorException(mes, e, mes);
        } catch (CryptoException e) {
            String mes = "Sign error";
            throw new ConnectorException(mes, e, mes);
        }
        PBSession.MSession.Builder sesBuilder = PBSession.MSession.newBuilder(ms);
        sesBuilder.setSignedId(signedId);
        return sesBuilder.build();
    }
}
