/*
 * Handler subclass that adds nothing, bound to the given looper or the current thread's.
 */
package app.os.handler;

import android.os.Handler;
import android.os.Looper;

public final class LooperHandler extends Handler {

    public LooperHandler() {

    }

    public LooperHandler(Looper looper) {
        super(looper);
    }

}
