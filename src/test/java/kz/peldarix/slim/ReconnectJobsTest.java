/*
 * Logs in, stops the stub server, waits for the error state, then starts a new server on the same
 * port and waits for a fresh load.
 */
package kz.peldarix.slim;

import static kz.peldarix.slim.StradeFixture.await;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kz.peldarix.slim.core.StradeState;

import org.junit.Test;

import stubserver.StubServer;

/** A lost server is tried again, and the session loads anew once it is back. */
public class ReconnectJobsTest {

    @Test
    public void aLostServerIsReconnectedAndTheSessionLoadsAgain() throws Exception {
        Strade strade = StradeFixture.login("trader", "Trader1");
        List<StradeState> states = new CopyOnWriteArrayList<StradeState>();
        // States are recorded from after the login on. The list is copy-on-write because the
        // listener and the await loop touch it from different threads.
        strade.addStateChangeListener(states::add);
        // The connector stays pointed at this port, so the new server must reuse it.
        int port = StradeFixture.server.getPort();
        StradeFixture.server.stop();
        await(() -> states.contains(StradeState.ERROR_OCCURED));
        StradeFixture.server = new StubServer(port, new File("stubs/data").getAbsoluteFile(),
                Files.createTempDirectory("stubserver").toFile()).start();
        // The last state seen, not just any one, must be LOAD_COMPLETE.
        await(() -> states.get(states.size() - 1) == StradeState.LOAD_COMPLETE);
    }
}
