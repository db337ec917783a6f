/*
 * Stand-in for the trading server's market state (instruments, accounts, orders, deals, repo),
 * loaded from the data files in stubs/data. Part of the stand-in server that replaces the real
 * trading and certificate server, which can't be had.
 */
package stubserver.trade;

import java.io.File;
import java.io.IOException;

public class TradeDesk {

    public static TradeDesk load(File dataDir) throws IOException {
        return new TradeDesk();
    }
}
