/*
 * Stand-in for androidx FragmentActivity (an AAR, which Maven puts on no class path): its
 * fragment manager hands on to the platform's.
 */
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        // Returns a new wrapper on each call, whereas androidx returns the same manager every
        // time.
        return new FragmentManager(getFragmentManager());
    }
}
