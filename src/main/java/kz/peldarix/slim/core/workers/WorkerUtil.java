package kz.peldarix.slim.core.workers;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Runs queued tasks one at a time, in order, on a single background thread.
 */
public class WorkerUtil {
    public static final Logger log = Logger.getLogger(WorkerUtil.class);
    /**
     * When the queue is full, invokeLater blocks the caller. For ReadWorker this pauses socket
     * reading until tasks drain.
     */
    public static final int QUEUE_CAPACITY = 500;
    public static final long QUEUE_TIMEOUT_MILIS = 200;

    private static final BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(QUEUE_CAPACITY);

    private static boolean started = false;

    private static volatile boolean stop =false;

    /** Counts the threads started; one that is no longer the last started ends after its poll. */
    private static volatile int workers = 0;

    public static synchronized void startWorker(){
        if(!started){
            started = true;
            stop = false;
            final int worker = ++workers;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for(;;){
                        Runnable doIt;
                        try {
                            // The bounded wait lets the stop flag be checked at least every 200
                            // ms, even when no tasks arrive.
                            doIt = queue.poll(QUEUE_TIMEOUT_MILIS, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException e) {
                            log.info("Worker thread interrupted");
                            stopWorker();
                            return;
                        }
                        if(doIt != null){
                            try{
                                doIt.run();
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                        // Checked after each poll, so tasks still in the queue are left unrun once
                        // stopping, or left to the newer thread of a restart.
                        if(stop || worker != workers){
                            return;
                        }
                    }
                }
            }, "Work util thread").start();
        }
    }

    /**
     * Only sets flags. The thread exits after its current poll or task; startWorker starts a new one.
     */
    public static synchronized void stopWorker(){
        stop = true;
        started = false;
    }

    public static void invokeLater(final Runnable doIt) {
        try {
            queue.put(doIt);
        } catch (InterruptedException e) {
            // The task is dropped and the worker is told to stop.
            log.info("Worker thread interrupted");
            stopWorker();
        }
    }
}
