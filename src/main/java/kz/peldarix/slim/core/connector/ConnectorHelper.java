/*
 * Static steps used by Connector. One opens an SSL socket, sets its cipher suites and a 10 s read
 * timeout, and completes the handshake. One writes the delimited login message. Two map a session
 * id that equals a known server status to a ConnectorException with a localized user message. None
 * of them keeps state between calls.
 */
package kz.peldarix.slim.core.connector;

import java.io.IOException;
import java.io.OutputStream;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import kz.peldarix.slim.core.ServerStatuses;
import kz.peldarix.slim.proto.PBLogin;
import kz.peldarix.slim.proto.PBSession;
import kz.peldarix.slim.utils.About;
import kz.peldarix.slim.utils.Lang;
import kz.peldarix.slim.utils.system.TCRC32;

import org.apache.log4j.Logger;

/**
 * Helper class for connecting
 */
public class ConnectorHelper {
    public static final Logger log = Logger.getLogger(ConnectorHelper.class);


    /**
     * Create session (login) on server
     *
     * @param pass    plain text password
     * @param source  Which program are we
     */
    public static void sendAuthorize(OutputStream out,
                               String login,
                               String pass,
                               PBLogin.MLogin.Source source,
                               boolean useSign,
                               String certificate) throws IOException, ConnectorException {
        // Writes exactly one length-delimited MLogin. The password itself is not sent; its bytes
        // are reduced by TCRC32 to two keys, which go into passw1 and passw2. A null password
        // sends zero in both. A null certificate leaves that field unset instead of sending an
        // empty value.
        log.info("Creating user session...");
        PBLogin.MLogin.Builder builder = PBLogin.MLogin.newBuilder();
        builder.setVersion(About.VERSION);
        builder.setNick(login);
        if (pass != null) {
            // pass not always required
            TCRC32 crc = new TCRC32(pass.getBytes());
            builder.setPassw1(crc.getKey1());
            builder.setPassw2(crc.getKey2());
        } else {
            builder.setPassw1(0);
            builder.setPassw2(0);
        }
        builder.setSource(source);
        builder.setUseSign(useSign);
        if (certificate != null) {
            builder.setCertificate(certificate);
        }
        // The varint length prefix matches parseDelimitedFrom on the server side. Any write
        // failure propagates as IOException.
        builder.build().writeDelimitedTo(out); // if error - exception
    }

    /**
     * A null session, which Connector gets when the stream ends before a reply, fails with a fixed
     * Russian user message rather than a Lang string. Otherwise the id is checked for status
     * codes.
     */
    public static void checkSessionIsOk(PBSession.MSession session, Lang lang) throws ConnectorException {
        if (session == null) {
            throw new ConnectorException("Parsed session is null!", "Не могу создать сессию!");
        }

        checkSessionStatus(session.getIdSession(), lang);
    }

