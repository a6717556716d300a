package com.rennelia.cfa.android.utils;

import java.util.Calendar;
import java.util.Locale;

public class DateUtils {

    /**
     * Day 5 of March gives "05 Mar " followed by the year. Month names always come from Locale.UK.
     */
    public static String getddMMYYYY(Calendar startDate) {
        String dateLabel = "";
        dateLabel += startDate.get(Calendar.DAY_OF_MONTH) < 10 ? "0" : "";
        dateLabel += startDate.get(Calendar.DAY_OF_MONTH);
        dateLabel += " ";
        dateLabel += startDate.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.UK);
        dateLabel += " ";
        dateLabel += startDate.get(Calendar.YEAR);
        return dateLabel;
    }

    /**
     * Calendar.HOUR runs 0 to 11 and its 0 is shown as 12, so 12:05 gives "12:05 pm". Only the
     * minutes are zero-padded.
     */
    public static String getAMPMTime(Calendar date) {
        String timeLabel = "";
        timeLabel += date.get(Calendar.HOUR) == 0 ? 12 : date.get(Calendar.HOUR);
        timeLabel += ":";
        timeLabel += date.get(Calendar.MINUTE) < 10 ? "0" : "";
        timeLabel += date.get(Calendar.MINUTE);
        timeLabel += " ";
        timeLabel += date.get(Calendar.HOUR_OF_DAY) < 12 ? "am" : "pm";
        return timeLabel;
    }

    /**
     * "14:05" gives "2:05 pm", "12:30" gives "12:30 pm" and "00:15" gives "12:15 am". Text without
     * a colon is returned unchanged, parts after the minutes are ignored, and non-numeric parts
     * throw NumberFormatException.
     */
    public static String getAMPMTimeFrom24Hour(String time) {
        String[] comp = time.split(":");
        if (comp.length < 2) {
            return time;
        }
        int h = Integer.parseInt(comp[0]);
        int m = Integer.parseInt(comp[1]);
        String amPm = "am";
        if (h >= 12) {
            h -= 12;
            amPm = "pm";
        }
        if (h == 0) {
            h = 12;
        }
        return h + ":" + (m < 10 ? "0" : "") + m + " " + amPm;
    }

    /**
     * Needs exactly three parts: "21:40:26" gives "9:40 PM" and "12:05:00" gives "12:05 PM". Null
     * or a two-part time gives "0:00 AM". Seconds are dropped and AM/PM is upper case, unlike the
     * methods above.
     */
    public static String getAMPMTime(String fromTimeString) {

        //  21:40:26
        if (fromTimeString == null) {
            return "0:00 AM";
        }

        String[] fromStringBits = fromTimeString.split(":");
        int[] fromTime = new int[fromStringBits.length];
        for (int n = 0; n < fromStringBits.length; n++) {
            fromTime[n] = Integer.parseInt(fromStringBits[n]);
        }
        if (fromTime.length == 3) {
            int h = fromTime[0];
            int m = fromTime[1];
            int s = fromTime[2];
            return (h % 12 == 0 ? 12 : h % 12) + ":" + padWithZeroesToLength(m, 2) + " " + (h < 12 ? "AM" : "PM");
        }
        return "0:00 AM";
    }

    /**
     * Left-pads with zeros; values already at or beyond the length are returned unchanged, e.g.
     * (7, 2) gives "07".
     */
    private static String padWithZeroesToLength(int val, int length) {
        String ret = val + "";
        while (ret.length() < length) {
            ret = "0" + ret;
        }
        return ret;
    }

}
