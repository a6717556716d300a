/*
 * A FlexibleAdapter in single-selection mode that keeps its own reference to the list it shows and
 * replaces that reference each time the data set is updated. When a row is recycled and its holder
 * is an Atom.ViewHolder, the holder is removed from VideoDownloadManager's listeners.
 */
package com.rennelia.cfa.android.model.adapter;

import androidx.recyclerview.widget.RecyclerView;

import com.rennelia.cfa.android.model.Atom;
import com.rennelia.cfa.android.utils.VideoDownloadManager;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;

public class ReadingAdapter extends FlexibleAdapter<AbstractFlexibleItem> {

    private static final String TAG = ReadingAdapter.class.getSimpleName();
    private List<AbstractFlexibleItem> items;

    public ReadingAdapter(List<AbstractFlexibleItem> items, Object listeners) {
        super(items, listeners, true);
        this.items=items;
        // selection mode
        setMode(Mode.SINGLE);
    }

    @Override
    public void updateDataSet(List<AbstractFlexibleItem> items, boolean animate) {
        super.updateDataSet(items, animate);
        // Assigned after the superclass update, so the field holds the list the adapter now shows.
        this.items=items;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Holders of other item types go through with no cleanup here.
        if(holder instanceof Atom.ViewHolder){
            //remove progress listener
            VideoDownloadManager.removeListener((Atom.ViewHolder) holder);
        }

    }


}
