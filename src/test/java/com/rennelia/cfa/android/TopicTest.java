package com.rennelia.cfa.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rennelia.cfa.android.activity.TopicActivity;
import com.rennelia.cfa.android.fragment.TopicFragment;
import com.rennelia.cfa.android.utils.DataStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * TopicActivity opened on a topic as TopicAdapter opens it, with counts from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /** The texts of a row, scrolled into view: the screen holds two rows. */
    private static String row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        TestSupport.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return TestSupport.texts(list.findViewHolderForAdapterPosition(position).itemView);
    }

    @Test
    public void listsSessionReadingsWithCountsAndRefreshesThem() {
        Activity host = TestSupport.signIn("dave", "dave-demo-1");
        TestSupport.setAtomStatus(host, "r2", "c3", "a3", 0, "video");
        TestSupport.setAtomStatus(host, "r2", "c3", "q4", 0, "question");
        TopicActivity activity = TestSupport.openTopic(host);
        TopicFragment fragment = (TopicFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        SwipeRefreshLayout swipe = fragment.getView().findViewById(R.id.swipe_refresh_layout);
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerview_study_sessions);
        TestSupport.idleUntil(() -> !swipe.isRefreshing());

        // The session's header, then its readings; the session test is not listed.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("SS1|Ethical and Professional Standards|0 downloaded|", row(list, 0));
        String r1 = row(list, 1);
        assertTrue(r1, r1.startsWith("R1|Code of Ethics and Standards of Professional Conduct|"));
        assertTrue(r1, r1.contains(" of 2 viewed|0 downloaded|3 questions|"));
        assertEquals("R2|Guidance for Standards I-VII|Videos|0 of 1 viewed|0 downloaded|1 questions|0 correct|0 incorrect|",
                row(list, 2));

        // The video is watched and the question answered correctly elsewhere; a swipe shows it.
        TestSupport.setAtomStatus(host, "r2", "c3", "a3", 1, "video");
        TestSupport.setAtomStatus(host, "r2", "c3", "q4", 2, "question");
        fragment.onRefresh();
        assertTrue(swipe.isRefreshing());
        TestSupport.idleUntil(() -> !swipe.isRefreshing() && row(list, 2).contains("1 of 1 viewed|0 downloaded|1 questions|1 correct|0 incorrect|"));

        // The row's holder, bound again once the reading is locked, opens nothing when tapped.
        DataStore.getCourse().findReadingById("t1", "ss1", "r2").setLocked("yes");
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(2);
        list.getAdapter().onBindViewHolder(holder, 2);
        holder.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
