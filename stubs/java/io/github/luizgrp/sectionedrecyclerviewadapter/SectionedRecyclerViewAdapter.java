// Stand-in for the class SectionedRecyclerViewAdapter of the library
// io.github.luizgrp.sectionedrecyclerviewadapter (not served by the registries here).
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter that lists each section, in the order added, as its header row followed
 * by its item rows, and creates and binds the rows through the section.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** The sections in list order. */
    private final List<Section> sections = new ArrayList<>();

    /** Removes every section. The caller notifies the change. */
    public void removeAllSections() {
        sections.clear();
    }

    /**
     * Adds a section after the existing ones. The caller notifies the change.
     * @param section the section to add.
     */
    public void addSection(Section section) {
        sections.add(section);
    }

    /**
     * @param position an adapter position.
     * @return the section whose header or item is at that position.
     */
    public Section getSectionForPosition(int position) {
        return sections.get(locate(position)[0]);
    }

    /**
     * @param position an adapter position.
     * @return the index of its section, then -1 for the section's header or else the index of the
     * item within the section.
     */
    private int[] locate(int position) {
        int remaining = position;
        for (int i = 0; i < sections.size(); i++) {
            int size = sections.get(i).getContentItemsTotal() + 1;
            if (remaining < size) {
                return new int[] {i, remaining - 1};
            }
            remaining -= size;
        }
        throw new IndexOutOfBoundsException("No section at position " + position);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections) {
            count += section.getContentItemsTotal() + 1;
        }
        return count;
    }

    /**
     * Each section has two view types: twice its index for the header, one more for its items.
     */
    @Override
    public int getItemViewType(int position) {
        int[] at = locate(position);
        return at[0] * 2 + (at[1] < 0 ? 0 : 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Section section = sections.get(viewType / 2);
        boolean header = viewType % 2 == 0;
        int layout = header ? section.headerResourceId : section.itemResourceId;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return header ? section.getHeaderViewHolder(view) : section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] at = locate(position);
        Section section = sections.get(at[0]);
        if (at[1] < 0) {
            section.onBindHeaderViewHolder(holder);
        } else {
            section.onBindItemViewHolder(holder, at[1]);
        }
    }
}
