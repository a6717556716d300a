/*
 * Records atom status changes made without a connection and replays them to the server when the
 * app comes back online. OfflineServerConnector appends entries through addAtom. When DataStore
 * reports the app is online, nowOnline reads the whole queue and sends it in one updateAtoms call
 * through the live connector, then trims the sent entries once the server accepts them.
 * updateAtomsFromPreferences overlays queued statuses onto a course loaded from cache, so the
 * screens show changes not yet uploaded. resetAllStatusesFor sends its updates straight to the
 * server instead of queuing them.
 */
package com.rennelia.cfa.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.rennelia.cfa.android.R;
import com.rennelia.cfa.android.model.Atom;
import com.rennelia.cfa.android.model.Band;
import com.rennelia.cfa.android.model.Concept;
import com.rennelia.cfa.android.model.Course;
import com.rennelia.cfa.android.model.Question;
import com.rennelia.cfa.android.model.Reading;
import com.rennelia.cfa.android.model.StudySession;
import com.rennelia.cfa.android.model.Topic;
import com.rennelia.cfa.android.server.interfaces.ServerDelegate;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Queue of atom status changes made offline, kept in its own SharedPreferences file. Keys are
 * built from pref_atom_updater_json and an index 0, 1, 2 and so on. Readers stop at the first
 * missing index, so the indexes must stay contiguous; entries are only ever removed from the front.
 */
public class AtomUpdater implements DataStore.OnlineListener {

    public static final String TAG = AtomUpdater.class.getSimpleName();

    //////////////////////////////////////////////////////////////////
    // Singleton instantiation
    //////////////////////////////////////////////////////////////////

    private static AtomUpdater sharedInstance = null;
    /**
     * Created lazily on first use; the one instance is what DataStore can call as an
     * OnlineListener.
     */
    public static AtomUpdater getSharedInstance() {
        if (sharedInstance == null)
            sharedInstance = new AtomUpdater();
        return sharedInstance;
    }


    //////////////////////////////////////////////////////////////////
    // Static methods for maintaining
    // the list of atom updates in preferences
    //////////////////////////////////////////////////////////////////

    public static void addAtom(Context context,
                               String topic_id,
                               String study_session_id,
                               String reading_id,
                               String concept_id,
                               String atom_id,
                               int status,
                               String type) {

        // With a null context there are no preferences, and the update is silently dropped.
        SharedPreferences prefs = getSharedPrefs(context);
        if (prefs != null) {
            // First find the first free index of where to put the update
            int index = 0;
            // Appends at the first missing index: if keys 0, 1 and 2 exist, the scan stops at 3.
            // This costs one lookup per queued entry.
            do {
                String key = context.getString(R.string.pref_atom_updater_json, index);
                if (!prefs.contains(key)) {
                    // we found a free index
                    break;
                }
                index++;
            } while (true);
            // Each call adds a new entry, even when the same atom is already queued; later entries
            // win when the queue is applied to a course.
            AtomDetails atomDetails = new AtomDetails(atom_id, topic_id, study_session_id, reading_id, concept_id, status, type);
            Gson gson = new Gson();
            String atomJson = gson.toJson(atomDetails);
            if (atomJson != null) {

                SharedPreferences.Editor editor = prefs.edit();

                String key = context.getString(R.string.pref_atom_updater_json, index);
                editor.putString(key, atomJson);
                Log.d(TAG, "adding: " +  atom_id + " with pref index: " + index);
                // apply() updates the in-memory preferences at once and writes to disk later, so
                // an immediate second addAtom already sees this key and picks the next index.
                editor.apply();
            }

        }
    }


