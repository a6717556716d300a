/*
 * Builds fake model objects for the app and has two small UI helpers. The fake objects are a user,
 * a course and a schedule of events. Generation runs top-down: generateCourse calls
 * generateTopics, which makes one topic per name, each with one or two study sessions of three
 * readings, each reading holding three bands of five concepts of two atoms. Static counters shared
 * by every call label sessions, readings, concepts and atoms in sequence, so numbering carries on
 * across repeated calls instead of restarting. All randomness comes from one Random held by a
 * lazily created shared instance. The UI helpers add colored squares to a layout and open a URL in
 * a browser.
 */
package com.rennelia.cfa.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rennelia.cfa.android.model.Atom;
import com.rennelia.cfa.android.model.Band;
import com.rennelia.cfa.android.model.Concept;
import com.rennelia.cfa.android.model.Course;
import com.rennelia.cfa.android.model.Event;
import com.rennelia.cfa.android.model.EventType;
import com.rennelia.cfa.android.model.Reading;
import com.rennelia.cfa.android.model.Schedule;
import com.rennelia.cfa.android.model.StudySession;
import com.rennelia.cfa.android.model.Topic;
import com.rennelia.cfa.android.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Generates dummy data.
 */

public class DummyUtils {

    /**
     * The three trailing spaces make a space three times as likely as any single letter: each draw
     * picks from 55 characters, so a space comes up 3/55 of the time and each letter 1/55.
     */
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz   ";
    public static final String CAPTION_URL = "https://captions.example/subtitle_example.xml";


    /**
     * generateTopics builds exactly one topic per entry, in this order, so the eleven names fix
     * the course's topic count.
     */
    public static final String[] TOPIC_NAMES = new String[]{
            "Ethics and Professional Standards",
            "Quantitative Methods 1",
            "Financial Reporting & Analysis",
            "Equity",
            "Fixed Income",
            "Alternative Investments",
            "Quantitative Methods 2",
            "Corporate Finance",
            "Derivatives",
            "Economics",
            "Portfolio Management"
    };

    //For generating unique IDs
    private static int ssNum = 1, rlNum = 1, cNum = 1, aNum = 1;

    /**
     * Created on first use by getSharedInstance; it exists only to carry the Random that the
     * static generators draw from.
     */
    private static DummyUtils dummyUtils;
    private Random random;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static DummyUtils getSharedInstance() {
        if (dummyUtils == null) {
            dummyUtils = new DummyUtils();
        }
        return dummyUtils;
    }

    private DummyUtils() {
        random = new Random();
    }

    private static java.util.Random getRandom() {
        return DummyUtils.getSharedInstance().random;
    }

    /**
     * Every field is a constant except the demo flag, so all generated users look alike apart from
     * isDemo.
     */
    public static User generateUser(Activity activity, boolean isDemo) {
        User newDUser = new User();
        newDUser.setFirstName("Test");
        newDUser.setLastName("Account");
        newDUser.setUserName("TestUsername");
        newDUser.setContactEmail("test@mail.example");
        newDUser.setContactPhone("0191 498 0123");
        newDUser.setDemo(isDemo);
        newDUser.setCourseId("courseId");
        return newDUser;
    }

    public static Course generateCourse(Activity activity) {
        Course course = new Course();
        course.setName("Course Name");
        course.setTopics(generateTopics(activity));
        return course;
    }

    public static List<Topic> generateTopics(Activity activity) {
        int numTopics = TOPIC_NAMES.length;
        List<Topic> topicList = new ArrayList<>();

        for (int i = 0; i < numTopics; i++) {
            topicList.add(generateTopic(activity, i));
        }

        return topicList;
    }

    public static List<StudySession> generateStudySessions(Activity activity) {
        // nextInt(2) returns 0 or 1, so each topic gets one or two sessions.
        int numSessions = 1 + DummyUtils.getRandom().nextInt(2);
        List<StudySession> studySessionList = new ArrayList<>();

        for (int i = 0; i < numSessions; i++) {
            studySessionList.add(generateStudySession(activity, 3, 50));
        }

        return studySessionList;
    }

