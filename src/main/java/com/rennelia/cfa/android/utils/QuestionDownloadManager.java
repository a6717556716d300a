package com.rennelia.cfa.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.rennelia.cfa.android.model.Question;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Implemented as singleton to manage all question image downloading and checking
 */
public class QuestionDownloadManager {

    private static final String TAG = QuestionDownloadManager.class.getSimpleName();

    /**
     * Created on the first call to getSharedInstance. Every later call returns the same instance
     * and task map.
     */
    private static QuestionDownloadManager questionDownloadManager;

    /**
     * Mapping of question images to their respective {@code QuestionImageDownloadTask}, keyed by the
     * question's hashcode followed by the image type name.
     */
    Map<String, QuestionImageDownloadTask> downloadTasks = new HashMap<>();

    public static QuestionDownloadManager getSharedInstance() {
        if (questionDownloadManager == null) {
            questionDownloadManager = new QuestionDownloadManager();
        }
        return questionDownloadManager;
    }

    /**
     * Creates a {@code QuestionImageDownloadTask} for each image of the given question that has a url
     * and is not stored yet, unless a download for it is already running
     *
     * @param context
     * @param question
     */
    public static void createDownloadTasks(Context context, Question question) {
        Map<String, QuestionImageDownloadTask> downloadTasks = getSharedInstance().downloadTasks;
        for (QuestionImageDownloadTask.Type type : QuestionImageDownloadTask.Type.values()) {
            if (question.getImageUrl(type) == null || question.getImageUrl(type).equals("")) {
                continue;
            }
            if (context == null) {
                continue;
            }
            if (question.isImageAvailable(context, type)) {
                continue;
            }
            // The key is the question's hash code followed by the type name. For example, hash
            // 12345 with TIP gives "12345TIP". Lookups only match while the question's hashCode
            // stays the same between calls.
            String key = question.hashCode() + type.name();
            if (downloadTasks.containsKey(key)) {
                QuestionImageDownloadTask task = downloadTasks.get(key);
                // An AsyncTask can be executed only once, so a pending or finished task is
                // replaced with a fresh one. Replacing a finished task is what lets a failed
                // download be retried.
                switch (task.getStatus()) {
                    // a running download is kept; otherwise the old task is replaced with a new one
                    case RUNNING:
                        break;
                    case PENDING:
                    default:
                        // New tasks start without a listener; updateListener attaches one later.
                        QuestionImageDownloadTask newTask = new QuestionImageDownloadTask(context, question, type, null);
                        downloadTasks.remove(key);
                        downloadTasks.put(key, newTask);
                        break;
                }
            } else {
                downloadTasks.put(key, new QuestionImageDownloadTask(context, question, type, null));
            }
        }
    }

    /**
     * Creates the download tasks for the question's images and executes the pending ones.
     *
     * @param context
     * @param question
     */
    public static void downloadQuestionImages(Context context, Question question) {
        // Only PENDING tasks are executed, because calling execute on a running or finished
        // AsyncTask throws.
        createDownloadTasks(context, question);
        Map<String, QuestionImageDownloadTask> downloadTasks = getSharedInstance().downloadTasks;
        for (QuestionImageDownloadTask.Type type : QuestionImageDownloadTask.Type.values()) {
            String key = question.hashCode() + type.name();
            if (downloadTasks.containsKey(key)) {
                QuestionImageDownloadTask task = downloadTasks.get(key);
                if (task.getStatus() != AsyncTask.Status.PENDING) continue;
                task.execute(question.getImageUrl(type));
            }
        }
    }

    /**
     * Cancels the download associated with a question
     *
     * @param key
     */
    public static boolean cancelDownload(String key) {
        // Returns true only when a running or pending task was removed. A finished task stays in
        // the map, and the call returns false.
        if (!getSharedInstance().downloadTasks.containsKey(key)) return false;
        QuestionImageDownloadTask downloadTask = getSharedInstance().downloadTasks.get(key);
        if (downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            downloadTask.cancel(true);
            getSharedInstance().downloadTasks.remove(key);
            return true;
        } else if (downloadTask.getStatus() == AsyncTask.Status.PENDING) {
            getSharedInstance().downloadTasks.remove(key);
            return true;
        }
        return false;
    }

