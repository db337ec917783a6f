/*
 * Stand-in for the real certificate server's side of one logged-in certificate manager, which
 * can't be had: answers Certificates.ClientRequest frames with ClientResponse frames and sends a
 * HEARTBEAT well inside the client's 60-second read timeout. Part of the stand-in server in stubs/.
 */
package stubserver;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kz.peldarix.cert.server.messages.proto.Certificates.CertIssueRequest;
import kz.peldarix.cert.server.messages.proto.Certificates.CertIssueResult;
import kz.peldarix.cert.server.messages.proto.Certificates.CertRevokeRequest;
import kz.peldarix.cert.server.messages.proto.Certificates.CertRevokeResult;
import kz.peldarix.cert.server.messages.proto.Certificates.ClientRequest;
import kz.peldarix.cert.server.messages.proto.Certificates.ClientRequestType;
import kz.peldarix.cert.server.messages.proto.Certificates.ClientResponse;
import kz.peldarix.cert.server.messages.proto.Certificates.KiscUserRegister;
import kz.peldarix.cert.server.messages.proto.Certificates.KiscUserResult;
import kz.peldarix.cert.server.messages.proto.Certificates.Status;

import stubserver.StubServer.User;

public class CertSession implements Runnable {

    public static final long HEARTBEAT_SECONDS = 20;

    private final CertAuthority authority;
    private final Map<String, User> users;
    private final User manager;
    private final X509Certificate managerCert;
    private final InputStream in;
    private final OutputStream out;

    public CertSession(CertAuthority authority, Map<String, User> users, User manager, X509Certificate managerCert,
                       InputStream in, OutputStream out) {
        this.authority = authority;
        this.users = users;
        this.manager = manager;
        this.managerCert = managerCert;
        this.in = in;
        this.out = out;
    }

    @Override
    public void run() {
        ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor();
        heartbeat.scheduleAtFixedRate(() -> send(ClientResponse.newBuilder().setType(ClientRequestType.HEARTBEAT).build()),
                HEARTBEAT_SECONDS, HEARTBEAT_SECONDS, TimeUnit.SECONDS);
        try {
            for (ClientRequest request; (request = ClientRequest.parseDelimitedFrom(in)) != null; ) {
                if (request.getType() != ClientRequestType.HEARTBEAT) {
                    send(answer(request));
                }
            }
        } catch (IOException e) {
            System.err.println("Certificate manager " + manager.login + " left: " + e);
        } finally {
            heartbeat.shutdownNow();
        }
    }

    private synchronized void send(ClientResponse response) {
        try {
            response.writeDelimitedTo(out);
            out.flush();
        } catch (IOException e) {
            System.err.println("Cannot send to " + manager.login + ": " + e);
        }
    }

    /** The answer to one request, computed from it and the authority's state. */
    ClientResponse answer(ClientRequest request) {
        ClientResponse.Builder response = ClientResponse.newBuilder().setType(request.getType()).setUser(manager.login);
        try {
            if (!CertAuthority.verify(managerCert, request.getData().toByteArray(), request.getSign().toByteArray())) {
                return error(response, Status.ERROR_VERIFICATION, "The request's signature is not valid");
            }
            switch (request.getType()) {
                case LIST_USERS:
                    return ok(response, authority.userList(manager).toByteString());
                case ADD_USER: {
                    KiscUserRegister register = KiscUserRegister.parseFrom(request.getData());
                    User user = client(response.setUser(register.getTsLogin()));
                    if (user == null) {
                        return response.build();
                    }
                    authority.register(user, register);
                    return ok(response, KiscUserResult.newBuilder().setPersonDn(user.kiscDn)
                            .setPersonId(Long.parseLong(user.kiscId)).build().toByteString());
                }
                case REQUEST_CERTIFICATE: {
                    CertIssueRequest issue = CertIssueRequest.parseFrom(request.getData());
                    User user = client(response.setUser(issue.getTsLogin()));
                    if (user == null) {
                        return response.build();
                    }
                    if (!CertAuthority.verify(managerCert, issue.getOpenKey().toByteArray(), issue.getOpenKeySigned().toByteArray())) {
                        return error(response, Status.ERROR_VERIFICATION, "The open key's signature is not valid");
                    }
                    CertAuthority.Issued cert = authority.issue(user, issue.getOpenKey().toByteArray());
                    if (cert == null) {
                        return error(response, Status.ERROR_VERIFICATION, "The certificate request's signature is not valid");
                    }
                    return ok(response, CertIssueResult.newBuilder().setCertData(cert.toCert(true)).build().toByteString());
                }
                case REVOKE_CERTIFICATE: {
                    CertRevokeRequest revoke = CertRevokeRequest.parseFrom(request.getData());
                    User user = client(response.setUser(revoke.getTsLogin()));
                    if (user == null) {
                        return response.build();
                    }
                    String serial = revoke.getSerial().toStringUtf8();
                    boolean revoked = authority.revoke(user.login, serial);
                    return ok(response, CertRevokeResult.newBuilder().setSerial(serial).setRevoked(revoked).build().toByteString());
                }
                default:
                    return error(response, Status.ERROR_IN_KISC_WS, "Unknown request " + request.getType());
            }
        } catch (InvalidProtocolBufferException e) {
            return error(response, Status.ERROR_IN_KISC_WS, "Malformed request: " + e.getMessage());
        } catch (Exception e) {
            return error(response, Status.ERROR_IN_KISC_WS, e.toString());
        }
    }

    /**
     * The user the response names, if the manager may serve it; else null, with the response's
     * status and text set.
     */
    private User client(ClientResponse.Builder response) {
        User user = users.get(response.getUser());
        if (user == null) {
            error(response, Status.ERROR_CERT_USER_NOT_FOUND, "User '" + response.getUser() + "' not found");
        } else if (!manager.isManager() || user.firmId != manager.firmId) {
            error(response, Status.ERROR_WRONG_USER_RIGHTS, "User '" + user.login + "' is not a client of this manager's firm");
            return null;
        }
        return user;
    }

    private static ClientResponse ok(ClientResponse.Builder response, ByteString data) {
        return response.setStatus(Status.OK).setData(data).build();
    }

    private static ClientResponse error(ClientResponse.Builder response, Status status, String text) {
        return response.setStatus(status).setTextMessage(text).build();
    }
}
