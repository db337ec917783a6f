/*
 * Runs on its own thread and reads length-delimited ClientResponse messages from the socket stream
 * until it is stopped, the stream ends or a read fails. A response's data is decoded into a
 * message only when its status is OK, data is present and its type is one of the four handled
 * kinds. Every response is then passed, with its type, status, user and text, to
 * Connector.fireMessageReceived, and the message is null in every other case, heartbeats included.
 */
package kz.peldarix.certTool.core;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.io.InputStream;

import kz.peldarix.cert.server.messages.proto.Certificates.CertIssueResult;
import kz.peldarix.cert.server.messages.proto.Certificates.CertRevokeResult;
import kz.peldarix.cert.server.messages.proto.Certificates.ClientRequestType;
import kz.peldarix.cert.server.messages.proto.Certificates.ClientResponse;
import kz.peldarix.cert.server.messages.proto.Certificates.KiscUserResult;
import kz.peldarix.cert.server.messages.proto.Certificates.Status;
import kz.peldarix.cert.server.messages.proto.Certificates.UserList;

import org.apache.log4j.Logger;

public class MessageReader implements Runnable {

    public static final Logger log = Logger.getLogger(MessageReader.class);

    private final Connector connector;
    private final InputStream in;
    private boolean stop = false;

    public MessageReader(Connector connector, InputStream in) {
        this.connector = connector;
        this.in = in;
    }

    @Override
    public void run() {
        // The flag is checked only between messages, so stop() does not interrupt a read that is
        // already waiting.
        while (!stop) {
            try {
                ClientResponse response = ClientResponse.parseDelimitedFrom(in);
                // parseDelimitedFrom returns null when the stream ends cleanly, so null means the
                // server closed the connection.
                if (response != null) {
                    ClientRequestType type = response.getType();
                    Status status = response.getStatus();
                    String user = response.getUser();
                    String erText = response.getTextMessage();


                    MessageLite mes = null;

                    // Heartbeats skip decoding and logging but are still delivered, so the
                    // heartbeat listener in Connector can reply to them.
                    if (type != ClientRequestType.HEARTBEAT) {
                        log.info("Got message " + type + ", status: " + status);

                        if (status == Status.OK) {
                            //TODO handle statuses
                            if (response.hasData()) {
                                ByteString data = response.getData();

                                // Any other type leaves mes null, even when data is present.
                                switch (type) {
                                    case LIST_USERS:
                                        mes = UserList.parseFrom(data);
                                        break;
                                    case ADD_USER:
                                        mes = KiscUserResult.parseFrom(data);
                                        break;
                                    case REQUEST_CERTIFICATE:
                                        mes = CertIssueResult.parseFrom(data);
                                        break;
                                    case REVOKE_CERTIFICATE:
                                        mes = CertRevokeResult.parseFrom(data);
                                        break;
                                }



                            }
                        }
                    }

                    connector.fireMessageReceived(mes, type, status, user, erText);

                } else {
                    log.warn("Got close message from server! Stopping...");
                    return;
                }
            } catch (IOException e) {
                // Any IOException ends the thread, including the 60-second read timeout and the
                // socket being closed by closeConnections. The error goes to Connector's logger.
                Connector.log.error(e);
                return;
            }
        }
        log.debug("Read thread is stoped.");
    }

    public void stop() {
        log.debug("Stopping read thread...");
        stop = true;
    }
}
