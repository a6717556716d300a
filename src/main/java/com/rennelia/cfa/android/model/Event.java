package com.rennelia.cfa.android.model;

import android.graphics.Color;

import com.rennelia.cfa.android.R;
import com.rennelia.cfa.android.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A schedule event. It is always read and written through EventTypeAdapter, never by Gson
 * reflection. The content items are the sub-rows the schedule shows for it; init() builds them
 * from the event's own fields.
 */
public class Event {
    private String description;
    private String shortName;
    private Calendar startDate;
    private Calendar endDate;
    private String colorString;
    /**
     * 24-hour "HH:mm" strings, as LearnFragment reads them.
     */
    private String startTime;
    private String endTime;
    /**
     * month, year, duration and day keep Java's default 0 when the JSON has no value. The
     * adapter's reader rebuilds the start date from them only when the year is non-zero, so 0 is
     * the value that means "unset" there. The writer then emits these zeros (it omits only -1),
     * and they read back as the same unset values.
     */
    private int month;
    private int year;
    private int duration;
    private int day;
    private String name;
    private EventType type;
    private String location;
    private transient List<ContentItem> contentItems = new ArrayList<>();

    public Event() {
    }

    /**
     * Rebuilds the content items from the event's fields, replacing any added before, so it can
     * run on every load of the schedule. A TOPIC gets one date range from its start and end dates
     * (the start doubles as the end when there is no end). A CLASSROOM or WEBINAR gets a date, a
     * time and a location item, each only when the field it comes from is set. An event without
     * a type gets none.
     */
    public void init() {
        contentItems.clear();
        if (type == null) {
            return;
        }
        switch (type) {
            case TOPIC:
                if (startDate != null) {
                    addDateRange(startDate, endDate != null ? endDate : startDate);
                }
                break;
            case CLASSROOM:
            case WEBINAR:
                if (startDate != null) {
                    addDateItem(getDateText(startDate));
                }
                String time = getTimeText();
                if (time != null) {
                    addTimeItem(time);
                }
                if (location != null) {
                    addLocationItem(location);
                }
                break;
        }
    }

    /**
     * Day name in capitals, month name, day and year, e.g. "MONDAY, March 5, 2018".
     */
    private static String getDateText(Calendar date) {
        return date.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.UK).toUpperCase(Locale.UK)
                + ", "
                + date.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.UK)
                + " "
                + date.get(Calendar.DATE)
                + ", "
                + date.get(Calendar.YEAR);
    }

    /**
     * "start - end", e.g. "10:05 am - 11:05 am". The start and end time strings are used when
     * given (as LearnFragment does for webinars), otherwise the times of the start and end dates.
     * The end is left out when it is missing or the same as the start. Null when there is
     * neither a start time nor a start date.
     */
    private String getTimeText() {
        if (startTime != null) {
            String text = DateUtils.getAMPMTimeFrom24Hour(startTime);
            if (endTime != null && !endTime.equals(startTime)) {
                text += " - " + DateUtils.getAMPMTimeFrom24Hour(endTime);
            }
            return text;
        }
        if (startDate == null) {
            return null;
        }
        String text = DateUtils.getAMPMTime(startDate);
        if (endDate != null && !endDate.getTime().equals(startDate.getTime())) {
            text += " - " + DateUtils.getAMPMTime(endDate);
        }
        return text;
    }

    public void addDateRange(Calendar start, Calendar end) {
        contentItems.add(new ContentItem(start, end));
    }

    public void addDateItem(String text) {
        contentItems.add(new ContentItem(ContentItem.ContentType.DATE, R.drawable.icon_date_schedule, text));
    }

    public void addTimeItem(String text) {
        contentItems.add(new ContentItem(ContentItem.ContentType.TIME, R.drawable.icon_time_schedule, text));
    }

    public void addLocationItem(String text) {
        contentItems.add(new ContentItem(ContentItem.ContentType.LOCATION, R.drawable.icon_location_schedule, text));
    }

    public List<ContentItem> getContentItems() {
        return contentItems;
    }

    /**
     * Same rule as Topic.getColor(): a null or empty string gives Color.RED, anything else goes
     * to Color.parseColor, which throws IllegalArgumentException for text it cannot read.
     */
    public int getColor() {
        return colorString != null && colorString.length() > 0 ? Color.parseColor(colorString) : Color.RED;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }

    public Calendar getEndDate() {
        return endDate;
    }

    public void setEndDate(Calendar endDate) {
        this.endDate = endDate;
    }

    public String getColorString() {
        return colorString;
    }

    public void setColorString(String colorString) {
        this.colorString = colorString;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EventType getType() {
        return type;
    }

    public void setType(EventType type) {
        this.type = type;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * One sub-row of an event. A DATE_RANGE item has a start and end date; every other type has
     * an icon and a text.
     */
    public static class ContentItem {

        public enum ContentType {
            DATE_RANGE,
            DATE,
            TIME,
            LOCATION
        }

        private ContentType type;
        private Calendar startDate;
        private Calendar endDate;
        private int imageRes;
        private String text;

        private ContentItem(Calendar startDate, Calendar endDate) {
            this.type = ContentType.DATE_RANGE;
            this.startDate = startDate;
            this.endDate = endDate;
        }

        private ContentItem(ContentType type, int imageRes, String text) {
            this.type = type;
            this.imageRes = imageRes;
            this.text = text;
        }

        public ContentType getType() {
            return type;
        }

        public Calendar getStartDate() {
            return startDate;
        }

        public Calendar getEndDate() {
            return endDate;
        }

        /**
         * Drawable resource id of the item's icon.
         */
        public int getImageRes() {
            return imageRes;
        }

        public String getText() {
            return text;
        }
    }
}
