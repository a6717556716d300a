/*
 * Shows the schedule of the user's course as a list of events, with its start and end dates above
 * it, and refreshes it on a swipe. When the view is built, the list gets an empty adapter, and
 * onRefresh is called only if DataStore holds no schedule yet. onRefresh asks the live server
 * connector for the schedule of the user's course. The delegate stores the response in DataStore
 * and asks the MainActivity host to update. loadScheduleIntoUI reads that stored schedule back and
 * swaps in a filled adapter. The refresh spinner is shared state, started by onRefresh and stopped
 * by the delegate.
 */
package com.rennelia.cfa.android.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rennelia.cfa.android.R;
import com.rennelia.cfa.android.activity.MainActivity;
import com.rennelia.cfa.android.model.Event;
import com.rennelia.cfa.android.model.Schedule;
import com.rennelia.cfa.android.model.adapter.ScheduleAdapter;
import com.rennelia.cfa.android.server.interfaces.ServerDelegate;
import com.rennelia.cfa.android.utils.DataStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ScheduleFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = ScheduleFragment.class.getSimpleName();

    private ScheduleAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout refreshLayout;
    private TextView startDateTextView;
    private TextView endDateTextView;

    private Schedule schedule;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts with an empty list so the RecyclerView has an adapter before any schedule exists;
        // loadScheduleIntoUI later replaces this adapter.
        mAdapter = new ScheduleAdapter((AppCompatActivity) getActivity(), new ArrayList<Event>());

    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_schedule, container, false);

        mRecyclerView = rootView.findViewById(R.id.recyclerview_schedule);
        mRecyclerView.setNestedScrollingEnabled(false);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        refreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);

        startDateTextView = rootView.findViewById(R.id.textview_start_date);
        endDateTextView = rootView.findViewById(R.id.textview_end_date);

        // A schedule already in DataStore is not fetched again here, so opening the screen makes
        // no request when a schedule is held.
        if (DataStore.getSchedule() == null) {
            onRefresh();
        }

        return rootView;
    }


    public void loadScheduleIntoUI() {
        // Takes its data from DataStore rather than from the server response, so it can be called
        // at any time after the delegate has stored a schedule.
        schedule = DataStore.getSchedule();

        // Returns with the list and dates untouched when nothing is stored or the fragment is
        // detached, since the adapter below needs the activity.
        if (schedule == null || schedule.getEvents() == null || !isAdded()) {
            return;
        }

        // Each event is initialised before the adapter receives the list.
        for (Event event : schedule.getEvents()) {
            event.init();
        }

        // A new adapter is built around the schedule's own event list, rather than the empty list
        // given in onCreate being filled.
        mAdapter = new ScheduleAdapter((AppCompatActivity) getActivity(), schedule.getEvents());
        mRecyclerView.setAdapter(mAdapter);

        // Both date strings are expected in year-month-day form; any other form makes parse throw,
        // and the catch below handles that.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();

        try {
            startCal.setTime(formatter.parse(schedule.getStartDate()));
            endCal.setTime(formatter.parse(schedule.getEndDate()));

            // Pads single-digit days with a zero, so day 5 becomes "05", followed by the short UK
            // month name and the four-digit year.
            String startDate = (startCal.get(Calendar.DAY_OF_MONTH)< 10 ? "0" : "")
                    + startCal.get(Calendar.DAY_OF_MONTH) + " "
                    + startCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.UK) + " "
                    + startCal.get(Calendar.YEAR);

            String endDate = (endCal.get(Calendar.DAY_OF_MONTH)< 10 ? "0" : "")
                    + endCal.get(Calendar.DAY_OF_MONTH) + " "
                    + endCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.UK) + " "
                    + endCal.get(Calendar.YEAR);

            startDateTextView.setText(startDate);
            endDateTextView.setText(endDate);

        } catch (Exception e) {
            // On a parse failure or a null date string, the raw strings from the schedule are
            // shown as they are.
            e.printStackTrace();
            startDateTextView.setText(schedule.getStartDate());
            endDateTextView.setText(schedule.getEndDate());
        }
    }


    /**
     * Stores the response and asks the host activity, if still attached, to update. The cast
     * requires the host to be MainActivity. The spinner stops on both success and failure.
     */
    ServerDelegate<Schedule> scheduleServerDelegate = new ServerDelegate<Schedule>() {
        @Override
        public void onSuccess(Schedule response) {
            DataStore.setSchedule(response);

            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.updateUI();
            }

            // Runs after the host update, so the spinner stays visible until the new data has been
            // handed on.
            refreshLayout.setRefreshing(false);
        }

        @Override
        public void onFailure(String message) {
            Log.e(TAG, "Schedule load failed: " + message);

            refreshLayout.setRefreshing(false);
        }
    };


    @Override
    public void onRefresh() {
        // The request is sent only while attached and with a user present, because the course id
        // comes from the user. Otherwise the spinner, which a swipe has already started, is
        // stopped.
        if (getActivity() != null && isAdded() && DataStore.getUser() != null) {
            // The spinner is set explicitly because a call from onCreateView, unlike a swipe, does
            // not start it.
            refreshLayout.setRefreshing(true);
            DataStore.getLiveServerConnector().getSchedule(getActivity(),
                    DataStore.getUser().getCourseId(), scheduleServerDelegate, false);
        } else {
            refreshLayout.setRefreshing(false);
        }
    }
}
