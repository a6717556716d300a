/*
 * Shows the current course's topics in a pull-to-refresh list, with three optional panels above
 * it: an upgrade prompt for demo users, a banner for a classroom event or webinar on today's local
 * date, and a "what's next" card that resumes a saved reading. onRefresh asks the live server
 * connector for the course. The connector's delegate stores the result in DataStore and calls the
 * host MainActivity's updateUI. updateUI reads the course, user and schedule from DataStore and
 * rebuilds the list and panels. It acts only once an adapter exists, and it writes to views found
 * in onCreateView. The what's-next card reads ids saved in SharedPreferences under keys built from
 * the user name.
 */
package com.rennelia.cfa.android.fragment;

import android.animation.Animator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rennelia.cfa.android.R;
import com.rennelia.cfa.android.activity.MainActivity;
import com.rennelia.cfa.android.activity.TopicActivity;
import com.rennelia.cfa.android.model.Course;
import com.rennelia.cfa.android.model.Event;
import com.rennelia.cfa.android.model.EventType;
import com.rennelia.cfa.android.model.Reading;
import com.rennelia.cfa.android.model.StudySession;
import com.rennelia.cfa.android.model.Topic;
import com.rennelia.cfa.android.model.adapter.TopicAdapter;
import com.rennelia.cfa.android.server.interfaces.ServerDelegate;
import com.rennelia.cfa.android.utils.AtomUpdater;
import com.rennelia.cfa.android.utils.DataStore;
import com.rennelia.cfa.android.utils.DateUtils;
import com.rennelia.cfa.android.utils.PrefsUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class LearnFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener
{
    private final static String TAG = LearnFragment.class.getSimpleName();

    private TopicAdapter mAdapter;
    /**
     * The one list handed to every TopicAdapter this fragment creates; updateUI clears and refills
     * it in place rather than replacing it.
     */
    private List<Topic> topics = new ArrayList<>();
    private View classroomEventNotification;
    private NestedScrollView scrollView;
    private SwipeRefreshLayout refreshLayout;
    private Button upgradeButton;
    private View layoutUpgrade;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_learn, container, false);
        // The adapter gets the fragment's own topics list, which is still empty at this point
        // until updateUI fills it.
        mAdapter = new TopicAdapter((AppCompatActivity) getActivity(), topics);
        RecyclerView recyclerView = v.findViewById(R.id.recyclerview_topics);
        refreshLayout = v.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        scrollView = v.findViewById(R.id.scrollview);

        upgradeButton = v.findViewById(R.id.button_upgrade);
        layoutUpgrade = v.findViewById(R.id.layout_demo_upgrade);

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(mAdapter);
        // With nested scrolling off, the RecyclerView leaves scrolling to the enclosing
        // NestedScrollView, so the list scrolls together with the panels above it.
        recyclerView.setNestedScrollingEnabled(false);
        classroomEventNotification = v.findViewById(R.id.layout_classroom_event);

        // This must run after refreshLayout is assigned, because onRefresh turns its spinner on at
        // once. When a course is already cached, no request is made here.
        if (DataStore.getCourse() == null) {
            onRefresh();
        }

        return v;
    }

    /**
     * Logs and does nothing else unless both a course and an adapter exist; otherwise it rebuilds
     * the topic list, the upgrade panel, today's event banner and the what's-next card.
     */
    public void updateUI()
    {
        Course course = DataStore.getCourse();
        {
            if (course != null && mAdapter != null)
            {
                // Notifying right after the clear keeps the adapter's count in step with the
                // emptied list. Each topic is then announced at its own index, 0 to size-1.
                topics.clear();
                mAdapter.notifyDataSetChanged();
                if (course.getTopics() != null) {
                    for (int i = 0; i < course.getTopics().size(); i++) {
                        topics.add(course.getTopics().get(i));
                        mAdapter.notifyItemInserted(i);
                    }
                }

                if (DataStore.getUser() != null) {
                    boolean demo = DataStore.getUser().isDemo();
                    // GONE rather than INVISIBLE, so non-demo users get no empty gap where the
                    // panel would be; the click listener is set in both cases.
                    int visibility = demo ? View.VISIBLE: View.GONE;
                    layoutUpgrade.setVisibility(visibility);
                    upgradeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            // Opens the upgrade page in a browser, with the user's token appended
                            // to the query string.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://erp.vendor.example/erp_live/2/index.php/PublicRegistrationGeneric/30/?id_token=" + DataStore.getUser().getErpToken() + "#buy"));
                            getActivity().startActivity(browserIntent);
                        }
                    });
                }

                // Today's test formats both instants as yyyyMMdd in the default time zone and
                // compares the strings. So "now" at 17:30 and an event at 09:00 on the same local
                // day match, while an event on the next day does not. Every matching classroom or
                // webinar event is passed to showClassroomEvent in turn, so with several matches
                // the banner ends up holding the last one.
                if (DataStore.getSchedule() != null && !eventShown) {
                    Calendar now = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.UK);
                    sdf.setTimeZone(TimeZone.getDefault());

                    for (Event e : DataStore.getSchedule().getEvents()) {
                        if ((e.getType() == EventType.CLASSROOM || e.getType() == EventType.WEBINAR) && sdf.format(now.getTime()).equals(sdf.format(e.getStartDate().getTime()))) {
                            showClassroomEvent(e);
                        }
                    }
                }

                mAdapter.notifyDataSetChanged();

                SharedPreferences prefs = PrefsUtils.getSharedPreferences(getActivity());
                if (prefs != null && DataStore.getUser() != null) {
                    String prefKey = getActivity().getString(R.string.pref_next_topic_id, DataStore.getUser().getUserName());
                    String topicId = prefs.getString(prefKey, null);

                    // The card is attempted only when a topic id is saved for this user;
                    // addWhatsNextViewToStartOfLayout rereads that id and checks the session and
                    // reading ids itself.
                    if (topicId != null) {
                        addWhatsNextViewToStartOfLayout();
                    }
                }
            }
            else {
                Log.d(TAG, course == null ? "Course is null in learn fragment" : "mAdapter is null in learn fragment");
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Makes sure an adapter over the same topics list exists before asking it to rebind.
        if (mAdapter == null) {
            mAdapter = new TopicAdapter((AppCompatActivity) getActivity(), topics);
            Log.d(TAG, "mAdapter is initialised");
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Once true, updateUI no longer scans the schedule, so a refresh does not bring back a banner
     * the user has dismissed.
     */
    boolean eventShown = false;
    /**
     * Fills the banner's date, title, time and location from the event, wires the cross to slide
     * it away, and shows it.
     */
    public void showClassroomEvent(Event event) {
        Calendar startDate = event.getStartDate();
        Calendar endDate = event.getEndDate();
        EventType type = event.getType();
        String location = event.getLocation();

        TextView mDate = classroomEventNotification.findViewById(R.id.textview_date);
        TextView mTime = classroomEventNotification.findViewById(R.id.textview_time);
        TextView mTitle = classroomEventNotification.findViewById(R.id.textview_title);
        TextView mLocation = classroomEventNotification.findViewById(R.id.textview_location);
        ImageView crossView = classroomEventNotification.findViewById(R.id.image_cross);

        mDate.setText(DateUtils.getddMMYYYY(startDate));
        String time = "";
        // Classroom events hide the location and show the start time, followed by " - " and the
        // end time when the two instants differ. Webinars show the location view, keep its old
        // text when the event has no location, and use a time converted from the 24-hour start
        // time. Any other type leaves the title and location untouched and sets an empty time.
        switch (type)
        {
            case CLASSROOM:
                mTitle.setText(getActivity().getResources().getString(R.string.classroom_event));
                mLocation.setVisibility(View.GONE);
                time = DateUtils.getAMPMTime(startDate);
                if (!startDate.getTime().equals(endDate.getTime()))
                {
                    time += " - "+DateUtils.getAMPMTime(endDate);
                }
                break;
            case WEBINAR:
                mTitle.setText(getActivity().getResources().getString(R.string.webinar));
                mLocation.setVisibility(View.VISIBLE);
                if (location != null)
                {
                    mLocation.setText(location);
                }

                time = DateUtils.getAMPMTimeFrom24Hour(event.getStartTime());
                break;
        }
        mTime.setText(time);

        final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            // After the slide the banner is hidden and moved back to offset 0, so a later
            // setVisibility(VISIBLE) shows it in place rather than off-screen.
            @Override
            public void onAnimationEnd(Animator animation) {
                classroomEventNotification.setVisibility(View.GONE);
                classroomEventNotification.setTranslationX(0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };

        crossView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Slides the banner left by its own width. For example, a 1080-pixel-wide banner
                // ends at -1080, fully past the left edge; the listener above then hides it.
                classroomEventNotification.animate().translationX(-classroomEventNotification.getWidth()).setListener(animatorListener);
            }
        });

        classroomEventNotification.setVisibility(View.VISIBLE);
        eventShown = true;
    }

    /**
     * Fills and reveals the what's-next card from three saved ids: topic, study session and
     * reading. Each check that finds nothing returns early and leaves the card's visibility as it
     * was.
     */
    public void addWhatsNextViewToStartOfLayout()
    {
        SharedPreferences prefs = PrefsUtils.getSharedPreferences(getActivity());
        String topicIdKey = getActivity().getString(R.string.pref_next_topic_id, DataStore.getUser().getUserName());
        String topicId = prefs.getString(topicIdKey, null);
        String topicShortName = null;
        String studySessionShortName = null;
        String readingShortName = null;
        String readingName = null;
        Reading reading = null;

        // getView() is null before onCreateView has returned or after the view is destroyed, and
        // the card lives in that view.
        if (topicId == null || getView() == null)
        {
            return;
        }


        // The session and reading keys format the resource string with the user name and topic id
        // joined by "_". For example, user "u1" and topic "T7" give "u1_T7", so each topic keeps
        // its own saved position.
        String studySessionIdKey = getActivity().getString(R.string.pref_next_study_session_id, DataStore.getUser().getUserName()+"_"+topicId);
        String studySessionId = PrefsUtils.getSharedPreferences(getActivity()).getString(studySessionIdKey, null);
        String readingIdKey = getActivity().getString(R.string.pref_next_reading_id, DataStore.getUser().getUserName()+"_"+topicId);
        String readingId = PrefsUtils.getSharedPreferences(getActivity()).getString(readingIdKey, null);

        if (studySessionId == null || readingId == null)
        {
            return;
        }

        Course course = DataStore.getCourse();
        if (course != null) {
            // Only the first matching topic and study session are searched
            search:
            for (Topic topic : course.getTopics()) {
                if (topicId.equals(topic.getId())) {
                    topicShortName = topic.getShortName();
                    for (StudySession studySession : topic.getStudySessions()) {
                        if (studySessionId.equals(studySession.getId())) {
                            studySessionShortName = studySession.getShortName();
                            for (Reading r : studySession.getReadings()) {
                                if (readingId.equals(r.getId())) {
                                    reading = r;
                                    readingShortName = r.getShortName();
                                    readingName = r.getName();
                                    break search;
                                }
                            }
                            // The session matched but no reading did, so reading and its names
                            // stay null and the check below returns.
                            break search;
                        }
                    }
                    // The topic matched but no session did, so the search stops without looking at
                    // later topics.
                    break search;
                }
            }
        }
        else {
            return;
        }

        // A name that is still null means an id was not found in the loaded course, or the item
        // found has no name; the card is not shown in either case.
        if (topicShortName == null || studySessionShortName == null || readingShortName == null || readingName == null)
        {
            return;
        }

        View whatsNext = getView().findViewById(R.id.layout_whats_next);
        View imagePlay = whatsNext.findViewById(R.id.image_play);
        TextView textViewTopic = whatsNext.findViewById(R.id.textview_topic);
        TextView textViewStudySession = whatsNext.findViewById(R.id.textview_study_session);
        TextView textViewReading = whatsNext.findViewById(R.id.textview_reading);
        TextView textViewReadingName = whatsNext.findViewById(R.id.textview_reading_name);

        textViewTopic.setText(topicShortName);
        textViewStudySession.setText(studySessionShortName);
        textViewReading.setText(readingShortName);
        textViewReadingName.setText(readingShortName+" - "+readingName);

        // The listener can only capture final or effectively final locals, and reading is
        // reassigned above.
        final Reading finalReading = reading;
        // Play opens TopicActivity on the saved topic, session and reading, with KEY_RESUME set to
        // true.
        imagePlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), TopicActivity.class);
                i.putExtra("KEY_TOPIC_ID", topicId);
                i.putExtra("KEY_READING", finalReading);
                i.putExtra("KEY_STUDY_SESSION_ID", studySessionId);
                i.putExtra("KEY_RESUME", true);
                getActivity().startActivity(i);
            }
        });

        whatsNext.setVisibility(View.VISIBLE);
        // Scrolls to the top so the card just revealed at the start of the layout is on screen.
        scrollView.scrollTo(0, 0);
    }

    @Override
    public String toString()
    {
        // The first topic's name once one is loaded; the default description before that.
        return topics.isEmpty() ? super.toString() : topics.get(0).getName();
    }

    ServerDelegate<Course> courseServerDelegate = new ServerDelegate<Course>() {
        @Override
        public void onSuccess(final Course result)
        {
            // The spinner is stopped before the detached check, so it never stays on after a
            // response.
            refreshLayout.setRefreshing(false);
            // A fragment that has left its activity stores nothing; the next screen, finding no
            // course, fetches its own.
            if (getActivity() == null) {
                return;
            }
            DataStore.setCourse(result);
            // The course is stored first, and saved preferences are then applied to that stored
            // course before the host is told to redraw. The casts require the host to be
            // MainActivity.
            AtomUpdater.updateAtomsFromPreferences(getActivity(), DataStore.getCourse());
            ((MainActivity)getActivity()).setCourseTitle(result.getName());
            ((MainActivity)getActivity()).updateUI();
        }

        @Override
        public void onFailure(String error)
        {
            // On failure, the cached course and the list are left as they were.
            Log.e(TAG, "Course load failed: "+error);
            refreshLayout.setRefreshing(false);
        }
    };

    @Override
    public void onRefresh()
    {
        // The spinner is turned off at once when there is no user or course id, because no request
        // is made and no delegate will call back. Otherwise courseServerDelegate turns it off.
        refreshLayout.setRefreshing(true);
        if (DataStore.getUser() != null && DataStore.getUser().getCourseId() != null) {
            DataStore.getLiveServerConnector().getCourseForId(getActivity(), DataStore.getUser().getCourseId(), courseServerDelegate, false);
        } else {
            refreshLayout.setRefreshing(false);
        }
    }
}
