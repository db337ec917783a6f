/*
 * Stand-in for the trading server's side of one logged-in terminal: sends the user's objects and
 * answers Markets.ClientRequest frames. Part of the stand-in server in stubs/.
 */
package stubserver.trade;

import java.io.InputStream;
import java.io.OutputStream;

public class TradeSession implements Runnable {

    public TradeSession(TradeDesk desk, String login, int userType, int firmId, long sessionId,
                        InputStream in, OutputStream out) {
    }

    @Override
    public void run() {
    }
}
