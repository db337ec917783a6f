/*
 * Drains the shared request queue on its own thread and writes each request length-delimited to
 * the socket stream. The thread records itself so that stop() can interrupt a blocked take.
 */
package kz.peldarix.certTool.core;

import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;

import kz.peldarix.cert.server.messages.proto.Certificates.ClientRequest;

public class MessageWriter implements Runnable {

    private final OutputStream out;
    private final BlockingQueue<ClientRequest> queue;

    /**
     * Volatile, so a stop() called from another thread is seen by the loop.
     */
    private volatile boolean stop = false;
    private volatile Thread thread;

    public MessageWriter(OutputStream out, BlockingQueue<ClientRequest> queue) {
        this.out = out;
        this.queue = queue;
    }

    @Override
    public void run() {
        thread = Thread.currentThread();
        while (!stop) {
            try {
                // Waits here while the queue is empty. The interrupt sent by stop() ends this
                // wait.
                ClientRequest mes = queue.take();
                if (mes != null) {
                    mes.writeDelimitedTo(out);
                }
            } catch (InterruptedException e) {
                // stop() interrupts the wait for a request
                return;
            } catch (Exception e) {
                // A write failure, such as one on a closed socket, is printed. The loop then waits
                // for the next request, so that request is lost.
                e.printStackTrace();
            }

        }
    }

    public void stop() {
        Connector.log.debug("Stopping write thread...");
        stop = true;
        if (thread != null) {
            thread.interrupt();
        }
    }

}
