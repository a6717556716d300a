/*
 * Converts between one JSON event object and an Event. read accepts a day-only "date", full
 * "start_date"/"end_date" timestamps, or separate year/month/day numbers, and fills the start and
 * end Calendars from whichever appear. write emits all of these forms together, so its output
 * carries both the day-only and the full timestamps. Keys are applied in stream order, so when two
 * keys set the same field the later one wins.
 */
package com.rennelia.cfa.android.model.gsonadapters;

import com.rennelia.cfa.android.model.Event;
import com.rennelia.cfa.android.model.EventType;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class EventTypeAdapter extends TypeAdapter<Event> {

    @Override
    public Event read(JsonReader in) throws IOException {
        Event event = new Event();
        // Both formatters are built on each call rather than kept in fields, so no
        // SimpleDateFormat, which is not thread-safe, is shared between reads. The full pattern
        // has no separator between the day and the hour and expects a numeric offset such as +0000
        // at the end.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-ddHH:mm:ssZ", Locale.UK);
        SimpleDateFormat sdfSimple = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        in.beginObject();
        String name;
        while (in.hasNext()) {
            name = in.nextName();

            switch (name) {
                case "description":
                    event.setDescription(in.nextString());
                    break;
                case "short_name":
                    event.setShortName(in.nextString());
                    break;
                case "date":
                    Calendar nextDate = Calendar.getInstance();
                    String dateText = in.nextString();
                    try {
                        // If the text cannot be parsed as yyyy-MM-dd, both dates stay unset, the
                        // stack trace is printed and reading carries on with the next key, since
                        // nextString has already consumed the value.
                        nextDate.setTime(sdfSimple.parse(dateText));
                        event.setStartDate(nextDate);
                        // Start and end get the same day-only value here; a later "start_date" or
                        // "end_date" key replaces the matching one.
                        event.setEndDate(nextDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
                case "color":
                    // Only this key checks for a JSON null; a null color is consumed and leaves
                    // the color unset.
                    if (in.peek() != JsonToken.NULL)
                        event.setColorString(in.nextString());
                    else
                        in.nextNull();
                    break;
                case "time":
                // Both keys feed the same setter, so if both appear the one read last decides the
                // start time.
                case "start_time":
                    event.setStartTime(in.nextString());
                    break;
                case "end_time":
                    event.setEndTime(in.nextString());
                    break;
                case "month":
                    event.setMonth(in.nextInt());
                    break;
                case "year":
                    event.setYear(in.nextInt());
                    break;
                case "duration":
                    event.setDuration(in.nextInt());
                    break;
                case "day":
                    event.setDay(in.nextInt());
                    break;
                case "name":
                    event.setName(in.nextString());
                    break;
                case "type":
                    String type = in.nextString();
                    switch (type) {
                        case "topic":
                            event.setType(EventType.TOPIC);
                            break;
                        case "classroom":
                            event.setType(EventType.CLASSROOM);
                            break;
                        case "webinar":
                            event.setType(EventType.WEBINAR);
                            break;
                    }
                    break;
                case "location":
                    event.setLocation(in.nextString());
                    break;
                case "start_date":
                    Calendar startCalendarDate = Calendar.getInstance();
                    // All whitespace is stripped before parsing so that text written as yyyy-MM-dd
                    // HH:mm:ss Z, with spaces, still fits the pattern, which has none.
                    String startDateText = in.nextString().replaceAll("\\s+","");
                    try {
                        // On a parse failure the start date keeps any value set by an earlier
                        // "date" key.
                        startCalendarDate.setTime(sdf.parse(startDateText));
                        event.setStartDate(startCalendarDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
                case "end_date":
                    Calendar endCalendarDate = Calendar.getInstance();
                    String endDateText = in.nextString().replaceAll("\\s+","");
                    try {
                        endCalendarDate.setTime(sdf.parse(endDateText));
                        event.setEndDate(endCalendarDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    // Unknown keys are skipped whole, including nested objects or arrays, so the
                    // reader stays aligned on the next key.
                    in.skipValue();
                    break;
            }
        }
        in.endObject();
        // Build the start date from year/month/day when no date was given; month is 1-based in the JSON
        if(event.getStartDate() == null && event.getYear() != 0) {
            // Reached only when no date key parsed and the year is non-zero.
            // The month is made 0-based before the day is applied, so month 1, day 31 is January
            // 31. The calendar is lenient, so month 0 rolls back to December of the year before.
            Calendar cal = new GregorianCalendar(event.getYear(), event.getMonth() - 1, event.getDay());
            cal.setLenient(true);
            event.setStartDate(cal);
        }
        return event;
    }

    @Override
    public void write(JsonWriter out, Event value) throws IOException {
        // Z formats the offset of the device's default time zone, such as +0100, which the
        // reader's pattern parses back into the same instant.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-ddHH:mm:ssZ", Locale.ENGLISH);
        out.beginObject();
        if (value.getDescription() != null)
            out.name("description").value(value.getDescription());
        // "date" is written day-only, before "start_date". On reading, the full timestamp from
        // "start_date" replaces the day-only start taken from "date".
        if (value.getStartDate() != null)
            out.name("date").value(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(value.getStartDate().getTime()));
        if (value.getStartDate() != null)
            out.name("start_date").value(sdf.format(value.getStartDate().getTime()));
        if (value.getEndDate() != null)
            out.name("end_date").value(sdf.format(value.getEndDate().getTime()));
        if (value.getColorString() != null)
            out.name("color").value(value.getColorString());
        // The start time is written under both "time" and "start_time"; the reader maps both keys
        // to the same field, so either copy restores it.
        if (value.getStartTime() != null)
            out.name("time").value(value.getStartTime());
        if (value.getStartTime() != null)
            out.name("start_time").value(value.getStartTime());
        // -1 marks an unset month, year, duration or day and suppresses the key; any other value,
        // including 0, is written.
        if (value.getMonth() != -1)
            out.name("month").value(value.getMonth());
        if (value.getYear() != -1)
            out.name("year").value(value.getYear());
        if (value.getDuration() != -1)
            out.name("duration").value(value.getDuration());
        if (value.getDay() != -1)
            out.name("day").value(value.getDay());
        if (value.getName() != null)
            out.name("name").value(value.getName());
        if (value.getEndTime() != null)
            out.name("end_time").value(value.getEndTime());
        // A null type is omitted; each listed constant maps back to the string the reader expects.
        if (value.getType() != null)
            switch (value.getType()) {
                case TOPIC:
                    out.name("type").value("topic");
                    break;
                case CLASSROOM:
                    out.name("type").value("classroom");
                    break;
                case WEBINAR:
                    out.name("type").value("webinar");
                    break;
            }
        if (value.getLocation() != null)
            out.name("location").value(value.getLocation());
        if (value.getShortName() != null)
            out.name("short_name").value(value.getShortName());
        out.endObject();
    }
}
