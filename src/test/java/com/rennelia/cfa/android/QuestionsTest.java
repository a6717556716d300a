/*
 * Tests answering questions in QuestionsActivity and how Question.init reads image URLs.
 * questionsOf fetches a concept's questions from the server, initialises each one and waits until
 * all are downloaded. start hands that list to the activity in three ways: as stored JSON, as a
 * static field and as intent extras. answer finds the pager page that shows the current question,
 * taps a choice, submits and runs the main looper. The tests then check the result and tip, the
 * status sent to the server, pinch-zoom on the expanded image, recreation, offline queueing and
 * the parsing of image URLs.
 */
package com.rennelia.cfa.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.rennelia.cfa.android.activity.QuestionsActivity;
import com.rennelia.cfa.android.model.Concept;
import com.rennelia.cfa.android.model.Question;
import com.rennelia.cfa.android.model.Questions;
import com.rennelia.cfa.android.utils.AtomUpdater;
import com.rennelia.cfa.android.utils.DataStore;
import com.rennelia.cfa.android.utils.QuestionDownloadManager;
import com.rennelia.cfa.android.utils.QuestionDownloadManager.QuestionImageDownloadTask.Type;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Answering in QuestionsActivity, online and offline; and Question.init's image URLs.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {

    /**
     * The signed-in activity from setUp, used as the context for server calls, preferences and
     * atom status.
     */
    private Activity host;
    /**
     * Holds the activity from the latest start, so a test can recreate it.
     */
    private ActivityController<QuestionsActivity> controller;

    @Before
    public void setUp() {
        TestSupport.reset();
        host = TestSupport.signIn("anna", "anna-pass-1");
    }

    /** The questions of a concept of r1 from the server, each initialised as ReadingFragment does. */
    private List<Question> questionsOf(String conceptId) {
        TestSupport.Result<Questions> result = new TestSupport.Result<>();
        DataStore.getServerConnector().getQuestionsForReading(host, "cfa1", "t1", "ss1", "r1", result, false);
        // Only the first band is searched; a concept in any other band ends in the AssertionError
        // below.
        for (Concept concept : result.await().getBands().get(0).getConcepts()) {
            if (concept.getId().equals(conceptId)) {
                for (Question question : concept.getQuestions()) {
                    question.init(host);
                }
                // Waits until every question reports itself downloaded, so the activity opens with
                // its images in place.
                TestSupport.idleUntil(() -> concept.getQuestions().stream().allMatch(q -> q.isDownloaded(host)));
                return concept.getQuestions();
            }
        }
        throw new AssertionError("no concept " + conceptId);
    }

    /** Starts QuestionsActivity with the preferences, static set and extras ReadingFragment gives it. */
    private QuestionsActivity start(List<Question> questions, String conceptId) {
        // commit writes synchronously, so the stored JSON is in place before the activity reads it
        // in onCreate.
        host.getSharedPreferences("", Context.MODE_PRIVATE).edit()
                .putString("KEY_QUESTIONS", new Gson().toJson(questions)).commit();
        // The activity also takes the list from this static field, so it is set along with the
        // stored copy.
        QuestionsActivity.currentQuestionSet = questions;
        Intent intent = new Intent(host, QuestionsActivity.class)
                .putExtra("KEY_CONCEPT_TITLE", "Questions")
                .putExtra("KEY_TOPIC_ID", "t1")
                .putExtra("KEY_STUDY_SESSION_ID", "ss1")
                .putExtra("KEY_READING_ID", "r1")
                .putExtra("KEY_CONCEPT_ID", conceptId);
        controller = Robolectric.buildActivity(QuestionsActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Taps the choice with the given letter on the current page, submits, and returns the page. */
    private View answer(QuestionsActivity activity, String letter) {
        // The pager keeps neighbouring pages alive, so the page is matched by its question id
        // label rather than taken as the first fragment.
        String id = activity.getString(R.string.question_id, activity.getCurrentQuestion().getModuleId());
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            View page = fragment.getView();
            if (page != null && id.equals(text(page, R.id.textview_question_id))) {
                ViewGroup answers = page.findViewById(R.id.layout_answers);
                // Every answer row whose letter matches is clicked; if no letter matches, the page
                // is still submitted with no choice made.
                for (int i = 0; i < answers.getChildCount(); i++) {
                    if (letter.equals(text(answers.getChildAt(i), R.id.textview_answer_id))) {
                        answers.getChildAt(i).performClick();
                    }
                }
                page.findViewById(R.id.button_submit).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return page;
            }
        }
        throw new AssertionError("no page shows " + id);
    }

    /** A touch event on the image with one pointer per x, y pair, pointer ids counted from 0. */
    private static void touch(View image, int action, float... xy) {
        // One pointer per x, y pair; an odd last value is dropped. For example, (100, 100, 100,
        // 300) gives pointer 0 at (100, 100) and pointer 1 at (100, 300).
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Sent with down and event times of 0, precision 1 and no meta state, buttons, device,
        // edge flags, source or flags.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * The nine values of the image matrix, read with the Matrix.MSCALE_X and MTRANS_X/Y indexes.
     */
    private static float[] matrix(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values;
    }

    private void expandedImageZoomsFromFitToFourTimesDragsAndClosesOnBack(QuestionsActivity activity, View page) {
        page.findViewById(R.id.layout_question_image_expand).findViewById(R.id.layout_expand).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView image = (ImageView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // The fit matrix depends on the laid-out size, so the test waits until the dialog shows
        // and the image has a width.
        TestSupport.idleUntil(() -> dialog.isShowing() && image.getWidth() > 0);
        float[] fit = matrix(image);

        // ACTION_POINTER_DOWN (5) with pointer index 1 in the index bits: 5 | 1 << 8 = 261.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        touch(image, secondDown, 100, 100, 100, 300);
        touch(image, MotionEvent.ACTION_MOVE, 100, 50, 100, 350);
        touch(image, MotionEvent.ACTION_MOVE, 100, -100, 100, 500);
        // The fingers are 200 apart at the second down, 300 after the first move and 600 after the
        // second; the expected factor of 2 is the ratio between the two moves.
        assertEquals(2 * fit[Matrix.MSCALE_X], matrix(image)[Matrix.MSCALE_X], 0.001);
        touch(image, MotionEvent.ACTION_MOVE, 100, -2000, 100, 2400);
        // A spacing of 4400 would be far more than four times, but the scale is expected to stop
        // at four times the fit.
        assertEquals(4 * fit[Matrix.MSCALE_X], matrix(image)[Matrix.MSCALE_X], 0.001);

        // The first finger lifts; the other one drags.
        touch(image, MotionEvent.ACTION_POINTER_UP, 100, -2000, 100, 2400);
        // Pointer index 0 is in the index bits of this event, so the first finger is the one
        // lifted.
        float[] zoomed = matrix(image);
        touch(image, MotionEvent.ACTION_MOVE, 110, 2420);
        assertEquals(zoomed[Matrix.MTRANS_X] + 10, matrix(image)[Matrix.MTRANS_X], 0.001);
        // The remaining finger moves from (100, 2400) to (110, 2420), and the image moves with it
        // by +10 and +20.
        assertEquals(zoomed[Matrix.MTRANS_Y] + 20, matrix(image)[Matrix.MTRANS_Y], 0.001);

        // Pinched far in, the image goes back to its fit.
        touch(image, secondDown, 110, 2420, 110, 320);
        touch(image, MotionEvent.ACTION_MOVE, 110, 2400, 110, 400);
        touch(image, MotionEvent.ACTION_MOVE, 110, 2400, 110, 2000);
        // After pinching from a spacing of 2000 down to 400, the whole matrix is back to the fit,
        // the translation included.
        assertArrayEquals(fit, matrix(image), 0.001f);

        // Back closes only the image dialog; the questions screen stays open.
        activity.onBackPressed();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void answersShowResultAndTipTellServerAndMoveOn() {
        // Both questions start at status 0, so the statuses expected after answering can only come
        // from this run.
        TestSupport.setAtomStatus(host, "c1", "q1", 0, "question");
        TestSupport.setAtomStatus(host, "c1", "q2", 0, "question");
        QuestionsActivity activity = start(questionsOf("c1"), "c1");
        // The question counter belongs to the activity, not a page, so it is searched from the
        // decor view.
        assertEquals("Question 1 of 2", text(activity.getWindow().getDecorView(), R.id.textview_question_number));

        View page = answer(activity, "B");
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_question_image_expand).getVisibility());
        expandedImageZoomsFromFitToFourTimesDragsAndClosesOnBack(activity, page);
        assertEquals("Correct", text(page, R.id.textview_indicator));
        assertTrue(shadowOf((WebView) page.findViewById(R.id.textview_body)).getLastLoadData().data
                .contains("Client interests come before"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_tip_image_expand).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageview_indicator).getVisibility());
        // A correct answer ends at status 2 on the server and leaves no queued update for q1 while
        // online.
        TestSupport.idleUntil(() -> TestSupport.atomStatus(host, "c1", "q1") == 2);
        assertNull(AtomUpdater.getAtom(host, "q1"));

        assertEquals("Next question", text(page, R.id.button_submit));
        page.findViewById(R.id.button_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Question 2 of 2", text(activity.getWindow().getDecorView(), R.id.textview_question_number));

        page = answer(activity, "A");
        assertEquals("Incorrect", text(page, R.id.textview_indicator));
        // The incorrect answer ends at status 3. On the last question the button reads Return to
        // reading and closes the screen.
        TestSupport.idleUntil(() -> TestSupport.atomStatus(host, "c1", "q2") == 3);
        assertEquals("Return to reading", text(page, R.id.button_submit));
        page.findViewById(R.id.button_submit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void answerStaysShownWhenTheScreenIsRecreated() {
        TestSupport.setAtomStatus(host, "c1", "q1", 0, "question");
        answer(start(questionsOf("c1"), "c1"), "B");
        QuestionsActivity activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // texts ends each text with "|", so "|Correct|" matches a text that is exactly Correct.
        assertTrue(TestSupport.texts(activity.findViewById(R.id.view_pager)).contains("|Correct|"));
    }

    @Test
    public void noStoredQuestionsClosesTheScreen() {
        // Started with no extras and nothing stored, the activity finishes itself at once.
        assertTrue(Robolectric.buildActivity(QuestionsActivity.class).setup().get().isFinishing());
    }

    @Test
    public void answerGivenOfflineIsQueued() {
        // The questions are fetched while still online; only the answering happens offline.
        List<Question> questions = questionsOf("c2");
        DataStore.setOnlineMode(false, host);
        QuestionsActivity activity = start(questions, "c2");

        assertEquals("Incorrect", text(answer(activity, "A"), R.id.textview_indicator));
        AtomUpdater.AtomDetails queued = AtomUpdater.getAtom(host, "q3");
        // Offline, the answer is kept locally with its status and with the topic, session, reading
        // and concept ids from the extras.
        assertEquals(3, queued.status);
        assertEquals("question", queued.type);
        assertEquals("t1/ss1/r1/c2", queued.topic_id + "/" + queued.study_session_id + "/" + queued.reading_id + "/" + queued.concept_id);
    }

    @Test
    public void initTakesImageUrlsFromHtml() {
        // An absolute URL under the server's files path, built from the portal URL.
        String tipUrl = System.getProperty("cfa.portal.url").replace("/api/", "/files/tip1.png");
        Question question = new Question();
        question.setModuleId("INIT_TEST_Q");
        question.setQuestion("<p>Which one?</p><img src=\"question.png\">");
        question.setTipHtml("<p>Because.</p><img src=\"" + tipUrl + "\">");
        question.init(host);

        // a relative src has no base to resolve against, so it counts as no image
        assertEquals("", question.getQuestionImageUrl());
        // The question HTML keeps its img tag, while the tip text below has its img tag removed.
        assertEquals("<p>Which one?</p><img src=\"question.png\">", question.getQuestion());
        assertEquals(tipUrl, question.getTipImageUrl());
        assertTrue(question.getTipText().contains("<p>Because.</p>"));
        assertFalse(question.getTipText().contains("<img"));
        // The question image URL is empty, so no download is queued for it; the tip image still
        // downloads.
        assertFalse(QuestionDownloadManager.isInDownloadQueue(question, Type.QUESTION));
        TestSupport.idleUntil(() -> question.isImageAvailable(host, Type.TIP));
    }
}
