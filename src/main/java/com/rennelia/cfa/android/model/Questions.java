package com.rennelia.cfa.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The questions of one reading, grouped by band and then by concept. Read and written with plain
 * Gson, so it round-trips through the cache unchanged. A payload without "bands" gives an empty
 * list, since ReadingFragment iterates the bands without a null check.
 */
public class Questions {
    @Expose
    @SerializedName("bands")
    private List<Band> bands = new ArrayList<>();

    public List<Band> getBands() {
        return bands;
    }
}
