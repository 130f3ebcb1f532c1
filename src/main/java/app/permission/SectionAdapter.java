/*
 * Lays a list of sections out as adapter positions, one after another; each section takes a header
 * row if it has one, plus its item count. locate maps a position back to a section and row, and
 * both the view type and binding rely on it.
 */
package app.permission;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its sections one after another. A view type is the section's index times two, plus one
 * for an item row.
 */
public class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final List<Section> sections = new ArrayList<>();

    public void addSection(Section section) {
        sections.add(section);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections) {
            count += (section.hasHeader() ? 1 : 0) + section.getContentItemsTotal();
        }
        return count;
    }

    /**
     * The section index and, within it, the row: -1 for the header, else the item index.
     */
    private int[] locate(int position) {
        for (int i = 0; i < sections.size(); i++) {
            Section section = sections.get(i);
            // With a header, the item rows shift down by one and the header row becomes -1, which
            // still passes the check below.
            int row = section.hasHeader() ? position - 1 : position;
            if (row < section.getContentItemsTotal()) {
                return new int[] {i, row};
            }
            // Subtracts this section's items so that position becomes relative to the next
            // section. Example: a section with a header and 2 items, then one with no header and 3
            // items; position 4 gives row 3, which is not below 2, so position becomes 1, which is
            // row 1 of section 1.
            position = row - section.getContentItemsTotal();
        }
        throw new IndexOutOfBoundsException("position " + position);
    }

    @Override
    public int getItemViewType(int position) {
        int[] at = locate(position);
        // Section 1's header gets type 2 and its items type 3; views are recycled per type, so
        // each holder is reused only for rows of the same section and kind.
        return at[0] * 2 + (at[1] < 0 ? 0 : 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Decodes the type: viewType / 2 picks the section, and an even type means a header.
        Section section = sections.get(viewType / 2);
        boolean header = viewType % 2 == 0;
        View view = LayoutInflater.from(parent.getContext()).inflate(
                header ? section.config.headerResourceId : section.config.itemResourceId, parent, false);
        return header ? section.getHeaderViewHolder(view) : section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] at = locate(position);
        if (at[1] < 0) {
            sections.get(at[0]).onBindHeaderViewHolder(holder);
        } else {
            sections.get(at[0]).onBindItemViewHolder(holder, at[1]);
        }
    }
}
