/*
 * Gson-mapped model for a group of Concepts, with an id, names, a type, a description and a locked
 * flag, which can also be passed as a Parcel. writeToParcel and the Parcel constructor must keep
 * the same field order.
 */
package com.rennelia.cfa.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Band implements Parcelable {

    @SerializedName("short_name")
    private String shortName;
    @SerializedName("name")
    private String name;
    @SerializedName("locked")
    private boolean locked;
    @SerializedName("type")
    private String type;
    @SerializedName("id")
    private String id;
    @SerializedName("description")
    private String description;

    /**
     * Each Concept in the list is parceled through Concept.CREATOR.
     */
    @SerializedName("concepts")
    private List<Concept> concepts;

    public Band() {
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public void setConcepts(List<Concept> concepts) {
        this.concepts = concepts;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * locked is not written to the parcel, so a Band rebuilt from a Parcel reports false here.
     */
    public boolean isLocked() {
        return locked;
    }

    public String getDescription() {
        return description;
    }

    public String getShortName() {
        return shortName;
    }

    public List<Concept> getConcepts() {
        return concepts;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor below. description,
        // shortName, concepts, type, id and name are written, in that order.
        dest.writeString(this.description);
        dest.writeString(this.shortName);
        dest.writeTypedList(this.concepts);
        dest.writeString(this.type);
        dest.writeString(this.id);
        dest.writeString(this.name);
    }

    /**
     * Reads fields in the same order they were written. Reading them in another order would assign
     * values to the wrong fields.
     */
    protected Band(Parcel in) {
        this.description = in.readString();
        this.shortName = in.readString();
        this.concepts = in.createTypedArrayList(Concept.CREATOR);
        this.type = in.readString();
        this.id = in.readString();
        this.name = in.readString();
    }

    public static final Creator<Band> CREATOR = new Creator<Band>() {
        @Override
        public Band createFromParcel(Parcel source) {
            return new Band(source);
        }

        @Override
        public Band[] newArray(int size) {
            return new Band[size];
        }
    };
}
