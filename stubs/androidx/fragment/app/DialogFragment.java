/* Stand-in for androidx DialogFragment (see FragmentActivity): the platform's dialog fragment. */
package androidx.fragment.app;

/**
 * A platform fragment, not an androidx Fragment.
 */
public class DialogFragment extends android.app.DialogFragment {
    public void show(FragmentManager manager, String tag) {
        show(manager.platformManager, tag);
    }
}
