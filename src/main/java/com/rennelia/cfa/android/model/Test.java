/*
 * Describes a test entry mapped by Gson that can be passed between Android components as a
 * Parcelable. It carries only data and has no accessors, so its fields are set by Gson or by the
 * Parcel constructor.
 */
package com.rennelia.cfa.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class Test implements Parcelable {
    @Expose
    @SerializedName ("locked")
    private boolean locked;
    @Expose
    @SerializedName ("description")
    private String description;
    @Expose
    @SerializedName ("short_name")
    private String shortName;
    @Expose
    @SerializedName ("module_id")
    private String moduleId;
    @Expose
    @SerializedName ("type")
    private String type;
    @Expose
    @SerializedName ("id")
    private String id;
    @Expose
    @SerializedName ("name")
    private String name;
    /**
     * Every field is written, locked first as one byte (1 for true, 0 for false), in the order
     * Test(Parcel) reads them back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (locked ? 1 : 0));
        dest.writeString(description);
        dest.writeString(shortName);
        dest.writeString(moduleId);
        dest.writeString(type);
        dest.writeString(id);
        dest.writeString(name);
    }
    public Test() {}
    /**
     * Must read fields in writeToParcel's order; any non-zero byte for locked yields true.
     */
    protected Test(Parcel in) {
        locked = in.readByte() != 0;
        description = in.readString();
        shortName = in.readString();
        moduleId = in.readString();
        type = in.readString();
        id = in.readString();
        name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Factory that Parcel's typed-list and createFromParcel reads call to rebuild Test instances
     * and arrays of them.
     */
    public static final Creator<Test> CREATOR = new Creator<Test>() {
        @Override
        public Test createFromParcel(Parcel in) {
            return new Test(in);
        }
        @Override
        public Test[] newArray(int size) {
            return new Test[size];
        }
    };
}
