/*
 * Models a topic mapped by Gson, with a display color parsed from a string, an exam weighting and
 * its study sessions. getNumVideosSavedOnDevice adds up the saved-item counts of each session,
 * which in turn add up those of their readings. Parcelling writes everything except examPercentage
 * and locked, in one fixed order that the Parcel constructor must mirror.
 */
package com.rennelia.cfa.android.model;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class Topic implements Parcelable {
    @Expose
    @SerializedName ("topic_color")
    private String colorString;
    @Expose
    @SerializedName ("exam_percentage")
    private String examPercentage;
    /**
     * Kept as the string from the "locked" key, unlike StudySession's boolean; isLocked returns it
     * unchanged.
     */
    @Expose
    @SerializedName ("locked")
    private String locked;
    @Expose
    @SerializedName ("demo_topic")
    private String demoTopic;
    @Expose
    @SerializedName ("name")
    private String name;
    @Expose
    @SerializedName ("short_name")
    private String shortName;
    @Expose
    @SerializedName ("study_sessions")
    private List<StudySession> studySessions;
    @Expose
    @SerializedName ("type")
    private String type;
    @Expose
    @SerializedName ("id")
    private String id;
    @Expose
    @SerializedName ("description")
    private String description;
    public void setColorString(String colorString) {
        this.colorString = colorString;
    }
    public void setExamPercentage(String examPercentage) {
        this.examPercentage = examPercentage;
    }
    public void setLocked(String locked) {
        this.locked = locked;
    }
    public void setDemoTopic(String demoTopic) {
        this.demoTopic = demoTopic;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setShortName(String shortName) {
        this.shortName = shortName;
    }
    public void setStudySessions(List<StudySession> studySessions) {
        this.studySessions = studySessions;
    }
    public void setType(String type) {
        this.type = type;
    }
    public void setId(String id) {
        this.id = id;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getColorString() {
        return colorString;
    }
    public String getExamPercentage() {
        return examPercentage;
    }
    public String isLocked() {
        return locked;
    }
    public String getDemoTopic() {
        return demoTopic;
    }
    public String getName() {
        return name;
    }
    public String getShortName() {
        return shortName;
    }
    public List<StudySession> getStudySessions() {
        return studySessions;
    }
    public String getType() {
        return type;
    }
    public String getId() {
        return id;
    }
    public String getDescription() {
        return description;
    }
    public Topic() {}
    /**
     * A null or empty string falls back to Color.RED. Anything else goes to Color.parseColor,
     * which accepts forms such as "#RRGGBB" or "#AARRGGBB" and some color names. parseColor throws
     * IllegalArgumentException for text it cannot parse, and this method lets that exception
     * propagate.
     */
    public int getColor() {
        return colorString != null && colorString.length() > 0 ? Color.parseColor(colorString) : Color.RED;
    }

    /**
     * studySessions must be non-null; an empty list gives 0.
     */
    public int getNumVideosSavedOnDevice(Context context) {
        int count = 0;
        for(StudySession session : studySessions) {
            count += session.getNumVideosSavedOnDevice(context);
        }
        return count;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    /**
     * examPercentage and locked are skipped, so they are null on a Topic rebuilt from a Parcel.
     * The order must match Topic(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(colorString);
        dest.writeString(demoTopic);
        dest.writeString(name);
        dest.writeString(shortName);
        dest.writeTypedList(studySessions);
        dest.writeString(type);
        dest.writeString(id);
        dest.writeString(description);
    }
    /**
     * Sessions come back through StudySession.CREATOR, so each one loses its locked flag, and each
     * nested reading loses its unparcelled fields.
     */
    protected Topic(Parcel in) {
        colorString = in.readString();
        demoTopic = in.readString();
        name = in.readString();
        shortName = in.readString();
        studySessions = in.createTypedArrayList(StudySession.CREATOR);
        type = in.readString();
        id = in.readString();
        description = in.readString();
    }
    public static final Creator<Topic> CREATOR = new Creator<Topic>() {
        @Override
        public Topic createFromParcel(Parcel in) {
            return new Topic(in);
        }
        @Override
        public Topic[] newArray(int size) {
            return new Topic[size];
        }
    };

}
