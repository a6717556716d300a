/*
 * Tests the Schedule tab of the main screen. It signs in, selects tab 1, finds the
 * ScheduleFragment and waits until all five rows exist and the last is bound. It then checks the
 * start and end dates and the text of each row, with texts ending each text in "|". Next it drops
 * an event from the cached schedule, redraws the list to four rows, and checks that a swipe
 * refresh brings back five rows in a new Schedule object.
 */
package com.rennelia.cfa.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.rennelia.cfa.android.activity.MainActivity;
import com.rennelia.cfa.android.fragment.ScheduleFragment;
import com.rennelia.cfa.android.model.Schedule;
import com.rennelia.cfa.android.utils.DataStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Schedule tab of MainActivity, filled from the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /**
     * findViewHolderForAdapterPosition is null for a position that is not bound, so callers wait
     * for the row to exist first.
     */
    private static String row(RecyclerView list, int position) {
        return TestSupport.texts(list.findViewHolderForAdapterPosition(position).itemView);
    }

    @Test
    public void listsEventsByDateAndRefreshes() {
        Activity host = TestSupport.signIn("anna", "anna-pass-1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // The last ScheduleFragment found is used; if there is none, getView below throws a
        // NullPointerException.
        ScheduleFragment fragment = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ScheduleFragment) {
                fragment = (ScheduleFragment) f;
            }
        }
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerview_schedule);
        SwipeRefreshLayout swipe = fragment.getView().findViewById(R.id.swipe_refresh_layout);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 5 && list.findViewHolderForAdapterPosition(4) != null);

        assertEquals(TestSupport.daysFromToday(-28) + "|", TestSupport.texts(fragment.getView().findViewById(R.id.textview_start_date)));
        assertEquals(TestSupport.daysFromToday(120) + "|", TestSupport.texts(fragment.getView().findViewById(R.id.textview_end_date)));
        assertEquals("ETH|Ethical and Professional Standards|" + TestSupport.daysFromToday(-28) + "|" + TestSupport.daysFromToday(-1) + "|", row(list, 0));
        assertTrue(row(list, 1), row(list, 1).startsWith("QM|Quantitative Methods|"));
        String classroom = row(list, 2);
        // Rows 2 and 3 start with "|" because their first text is empty, unlike the lettered rows.
        assertTrue(classroom, classroom.startsWith("|Classroom Event|"));
        assertTrue(classroom, classroom.contains("|10:00 am - ") && classroom.endsWith("|Room 2, Learning Centre, Exampletown|"));
        assertTrue(row(list, 3), row(list, 3).startsWith("|Time Value of Money Webinar|"));
        assertEquals("EX|Final Exam|" + TestSupport.daysFromToday(110) + "|" + TestSupport.daysFromToday(110) + "|", row(list, 4));

        // A stale copy that lost an event is replaced by the server's on a swipe.
        Schedule stale = DataStore.getSchedule();
        // Removing index 4 drops the final exam from the cached object, and loadScheduleIntoUI
        // redraws the list from that copy.
        stale.getEvents().remove(4);
        fragment.loadScheduleIntoUI();
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 4);
        fragment.onRefresh();
        // Refreshing shows at once and stays on until the server's schedule has been loaded.
        assertTrue(swipe.isRefreshing());
        TestSupport.idleUntil(() -> !swipe.isRefreshing() && list.getAdapter().getItemCount() == 5);
        assertNotSame(stale, DataStore.getSchedule());
    }
}