    public static Topic  generateTopic(Activity activity, int i ) {
        Topic topic = new Topic();
        // The modulo wraps out-of-range indexes, for example i = 11 maps back to index 0, "Ethics
        // and Professional Standards".
        topic.setName(TOPIC_NAMES[i % TOPIC_NAMES.length]);

        topic.setColorString("#964756");
        // Stored as text, with a value from 0 to 99.
        topic.setExamPercentage(Integer.toString(DummyUtils.getRandom().nextInt(100)));
        topic.setStudySessions(generateStudySessions(activity));

        return topic;
    }

    public static StudySession generateStudySession(Activity activity, int numReadings, int numQuestions) {
        StudySession session = new StudySession();
        // Pads the number to two digits below 10 and only then advances the shared counter, for
        // example ssNum 7 gives "SS07" and ssNum 12 gives "SS12".
        session.setDescription("SS" + ((ssNum < 10) ? "0" : "") + (ssNum++));

        List<Reading> readingList = new ArrayList<>();

        for (int i = 0; i < numReadings; i++) {
            readingList.add(generateReading(activity, 4, numQuestions));
        }

        session.setReadings(readingList);

        return session;
    }

    public static Reading generateReading(Activity activity, int numBands, int numQuestions)  {
        Reading r = new Reading();

        r.setBands(DummyUtils.generateBands(activity));
        r.setTests(new ArrayList<>());
        r.setDescription("Reading description");
        // Reads rlNum before the next line increments it, so the name and short name share one
        // number, for example "Reading 3" and "R03".
        r.setName("Reading " + (rlNum));
        r.setShortName("R" + ((rlNum < 10) ? "0" : "") + (rlNum++));

        return r;
    }

    /**
     * Band and concept counts are fixed here regardless of the caller, so each reading gets 15
     * concepts and 30 atoms, advancing cNum by 15 and aNum by 30.
     */
    public static List<Band> generateBands(Activity activity) {
        List<Band> bands = new ArrayList<>();
        int numBands = 3, numConcepts = 5;

        for (int i = 0; i < numBands; i++) {
            Band band = new Band();
            List<Concept> concepts = new ArrayList<>();

            for (int j = 0; j < numConcepts; j++) {
                concepts.add(generateConcept(activity, 2));
            }

            band.setConcepts(concepts);
            bands.add(band);
        }

        return bands;
    }

    public static Concept generateConcept(Activity activity, int numAtoms) {
        Concept concept = new Concept();
        // Id, name and short name reuse one cNum value, which only the short-name line increments,
        // for example cNum 4 gives "c4", "Concept 4" and "C4".
        concept.setId("c" + cNum);
        concept.setName("Concept " + cNum);
        concept.setShortName("C" + (cNum++));
        // Each concept is locked or unlocked at random, independently of its neighbours.
        concept.setLocked(DummyUtils.getRandom().nextBoolean());
        concept.setLearningObjectiveId(generateString());
        concept.setType("video");

        List<Atom> atoms = new ArrayList<>();
        for (int i = 0; i < numAtoms; i++) {
            Atom atom = DummyUtils.generateAtom();
            atoms.add(atom);
        }
        concept.setAtoms(atoms);

        return concept;
    }

    /**
     * Name, short name and id all use the same aNum, which only the id line increments, for
     * example aNum 9 gives "Atom 9", "A9" and "atom_9".
     */
    public static Atom generateAtom() {
        Atom atom = new Atom();
        atom.setName("Atom " + aNum);
        atom.setType(Atom.AtomType.VIDEO);
        atom.setShortName("A" + aNum);
        atom.setId("atom_" + (aNum++));
        atom.setLocked("yes");
        atom.setModuleId("CFA1_rTVM_C001_IN_VID_00");

        return atom;
    }

    public static String generateString() {
        // Length is 10 plus 0 to 29, so strings run from 10 to 39 characters.
        int stringSize = 10 + DummyUtils.getRandom().nextInt(30);
        StringBuilder sb = new StringBuilder(stringSize);

        for (int i = 0; i < stringSize; i++) {
            // Each character is an independent uniform pick from CHARACTERS.
            sb.append(CHARACTERS.charAt(DummyUtils.getRandom().nextInt(CHARACTERS.length())));
        }

        return sb.toString();
    }