    /**
     * Get the status of the download of the question
     *
     * @param question
     * @param type
     * @return
     */
    public static AsyncTask.Status getDownloadStatus(Question question, QuestionImageDownloadTask.Type type) {
        // A question with no task reports FINISHED, the same as a completed download.
        String key = question.hashCode() + type.name();
        if (!getSharedInstance().downloadTasks.containsKey(key)) {
            return AsyncTask.Status.FINISHED;
        }
        return getSharedInstance().downloadTasks.get(key).getStatus();
    }

    /**
     * @param question
     * @param type     {@code QuestionImageDownloadTask.Type}
     * @return true if there is a download task for the given question
     */
    public static boolean isInDownloadQueue(Question question, QuestionImageDownloadTask.Type type) {
        return getSharedInstance().downloadTasks.containsKey(question.hashCode() + type.name());
    }

    /**
     * Does nothing when no task exists for the key. The new context is also held weakly.
     */
    public static void updateListener(Context context, Question question, QuestionImageDownloadTask.Type type, Listener listener) {
        String key = question.hashCode() + type.name();
        if (getSharedInstance().downloadTasks.containsKey(key)) {
            Log.d(TAG, "found task with key -> updating listener");
            getSharedInstance().downloadTasks.get(key).listener = listener;
            getSharedInstance().downloadTasks.get(key).context = new WeakReference<>(context);
        }
    }

    /**
     * Listener to allow objects to receive event callbacks from the download task
     */
    public interface Listener {
        void onStart();

        void onFinish();
    }

    /**
     * An {@code AsyncTask} implementation that manages downloading of a question image from the network.
     * Pass the associated question and type when instantiating a new {@code QuestionImageDownloadTask}.
     * The question url is to be passed in to the {@code AsyncTask.execute} method
     */
    public static final class QuestionImageDownloadTask extends AsyncTask<String, Void, Bitmap> {

        public enum Type {
            QUESTION, TIP
        }

        /**
         * Held weakly so a download in progress does not keep the context from being collected.
         * Every use checks get() for null.
         */
        private WeakReference<Context> context;

        private Question question;
        private Type type;
        private Listener listener;

        public QuestionImageDownloadTask(Context context, Question question, Type type, Listener listener) {
            this.question = question;
            this.type = type;
            this.context = new WeakReference<>(context);
            this.listener = listener;
        }

        /**
         * Downloads the question image. Note that the question url is passed when executing the task,
         * this allows downloading of both the question and tip images.
         */
        @Override
        protected Bitmap doInBackground(String... strings) {
            String urlString = strings[0];
            InputStream in = null;
            HttpURLConnection urlConnection = null;
            Bitmap bitmap = null;
            try {
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                int size = urlConnection.getContentLength();

                // getContentLength returns -1 when the length is unknown. That never exceeds the
                // free space, so such downloads go ahead.
                if (context.get() != null && size > FileUtils.bytesAvailable(new File("" + context.get().getFilesDir()))) {
                    // a toast needs a looper, so it is shown from the main thread
                    final Context toastContext = context.get();
                    MiscUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(toastContext, "Not enough space in storage", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return null;
                }
                in = urlConnection.getInputStream();
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Throwable e) {
                Log.e(TAG, "Failed download for: " + question.getModuleId());
                if (!isCancelled()) {
                    cancel(true);
                }
            } finally {
                try {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap, from the space check or a failed decode, saves nothing and skips
            // onFinish. If the context is gone, the bitmap is not saved, but onFinish is still
            // called.
            if (bitmap != null) {
                if (context.get() != null) {
                    FileUtils.saveToInternalStorage(context.get(), bitmap, question, type);
                }
                // call finish on listener only after saving bitmap
                if(listener != null) {
                    listener.onFinish();
                }
            }
        }
    }
}
