/*
 * Shows the study sessions of one topic as sections of a list and fills each reading's concepts
 * with question text and atom progress. The topic id and colour come from saved state or the
 * newInstance arguments, and the topic itself is looked up in the DataStore course. Building the
 * view adds one section per session and then loads cached questions and concept progress through
 * CachedJSONLoader. On the first build it calls onRefresh, which requests the same data from the
 * live server. Both paths use delegates that merge responses into the topic model and call
 * computeTotalQuestionCount, which recounts on a worker thread and then redraws on the UI thread.
 * Only live delegates count down numToRefresh, and the last one stops the spinner.
 */
package com.rennelia.cfa.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rennelia.cfa.android.R;
import com.rennelia.cfa.android.activity.TopicActivity;
import com.rennelia.cfa.android.model.Atom;
import com.rennelia.cfa.android.model.Band;
import com.rennelia.cfa.android.model.Concept;
import com.rennelia.cfa.android.model.ConceptProgress;
import com.rennelia.cfa.android.model.Questions;
import com.rennelia.cfa.android.model.Reading;
import com.rennelia.cfa.android.model.StudySession;
import com.rennelia.cfa.android.model.Topic;
import com.rennelia.cfa.android.model.adapter.StudySessionSection;
import com.rennelia.cfa.android.server.interfaces.ServerDelegate;
import com.rennelia.cfa.android.utils.CachedJSONLoader;
import com.rennelia.cfa.android.utils.DataStore;
import com.google.android.gms.common.util.CollectionUtils;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.List;

