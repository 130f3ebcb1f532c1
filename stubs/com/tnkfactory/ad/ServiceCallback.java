/* Stand-in for the TNK ad SDK's ServiceCallback (see TnkSession). */
package com.tnkfactory.ad;

import android.content.Context;

public interface ServiceCallback {
    void onReturn(Context context, Object result);
}
