/*
 * Tests for the offline ServerConnector and the queue of changes made offline. Each test signs
 * anna in and drives connectors through `load`, which passes a TestSupport.Result as the callback
 * and blocks on its `await`. The first test loads each kind of data live and then compares the
 * offline answers. The second cuts the network through the ConnectivityManager shadow, queues atom
 * updates, restores the network and waits for the queue to drain before reading server statuses.
 * The third writes an atom change into cached concept progress and reads it back offline.
 */
package com.rennelia.cfa.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.rennelia.cfa.android.TestSupport.Result;
import com.rennelia.cfa.android.model.Atom;
import com.rennelia.cfa.android.model.ConceptProgress;
import com.rennelia.cfa.android.model.Course;
import com.rennelia.cfa.android.model.PDF;
import com.rennelia.cfa.android.model.Questions;
import com.rennelia.cfa.android.model.Schedule;
import com.rennelia.cfa.android.model.User;
import com.rennelia.cfa.android.server.interfaces.ServerConnector;
import com.rennelia.cfa.android.utils.DataStore;
import com.rennelia.cfa.android.utils.FileUtils;
import com.rennelia.cfa.android.utils.NetworkUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The offline connector serves what the live one cached; changes queued offline reach the
 * server when the app is back online. Also FileUtils.cacheConceptProgressForAtom.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    /**
     * The signed-in activity, used as the Context for every connector call.
     */
    private Activity host;

    @Before
    public void setUp() {
        TestSupport.reset();
        host = TestSupport.signIn("anna", "anna-pass-1");
    }

    /** Loads through the connector and waits for the answer. */
    private interface Call<T> {
        /**
         * Lets the same call be run against either connector, whatever arguments each method
         * takes.
         */
        void run(ServerConnector connector, Result<T> result);
    }

    /**
     * Blocks on `await` until the callback answers, so later calls can rely on the earlier ones
     * having finished.
     */
    private static <T> T load(ServerConnector connector, Call<T> call) {
        Result<T> result = new Result<>();
        call.run(connector, result);
        return result.await();
    }

    /**
     * Collects question ids in band, concept and question order, so comparing the lists compares
     * order as well.
     */
    private static List<String> questionIds(Questions questions) {
        List<String> ids = new ArrayList<>();
        questions.getBands().forEach(b -> b.getConcepts().forEach(c -> c.getQuestions().forEach(q -> ids.add(q.getId()))));
        return ids;
    }

    /**
     * One "id=status" string per atom, in atom order; `atomChangeMadeOfflineShowsOnNextCachedLoad`
     * parses the first of these.
     */
    private static List<String> statuses(ConceptProgress progress) {
        List<String> statuses = new ArrayList<>();
        for (Atom atom : progress.getAtoms()) {
            statuses.add(atom.getId() + "=" + atom.getStatus());
        }
        return statuses;
    }

    @Test
    public void offlineConnectorServesWhatWasCached() {
        ServerConnector live = DataStore.getLiveServerConnector();
        ServerConnector offline = DataStore.getOfflineServerConnector();
        Result<List<PDF>> notCached = new Result<>();
        // Before any live load there is nothing cached, and the offline connector fails with this
        // error.
        offline.getPDFs(host, "cfa1", "t1", "ss1", "r1", notCached, false);
        assertEquals("Json string is null", notCached.error);

        Call<Course> course = (c, r) -> c.getCourseForId(host, "cfa1", r, false);
        Call<Schedule> schedule = (c, r) -> c.getSchedule(host, "cfa1", r, false);
        Call<List<PDF>> pdfs = (c, r) -> c.getPDFs(host, "cfa1", "t1", "ss1", "r1", r, false);
        Call<Questions> questions = (c, r) -> c.getQuestionsForReading(host, "cfa1", "t1", "ss1", "r1", r, false);
        Call<ConceptProgress> progress = (c, r) -> c.getConceptProgress(host, "cfa1", "t1", "ss1", "r1", "c1", r, false);
        // Loading everything live first gives the offline calls below something to read.
        Course liveCourse = load(live, course);
        Schedule liveSchedule = load(live, schedule);
        List<PDF> livePdfs = load(live, pdfs);
        Questions liveQuestions = load(live, questions);
        ConceptProgress liveProgress = load(live, progress);

        // The user is not loaded live in this test, yet the offline connector returns anna, so the
        // sign-in in setUp is enough.
        assertEquals("anna", load(offline, (Call<User>) (c, r) -> c.getUser(host, r, false)).getUserName());
        assertEquals(liveCourse.getTopics().size(), load(offline, course).getTopics().size());
        // Loads offline a second time and checks that the second topic is t2.
        assertEquals("t2", load(offline, course).getTopics().get(1).getId());
        assertEquals(liveSchedule.getEvents().size(), load(offline, schedule).getEvents().size());
        assertEquals(livePdfs.get(1).getName(), load(offline, pdfs).get(1).getName());
        assertEquals(questionIds(liveQuestions), questionIds(load(offline, questions)));
        assertEquals(statuses(liveProgress), statuses(load(offline, progress)));
    }

    @Test
    public void changesQueuedOfflineAreSentWhenBackOnline() {
        // Setting both statuses to 0 first makes the queued changes show clearly once they reach
        // the server.
        TestSupport.setAtomStatus(host, "c2", "q3", 0, "question");
        TestSupport.setAtomStatus(host, "c2", "a2", 0, "video");
        ConnectivityManager connectivity = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Result<Void> noNetwork = new Result<>();
        NetworkUtils.updateActiveInternetConnection(host, noNetwork);
        // With no active network the check fails with an empty error and switches DataStore to
        // offline mode.
        assertEquals("", noNetwork.error);
        assertFalse(DataStore.isOnlineMode());

        Result<String> queued = new Result<>();
        // `getServerConnector` follows the current mode, so these updates are queued instead of
        // sent; q3 changes twice (3, then 2) and a2 once, all with one Result.
        DataStore.getServerConnector().updateAtom(host, "cfa1", "t1", "ss1", "r1", "c2", "q3", 3, "question", queued, false);
        DataStore.getServerConnector().updateAtom(host, "cfa1", "t1", "ss1", "r1", "c2", "q3", 2, "question", queued, false);
        DataStore.getServerConnector().updateAtom(host, "cfa1", "t1", "ss1", "r1", "c2", "a2", 1, "video", queued, false);
        // The server still has status 0 while the changes wait in the queue.
        assertEquals(0, TestSupport.atomStatus(host, "c2", "q3"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        Result<Void> online = new Result<>();
        NetworkUtils.updateActiveInternetConnection(host, online);
        // Waits for the connection check to succeed before checking online mode.
        online.await();
        assertTrue(DataStore.isOnlineMode());
        // The queue is kept in the prefs_atom_statuses preferences, so waiting until they are
        // empty waits until every queued change has been sent.
        TestSupport.idleUntil(() -> host.getSharedPreferences(host.getString(R.string.prefs_atom_statuses),
                Context.MODE_PRIVATE).getAll().isEmpty());
        // sent in queue order, so the later change of q3 is the one the server keeps
        assertEquals(2, TestSupport.atomStatus(host, "c2", "q3"));
        assertEquals(1, TestSupport.atomStatus(host, "c2", "a2"));
    }

    @Test
    public void atomChangeMadeOfflineShowsOnNextCachedLoad() {
        ServerConnector offline = DataStore.getOfflineServerConnector();
        Call<ConceptProgress> progress = (c, r) -> c.getConceptProgress(host, "cfa1", "t1", "ss1", "r1", "c1", r, false);
        List<String> expected = statuses(load(DataStore.getLiveServerConnector(), progress));
        // Reads a1's status from its "a1=" entry and flips it with `1 - video` (for example 1
        // becomes 0), which assumes the status is 0 or 1.
        int video = Integer.parseInt(expected.get(0).substring("a1=".length()));
        expected.set(0, "a1=" + (1 - video));

        // c1's progress was cached by the live load above, so the change is written into it and
        // only the first entry differs on the offline load.
        FileUtils.cacheConceptProgressForAtom(host, "cfa1", "t1", "ss1", "r1", "c1", "CFA1_R1_C1_VID_01", 1 - video);
        assertEquals(expected, statuses(load(offline, progress)));

        // progress never loaded is not cached by the change either
        FileUtils.cacheConceptProgressForAtom(host, "cfa1", "t1", "ss1", "r1", "c2", "CFA1_R1_C2_VID_01", 1);
        // c2's progress was never loaded, so there is still no cache and the offline load fails
        // with the same error as an empty cache.
        Result<ConceptProgress> notCached = new Result<>();
        offline.getConceptProgress(host, "cfa1", "t1", "ss1", "r1", "c2", notCached, false);
        assertEquals("Json string is null", notCached.error);
    }
}
