package com.rennelia.cfa.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A downloadable PDF of a reading, as listed by the server. The name is shown to the user and
 * also names the saved copy; the link is the URL it is downloaded from.
 */
public class PDF {
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("link")
    private String link;

    public PDF() {}

    public String getName() {
        return name;
    }

    public String getLink() {
        return link;
    }
}
