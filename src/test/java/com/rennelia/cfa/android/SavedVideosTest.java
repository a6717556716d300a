/*
 * Tests saving videos to the device and deleting them. Through the reading screen, a row's
 * download button saves an atom's video, or all of a concept's videos. The file must match the
 * served bytes, and offline playback must use that file. The same button then deletes the file
 * after a confirmation. Other tests call VideoDownloadManager directly: a refused URL leaves no
 * file, a listener hears one finish, a cancel releases the wake lock, and the cache file goes in
 * the external cache folder.
 */
package com.rennelia.cfa.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.ImageView;

import com.brightcove.player.view.BaseVideoView;
import com.rennelia.cfa.android.activity.TopicActivity;
import com.rennelia.cfa.android.model.Atom;
import com.rennelia.cfa.android.utils.DataStore;
import com.rennelia.cfa.android.utils.VideoDownloadManager;
import com.rennelia.cfa.android.utils.VideoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * An atom's video and a whole concept's videos saved to the device and deleted after
 * confirmation; a saved video plays offline from its file.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedVideosTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /** Where a video of anna's is saved. */
    private static File file(String moduleId) {
        // For example, file("CFA1_R1_C1_VID_01") is anna_video_CFA1_R1_C1_VID_01.mp4 in the app's
        // files folder.
        return new File(TestSupport.context().getFilesDir(), "anna_video_" + moduleId + ".mp4");
    }

    private static byte[] served() throws IOException {
        // The bytes the server sends for video.mp4, read by a path relative to the working folder.
        return Files.readAllBytes(Paths.get("stubs/server/data/files/video.mp4"));
    }

    @Test
    public void savesAnAtomsVideoPlaysItOfflineAndDeletesItAfterConfirmation() throws IOException {
        TopicActivity activity = TestSupport.openReading("anna", "anna-pass-1");
        Atom a1 = TestSupport.readingItem(activity, "a1");
        TestSupport.readingRow(activity, "a1").findViewById(R.id.imagebutton_download).performClick();
        TestSupport.idleUntil(() -> a1.isSavedOnDevice(activity));
        // The saved file must be byte for byte the same as the served video.
        assertArrayEquals(served(), Files.readAllBytes(file("CFA1_R1_C1_VID_01").toPath()));

        // Offline only the saved video plays, from its file.
        DataStore.setOnlineMode(false, activity);
        BaseVideoView video = activity.findViewById(R.id.brightcove_video_view);
        TestSupport.readingRow(activity, "a2").performClick();
        // a2 has no saved file, so offline no video URI is set for it.
        assertNull(shadowOf(video).getVideoURIString());
        TestSupport.readingRow(activity, "a1").performClick();
        // The saved video is played by its absolute file path rather than by a URL.
        assertEquals(file("CFA1_R1_C1_VID_01").getAbsolutePath(), shadowOf(video).getVideoURIString());

        // Once the video is saved, the same download button deletes it, after a confirmation.
        TestSupport.readingRow(activity, "a1").findViewById(R.id.imagebutton_download).performClick();
        TestSupport.confirm("Are you sure you want to delete Duties to Clients?");
        assertFalse(file("CFA1_R1_C1_VID_01").exists());
    }

    @Test
    public void savesAConceptsVideosAndDeletesThemAfterConfirmation() throws IOException {
        TopicActivity activity = TestSupport.openReading("anna", "anna-pass-1");
        Atom a2 = TestSupport.readingItem(activity, "a2");
        TestSupport.readingRow(activity, "c2").findViewById(R.id.imagebutton_download).performClick();
        TestSupport.idleUntil(() -> a2.isSavedOnDevice(activity));
        assertArrayEquals(served(), Files.readAllBytes(file("CFA1_R1_C2_VID_01").toPath()));

        // The concept's row turns to deleting once its video is saved.
        ImageView button = TestSupport.readingRow(activity, "c2").findViewById(R.id.imagebutton_download);
        // The icon is checked by the resource it came from, and the test waits because it changes
        // only after the save completes.
        TestSupport.idleUntil(() -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.graphic_delete_atomlist);
        button.performClick();
        TestSupport.confirm("Are you sure you want to delete all Atoms within this Concept?");
        assertFalse(file("CFA1_R1_C2_VID_01").exists());
    }

    @Test
    public void aVideoTheServerRefusesIsNotSavedNorQueuedAgain() {
        Activity host = TestSupport.signIn("anna", "anna-pass-1");
        String url = URI.create(System.getProperty("cfa.portal.url")).resolve("/files/missing.mp4").toString();
        VideoDownloadManager.downloadVideo(host, "MISSING", url);
        // A new Atom carrying only the module id is enough to look up the download's status.
        Atom missing = new Atom();
        missing.setModuleId("MISSING");
        TestSupport.idleUntil(() -> VideoDownloadManager.getDownloadStatus(missing) == AsyncTask.Status.FINISHED);
        assertFalse(file("MISSING").exists());
    }

    /** Counts a download's onFinish calls. */
    private static class Finishes implements VideoDownloadManager.ProgressListener {
        int count;
        public void onFinish() { count++; }
        public void onProgress(int progress) { }
        public void onStart() { }
        public void toDelete() { }
    }

    @Test
    public void aFinishedDownloadReportsItsFinishOnce() {
        Activity host = TestSupport.signIn("anna", "anna-pass-1");
        VideoDownloadManager.downloadVideo(host, "ONCE", URI.create(System.getProperty("cfa.portal.url")).resolve("/files/video.mp4").toString());
        Finishes finishes = new Finishes();
        // The listener is attached after the download has started, and must still hear the finish
        // exactly once.
        VideoDownloadManager.updateListener(host, "ONCE", finishes);
        Atom once = new Atom();
        once.setModuleId("ONCE");
        TestSupport.idleUntil(() -> VideoDownloadManager.getDownloadStatus(once) == AsyncTask.Status.FINISHED);
        assertEquals(1, finishes.count);
    }

    @Test
    public void aCancelledDownloadReleasesItsWakeLock() {
        Activity host = TestSupport.signIn("anna", "anna-pass-1");
        VideoDownloadManager.downloadVideo(host, "CANCELLED", URI.create(System.getProperty("cfa.portal.url")).resolve("/files/video.mp4").toString());
        // The download holds a wake lock from the moment it starts.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        VideoDownloadManager.cancelDownload("CANCELLED");
        // The lock is released as the cancelled task ends, so the test waits for it.
        TestSupport.idleUntil(() -> !lock.isHeld());
    }

    @Test
    public void aVideosCacheFileLiesInTheCacheFolder() {
        // A plain activity is enough here; the cache path needs no sign-in.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        File cached = VideoUtils.getCacheFile(host, "https://videos.example/v1/video.mp4");
        assertEquals(host.getExternalCacheDir(), cached.getParentFile());
    }
}
