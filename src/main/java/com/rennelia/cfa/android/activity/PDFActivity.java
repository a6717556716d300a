/*
 * Shows one PDF named by the launching intent, fetching it over HTTP when no kept copy exists and
 * letting the user keep or discard it. onNewIntent clears the previous extras, applies the title
 * and colour, then calls startDownload. startDownload either loads filesDir/saved_<name> directly
 * or runs DownloadTask, which writes filesDir/<name> and loads it when done. The download menu
 * item toggles between the two names by renaming the file, and its icon follows isSaved. onDestroy
 * deletes the unprefixed copy, so a download the user did not keep is removed with the screen.
 */
package com.rennelia.cfa.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.rennelia.cfa.android.R;
import com.rennelia.cfa.android.utils.FileUtils;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PDFActivity extends AppCompatActivity {

    private static final String TAG = PDFActivity.class.getSimpleName();

    /**
     * Intent extra keys read in onNewIntent. Name and URL must both be present for anything to
     * load, the reading id feeds the file name, and reading name and topic colour only style the
     * action bar.
     */
    public static final String KEY_PDF_NAME = "key_pdf_name";
    public static final String KEY_PDF_URL = "key_pdf_url";
    public static final String KEY_READING_NAME = "key_reading_name";
    public static final String KEY_READING_ID = "key_reading_id";
    public static final String KEY_TOPIC_COLOR = "key_topic_color";

    private String pdfName;
    private String pdfUrl;
    private String readingName;
    private String readingId;
    // -1 means no topic colour was supplied
    private int topicColor = -1;

    /**
     * Local file name built from the reading id and PDF name. It stays null until startDownload
     * runs, which is why the menu and destroy code check it for null.
     */
    private String filename;

    /**
     * Kept so the icon can be switched after the menu is built; null until onCreateOptionsMenu
     * runs.
     */
    MenuItem downloadItem;

    private PDFView pdfView;
    /**
     * Created in startDownload just before DownloadTask runs, because the task's onPreExecute
     * shows it straight away and would otherwise dereference null.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);

        pdfView = findViewById(R.id.pdf_view);

        // Routes the launch intent through onNewIntent, so first launch and later re-delivery
        // share one path for reading extras and starting the load.
        onNewIntent(getIntent());
    }

    private void startDownload() {
        filename = FileUtils.getPDFFileName(readingId, pdfName);

        // A kept copy under the saved_ prefix wins, so a saved PDF opens without network.
        // Otherwise the download writes the unprefixed name that DownloadTask and onPostExecute
        // both use.
        File pdfFile = new File(getFilesDir() + "/saved_"+filename);

        if (pdfFile.exists()) {
            pdfView.fromFile(pdfFile).load();
            pdfView.setVisibility(View.VISIBLE);
        } else {
            mProgressDialog = new ProgressDialog(this, R.style.TransparentProgressDialog);
            new DownloadTask(this, filename).execute(pdfUrl);
        }
    }

    /**
     * Paints the action bar, and from API 21, where setStatusBarColor exists, the status bar too.
     * The window must stop being translucent and draw system bar backgrounds, or the status bar
     * colour has no effect.
     */
    public void setColor(int color) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
        }
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pdf_viewer, menu);

        downloadItem = menu.findItem(R.id.item_download);

        // The menu may be built before or after startDownload sets filename; updateMenuIcon does
        // nothing until both exist, and onResume and the save dialog refresh it again.
        updateMenuIcon();

        return true;
    }

    private void updateMenuIcon() {
        if (downloadItem != null && filename != null) {
            // Delete icon when a kept copy exists, save icon otherwise.
            if (isSaved(filename)) {
                downloadItem.setIcon(R.drawable.icon_delete_atom);
            } else {
                downloadItem.setIcon(R.drawable.icon_saved_videos);
            }
            // Copies the drawable and mutates it so the white tint applies only to this item, not
            // to every user of the shared resource state.
            Drawable drawable = downloadItem.getIcon().getConstantState().newDrawable();
            drawable = drawable.mutate();
            drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            downloadItem.setIcon(drawable);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }

            case R.id.item_download: {
                // The state is captured when the item is tapped. The dialog flips it by renaming
                // between the plain and saved_ names, so no second download is needed. For file x,
                // saving renames x to saved_x, and deleting renames it back so onDestroy removes
                // it.
                final boolean isSaved = isSaved(filename);
                String message = isSaved ? "Are you sure you wish to delete this PDF?" : "Do you wish to save this PDF to your device?";

                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (isSaved) {
                                    File from = new File(getFilesDir() + "/saved_" + filename);
                                    File to = new File(getFilesDir() + "/" + filename);
                                    if (!from.renameTo(to)) {
                                        Log.e(TAG, "error saving file");
                                    }
                                } else {
                                    File from = new File(getFilesDir() + "/" + filename);
                                    File to = new File(getFilesDir() + "/saved_" + filename);
                                    if (!from.renameTo(to)) {
                                        Log.e(TAG, "error saving file");
                                    }
                                }
                                // Refreshes the icon from the file system after the rename,
                                // whether or not it succeeded.
                                updateMenuIcon();
                            }
                        })
                        .setNegativeButton("No", null)
                        .create().show();
                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    private boolean isSaved(String filename) {
        File file = new File(getFilesDir() + "/saved_"+filename);
        return file.exists();
    }

    @Override
    protected void onDestroy() {
        // Removes only the unprefixed download and leaves a saved_ file untouched. If the user
        // kept the PDF, the plain file no longer exists, delete returns false and the error line
        // is logged.
        if (filename == null || !new File(getFilesDir() + "/" + filename).delete()) {
            Log.e(TAG, "failed to delete PDF");
        } else {
            Log.d(TAG, "deleted PDF");
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Clears fields from any earlier intent so a re-delivered intent lacking some extras
        // cannot reuse old values.
        pdfName = null;
        pdfUrl = null;
        readingName = null;
        readingId = null;
        topicColor = -1;

        // Hidden until a file is loaded, so the previous PDF is not shown while a new one
        // downloads.
        pdfView.setVisibility(View.INVISIBLE);

        if (intent != null) {
            pdfName = intent.getStringExtra(KEY_PDF_NAME);
            pdfUrl = intent.getStringExtra(KEY_PDF_URL);
            readingName = intent.getStringExtra(KEY_READING_NAME);
            readingId = intent.getStringExtra(KEY_READING_ID);
            // -1 stands for no colour. Color.WHITE is also -1 as an int, so opaque white is
            // treated as no colour and leaves the bars unchanged.
            topicColor = intent.getIntExtra(KEY_TOPIC_COLOR, -1);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (readingName != null) {
                getSupportActionBar().setTitle(readingName);
            }
            if (topicColor != -1) {
                setColor(topicColor);
            }
        }

        // Without both a name and a URL the view stays hidden and no download starts.
        if (pdfName != null && pdfUrl != null) {
            startDownload();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the icon in step with the files each time the screen returns to the foreground.
        updateMenuIcon();
    }

    @Override
    public void onBackPressed() {
        // Ends the screen directly; onDestroy then deletes any unkept download.
        finish();
    }

    // usually, subclasses of AsyncTask are declared inside the activity class.
    // that way, you can easily modify the UI thread from here
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private Activity activity;
        private PowerManager.WakeLock mWakeLock;
        /**
         * Name inside the app files directory to write, taken from the outer filename when the
         * task was started.
         */
        private String filename;

        public DownloadTask(Activity activity, String filename) {
            this.activity = activity;
            this.filename = filename;
        }

        /**
         * Runs off the UI thread and reports by return value. Null means the loop finished
         * writing, and any string is an error message that onPostExecute shows in a Snackbar.
         */
        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            FileOutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // check that we have enough space
                long availableSpace = FileUtils.bytesAvailable(new File("" + activity.getFilesDir()));
                // A content length of -1 (unknown) is never larger than the free space, so
                // unknown-size downloads skip this check.
                if (fileLength > availableSpace) {
                    return "Not enough space in storage";
                }

                // download the file
                input = connection.getInputStream();

                // openFileOutput in private mode writes to filesDir/filename, the same path
                // onPostExecute and onDestroy build by hand.
                output = activity.openFileOutput(filename, MODE_PRIVATE);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop if the task was cancelled
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    // Progress is a whole percentage: after 2048 of 8192 bytes, 2048*100/8192
                    // gives 25. Because total is a long, total*100 is computed without int
                    // overflow on large files.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any failure, from a malformed URL to an I/O error, collapses into this one
                // message.
                return "Failed to download";
            } finally {
                // Runs on every exit, including the early returns: streams are closed first, then
                // the connection is released.
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            // Released again in onPostExecute.
            mWakeLock.acquire();
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Lock and dialog are released before the result is examined, so they end for success
            // and error alike.
            mWakeLock.release();
            mProgressDialog.dismiss();

            if (result == null) {
                File pdfFile = new File(getFilesDir() + "/" + filename);

                // Loads only if the file is really there; the view then becomes visible, undoing
                // the hide from onNewIntent.
                if (pdfFile.exists()) {
                    pdfView.fromFile(pdfFile).load();
                    pdfView.setVisibility(View.VISIBLE);
                }
            } else {
                // Indefinite length keeps the error on screen until the user dismisses it.
                Snackbar.make(findViewById(android.R.id.content), result, Snackbar.LENGTH_INDEFINITE).show();
            }
        }
    }
}
