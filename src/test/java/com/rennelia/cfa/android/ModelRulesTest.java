/*
 * Unit tests for model rules. Each test builds objects from lenient JSON or through setters, then
 * runs a DataStore setter, `Event.init`, a counting method or a Gson adapter, and checks the
 * result. The progress counts take a Context because statuses are read through it. The last test
 * uses a plain Activity, a cached empty question file and QuestionDownloadManager's queue to check
 * `Reading.ensureFullyDownloaded`.
 */
package com.rennelia.cfa.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.rennelia.cfa.android.model.Atom;
import com.rennelia.cfa.android.model.Concept;
import com.rennelia.cfa.android.model.Course;
import com.rennelia.cfa.android.model.Event;
import com.rennelia.cfa.android.model.Event.ContentItem;
import com.rennelia.cfa.android.model.EventType;
import com.rennelia.cfa.android.model.Question;
import com.rennelia.cfa.android.model.Reading;
import com.rennelia.cfa.android.model.Schedule;
import com.rennelia.cfa.android.model.VideoItem;
import com.rennelia.cfa.android.model.gsonadapters.AtomTypeAdapter;
import com.rennelia.cfa.android.model.gsonadapters.EventTypeAdapter;
import com.rennelia.cfa.android.model.gsonadapters.QuestionListAdapter;
import com.rennelia.cfa.android.model.gsonadapters.VideoItemTypeAdapter;
import com.rennelia.cfa.android.utils.DataStore;
import com.rennelia.cfa.android.utils.FileUtils;
import com.rennelia.cfa.android.utils.PrefsUtils;
import com.rennelia.cfa.android.utils.QuestionDownloadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Rules the Learn, Topic and Schedule screens rest on: the course filter, the schedule's order and
 * exam date, an event's sub-rows and the progress counts of readings and atoms.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /** Parses as the live connector does. */
    private static final Gson GSON = new GsonBuilder().setLenient()
            .registerTypeAdapter(Event.class, new EventTypeAdapter())
            .registerTypeAdapter(Atom.class, new AtomTypeAdapter())
            .create();

    /**
     * Passed to the status and progress methods, which need a Context.
     */
    private final Context context = TestSupport.context();

    @Before
    public void setUp() {
        // Clears shared DataStore and preference state, because `setCourse` and `setSchedule`
        // store into it.
        TestSupport.reset();
    }

    @Test
    public void setCourseDropsTopicsWithoutShortNameAndTestReadings() {
        // Topic "none" has no short_name and "empty" has an empty one, so only t1 is kept; in its
        // readings, "r1t" of type "test" is removed while r2, which has no type, stays.
        DataStore.setCourse(GSON.fromJson("{topics: [{id: 'none'}, {id: 'empty', short_name: ''},"
                + " {id: 't1', short_name: 'ETH', study_sessions: [{readings: [{id: 'r1', type: 'reading'},"
                + " {id: 'r1t', type: 'test'}, {id: 'r2'}]}]}]}", Course.class));

        Course course = DataStore.getCourse();
        assertEquals(1, course.getTopics().size());
        assertEquals("t1", course.getTopics().get(0).getId());
        List<Reading> readings = course.getTopics().get(0).getStudySessions().get(0).getReadings();
        assertEquals(2, readings.size());
        assertEquals("r2", readings.get(1).getId());
    }

    @Test
    public void setScheduleSortsByStartWithUndatedLastAndFindsTheExam() {
        // Five events: one without a date, and two whose names differ only in case.
        Schedule schedule = GSON.fromJson("{events: [{name: 'B', date: '2024-03-10'}, {name: 'undated'},"
                + " {name: 'final exam', date: '2024-02-01'}, {name: 'Final Exam', date: '2024-06-01'},"
                + " {name: 'A', date: '2024-03-01'}]}", Schedule.class);
        // The asserts read the same `schedule` object afterwards, so `setSchedule` sorts its event
        // list in place.
        DataStore.setSchedule(schedule);

        // Dated events go in start order (Feb 1, Mar 1, Mar 10, Jun 1) and the undated one goes
        // last.
        assertEquals(Arrays.asList("final exam", "A", "B", "Final Exam", "undated"),
                schedule.getEvents().stream().map(Event::getName).collect(Collectors.toList()));
        // The exam date is the same Calendar instance as the start of "Final Exam" at index 3, not
        // the earlier "final exam".
        assertSame(schedule.getEvents().get(3).getStartDate(), schedule.getExamDate());
        // After "Final Exam" is removed the exam date is null even though "final exam" remains, so
        // the date is worked out from the current events on each call and the lower-case name does
        // not count.
        schedule.getEvents().remove(3);
        assertNull(schedule.getExamDate());
    }

    @Test
    public void eventDatesFromDayFieldsAndAfterCaching() {
        // Month 1 of the JSON is January, so day 31 stays in it.
        Calendar built = GSON.fromJson("{name: 'E', year: 2023, month: 1, day: 31}", Event.class).getStartDate();
        // Calendar.MONTH counts from 0, so JSON month 1 maps to Calendar.JANUARY (0).
        assertEquals(Arrays.asList(2023, Calendar.JANUARY, 31),
                Arrays.asList(built.get(Calendar.YEAR), built.get(Calendar.MONTH), built.get(Calendar.DAY_OF_MONTH)));

        // Cached and read back, an event without an end date ends on its start day.
        Event oneDay = event(EventType.WEBINAR, new GregorianCalendar(2024, Calendar.MARCH, 5, 10, 30), null);
        // Round-tripping through the same GSON (and so through EventTypeAdapter) fills the missing
        // end date with the start day.
        Calendar end = GSON.fromJson(GSON.toJson(oneDay), Event.class).getEndDate();
        assertEquals(Arrays.asList(2024, Calendar.MARCH, 5),
                Arrays.asList(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH)));
    }

    /**
     * Sets only type, start and end; the time strings and location keep their defaults until a
     * test sets them.
     */
    private static Event event(EventType type, Calendar start, Calendar end) {
        Event event = new Event();
        event.setType(type);
        event.setStartDate(start);
        event.setEndDate(end);
        return event;
    }

    /** Each item as "type icon text". */
    private static List<String> items(Event event) {
        // The image resource is an int, so the expected strings build it from R.drawable; a null
        // text would print as "null".
        return event.getContentItems().stream()
                .map(item -> item.getType() + " " + item.getImageRes() + " " + item.getText())
                .collect(Collectors.toList());
    }

    @Test
    public void initBuildsEachTypesItemsOnceOnly() {
        // March 5, 2018 is a Monday, which gives the "MONDAY" in the expected date rows.
        Calendar start = new GregorianCalendar(2018, Calendar.MARCH, 5, 10, 5);
        Calendar end = new GregorianCalendar(2018, Calendar.MARCH, 9, 11, 5);

        Event topic = event(EventType.TOPIC, start, end);
        // Calling `init` twice still leaves one item, so a repeated `init` does not append again.
        topic.init();
        topic.init();
        assertEquals(1, topic.getContentItems().size());
        ContentItem range = topic.getContentItems().get(0);
        assertEquals(ContentItem.ContentType.DATE_RANGE, range.getType());
        // `assertSame` shows the date range item holds the event's own Calendar objects, not
        // copies.
        assertSame(start, range.getStartDate());
        assertSame(end, range.getEndDate());
        Event oneDay = event(EventType.TOPIC, start, null);
        oneDay.init();
        // With a null end date, the range ends at the same start object.
        assertSame(start, oneDay.getContentItems().get(0).getEndDate());

        // Start and end are the same day, so the classroom event gets a single date row.
        Event classroom = event(EventType.CLASSROOM, start, start);
        classroom.setStartTime("14:05");
        classroom.setEndTime("15:00");
        classroom.setLocation("Room 2");
        classroom.init();
        classroom.init();
        // For a classroom event, `init` adds date, time and location rows in that order, turning
        // the 24-hour "14:05" into "2:05 pm".
        assertEquals(Arrays.asList("DATE " + R.drawable.icon_date_schedule + " MONDAY, March 5, 2018",
                "TIME " + R.drawable.icon_time_schedule + " 2:05 pm - 3:00 pm",
                "LOCATION " + R.drawable.icon_location_schedule + " Room 2"), items(classroom));
        // A 12-hour clock has no hour 0: midnight and noon show as 12.
        Event noon = event(EventType.CLASSROOM, start, start);
        noon.setStartTime("00:15");
        noon.setEndTime("12:30");
        noon.init();
        // 00:15 becomes 12:15 am, while 12:30 is shown as pm, so hour 12 itself counts as
        // afternoon.
        assertEquals("TIME " + R.drawable.icon_time_schedule + " 12:15 am - 12:30 pm", items(noon).get(1));

        // Without time strings the times come from the dates; without a location there is no row.
        Event webinar = event(EventType.WEBINAR, start, new GregorianCalendar(2018, Calendar.MARCH, 5, 12, 30));
        // The time row takes 10:05 from the start date and 12:30 from the end date.
        webinar.init();
        assertEquals(Arrays.asList("DATE " + R.drawable.icon_date_schedule + " MONDAY, March 5, 2018",
                "TIME " + R.drawable.icon_time_schedule + " 10:05 am - 12:30 pm"), items(webinar));

        // An event with no type gets no rows at all.
        Event untyped = event(null, start, end);
        untyped.init();
        assertTrue(untyped.getContentItems().isEmpty());
    }

    @Test
    public void readingAndAtomCountVideosAndQuestionsByStatus() {
        // Concept one has videos a1 (status 1) and a2 (status 0), a question atom, and questions
        // q1 (0) and q2 (2); concept two has video a3 (1) and question q3 (3).
        Reading reading = GSON.fromJson("{bands: [{concepts: ["
                + "{atoms: [{id: 'a1', type: 'video', status: 1}, {id: 'a2', type: 'video', status: 0}, {id: 'q1', type: 'question'}],"
                + " additional_questions: [{id: 'q1', status: 0}, {id: 'q2', status: 2}]},"
                + "{atoms: [{id: 'a3', type: 'video', status: 1}], additional_questions: [{id: 'q3', status: 3}]}]}]}",
                Reading.class);

        // Videos a1, a2 and a3 count across both concepts, while the question atom does not; a1
        // and a3, with status 1, are the watched ones.
        assertEquals(3, reading.getNumVideos());
        assertEquals(2, reading.getNumWatchedVideos(context));
        // {total, answered, correct}: status 3 is answered but wrong.
        assertArrayEquals(new int[] {3, 2, 1}, reading.getNumQuestionsCompleted(context));
        // Only q2, with status 2, counts as correct; q1, with status 0, is unanswered.
        assertEquals(1, reading.getNumQuestionsCorrect(context));

        Concept first = reading.getBands().get(0).getConcepts().get(0);
        assertTrue(first.getAtoms().get(0).isCompleted(context));
        assertFalse(first.getAtoms().get(1).isCompleted(context));

        Atom questions = first.getAtoms().get(2);
        // Before any questions are set, the question atom reports -1 rather than 0 and is not
        // completed.
        assertEquals(-1, questions.getNumQuestionsComplete(context));
        assertFalse(questions.isCompleted(context));
        // This sets q1 (0) and q2 (2): one complete, but the atom is still not completed because
        // q1 is unanswered.
        questions.setQuestions(first.getQuestions(), true);
        assertEquals(1, questions.getNumQuestionsComplete(context));
        assertFalse(questions.isCompleted(context));
        Question wrong = reading.getBands().get(0).getConcepts().get(1).getQuestions().get(0);
        // With q2 (correct) and q3 (answered wrong) the atom is completed, so completion needs
        // every question answered, not every question correct.
        questions.setQuestions(Arrays.asList(first.getQuestions().get(1), wrong), true);
        assertEquals(2, questions.getNumQuestionsComplete(context));
        assertEquals(1, questions.getNumQuestionsCorrect(context));
        assertTrue(questions.isCompleted(context));
    }

    @Test
    public void atomKeepsItsLockWhenCachedAndReadBack() {
        // Only the id and the locked string are set; the round trip goes through AtomTypeAdapter.
        Atom atom = new Atom();
        atom.setId("a1");
        atom.setLocked("yes");
        assertEquals("yes", GSON.fromJson(GSON.toJson(atom), Atom.class).getLocked());
    }

    @Test
    public void videoCaptionSourceWithMoreFieldsIsRead() {
        // A separate Gson, since VideoItemTypeAdapter is not registered in GSON.
        Gson playback = new GsonBuilder().registerTypeAdapter(VideoItem.class, new VideoItemTypeAdapter()).setLenient().create();
        // The first source has extra fields and the second is empty; the caption comes from the
        // first source's `src`.
        VideoItem video = playback.fromJson("{id: 'v1', text_tracks: [{sources: [{src: 'https://cdn.example/c.vtt',"
                + " mime_type: 'text/vtt'}, {}]}]}", VideoItem.class);
        assertEquals("https://cdn.example/c.vtt", video.getCaptionSource().toString());
    }

    @Test
    public void questionListKeepsTips() {
        // Registered for the `List<Question>` type, the adapter reads the nested bands, concepts
        // and additional_questions into one flat list.
        Gson gson = new GsonBuilder().registerTypeAdapter(new TypeToken<List<Question>>() {}.getType(),
                new QuestionListAdapter(context)).create();
        List<Question> questions = gson.fromJson("{bands: [{concepts: [{additional_questions: [{id: 'q1',"
                + " tip: \"<p>Fair</p><img src='https://cdn.example/t.png'>\"}]}]}]}", new TypeToken<List<Question>>() {}.getType());
        // The tip HTML is kept verbatim, including the image tag, while the plain tip text leaves
        // the tag out.
        assertEquals("<p>Fair</p><img src='https://cdn.example/t.png'>", questions.get(0).getTipHtml());
        assertFalse(questions.get(0).getTipText().contains("img"));
    }

    @Test
    public void ensureFullyDownloadedAnswersAndReachesEveryAtom() {
        // A plain Activity serves as the Context, with anna recorded as the last user, so the
        // cached questions are found under her name.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrefsUtils.setLastUserLoggedInUsername(activity, "anna");
        // Caches "{}" as the questions for r9, so the first call finds a cache and fetches
        // nothing.
        FileUtils.cacheQuestions(activity, "{}", "anna", "cfa1", "t1", "ss1", "r9");
        Reading reading = GSON.fromJson("{id: 'r9', bands: [{concepts: [{atoms: [{id: 'q1', type: 'question'},"
                + " {id: 'q2', type: 'question'}]}]}]}", Reading.class);

        // Without questions there is nothing to fetch, and that is a success.
        TestSupport.Result<Void> none = new TestSupport.Result<>();
        // Neither atom has questions yet, so the callback reports completion with a null error.
        reading.ensureFullyDownloaded(activity, "cfa1", "t1", "ss1", none);
        assertTrue(none.done && none.error == null);

        // The first atom needs no image; the second atom's image is still fetched.
        List<Atom> atoms = reading.getBands().get(0).getConcepts().get(0).getAtoms();
        // m8 has no image, so only the second atom's question should go to the download queue.
        atoms.get(0).setQuestions(Arrays.asList(GSON.fromJson("{module_id: 'm8'}", Question.class)), true);
        Question pictured = GSON.fromJson("{module_id: 'm9', image: 'https://localhost:1/q.png'}", Question.class);
        atoms.get(1).setQuestions(Arrays.asList(pictured), true);
        reading.ensureFullyDownloaded(activity, "cfa1", "t1", "ss1", new TestSupport.Result<>());
        // Checked straight after the call, so queuing is enough for the test; the download itself
        // is not awaited.
        assertTrue(QuestionDownloadManager.isInDownloadQueue(pictured, QuestionDownloadManager.QuestionImageDownloadTask.Type.QUESTION));
    }
}