public class TopicFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = TopicFragment.class.getSimpleName();

    private static final String KEY_TOPIC_ID = "KEY_TOPIC";
    private static final String KEY_TOPIC_COLOR = "KEY_TOPIC_COLOR";

    private String topicId;
    private Topic topic;
    private SectionedRecyclerViewAdapter mAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Set to false after the first onCreateView, so a view rebuilt for the same instance does not
     * trigger another live refresh.
     */
    private boolean firstOnCreateView = true;
    /**
     * Live requests still outstanding, plus one guard held while onRefresh is sending; only
     * delegates created with live true decrement it.
     */
    private int numToRefresh = 0;
    int topicColor;

    /**
     * The id and colour travel in the arguments Bundle, so they survive the framework recreating
     * the fragment.
     */
    public static TopicFragment newInstance(String topicId, int topicColor) {
        TopicFragment fragment = new TopicFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TOPIC_ID, topicId);
        args.putInt(KEY_TOPIC_COLOR, topicColor);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        mAdapter = new SectionedRecyclerViewAdapter();

        // Saved state takes precedence over the arguments; both use the same keys that
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
            topicId = savedInstanceState.getString(KEY_TOPIC_ID);
            topicColor = savedInstanceState.getInt(KEY_TOPIC_COLOR);

        } else if (getArguments() != null) {
            topicId = getArguments().getString(KEY_TOPIC_ID);
            topicColor = getArguments().getInt(KEY_TOPIC_COLOR);
        }

        // topic stays null when there is no id or no course, and onCreateView then returns an
        // empty view.
        if (topicId != null && DataStore.getCourse() != null) {
            topic = DataStore.getCourse().findTopicById(topicId);
        }
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        View rootView = layoutInflater.inflate(R.layout.fragment_topic, container, false);

        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);

            // The host activity is finished only when an action bar exists; the early return below
            // applies either way.
            if (topic == null) {
                // Just close the activity
                getActivity().finish();
            } else {
                bar.setTitle(topic.getName());
            }

        }

        if (topic == null) {
            return rootView;
        }

        RecyclerView rv = rootView.findViewById(R.id.recyclerview_study_sessions);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(mAdapter);

        List<StudySession> sessions = topic.getStudySessions();
        // Clears earlier sections so that rebuilding the view does not add the sessions a second
        // time.
        mAdapter.removeAllSections();

        StudySessionSection section;
        for (StudySession ss : sessions) {
            // The cast requires the host to be a TopicActivity.
            mAdapter.addSection(section = new StudySessionSection((TopicActivity) getActivity(),
                    topicId, topicColor, ss));
        }

        // Position 0 belongs to the first section added, which is the first session, so that
        // section is flagged as first.
        if (sessions.size() > 0) {
            section = (StudySessionSection) mAdapter.getSectionForPosition(0);
            section.setFirstSection(true);
        }

        mAdapter.notifyDataSetChanged();


        // Cached data is loaded with live false, so these callbacks never touch numToRefresh or
        // the spinner.
        for (StudySession ss : topic.getStudySessions()) {

            for (Reading reading : ss.getReadings()) {

                new CachedJSONLoader().loadQuestionsJSON(getActivity(), DataStore.getUser().getCourseId(),
                        topic.getId(), ss.getId(), reading.getId(),
                        getQuestionsProgressDelegate(reading, false));

                for (Band band : reading.getBands()) {
                    for (Concept concept : band.getConcepts()) {

                        new CachedJSONLoader().loadConceptProgress(getActivity(), DataStore.getUser().getCourseId(),
                                topic.getId(), ss.getId(), reading.getId(), concept.getId(),
                                getConceptProgressDelegate(concept, false));
                    }
                }
            }
        }

        // Refreshes only on a fresh creation: no saved state, arguments from newInstance, and the
        // first view of this instance.
        if (savedInstanceState == null && getArguments() != null && firstOnCreateView) {
            onRefresh();
        }

        firstOnCreateView = false;

        return rootView;
    }


    /**
     * Each call starts its own thread, which stores three counts on every reading from
     * getNumQuestionsCompleted (total, completed, correct) and then asks the UI thread to redraw.
     */
    private void computeTotalQuestionCount() {
        if (!isAdded() || getActivity()==null) {
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (StudySession ss : topic.getStudySessions()) {
                    for (Reading r : ss.getReadings()) {
                        // The activity is fetched again for each reading because the fragment can
                        // detach while the loop runs; readings reached after detaching keep their
                        // old counts.
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            int[] quesCount = r.getNumQuestionsCompleted(activity);
                            r.setTotalQuesCount(quesCount[0]);
                            r.setQuesCompleted(quesCount[1]);
                            r.setQuesCorrect(quesCount[2]);
                        }
                    }
                }

                if (isAdded() && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread, since the fragment may detach
                            // between posting and running.
                            if (isAdded() && getActivity()!=null) {
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        });
        thread.start();
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Copies question lists into the reading's own concepts by concept id: every concept in the
     * response is compared with every concept in the reading, and null or empty lists at any level
     * are skipped.
     */
    private ServerDelegate<Questions> getQuestionsProgressDelegate (final Reading reading,
                                                                    final boolean live) {
        return new ServerDelegate<Questions>() {
            @Override
            public void onSuccess(Questions response) {
                List<Band> bands = response.getBands();
                if (!CollectionUtils.isEmpty(bands)) {
                    for (Band band : bands) {
                        List<Concept> concepts = band.getConcepts();
                        if (!CollectionUtils.isEmpty(concepts)) {
                            for (Concept concept : concepts) {
                                List<Band> bandsForReading = reading.getBands();
                                if (!CollectionUtils.isEmpty(bandsForReading)) {
                                    for (Band bandForReading : bandsForReading) {
                                        List<Concept> conceptsForReading = bandForReading.getConcepts();
                                        if (!CollectionUtils.isEmpty(conceptsForReading)) {
                                            for (Concept conceptForReading : conceptsForReading) {

                                                if (TextUtils.equals(conceptForReading.getId(), concept.getId())) {
                                                    conceptForReading.setQuestions(concept.getQuestions());
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                computeTotalQuestionCount();
                // The reading is marked downloaded after the merge, and marked not downloaded on
                // failure, whatever its earlier state.
                reading.setIsAllQuestionTextDownloaded(true);
                // Only live callbacks count down; with <= 0 the spinner stops once the last
                // outstanding live request has answered, success or failure.
                if (live && (--numToRefresh <= 0)) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(String message) {
                reading.setIsAllQuestionTextDownloaded(false);
                if (live && (--numToRefresh <= 0)) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        };
    }


    /**
     * Copies each atom status from the response onto the concept's atom with the same id, writing
     * only when the status differs.
     */
    private ServerDelegate<ConceptProgress> getConceptProgressDelegate(final Concept concept,
                                                                       final boolean live) {
        return new ServerDelegate<ConceptProgress>() {
            @Override
            public void onSuccess(ConceptProgress response) {
                for (Atom atomForReading : concept.getAtoms()) {
                    for (Atom atom : response.getAtoms()) {
                        if (atomForReading.getId().equals(atom.getId())
                                && atomForReading.getStatus() != atom.getStatus()) {
                            atomForReading.setStatus(atom.getStatus());
                        }
                    }
                }
                computeTotalQuestionCount();
                if (live && (--numToRefresh <= 0)) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(String message) {
                if (live && (--numToRefresh <= 0)) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        };
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_TOPIC_ID, topicId);
        outState.putInt(KEY_TOPIC_COLOR, topicColor);
    }


    @Override
    public void onRefresh() {
        // Reload questions and concept progress for every reading of the topic
        swipeRefreshLayout.setRefreshing(true);

        numToRefresh = 1; // To prevent swipeRefreshLayout.setRefreshing(false) from being called early

        for (StudySession ss : topic.getStudySessions()) {

            for (Reading reading : ss.getReadings()) {

                numToRefresh++;
                DataStore.getLiveServerConnector().getQuestionsForReading(getActivity(),
                        DataStore.getUser().getCourseId(),
                        topic.getId(), ss.getId(), reading.getId(),
                        getQuestionsProgressDelegate(reading, true), false);

                for (Band band : reading.getBands()) {
                    for (Concept concept : band.getConcepts()) {

                        numToRefresh++;
                        DataStore.getLiveServerConnector().getConceptProgress(getActivity(),
                                DataStore.getUser().getCourseId(), topic.getId(),
                                ss.getId(), reading.getId(), concept.getId(),
                                getConceptProgressDelegate(concept, true), false);
                    }
                }
            }
        }

        // Releases the guard taken at the start. For one reading with two concepts the count goes
        // 1, 2, 3, 4, then 3 here, so the third callback brings it to 0 and stops the spinner.
        numToRefresh--;
    }
}