    /**
     * The session id doubles as a status code. If it equals one of the eight ServerStatuses
     * constants below, the method throws with English log text and the Lang string for the
     * matching key. Any other value is taken as a real session id and the method returns normally.
     */
    public static void checkSessionStatus(long sessionId, Lang lang) throws ConnectorException {
        if (sessionId == ServerStatuses.SLIM_AUTH_WRONGSESSION) {
            throw new ConnectorException("Error: Session already in use, don't possible create a new session",
                    lang.getString("err_session_used"));
        } else if (sessionId == ServerStatuses.SLIM_AUTH_USER_NOT_FOUND) {
            throw new ConnectorException("Error: User not found, The session was not established",
                    lang.getString("err_user_notfound"));
        } else if (sessionId == ServerStatuses.SLIM_AUTH_PASSWORDWRONG) {
            throw new ConnectorException("Error: Wrong password. The session was not established",
                    lang.getString("err_wrong_pass"));
        } else if (sessionId == ServerStatuses.SLIM_AUTH_ALREADYONLINE) {
            throw new ConnectorException("Error: The Current User has been online. The session was not established",
                    lang.getString("err_user_online"));
        } else if (sessionId == ServerStatuses.SLIM_AUTH_SIGN_ERROR) {
            throw new ConnectorException("Error: Sign is not valid for this User. The session was not established",
                    lang.getString("err_user_sign_error"));
        } else if (sessionId == ServerStatuses.SLIM_AUTH_INSUFFICIENT_RIGHTS) {
            throw new ConnectorException("Error: The Session for thread \"in\" was not established: insufficient rights",
                    lang.getString("err_cc_insufficient_rights"));
        } else if (sessionId == ServerStatuses.SLIM_AUTH_CERTIFY_CENTRE_ERROR) {
            throw new ConnectorException("Error: The Session for thread \"in\" was not established: certify centre error",
                    lang.getString("err_cc_certify_error"));
        } else if (sessionId == ServerStatuses.SLIM_AUTH_CERTIFICATE_NOT_FOUND) {
            throw new ConnectorException("Error: The Session for thread \"in\" was not established: certificate not found",
                    lang.getString("err_cc_certificate_not_found"));
        }
    }

    /**
     * Read timeout in ms. Any blocking read on the socket, including the login reply, fails with
     * SocketTimeoutException, an IOException, after 10 s without data.
     */
    public static final int DEFAULT_SOCKET_TIMEOUT = 10000;

    /**
     * Create socket connecting to Server
     *
     * @param factory   SSLSocketFactory
     * @param host      host
     * @param port      port
     * @param cipherSuits Available chipher suits, or null for the factory's default ones.
     * @return   Socket
     * @throws ConnectorException if the handshake fails
     */
    public static SSLSocket createSocketConnection(SSLSocketFactory factory,
                                                   final String host,
                                                   final int port,
                                                   String[] cipherSuits) throws IOException, ConnectorException {
        log.info("Connecting to: -> " + host + ":" + port + "...");
        // createSocket connects at once, so an unreachable host or a refused port comes out as a
        // plain IOException, not a ConnectorException.
        SSLSocket socket = (SSLSocket) factory.createSocket(host, port);

        if (cipherSuits != null) {
            socket.setEnabledCipherSuites(cipherSuits);
        } else {
            // The factory's default suites, which leave out the anonymous, null and weak ones
            socket.setEnabledCipherSuites(factory.getDefaultCipherSuites());
        }

        // make a client authentication
        socket.setNeedClientAuth(true);

        socket.setSoTimeout(DEFAULT_SOCKET_TIMEOUT);
        try {
            // Registered before startHandshake so that it runs for this handshake; it only prints
            // the negotiated cipher suite to standard output.
            socket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
                @Override
                public void handshakeCompleted(HandshakeCompletedEvent e) {
                    System.out.println("Handshake succesful!");
                    System.out.println("Using cipher suite: " + e.getCipherSuite());
                }
            });
            // Blocks until the handshake finishes. Only SSLHandshakeException, for example a
            // server certificate that does not chain to the truststore, is logged and wrapped with
            // a Russian user message. Other IOExceptions pass through unchanged.
            socket.startHandshake();
            return socket;
        } catch (final SSLHandshakeException sslex) {
            log.error(sslex);
            final String message = "Не удалось проверить подлинность сервера.";
            throw new ConnectorException(message, sslex, message);
        }
    }

    /**
     * Create socket connecting to Server with the factory's default cipher suites
     *
     * @param factory   SSLSocketFactory
     * @param host      host
     * @param port      port
     * @return   Socket
     * @throws ConnectorException if the handshake fails
     */
    public static SSLSocket createSocketConnection(SSLSocketFactory factory,
                                                   final String host,
                                                   final int port) throws IOException, ConnectorException {
        // Passing null selects the branch that enables factory.getDefaultCipherSuites().
        return createSocketConnection(factory, host, port, null);
    }
}
