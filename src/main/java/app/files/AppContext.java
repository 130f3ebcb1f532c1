/*
 * Wraps the application context so that wrappers can be built before the real context is known.
 * Wrappers made early wait in pendingWrappers and get their base attached when initialize first
 * receives a usable context, while later ones attach in the constructor. Both paths lock
 * pendingWrappers, so no wrapper is missed between the check and the queueing. A static
 * main-looper Handler backs the helpers that run tasks on the main thread.
 */
package app.files;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import java.util.WeakHashMap;

/**
 * Application Context의 Wrapper
 */
public class AppContext extends ContextWrapper {
    public static AppContext instance;

    /**
     * Initialize 이전에 생성된 wrapper들을 저장해 두었다가 Initialize 시점에
     * attachment가 이뤄지게 한다.
     */
    public static final WeakHashMap<AppContext, Void> pendingWrappers = new WeakHashMap<>();

    public static Context appContext;
    public static Handler mainHandler;

    static {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public Handler getMainThreadHandler() {
        return mainHandler;
    }

    public static void initialize(Context appContext) {
        synchronized (pendingWrappers) {
            // Only the first non-null call takes effect. Passing an AppContext is ignored and
            // leaves appContext null, so queued wrappers keep waiting for a real context.
            if (appContext != null && AppContext.appContext == null) {
                if (appContext instanceof AppContext) {
                    return;
                }
                AppContext.appContext = appContext.getApplicationContext();

                for(AppContext wrapper: pendingWrappers.keySet()) {
                    if (wrapper != null) {
                        wrapper.attachBaseContext(AppContext.appContext);
                    }
                }
                pendingWrappers.clear();
            }
        }
    }

    public static synchronized AppContext sharedInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }

    public AppContext() {
        super(null);

        synchronized (pendingWrappers) {
            if (appContext != null) {
                attachBaseContext(appContext);
            } else {
                pendingWrappers.put(this, null);
            }
        }
    }

    public static void runOnMainThread(Runnable task) {
        boolean isMainThread = (Looper.getMainLooper() == Looper.myLooper());
        if (isMainThread) {
            task.run();
        } else {
            // Off the main thread the task is only queued, so callers cannot rely on it having run
            // when this returns.
            mainHandler.post(task);
        }
    }

    /**
     * Always posts, even when already on the main thread, so the task runs after the current
     * message finishes.
     */
    public static void runOnMainThreadQueue(Runnable task) {
        mainHandler.post(task);
    }
}
