/*
 * Downloads lesson videos into app-private storage, with one AsyncTask per module id kept in a
 * single shared map. Callers create or reuse a task through createDownloadTask and start it
 * through downloadVideo. Each task reports start, percent progress and finish to a weakly held
 * ProgressListener. A task that fails with the connectivity message is replaced by a fresh pending
 * task, and nowOnline, called back as a DataStore listener, executes every pending task. Tasks
 * remove their own entry in onPostExecute, so an id with no entry reads as FINISHED.
 */
package com.rennelia.cfa.android.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import com.rennelia.cfa.android.model.Atom;
import com.rennelia.cfa.android.model.Concept;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class VideoDownloadManager implements DataStore.OnlineListener {

    /**
     * Created lazily by getSharedInstance, which also registers it with DataStore at that moment.
     */
    private static VideoDownloadManager videoDownloadManager;

    //onFinish(), onProgress(int) and onStart() must be called on UI Thread, respectively
    public interface ProgressListener {
        void onFinish();
        void onProgress(int progress);
        void onStart();
        void toDelete();
    }

    /**
     * Streams one URL into a file in the activity's files directory. It returns null on success or
     * cancellation and an error message otherwise, which onPostExecute uses to decide whether to
     * requeue.
     */
    private static class VideoDownloadTask extends AsyncTask<Void, Integer, String> {
        /**
         * Held weakly and replaced by updateListener when a new screen attaches, so every use
         * checks get() because the activity may already be collected.
         */
        private WeakReference<Activity> activity = null;

        private PowerManager.WakeLock mWakeLock = null;

        private String filename = null;
        private String urlString = null;

        private String moduleId = null;

        /**
         * Stays null until updateListener sets it; removeListener sets it back to null.
         */
        private WeakReference<ProgressListener> progressListener = null;

        public VideoDownloadTask(Activity activity, String filename, String urlString, String moduleId) {
            this.activity = new WeakReference<>(activity);
            this.filename = filename;
            this.urlString = urlString;
            this.moduleId = moduleId;
        }

        @Override
        protected String doInBackground(Void... params) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            try {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // enough space to save file?
                if (activity.get() != null) {
                    long bytesAvailable = FileUtils.bytesAvailable(new File(activity.get().getFilesDir() + ""));
                    Log.d(TAG, "file length: " + fileLength + ", " + bytesAvailable);
                    // With an unknown length of -1 this check always passes.
                    if (fileLength > bytesAvailable)
                        return "Not enough space in storage";
                }

                // download the file
                input = connection.getInputStream();
                if (activity.get() != null) {
                    output = activity.get().openFileOutput(filename, Context.MODE_PRIVATE);
                }

                // Copies in 4 KB chunks.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // Checked once per chunk. The partial file is deleted so a cancelled download
                    // leaves nothing behind.
                    if (isCancelled()) {
                        input.close();
                        if (activity.get() != null) {
                            new File(activity.get().getFilesDir() + "/" + filename).delete();
                            return null;
                        } else {
                            return "activity is null";
                        }
                    }
                    // For example, with fileLength 10,000,000 and total 2,500,000, the progress is
                    // 2,500,000 * 100 / 10,000,000 = 25. Because total is a long, total * 100
                    // cannot overflow for large files.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception, including a malformed URL or a write failure, maps to this exact
                // string, and onPostExecute compares against it to requeue the download.
                Log.e(TAG, "", e);
                return "No internet connection available.";
            } finally {
                // Runs on every path, including the early returns, and close errors are ignored.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            if (activity.get() != null) {
                PowerManager pm = (PowerManager) activity.get().getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running with the screen off. It is tagged with
                // the task's class name.
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        getClass().getName());
                mWakeLock.acquire();
                if (progressListener != null && progressListener != null && progressListener.get() != null)
                    progressListener.get().onStart();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (progressListener != null && progressListener.get() != null)
                progressListener.get().onProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // no wake lock is taken when the activity was gone before execution
            if (mWakeLock != null)
                mWakeLock.release();
            // Removing the entry makes getDownloadStatus report FINISHED for this module until a
            // replacement is queued below.
            getSharedInstance().downloadTasks.remove(moduleId);
            if (progressListener != null && progressListener.get() != null) {
                progressListener.get().onFinish();
                Log.d(TAG, "listener not null");
            } else {
                Log.d(TAG, "listener is null");
            }
            // Every non-null result counts as an error, and the partial file is deleted. Only the
            // connectivity message queues a new task, which stays PENDING until nowOnline or
            // downloadVideo executes it.
            if (result != null && activity.get() != null) {
                if (result.equals("No internet connection available.")) {
                    // The task must be in the map before updateListener runs, because
                    // updateListener acts only on ids already present. This passes the listener on
                    // to the new task.
                    queueDownloadTask(moduleId, new VideoDownloadTask(activity.get(), filename, urlString, moduleId));
                    if (progressListener != null)
                        updateListener(activity.get(), moduleId, progressListener.get());
                }
                if (!new File(activity.get().getFilesDir() + "/" + filename).delete())
                    Log.d(TAG, "failed to delete after error downloading");
            }
        }

        @Override
        protected void onCancelled() {
            // a cancelled task skips onPostExecute, so its wake lock is released here
            if (mWakeLock != null)
                mWakeLock.release();
        }
    }

    private static final String TAG = VideoDownloadManager.class.getSimpleName();

    /**
     * Keyed by module id, so each id holds at most one task, whether pending, running, or
     * cancelled but not yet removed.
     */
    Map<String, VideoDownloadTask> downloadTasks = new HashMap<>();

    public static VideoDownloadManager getSharedInstance() {
        if (videoDownloadManager == null) {
            videoDownloadManager = new VideoDownloadManager();
            DataStore.addListener(videoDownloadManager);
        }
        return videoDownloadManager;
    }

    /**
     * An AsyncTask can execute only once, so any entry that is not running is replaced by a new
     * task, while a running entry is left alone. The file name comes from the user name and the
     * id, so user "user1" with id "m7" gives "user1_video_m7.mp4".
     */
    public static void createDownloadTask(Activity activity, String id, String url) {
        Map<String, VideoDownloadTask> downloadTasks = getSharedInstance().downloadTasks;

        if (downloadTasks.containsKey(id)) {
            switch (downloadTasks.get(id).getStatus()) {
                case RUNNING:
                    break;
                default:
                    VideoDownloadTask videoDownloadTask = new VideoDownloadTask(activity, DataStore.getUser().getUserName() + "_video_" + id + ".mp4", url, id);
                    downloadTasks.remove(id);
                    downloadTasks.put(id, videoDownloadTask);
                    break;
            }
        } else {
            downloadTasks.put(id, new VideoDownloadTask(activity, DataStore.getUser().getUserName() + "_video_" + id + ".mp4", url, id));
        }
    }

    /**
     * After createDownloadTask, the entry is either the running task, which is left alone, or a
     * fresh pending task, which is executed here.
     */
    public static void downloadVideo(Activity activity, String id, String url) {
        createDownloadTask(activity, id, url);
        Map<String, VideoDownloadTask> downloadTasks = getSharedInstance().downloadTasks;
        if (downloadTasks.get(id).getStatus() != AsyncTask.Status.RUNNING)
            downloadTasks.get(id).execute();
    }

    /**
     * Each atom's module id keys its own task, so atoms download independently and may run
     * concurrently.
     */
    public static void downloadConcept(Activity activity, Concept concept) {
        for (Atom atom : concept.getAtoms()) {
            downloadVideo(activity, atom.getModuleId(), atom.getVideo().getSource().getUrl());
        }
    }

    /**
     * Returns true when a running or pending task was dropped, and false for unknown ids or tasks
     * in any other state. A cancelled task never reaches onPostExecute, so for a running task the
     * listener is told onFinish here, before cancel.
     */
    public static boolean cancelDownload(String id) {
        if (!getSharedInstance().downloadTasks.containsKey(id))
            return false;
        VideoDownloadTask videoDownloadTask = getSharedInstance().downloadTasks.get(id);
        if (videoDownloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            if (videoDownloadTask.progressListener != null && videoDownloadTask.progressListener.get() != null) {
                videoDownloadTask.progressListener.get().onFinish();
            }
            videoDownloadTask.cancel(true);
            getSharedInstance().downloadTasks.remove(id);
            return true;
        } else if (videoDownloadTask.getStatus() == AsyncTask.Status.PENDING) {
            getSharedInstance().downloadTasks.remove(id);
            return true;
        } else {
            return false;
        }
    }

    /**
     * An id with no entry reports FINISHED, whether it was never downloaded or has already
     * completed.
     */
    public static AsyncTask.Status getDownloadStatus(Atom atom) {
        if (!getSharedInstance().downloadTasks.containsKey(atom.getModuleId()))
            return AsyncTask.Status.FINISHED;
        return getSharedInstance().downloadTasks.get(atom.getModuleId()).getStatus();
    }

    /**
     * Reports RUNNING if any atom is running; pending atoms count as FINISHED.
     */
    public static AsyncTask.Status getDownloadStatus(Concept concept) {
        for (Atom atom : concept.getAtoms()) {
            if (getDownloadStatus(atom) == AsyncTask.Status.RUNNING)
                return AsyncTask.Status.RUNNING;
        }
        return AsyncTask.Status.FINISHED;
    }

    /**
     * Does nothing for unknown ids or a null listener. Both weak references are replaced together
     * so later callbacks and the requeue in onPostExecute use the new screen.
     */
    public static void updateListener(Activity activity, String atomModuleId, ProgressListener progressListener) {
        if (getSharedInstance().downloadTasks.containsKey(atomModuleId) && progressListener != null){
            getSharedInstance().downloadTasks.get(atomModuleId).progressListener = new WeakReference<ProgressListener>(progressListener);
            getSharedInstance().downloadTasks.get(atomModuleId).activity = new WeakReference<Activity>(activity);
        }
    }

    /**
     * Until updateListener is called again, the task reports progress to no listener.
     */
    public static void removeListener(Atom.ViewHolder viewHolder) {
        Atom atom = viewHolder.getAtom();
        if (getSharedInstance().downloadTasks.containsKey(atom.getModuleId()))
            getSharedInstance().downloadTasks.get(atom.getModuleId()).progressListener = null;
    }

    /**
     * Overwrites any task already stored under this id, without cancelling it.
     */
    public static void queueDownloadTask(String moduleId, VideoDownloadTask task) {
        getSharedInstance().downloadTasks.put(moduleId, task);
    }

    @Override
    public void nowOnline(Context context) {
        // execute() starts the task without changing the map, so the iteration is not disturbed.
        for (Map.Entry<String, VideoDownloadTask> entry : getSharedInstance().downloadTasks.entrySet()) {
            // a task can only be executed once
            if (downloadTasks.get(entry.getKey()).getStatus() == AsyncTask.Status.PENDING)
                downloadTasks.get(entry.getKey()).execute();
        }
    }

    @Override
    public void nowOffline(Context context) {

    }
}
