/*
 * Drives AtomUpdater only through its static calls and checks the SharedPreferences file the queue
 * is kept in. The first test builds a minimal Course from JSON nested down to one concept's
 * questions and checks which queued status ends up on each question. The second signs in so that
 * nowOnline sends the queue, then queues another change while that send is still under way.
 */
package com.rennelia.cfa.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.rennelia.cfa.android.model.Course;
import com.rennelia.cfa.android.model.Question;
import com.rennelia.cfa.android.utils.AtomUpdater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The AtomUpdater queue: contiguous indexes in the order of the changes, the first entry of an
 * atom for getAtom, and the latest one applied to a course. (Sending and clearing: OfflineTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class AtomUpdaterTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void queueKeepsChangesInOrderUnderContiguousIndexes() {
        Context context = TestSupport.context();
        AtomUpdater.addAtom(context, "t1", "ss1", "r1", "c1", "q1", 2, "question");
        AtomUpdater.addAtom(context, "t1", "ss1", "r1", "c1", "q2", 3, "question");
        // q1 is queued twice, first with status 2 and then 3, so the queue holds three entries
        // under indexes 0, 1 and 2.
        AtomUpdater.addAtom(context, "t1", "ss1", "r1", "c1", "q1", 3, "question");

        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_atom_statuses), Context.MODE_PRIVATE);
        assertEquals(3, prefs.getAll().size());
        for (int index = 0; index < 3; index++) {
            assertTrue(prefs.contains(context.getString(R.string.pref_atom_updater_json, index)));
        }
        // getAtom takes q1's first entry, status 2; q3 was never queued, so it gives null.
        assertEquals(2, AtomUpdater.getAtom(context, "q1").status);
        assertEquals(3, AtomUpdater.getAtom(context, "q2").status);
        assertNull(AtomUpdater.getAtom(context, "q3"));

        // The JSON uses the server's field names; getQuestions reads the "additional_questions"
        // list.
        Course course = new Gson().fromJson("{\"topics\": [{\"study_sessions\": [{\"readings\": [{\"bands\": [{\"concepts\":"
                + " [{\"additional_questions\": [{\"id\": \"q1\"}, {\"id\": \"q2\"}, {\"id\": \"q3\"}]}]}]}]}]}]}", Course.class);
        AtomUpdater.updateAtomsFromPreferences(context, course);
        List<Question> questions = course.getTopics().get(0).getStudySessions().get(0).getReadings().get(0)
                .getBands().get(0).getConcepts().get(0).getQuestions();
        // a null context reads the field alone, not the queue
        assertEquals(3, questions.get(0).getStatus(null));
        // q1 gets 3, its later entry; q3, never queued, keeps the default 0.
        assertEquals(3, questions.get(1).getStatus(null));
        assertEquals(0, questions.get(2).getStatus(null));
    }

    @Test
    public void changeQueuedWhileTheQueueIsSentStaysQueued() {
        // The returned activity serves as the context, with a signed-in user whose queue can be
        // sent.
        Activity host = TestSupport.signIn("anna", "anna-pass-1");
        AtomUpdater.addAtom(host, "t1", "ss1", "r1", "c2", "q3", 3, "question");
        AtomUpdater.getSharedInstance().nowOnline(host);
        // This second change to q3 is queued after the send of the first one has already started.
        AtomUpdater.addAtom(host, "t1", "ss1", "r1", "c2", "q3", 2, "question");

        SharedPreferences prefs = host.getSharedPreferences(host.getString(R.string.prefs_atom_statuses), Context.MODE_PRIVATE);
        // The sent entry is removed when the send finishes; only the status-2 change, which was
        // not part of that send, is left.
        TestSupport.idleUntil(() -> prefs.getAll().size() < 2);
        assertEquals(1, prefs.getAll().size());
        assertEquals(2, AtomUpdater.getAtom(host, "q3").status);
    }
}
