/*
 * Lazily creates one process-wide single-thread executor. shutdown is overridden to only log an
 * error, so the shared instance keeps accepting work.
 */
package app.files;

import android.util.Log;

/**
 Only for Network Thread
 **/
public class NetworkThreadExecutor extends OneThreadExecutor {
    public static NetworkThreadExecutor instance;

    public static synchronized NetworkThreadExecutor inst() {
        if (instance == null) {
            instance = new NetworkThreadExecutor();
        }
        return instance;
    }

    @Override
    public void shutdown() {
        Log.e("SSNetworkThreadExecutor", "Don't call SSNetworkThreadExecutor.shutdown()");
    }

}
