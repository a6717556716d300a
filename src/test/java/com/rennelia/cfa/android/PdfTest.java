/*
 * Tests for a reading's PDFs. Each test opens reading r1 as anna in TopicActivity and works
 * through the PDF list dialog from its menu. `pdfList` waits for that AlertDialog and checks it
 * has two entries with the summary first. `choose` clicks an entry and returns the intent it
 * started, if any. The tests compare downloaded and kept files with the served PDF's bytes, make
 * the list load fail, and check that offline only a kept PDF opens.
 */
package com.rennelia.cfa.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rennelia.cfa.android.activity.PDFActivity;
import com.rennelia.cfa.android.activity.TopicActivity;
import com.rennelia.cfa.android.model.PDF;
import com.rennelia.cfa.android.utils.DataStore;
import com.rennelia.cfa.android.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The reading's PDF list opens PDFActivity, which downloads the PDF; keeping it and
 * deleting the kept copy; offline, only a kept PDF opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfTest {

    /**
     * The first entry's name, which also goes into the PDF's file name.
     */
    private static final String SUMMARY = "Code of Ethics - Summary";

    private TopicActivity activity;

    @Before
    public void setUp() {
        TestSupport.reset();
        // Each test starts from a fresh sign-in and reading r1 already open.
        activity = TestSupport.openReading("anna", "anna-pass-1");
    }

    /** The reading's PDF list, opened from its menu. */
    private AlertDialog pdfList() {
        shadowOf(activity).clickMenuItem(R.id.item_pdf);
        // The list loads asynchronously, so the test waits for the latest dialog to be a showing
        // AlertDialog before reading it.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, list.getListView().getCount());
        assertEquals(SUMMARY, list.getListView().getItemAtPosition(0));
        return list;
    }

    /** Chooses a PDF of the list; returns the intent that this starts, if any. */
    private static Intent choose(AlertDialog list, int which) {
        shadowOf(list.getListView()).performItemClick(which);
        return TestSupport.nextStartedActivity();
    }

    /** The file PDFActivity downloads the summary to; "saved_" in front when kept. */
    private File file(String prefix) {
        // The name is "pdfs_" plus the hash code of "r1_" and the PDF name; a negative hash code
        // puts a minus sign in the name.
        return new File(activity.getFilesDir(), prefix + "pdfs_" + ("r1_" + SUMMARY).hashCode());
    }

    private static byte[] served() throws IOException {
        // The relative path resolves against the working directory, so these tests must run with
        // `stubs/` reachable from there.
        return Files.readAllBytes(Paths.get("stubs/server/data/files/r1-summary.pdf"));
    }

    @Test
    public void opensAPdfWhichDownloadsAndKeepsItAndDeletesTheKeptCopy() throws IOException {
        Intent intent = choose(pdfList(), 0);
        assertEquals(PDFActivity.class.getName(), intent.getComponent().getClassName());
        PDFActivity pdf = Robolectric.buildActivity(PDFActivity.class, intent).setup().get();
        View pdfView = pdf.findViewById(R.id.pdf_view);
        // The PDF view becomes visible only once the download has finished.
        TestSupport.idleUntil(() -> pdfView.getVisibility() == View.VISIBLE);
        // The downloaded file has no prefix and matches the served PDF byte for byte.
        assertArrayEquals(served(), Files.readAllBytes(file("").toPath()));

        // The same menu item keeps the PDF the first time and, once it is kept, asks to delete it.
        shadowOf(pdf).clickMenuItem(R.id.item_download);
        TestSupport.confirm("Do you wish to save this PDF to your device?");
        assertTrue(FileUtils.isPDFDownloaded(pdf, "r1", SUMMARY));
        shadowOf(pdf).clickMenuItem(R.id.item_download);
        TestSupport.confirm("Are you sure you wish to delete this PDF?");
        assertFalse(FileUtils.isPDFDownloaded(pdf, "r1", SUMMARY));
    }

    @Test
    public void pdfListLoadFailsWhenTheServerIsUnreachable() {
        // Set before the call so this PDF list request fails.
        System.setProperty("cfa.stub.fail", "/api/courses/cfa1/topics/t1/study_sessions/ss1/readings/r1/downloads 0");
        TestSupport.Result<List<PDF>> pdfs = new TestSupport.Result<>();
        DataStore.getLiveServerConnector().getPDFs(activity, "cfa1", "t1", "ss1", "r1", pdfs, false);
        // The failure is reported with an empty error string.
        assertEquals("", pdfs.awaitFailure());
    }

    @Test
    public void offlineOnlyAKeptPdfOpensAndItShowsWithoutDownloading() throws IOException {
        // A kept copy is written under the "saved_" name before the list is opened.
        Files.write(file("saved_").toPath(), served());
        pdfList().dismiss(); // loaded online
        // Switched offline only after one online load, so the list can still be opened.
        DataStore.setOnlineMode(false, activity);

        // Entry 1 has no kept copy, so offline it starts nothing and a snackbar explains why.
        assertNull(choose(pdfList(), 1));
        TestSupport.idleUntil(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("No internet connection available.",
                ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());

        // The kept summary opens offline, with the PDF view shown at once and no ProgressDialog,
        // so nothing is downloaded.
        PDFActivity pdf = Robolectric.buildActivity(PDFActivity.class, choose(pdfList(), 0)).setup().get();
        assertEquals(View.VISIBLE, pdf.findViewById(R.id.pdf_view).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
