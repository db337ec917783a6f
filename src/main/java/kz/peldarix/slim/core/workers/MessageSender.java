/*
 * Builds ClientRequest protobuf messages for heartbeats, chart subscriptions and deletions of
 * transits and orders, and writes them length-delimited to a single output stream. Every write
 * goes through sendLater, which hands it to WorkerUtil.invokeLater, so the calling thread never
 * writes to the stream itself. Typed requests pass through send, which signs the payload bytes
 * with the current profile when the application instance has signing on, and otherwise attaches an
 * empty signature. Heartbeats skip send, so they are never signed and always carry reference 0.
 */
package kz.peldarix.slim.core.workers;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.OutputStream;

import kz.peldarix.certTool.TumarProfile;
import kz.peldarix.crypto.lib.SignHelper;
import kz.peldarix.crypto.lib.exception.CryptoException;
import kz.peldarix.slim.core.service.StradeService;
import kz.peldarix.slim.core.service.StradeServiceFactory;
import kz.peldarix.slim.proto.Markets.AutoRepoOrder;
import kz.peldarix.slim.proto.Markets.ClientRequest;
import kz.peldarix.slim.proto.Markets.ClientRequestType;
import kz.peldarix.slim.proto.Markets.DirectRepoOrder;
import kz.peldarix.slim.proto.Markets.LimitOrder;
import kz.peldarix.slim.proto.Markets.Subscription;
import kz.peldarix.slim.proto.Markets.Transit;
import kz.peldarix.slim.ui.utils.MessageBox;
import kz.peldarix.slim.utils.CryptoHelper;

import org.apache.log4j.Logger;

import java.util.Base64;

import javax.swing.JOptionPane;

import static kz.peldarix.slim.Strade.getInstance;
import static kz.peldarix.slim.Strade.getRandomRef;
import static kz.peldarix.slim.proto.Markets.ClientRequestType.DELETE_AUTO_REPO_ORDER;
import static kz.peldarix.slim.proto.Markets.ClientRequestType.DELETE_DIRECT_REPO_ORDER;
import static kz.peldarix.slim.proto.Markets.ClientRequestType.DELETE_LIMIT_ORDER;
import static kz.peldarix.slim.proto.Markets.ClientRequestType.DELETE_TRANSIT;
import static kz.peldarix.slim.proto.Markets.ClientRequestType.HEARTBEAT_RESPONSE;
import static kz.peldarix.slim.proto.Markets.ClientRequestType.SUBSCRIBE;
import static kz.peldarix.slim.proto.Markets.Subscription.Type.QUOTE_CHART;

public class MessageSender {

  public static final Logger log = Logger.getLogger(MessageSender.class);

  /**
   * Every queued write uses this stream; an IOException on it is only logged, so a broken stream
   * shows up nowhere but the log.
   */
  private OutputStream out;

  public MessageSender(OutputStream out) {
    assert out != null;
    this.out = out;
  }

  public void sendHeartbeat() {
    // Built without a data or sign field, and without going through the signing step in send.
    sendLater(ClientRequest.newBuilder().setType(HEARTBEAT_RESPONSE).setRefference(0).build());
  }

  public void sendChartSubscription(long instrId) {
    log.info("Sending subscription:\n\tInstrument id: " + instrId);
    // The random reference is not kept here, unlike in sendDeleteOrder, so nothing in this class
    // can match a reply to this subscription.
    send(SUBSCRIBE, getRandomRef(), Subscription.newBuilder()
        .setInstrId(instrId)
        .setType(QUOTE_CHART)
        .build().toByteString());
  }

  public void sendDeleteTransit(Transit transit) {
    send(DELETE_TRANSIT, getRandomRef(), transit.toByteString());
  }

  public void sendDeleteOrder(LimitOrder order) {
    // Stored under its reference, where ReadWorker.processOrderDeleteResult looks for it.
    int ref = getRandomRef();
    StradeServiceFactory.getService().saveObject(StradeService.SENT_LIMIT_ORDERS_CACHE, ref, order);
    send(DELETE_LIMIT_ORDER, ref, order.toByteString());
  }

  public void sendDeleteAutoRepoOrder(AutoRepoOrder order) {
    send(DELETE_AUTO_REPO_ORDER, getRandomRef(), order.toByteString());
  }

  public void sendDeleteDirectRepoOrder(DirectRepoOrder order) {
    send(DELETE_DIRECT_REPO_ORDER, getRandomRef(), order.toByteString());
  }

  public void send(ClientRequestType type, int ref, ByteString data) {
    byte[] sign = null;
    // When signing is on and the signature comes back null, the request is dropped here: nothing
    // is queued and the user is shown the error.
    if (getInstance().isUseSign()) {
      sign = sign(data);
      if (sign == null) {
        MessageBox.viewDialog("Sign error", JOptionPane.ERROR_MESSAGE);
        return;
      }
      log.debug("Sign:\n" + toBas64(sign));
      log.debug("[Signed]");
    }

    // Sign is always set, with the empty ByteString marking an unsigned request.
    sendLater(ClientRequest.newBuilder().setType(type).setRefference(ref)
        .setData(data).setSign(sign != null ? ByteString.copyFrom(sign) : ByteString.EMPTY)
        .build());
  }

  private void sendLater(final ClientRequest request) {
    WorkerUtil.invokeLater(new Runnable() {

      @Override
      public void run() {
        sendRequest(request);
      }
    });
  }

  private void sendRequest(ClientRequest request) {
    try {
      // writeDelimitedTo puts the message's varint length before its bytes, so the reader can tell
      // where one request ends and the next begins.
      request.writeDelimitedTo(out);
    } catch (IOException e) {
      log.error(e.getMessage(), e);
    }
  }

  /**
   * Signs the serialized data bytes with the current profile. Returns null on any crypto or I/O
   * failure, and send treats null as "do not send" and shows the error.
   */
  public static byte[] sign(ByteString data) {
    try {

      TumarProfile profile = getInstance().getProfile();
      SignHelper signHelper = CryptoHelper.getSignHelper(profile);
      // Only the payload bytes are signed, so the request's type and reference are not covered by
      // the signature.
      return signHelper.sign(data.toByteArray());

    } catch (CryptoException e) {
      e.printStackTrace();

    } catch (IOException e) {
      e.printStackTrace();
    }

    return null;
  }


  public static String toBas64(byte[] bytes) {
    // The MIME encoder breaks the output into lines of at most 76 characters joined by CRLF, which
    // suits the multi-line debug log.
    return Base64.getMimeEncoder().encodeToString(bytes);
  }
}