    /**
     * Walks the queue from index 0 and returns the first entry whose id matches, which is the
     * oldest queued update for that atom; returns null if none matches or there are no
     * preferences.
     */
    public static AtomDetails getAtom(Context context, String atomId) {
        AtomDetails atom = null;


        SharedPreferences prefs = getSharedPrefs(context);
        if (prefs != null) {
            // Search the stored updates for the atom
            int index = 0;
            do {
                String key = context.getString(R.string.pref_atom_updater_json, index);
                if (prefs.contains(key)) {

                    String atomJson = prefs.getString(key, null);
                    atom = new Gson().fromJson(atomJson, AtomDetails.class);

                    if (atom.id.equals(atomId)) {
                        // We've found the atom
                        break;
                    }
                } else {
                    // This atom isn't in the list of updates, so ensure atom is null and break
                    atom = null;
                    break;
                }
                index++;
            } while (true);
        }
        return atom;
    }


    private static SharedPreferences getSharedPrefs(Context context) {
        if (context != null) {
            // The queue lives in its own private preferences file, named by prefs_atom_statuses,
            // apart from the app's other settings.
            return context.getSharedPreferences(
                    context.getString(R.string.prefs_atom_statuses),
                    context.MODE_PRIVATE);
        }
        return null;
    }


    //////////////////////////////////////////////////////////////////
    // Implementation of the
    // DataStore.OnlineListener interface
    //////////////////////////////////////////////////////////////////

    @Override
    public void nowOnline(Context context) {

        // check for updates waiting
        final SharedPreferences prefs = getSharedPrefs(context);
        if (prefs != null) {
            final List<AtomDetails> atoms = new ArrayList<>();

            // loop over indexes until we get to an index
            // that doesn't have an update
            int index = 0;
            // The read stops at the first gap, so only the contiguous run from 0 is collected and
            // sent.
            do {
                String key = context.getString(R.string.pref_atom_updater_json, index);
                if (prefs.contains(key)) {
                    String atomJson = prefs.getString(key, null);
                    if (atomJson != null) {
                        AtomDetails atomDetails = new Gson().fromJson(atomJson, AtomDetails.class);
                        atoms.add(atomDetails);
                    }
                } else {
                    // there isn't an update for this index
                    break;
                }
                index++;
            } while (true);

            if (atoms.size() > 0) {
                // We have atom updates waiting
                ServerDelegate<Void> delegate = new ServerDelegate<Void>() {
                    @Override
                    public void onSuccess(Void result) {

                        // Remove the updates sent to the server; any queued since move down to
                        // the freed indexes, so the indexes stay contiguous from 0 (putting null
                        // removes a key).
                        SharedPreferences.Editor editor = prefs.edit();
                        // The loop condition reads the stored preferences, not the pending edits,
                        // so it walks the original keys. Example: entries 0 and 1 were sent (size
                        // 2) and entry 2 was queued meanwhile. i=0 takes key 2's value, i=1 and
                        // i=2 find no key 3 or 4 and are removed, and the scan ends at 3, leaving
                        // only the newer entry at index 0.
                        for (int i = 0; prefs.contains(context.getString(R.string.pref_atom_updater_json, i)); i++) {
                            String later = prefs.getString(context.getString(R.string.pref_atom_updater_json, i + atoms.size()), null);
                            editor.putString(context.getString(R.string.pref_atom_updater_json, i), later);
                        }
                        editor.apply();
                        Log.d(TAG, "Removed sent atom updates");
                    }

                    @Override
                    public void onFailure(String errorString) {
                        // On failure nothing is removed, so the whole queue is sent again on the
                        // next nowOnline.
                        Log.d(TAG, "Failure: " + errorString);
                    }
                };

                // Needs a loaded user in DataStore to supply the course id.
                String courseId = DataStore.getUser().getCourseId();
                // showDialog is false because this runs in the background on a connectivity
                // change, not on a user action.
                DataStore.getLiveServerConnector().updateAtoms(context, courseId, atoms, delegate, false);
            }
        }
    }

    @Override
    public void nowOffline(Context context) {

    }


    //////////////////////////////////////////////////////////////////
    // Details of a stored atom update
    //////////////////////////////////////////////////////////////////

