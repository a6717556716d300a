/*
 * Models a study session mapped by Gson, holding its readings and summing their per-reading video
 * counts for a given context. Parcelling writes every field except locked. Two sessions are equal
 * exactly when their ids are equal, and hashCode is built from the same id.
 */
package com.rennelia.cfa.android.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

@SuppressWarnings("unused")
public class StudySession implements Parcelable {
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
    @SerializedName ("readings")
    private List<Reading> readings;
    @Expose
    @SerializedName ("type")
    private String type;
    @Expose
    @SerializedName ("id")
    private String id;
    @Expose
    @SerializedName ("name")
    private String name;
    public void setLocked(boolean locked) {
        this.locked = locked;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public void setShortName(String shortName) {
        this.shortName = shortName;
    }
    public void setReadings(List<Reading> readings) {
        this.readings = readings;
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
    public boolean isLocked() {
        return locked;
    }
    public String getDescription() {
        return description;
    }
    public String getShortName() {
        return shortName;
    }
    public List<Reading> getReadings() {
        return readings;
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
    public StudySession() {}
    /**
     * Sums Reading.getNumWatchedVideos over every reading; getReadings() must be non-null.
     */
    public int getNumWatchedVideos(Context context) {
        int count = 0;
        for(Reading reading : getReadings()) {
            count += reading.getNumWatchedVideos(context);
        }
        return count;
    }

    /**
     * Same summation over saved items. Each reading counts any saved atom, whatever its type.
     */
    public int getNumVideosSavedOnDevice(Context context) {
        int count = 0;
        for(Reading reading : getReadings()) {
            count += reading.getNumVideosSavedOnDevice(context);
        }
        return count;
    }



    @Override
    public int describeContents() {
        return 0;
    }
    /**
     * locked is not written, so a session rebuilt from a Parcel always has locked false. The order
     * here must match StudySession(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeString(shortName);
        dest.writeTypedList(readings);
        dest.writeString(type);
        dest.writeString(id);
        dest.writeString(name);
    }
    /**
     * Reads fields in writeToParcel's order. Readings are rebuilt through Reading.CREATOR, which
     * carries only its own subset of fields.
     */
    protected StudySession(Parcel in) {
        description = in.readString();
        shortName = in.readString();
        readings = in.createTypedArrayList(Reading.CREATOR);
        type = in.readString();
        id = in.readString();
        name = in.readString();
    }
    public static final Creator<StudySession> CREATOR = new Creator<StudySession>() {
        @Override
        public StudySession createFromParcel(Parcel in) {
            return new StudySession(in);
        }
        @Override
        public StudySession[] newArray(int size) {
            return new StudySession[size];
        }
    };
    
    
    
    /**
     * Equality depends on id alone. this.id must be non-null, since id.equals is called without a
     * check. The other session's id may be null and then simply compares unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StudySession session = (StudySession) o;
        return id.equals(session.id);
    }
    /**
     * Objects.hash(id) accepts a null id, so hashing works even where equals would throw.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }


	
}
