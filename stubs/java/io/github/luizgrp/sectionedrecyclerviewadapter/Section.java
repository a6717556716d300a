// Stand-in for the class Section of the library
// io.github.luizgrp.sectionedrecyclerviewadapter (not served by the registries here).
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One section of a {@link SectionedRecyclerViewAdapter}, shown as a header row followed by its
 * item rows. The section inflates nothing itself; the adapter inflates the layouts named here and
 * asks the section for the holders.
 */
public abstract class Section {

    /** Layout resource of the header row. */
    final int headerResourceId;

    /** Layout resource of each item row. */
    final int itemResourceId;

    /**
     * @param headerResourceId layout resource of the header row.
     * @param itemResourceId layout resource of each item row.
     */
    Section(int headerResourceId, int itemResourceId) {
        this.headerResourceId = headerResourceId;
        this.itemResourceId = itemResourceId;
    }

    /**
     * @return the number of item rows, not counting the header.
     */
    public abstract int getContentItemsTotal();

    /**
     * @param view the inflated header layout.
     * @return the holder of the header row.
     */
    public abstract RecyclerView.ViewHolder getHeaderViewHolder(View view);

    /**
     * @param view the inflated item layout.
     * @return the holder of an item row.
     */
    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /**
     * Fills the header row.
     * @param holder the holder made by {@link #getHeaderViewHolder(View)}.
     */
    public abstract void onBindHeaderViewHolder(RecyclerView.ViewHolder holder);

    /**
     * Fills an item row.
     * @param holder the holder made by {@link #getItemViewHolder(View)}.
     * @param position the index of the item within this section, starting at 0.
     */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);
}
