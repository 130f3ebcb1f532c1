/*
 * Runs submitted tasks one at a time, in submission order, on a single worker fed from an
 * unbounded queue. The thread factory stores every thread it creates in the thread field, so
 * getThread and setThreadPriority act on the current worker. A priority set before any thread
 * exists is applied when the factory creates one.
 */
package app.files;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.text.LogMessageBuilder;

public class OneThreadExecutor extends ThreadPoolExecutor {
    public static final int CORE_POOL_SIZE = 1;
    public static final int MAX_POOL_SIZE = 1;
    /**
     * This only matters for threads above the core size. With one core thread and no core timeout
     * set here, the worker stays alive while idle.
     */
    public static final int KEEP_ALIVE_SECONDS = 10;
    /**
     * Holds the most recent thread the factory made. It is null until the first task starts a
     * worker and is replaced if that worker is ever recreated.
     */
    private Thread thread = null;
    private int priority = Thread.NORM_PRIORITY;

    public OneThreadExecutor() {
        super(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        setThreadFactory(new ThreadFactory() {
            // The counter starts at 1, so workers are named #1, #2 and so on as they are replaced.
            private final AtomicInteger threadCount = new AtomicInteger(1);
            @Override
            public Thread newThread(Runnable r) {
                thread = new Thread(r, LogMessageBuilder.begin( "SSOneThreadExecutor #").append(threadCount.getAndIncrement()).toString());
                thread.setPriority(priority);
                return thread;
            }
        });
    }

    public OneThreadExecutor(String threadName) {
        super(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Every thread this executor creates gets the same fixed name.
        useThreadName(threadName);
    }

    private void useThreadName(final String threadName) {
        setThreadFactory(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                thread = new Thread(r, threadName);
                thread.setPriority(priority);
                return thread;
            }
        });
    }

    public Thread getThread() {
        return thread;
    }

    /**
     * Stored for future threads and also applied at once to the current worker, if one exists.
     */
    public void setThreadPriority(int priority) {
        this.priority = priority;
        if (thread != null) {
            thread.setPriority(this.priority);
        }
    }
}
