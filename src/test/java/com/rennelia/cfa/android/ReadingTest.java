package com.rennelia.cfa.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.brightcove.player.view.BaseVideoView;
import com.rennelia.cfa.android.activity.TopicActivity;
import com.rennelia.cfa.android.model.Atom;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.util.Arrays;

/**
 * The reading screen lists concepts and atoms; a chosen video plays in the player and is
 * marked watched on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void listsConceptsAndAtomsAndPlaysAChosenVideoMarkingItWatched() {
        TopicActivity activity = TestSupport.openReading("anna", "anna-pass-1");
        TestSupport.setAtomStatus(activity, "c1", "a1", 0, "video");

        // Each concept as a header, then its video and one row for all its questions.
        assertEquals(Arrays.asList("c1", "a1", "c1_questions", "c2", "a2", "c2_questions"), TestSupport.readingIds(activity));

        TestSupport.readingRow(activity, "a1").performClick();
        BaseVideoView video = activity.findViewById(R.id.brightcove_video_view);
        assertEquals(URI.create(System.getProperty("cfa.portal.url")).resolve("/files/video.mp4").toString(),
                shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
        Atom a1 = TestSupport.readingItem(activity, "a1");
        // The screen may hold status 1 from an earlier test, so the server's answer is awaited too.
        TestSupport.idleUntil(() -> a1.getStatus() == 1 && TestSupport.atomStatus(activity, "c1", "a1") == 1);
    }

    @Test
    public void tappingThePlayingVideoPausesItAndEachVideoResumesWhereItWasLeft() {
        TopicActivity activity = TestSupport.openReading("anna", "anna-pass-1");
        BaseVideoView video = activity.findViewById(R.id.brightcove_video_view);
        TestSupport.readingRow(activity, "a1").performClick();
        TestSupport.readingRow(activity, "a1").performClick();
        assertFalse(video.isPlaying());
        TestSupport.readingRow(activity, "a1").performClick();
        assertTrue(video.isPlaying());

        video.seekTo(1500);
        TestSupport.readingRow(activity, "a2").performClick();
        assertEquals(0, video.getCurrentPosition());
        TestSupport.readingRow(activity, "a1").performClick();
        assertEquals(1500, video.getCurrentPosition());
    }
}
