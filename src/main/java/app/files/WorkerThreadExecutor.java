package app.files;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class WorkerThreadExecutor extends ThreadPoolExecutor {
    public static final int CORE_POOL_SIZE = 3;
    public static final int MAX_POOL_SIZE = 3;
    public static final long KEEP_ALIVE_MILLIS = 0;

    public WorkerThreadExecutor() {
        this(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_MILLIS);
    }

    /**
     * @param corePoolSize The size of the pool
     * @param maxPoolSize The maximum size of the pool
     * @param keepAliveMillis The amount of time you wish to keep a thread alive when it is idle
     */
    public WorkerThreadExecutor(int corePoolSize, int maxPoolSize, long keepAliveMillis) {
        // With an unbounded queue the pool never grows beyond corePoolSize, so no thread above
        // that count is ever created.
        super(corePoolSize, maxPoolSize, keepAliveMillis, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory());
    }

    /**
     * The default thread factory with priority setup
     */
    public static class NamedThreadFactory implements ThreadFactory {
        /**
         * Static, so numbering is shared by every factory: two executors get #1 to #3 and #4 to
         * #6.
         */
        public static final AtomicInteger threadNumber = new AtomicInteger(1);
        public final String namePrefix;

        public NamedThreadFactory() {
            this("SSThreadExecutor");
        }

        public NamedThreadFactory(String threadName) {
            namePrefix = threadName;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, namePrefix + " #" + threadNumber.getAndIncrement());
            // MIN_PRIORITY + 3 is 4, one below NORM_PRIORITY.
            t.setPriority(Thread.MIN_PRIORITY + 3);
            return t;
        }
    }
}
