/*
 * Base class for one part of a SectionAdapter list. The adapter calls hasHeader and
 * getContentItemsTotal to count rows, inflates the config's header or item layout, and calls back
 * here for view holders and binding.
 */
package app.permission;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One part of the list a SectionAdapter shows: a header when its config names one, then its
 * items, each made from the layouts in its SectionConfig.
 */
public abstract class Section {
    public final SectionConfig config;

    public Section(SectionConfig config) {
        this.config = config;
    }

    public boolean hasHeader() {
        // A header exists exactly when the config has a header layout id; a section that has one
        // must override getHeaderViewHolder, or the default throws.
        return config.headerResourceId != null;
    }

    public abstract int getContentItemsTotal();

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        throw new UnsupportedOperationException("This section has no header");
    }

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    /**
     * position counts items from 0 within this section, not adapter positions.
     */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);
}
