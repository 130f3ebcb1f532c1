/* Stand-in for androidx FragmentManager (see FragmentActivity): wraps the platform's manager. */
package androidx.fragment.app;

public class FragmentManager {
    public final android.app.FragmentManager platformManager;

    public FragmentManager(android.app.FragmentManager platformManager) {
        this.platformManager = platformManager;
    }
}
