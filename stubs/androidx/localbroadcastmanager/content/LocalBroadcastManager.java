/*
 * Stand-in for androidx LocalBroadcastManager (an AAR, which Maven puts on no class path): it
 * delivers each broadcast, on the main thread, to the receivers registered with it whose filter
 * matches.
 */
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Pair<BroadcastReceiver, IntentFilter>> receivers = new CopyOnWriteArrayList<>();

    private LocalBroadcastManager(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcastManager(context);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(new Pair<>(receiver, filter));
    }

    public boolean sendBroadcast(final Intent intent) {
        boolean matched = false;
        for (final Pair<BroadcastReceiver, IntentFilter> entry : receivers) {
            // Uses getType() as it is, whereas androidx first resolves the type through the
            // content resolver.
            if (entry.second.match(intent.getAction(), intent.getType(), intent.getScheme(), intent.getData(),
                    intent.getCategories(), "LocalBroadcastManager") >= 0) {
                matched = true;
                mainHandler.post(() -> entry.first.onReceive(appContext, intent));
            }
        }
        return matched;
    }
}
