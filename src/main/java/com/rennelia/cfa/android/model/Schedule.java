/*
 * Holds a course schedule mapped by Gson: start and end date strings plus a list of events. The
 * events can be sorted in place by start time and searched for the final exam date.
 */
package com.rennelia.cfa.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Schedule {
    @SuppressWarnings("unused")
	private static final String TAG = Schedule.class.getSimpleName();
    @Expose
    @SerializedName ("course_start")
    private String startDate;
    @Expose
    @SerializedName ("course_end")
    private String endDate;
    @Expose
    @SerializedName ("events")
    private List<Event> events;
    public String getStartDate() {
        return startDate;
    }
    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }
    public String getEndDate() {
        return endDate;
    }
    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
    public List<Event> getEvents() {
        return events;
    }
    public void setEvents(List<Event> events) {
        this.events = events;
    }
    /**
     * Sorts the events list in place by start Calendar, earliest first, and moves events without a
     * start date to the end; two null dates compare equal. events must be non-null.
     */
    public void sortByStartDate() {
        Collections.sort(events, new Comparator<Event>() {
            @Override
            public int compare(Event lhs, Event rhs) {
                Calendar d1 = lhs.getStartDate();
                Calendar d2 = rhs.getStartDate();
                return d1 == null ? (d2 == null ? 0 : 1) : (d2 == null ? -1 : d1.compareTo(d2));
            }
        });
    }
    /**
     * Returns the start of the first event named exactly "Final Exam" in the current list order,
     * or null when none matches.
     */
    public Calendar getExamDate() {
        for(Event event: events) {
            if("Final Exam".equals(event.getName())) {
                return event.getStartDate();
            }
        }
        return null;
    }
}
