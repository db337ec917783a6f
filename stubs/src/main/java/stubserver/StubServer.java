/*
 * Stand-in for the trading and certificate server that both programs talk to, which can't be had.
 * TLS on the port named in net-config.properties, varint-length-delimited protobuf both ways; the
 * login of both sources (PBLogin.MLogin -> PBSession.MSession, signed when asked), then the
 * connection goes to the trading side (stubserver.trade) or to the certificate side (CertSession).
 * Users come from stubs/data/users.txt.
 */
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import kz.peldarix.slim.proto.PBLogin.MLogin;
import kz.peldarix.slim.proto.PBSession.MSession;
import kz.peldarix.slim.utils.system.TCRC32;

import stubserver.trade.TradeDesk;
import stubserver.trade.TradeSession;

public class StubServer {

    public static final String KEY_STORE = "server-keystore.jks";
    public static final String KEY_STORE_PASSWORD = "ServerJKS";

    /** Login answers (MSession.id_session), as ConnectorHelper.checkSessionStatus maps them. */
    public static final long WRONG_PASSWORD = -2, USER_ONLINE = -3, SESSION_IN_USE = -4,
            INSUFFICIENT_RIGHTS = -10, SIGN_ERROR = -11, CERTIFICATE_NOT_FOUND = -12, USER_NOT_FOUND = -14;

    /** The user type whose login is always signed (Connector.SESSION_TYPE_SIGNED). */
    public static final int TYPE_BROKER = 1;

    private final Map<String, User> users;
    private final TradeDesk desk;
    private final CertAuthority authority;
    private final SSLServerSocket serverSocket;
    private final Set<String> online = ConcurrentHashMap.newKeySet();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final AtomicLong lastSessionId = new AtomicLong(System.currentTimeMillis() / 1000);

    /**
     * @param port    0 for any free port
     * @param dataDir stubs/data: users, TLS key and the trading side's data
     * @param workDir where the certificate side keeps its state and the manager's first key store
     */
    public StubServer(int port, File dataDir, File workDir) throws Exception {
        users = User.load(new File(dataDir, "users.txt"));
        desk = TradeDesk.load(dataDir);
        authority = new CertAuthority(workDir, users);

        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(new File(dataDir, KEY_STORE))) {
            keyStore.load(in, KEY_STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Accepts connections on a background thread, each served on a thread of its own. */
    public StubServer start() {
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    connections.add(socket);
                    new Thread(() -> serve(socket), "stub-connection").start();
                } catch (IOException e) {
                    if (!serverSocket.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        }, "stub-acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    /** Stops listening and drops the connections, as a server that goes away does. */
    public void stop() throws IOException {
        serverSocket.close();
        for (Socket socket : connections) {
            socket.close();
        }
    }

    private void serve(Socket socket) {
        String onlineKey = null;
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            MLogin login = MLogin.parseDelimitedFrom(in);
            if (login == null) {
                return;
            }
            User user = users.get(login.getNick());
            String key = login.getSource() + ":" + login.getNick();
            long sessionId = lastSessionId.incrementAndGet();
            boolean signed = login.getUseSign() || login.getSource() == MLogin.Source.CERT_MANAGER
                    || (user != null && user.type == TYPE_BROKER);
            X509Certificate cert = signed && user != null
                    ? authority.findValid(user.login, login.getCertificate()) : null;

            long answer = checkLogin(login, user, signed, cert);
            if (answer == 0) {
                answer = online.add(key) ? sessionId : USER_ONLINE;
                onlineKey = answer == sessionId ? key : null;
            }
            write(out, MSession.newBuilder().setIdSession(answer).setType(user != null ? user.type : 0).build());
            if (answer < 0) {
                return;
            }
            if (signed) {
                MSession reply = MSession.parseDelimitedFrom(in);
                answer = reply == null || reply.getIdSession() != sessionId ? SESSION_IN_USE
                        : CertAuthority.verify(cert, CertAuthority.longBytes(sessionId), reply.getSignedId().toByteArray())
                        ? sessionId : SIGN_ERROR;
                write(out, MSession.newBuilder().setIdSession(answer).build());
                if (answer < 0) {
                    return;
                }
            }
            if (login.getSource() == MLogin.Source.CERT_MANAGER) {
                new CertSession(authority, users, user, cert, in, out).run();
            } else {
                new TradeSession(desk, user.login, user.type, user.firmId, sessionId, in, out).run();
            }
        } catch (IOException e) {
            System.err.println("Connection ended: " + e);
        } finally {
            connections.remove(socket);
            if (onlineKey != null) {
                online.remove(onlineKey);
            }
        }
    }

    /** @return 0 when the login may go on, else the error code to answer. */
    static long checkLogin(MLogin login, User user, boolean signed, X509Certificate cert) {
        if (user == null) {
            return USER_NOT_FOUND;
        }
        if (login.getSource() == MLogin.Source.CERT_MANAGER && !user.isManager()) {
            return INSUFFICIENT_RIGHTS;
        }
        if (signed) {
            // the signature stands for the password
            return cert == null ? CERTIFICATE_NOT_FOUND : 0;
        }
        if (user.passwordKeys != null
                && (login.getPassw1() != user.passwordKeys.getKey1() || login.getPassw2() != user.passwordKeys.getKey2())) {
            return WRONG_PASSWORD;
        }
        return 0;
    }

    private static void write(OutputStream out, MSession session) throws IOException {
        session.writeDelimitedTo(out);
        out.flush();
    }

    /**
     * Starts the server in the working folder: the port from net-config.properties
     * (strade.server.port), the data from the folder given as the first argument, else
     * ../stubs/data.
     */
    public static void main(String[] args) throws Exception {
        Properties netConfig = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream("net-config.properties"), StandardCharsets.UTF_8)) {
            netConfig.load(reader);
        }
        int port = Integer.parseInt(netConfig.getProperty("strade.server.port").trim());
        File dataDir = new File(args.length > 0 ? args[0] : "../stubs/data");
        StubServer server = new StubServer(port, dataDir, new File(System.getProperty("user.dir"))).start();
        System.out.println("Stand-in server listening on port " + server.getPort());
        Thread.currentThread().join();
    }

    /** One line of users.txt. */
    public static class User {
        public final String login;
        /** null when no password is asked */
        final TCRC32 passwordKeys;
        public final int type;
        final String role;
        public final int firmId;
        public final String name;
        volatile String kiscId;
        volatile String kiscDn;

        User(String[] f) {
            login = f[0];
            passwordKeys = f[1].isEmpty() ? null : new TCRC32(f[1].getBytes());
            type = Integer.parseInt(f[2]);
            role = f[3];
            firmId = Integer.parseInt(f[4]);
            name = f[5];
            kiscId = f.length > 6 ? f[6] : "";
            kiscDn = f.length > 7 ? f[7] : "";
        }

        boolean isManager() {
            return "manager".equals(role);
        }

        static Map<String, User> load(File file) throws IOException {
            Map<String, User> users = new LinkedHashMap<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    if (!line.isBlank() && !line.startsWith("#")) {
                        User user = new User(line.split(";", -1));
                        users.put(user.login, user);
                    }
                }
            }
            return users;
        }
    }
}