    /**
     * Appends one to four squares to whatever the layout already holds; nothing is removed first,
     * so repeated calls keep adding.
     */
    public static void addRandomStudySessionProgress(Context context, LinearLayout layout) {
        int numResults = 1 + DummyUtils.getRandom().nextInt(4);

        for(int i = 0; i < numResults; i++) {
            ImageView resultIcon = new ImageView(context);

            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            // Fully opaque green fill.
            shape.setColor(Color.argb(0xFF, 0x28, 0xB0, 0x58));
            shape.setSize(48, 48);

            resultIcon.setImageDrawable(shape);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(2, 2, 2, 2);
            resultIcon.setLayoutParams(params);

            layout.addView(resultIcon);
        }
    }

    /**
     * Every event gets the same type, location and color; only the name, description and duration
     * depend on the loop index.
     */
    public static Schedule generateSchedule(Activity activity, int numEvents) {
        Schedule schedule = new Schedule();
        List<Event> eventList = new ArrayList<>();

        schedule.setStartDate("23 Oct 2016");
        schedule.setEndDate("22 Dec 2017");

        for (int i = 0; i < numEvents; i++) {
            Event event = new Event();

            EventType randomEventType = EventType.TOPIC;

            event.setType(randomEventType);
            event.setName("Event: " + i);
            event.setLocation("Newcastle");
            event.setColorString("#888888");
            event.setDescription("Description for event: " + i);
            // Spreads durations over 0 to 106, for example i = 1 gives 997 % 107 = 34 and i = 2
            // gives 1994 % 107 = 68.
            event.setDuration(i*997 % 107);

            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
            Calendar startCal = Calendar.getInstance();
            Calendar endCal = Calendar.getInstance();

            // Events whose type reads as "course" get a date range from two calendars set to the
            // current time, and those reading as "event" get formatted date, time and location
            // items instead.
            if (event.getType().equals("course")) {
                event.addDateRange(startCal, endCal);
            }
            else if (event.getType().equals("event")) {
                // Joins the upper-cased full weekday, the full month name, the day of the month
                // and the year, using UK names.
                String dateItem = startCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.UK).toUpperCase()
                        + ", "
                        + startCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.UK)
                        + " "
                        + (startCal.get(Calendar.DATE))
                        + ", "
                        + startCal.get(Calendar.YEAR);

                // Calendar.HOUR is on a 12-hour clock (0 to 11) and minutes are zero-padded, so
                // hour 3, minute 5 gives "3:05". The start time uses the long AM/PM name and the
                // end time the short one.
                String timeItem = startCal.get(Calendar.HOUR) + ":" + (startCal.get(Calendar.MINUTE) < 10 ? "0" : "") + startCal.get(Calendar.MINUTE) + " " +
                        startCal.getDisplayName(Calendar.AM_PM, Calendar.LONG, Locale.UK)
                        + " - "
                        + endCal.get(Calendar.HOUR) + ":" + (endCal.get(Calendar.MINUTE) < 10 ? "0" : "") + endCal.get(Calendar.MINUTE) + " " +
                        endCal.getDisplayName(Calendar.AM_PM, Calendar.SHORT, Locale.UK);

                event.addDateItem(dateItem);
                event.addTimeItem(timeItem);
                event.addLocationItem(event.getLocation());
            }


            eventList.add(event);
        }

        schedule.setEvents(eventList);
        return schedule;
    }

    /**
     * Gives a random name from generateString and a fixed address as location, leaving every other
     * event field unset.
     */
    private static Event generateEvent() {
        Event event = new Event();
        event.setName(generateString());
        event.setLocation("Sample Works, 1 Placeholder Road, Exampletown");

        return event;
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW. Any exception from parsing or starting
     * the activity, such as no app being able to handle the link, is printed and swallowed, so the
     * caller carries on.
     */
    public static void openSystemBrowser(Context context, String url){
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(i);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
