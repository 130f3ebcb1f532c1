/* Stand-in for androidx LinearLayoutManager: the RecyclerView stand-in always lays out a vertical list. */
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    /**
     * The body is empty, whereas androidx's sets vertical orientation and no reverse layout.
     */
    public LinearLayoutManager(Context context) {
    }
}
