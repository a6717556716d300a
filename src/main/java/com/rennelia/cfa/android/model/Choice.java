/*
 * Gson fills a Choice from "choice_id" and "choice", and screens pass it on as a Parcelable.
 * writeToParcel writes the id and then the text, and the Parcel constructor reads them back in
 * that order. CREATOR is what Android uses to rebuild single instances and arrays.
 */
package com.rennelia.cfa.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One answer choice of a question. The id is what "correct_choices" lists; the text may hold
 * HTML.
 */
public class Choice implements Parcelable {

    /**
     * Android calls createFromParcel for each Choice read from a Parcel, and newArray when it
     * reads an array of them.
     */
    public static final Parcelable.Creator<Choice> CREATOR = new Parcelable.Creator<Choice>() {
        @Override
        public Choice createFromParcel(Parcel source) {
            return new Choice(source);
        }

        @Override
        public Choice[] newArray(int size) {
            return new Choice[size];
        }
    };

    @SerializedName("choice_id")
    private String id;
    @SerializedName("choice")
    private String text;

    /**
     * Gson builds instances through this constructor, so both fields stay null until the JSON
     * fills them.
     */
    public Choice() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match Choice(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.text);
    }

    protected Choice(Parcel in) {
        this.id = in.readString();
        this.text = in.readString();
    }
}