    public static class AtomDetails {
        /**
         * Gson stores these fields by name, so renaming one changes the saved JSON and leaves
         * entries already in preferences unreadable into that field.
         */
        public String id;
        public String topic_id;
        public String study_session_id;
        public String reading_id;
        public String concept_id;
        public int status;
        public String type;

        public AtomDetails(String id, String topic_id, String study_session_id, String reading_id, String concept_id, int status, String type) {
            this.id = id;
            this.topic_id = topic_id;
            this.study_session_id = study_session_id;
            this.reading_id = reading_id;
            this.concept_id = concept_id;
            this.status = status;
            this.type = type;
        }
    }

    /**
     * Mutates the given course in place: every queued entry is applied in index order, so for an
     * atom queued several times the newest status is the one that remains. The queue itself is
     * left untouched.
     */
    public static void updateAtomsFromPreferences(Context context, Course course) {
        List<AtomDetails> atoms = new ArrayList<>();

        SharedPreferences prefs = getSharedPrefs(context);
        if (prefs != null) {

            int index = 0;
            do {
                String key = context.getString(R.string.pref_atom_updater_json, index);
                if (prefs.contains(key)) {
                    String atomJson = prefs.getString(key, null);
                    if (atomJson != null) {
                        AtomDetails atomDetails = new Gson().fromJson(atomJson, AtomDetails.class);
                        atoms.add(atomDetails);
                    }
                } else {
                    // there isn't an update for this index
                    break;
                }
                index++;
            } while (true);

            for (AtomDetails a : atoms) {
                // Find atom and update it in the course object
                for (Topic topic : course.getTopics()) {
                    for (StudySession studySession : topic.getStudySessions()) {
                        for (Reading reading : studySession.getReadings()) {
                            for (Band band : reading.getBands()) {

                                for (Concept concept : band.getConcepts()) {
                                    for (Question question : concept.getQuestions()) {
                                        // Queued atom ids are matched against question ids
                                        // throughout the course, and each question with that id
                                        // gets the status.
                                        if (question.getId().equals(a.id)) {
                                            // The atom is in the course, update
                                            question.setStatus(a.status);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    public static void resetAllStatusesFor(Topic topic, final Context context) {
        Log.d(TAG, "resetAllStatusesFor");
        List<AtomDetails> atoms = new ArrayList<>();

        // Needs a loaded user in DataStore, as in nowOnline.
        String courseId = DataStore.getUser().getCourseId();
        String topicId = topic.getId();
        for (StudySession studySession : topic.getStudySessions()) {
            String studySessionId = studySession.getId();

            for (Reading reading : studySession.getReadings()) {
                String readingId = reading.getId();

                for (Band band : reading.getBands()) {

                    for (Concept concept : band.getConcepts()) {
                        String conceptId = concept.getId();

                        for (Atom atom : concept.getAtoms()) {
                            String atomId = atom.getId();

                            if (atom.getType() == Atom.AtomType.VIDEO) {
                                // Only video atoms are reset, to status 1
                                Log.d(TAG, "updating atom: " + atomId);
                                // The entry's type is the literal string "video", the same form
                                // the queued updates use for the type.
                                AtomDetails atomDetails = new AtomDetails(atomId, topicId, studySessionId, readingId, conceptId, 1, "video");
                                atoms.add(atomDetails);
                            }
                        }

                    }

                }
            }
        }
        Log.d(TAG, "atom list size: " + atoms.size());
        ServerDelegate<Void> delegate = new ServerDelegate<Void>() {
            @Override
            public void onSuccess(Void result) {
                Toast.makeText(context, "SUCCESS", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String errorString) {
                Toast.makeText(context, "FAILURE", Toast.LENGTH_SHORT).show();
            }
        };
        // Sent straight through the live connector and not queued, so if the call fails the reset
        // is lost. The call is made even when the topic holds no video atoms and the list is
        // empty.
        DataStore.getLiveServerConnector().updateAtoms(context, courseId, atoms, delegate, true);

    }

}
