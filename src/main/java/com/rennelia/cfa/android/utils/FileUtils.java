package com.rennelia.cfa.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.rennelia.cfa.android.model.Atom;
import com.rennelia.cfa.android.model.ConceptProgress;
import com.rennelia.cfa.android.model.Question;
import com.rennelia.cfa.android.model.gsonadapters.AtomTypeAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Files kept in the app's files directory:
 * <ul>
 * <li>JSON caches of server responses, in the folder "json_cache", one file per user, model and
 * ids, e.g. "schedule_alice.json" or "questions_alice_c1_t1_ss1_r1.json".</li>
 * <li>question images, "question_image_&lt;moduleId&gt;_&lt;TYPE&gt;.png";</li>
 * <li>downloaded videos, "&lt;username&gt;_video_&lt;moduleId&gt;.mp4", as VideoDownloadManager
 * writes them;</li>
 * <li>kept PDFs, "saved_pdfs_&lt;hash&gt;", as PDFActivity writes them.</li>
 * </ul>
 * A cache that was never written loads as null.
 */
public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();

    private static final String JSON_CACHE_DIR = "json_cache";

    /**
     * Models cached whole, one file per user.
     */
    public enum ModelType {
        USER,
        COURSE,
        SCHEDULE
    }

    public static void cacheJson(Context context, String json, ModelType type, String username) {
        writeCache(context, cacheName(type.name().toLowerCase(Locale.ROOT), username), json);
    }

    public static String loadCachedJson(Context context, ModelType type, String username) {
        return readCache(context, cacheName(type.name().toLowerCase(Locale.ROOT), username));
    }

    public static void cacheConceptProgress(Context context, String json, String username, String courseId, String topicId,
                                            String studySessionId, String readingId, String conceptId) {
        writeCache(context, cacheName("concept_progress", username, courseId, topicId, studySessionId, readingId, conceptId), json);
    }

    public static String loadCachedJsonConceptProgress(Context context, String username, String courseId, String topicId,
                                                       String studySessionId, String readingId, String conceptId) {
        return readCache(context, cacheName("concept_progress", username, courseId, topicId, studySessionId, readingId, conceptId));
    }

    /**
     * Sets the status of the atom with the given module id in the cached progress of its concept
     * (for the last user logged in) and saves it again, so the change shows on the next cached
     * load. Nothing happens when no user has logged in or that progress was never cached.
     */
    public static void cacheConceptProgressForAtom(Context context, String courseId, String topicId, String studySessionId,
                                                   String readingId, String conceptId, String atomModuleId, int status) {
        String username = PrefsUtils.getLastUserLoggedInUsername(context);
        if (username == null) {
            return;
        }
        String json = loadCachedJsonConceptProgress(context, username, courseId, topicId, studySessionId, readingId, conceptId);
        if (json == null) {
            return;
        }
        // The same Atom mapping that CachedJSONLoader reads and LiveServerConnector writes with.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Atom.class, new AtomTypeAdapter())
                .setLenient()
                .create();
        ConceptProgress conceptProgress = gson.fromJson(json, ConceptProgress.class);
        if (conceptProgress == null || conceptProgress.getAtoms() == null) {
            return;
        }
        boolean changed = false;
        for (Atom atom : conceptProgress.getAtoms()) {
            if (atom != null && atomModuleId != null && atomModuleId.equals(atom.getModuleId())) {
                atom.setStatus(status);
                changed = true;
            }
        }
        if (changed) {
            cacheConceptProgress(context, gson.toJson(conceptProgress), username, courseId, topicId, studySessionId, readingId, conceptId);
        }
    }

    public static void cachePDFs(Context context, String json, String username, String courseId, String topicId,
                                 String studySessionId, String readingId) {
        writeCache(context, cacheName("pdfs", username, courseId, topicId, studySessionId, readingId), json);
    }

    public static String loadPDFs(Context context, String username, String courseId, String topicId,
                                  String studySessionId, String readingId) {
        return readCache(context, cacheName("pdfs", username, courseId, topicId, studySessionId, readingId));
    }

    public static void cacheQuestions(Context context, String json, String username, String courseId, String topicId,
                                      String studySessionId, String readingId) {
        writeCache(context, cacheName("questions", username, courseId, topicId, studySessionId, readingId), json);
    }

    public static String loadQuestions(Context context, String username, String courseId, String topicId,
                                       String studySessionId, String readingId) {
        return readCache(context, cacheName("questions", username, courseId, topicId, studySessionId, readingId));
    }

    /**
     * The file for one image of a question, named by the question's module id (which its
     * hashCode and the download keys use too) and the image type. The file may not exist yet.
     */
    public static File getQuestionImageFile(Context context, Question question,
                                            QuestionDownloadManager.QuestionImageDownloadTask.Type type) {
        return new File(context.getFilesDir(), "question_image_" + question.getModuleId() + "_" + type.name() + ".png");
    }

    /**
     * Writes the bitmap as PNG to the file getQuestionImageFile gives. A failure is only logged.
     */
    public static void saveToInternalStorage(Context context, Bitmap bitmap, Question question,
                                             QuestionDownloadManager.QuestionImageDownloadTask.Type type) {
        File file = getQuestionImageFile(context, question, type);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "Could not save image " + file, e);
        }
    }

    /**
     * Null when the image is not stored or cannot be decoded.
     */
    public static Drawable loadImageFromStorage(Context context, Question question,
                                                QuestionDownloadManager.QuestionImageDownloadTask.Type type) {
        File file = getQuestionImageFile(context, question, type);
        if (!file.exists()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Bytes that can still be written on the volume holding the given directory.
     */
    public static long bytesAvailable(File dir) {
        return dir.getUsableSpace();
    }

    /**
     * Looks for the file under the current user's name, the name VideoDownloadManager saves it
     * under. Before a user is loaded, the last user logged in is used.
     */
    public static boolean isVideoDownloaded(Context context, String moduleId) {
        String username = DataStore.getUser() != null && DataStore.getUser().getUserName() != null
                ? DataStore.getUser().getUserName()
                : PrefsUtils.getLastUserLoggedInUsername(context);
        return username != null && getVideoFile(context, username, moduleId).exists();
    }

    public static String getFilePathForVideo(Context context, String username, String moduleId) {
        return getVideoFile(context, username, moduleId).getAbsolutePath();
    }

    public static void deleteVideo(Context context, String username, String moduleId) {
        File file = getVideoFile(context, username, moduleId);
        if (file.exists() && !file.delete()) {
            Log.d(TAG, "failed to delete " + file);
        }
    }

    /**
     * The file name PDFActivity gives this PDF of the reading; a kept copy has "saved_" before it.
     */
    public static String getPDFFileName(String readingId, String pdfName) {
        return "pdfs_" + (readingId + "_" + pdfName).hashCode();
    }

    /**
     * Whether PDFActivity has kept a copy of this PDF of the reading.
     */
    public static boolean isPDFDownloaded(Context context, String readingId, String pdfName) {
        return new File(context.getFilesDir() + "/saved_" + getPDFFileName(readingId, pdfName)).exists();
    }

    /**
     * Deletes everything inside the directory and keeps the directory itself. A directory that
     * does not exist has nothing to clean.
     *
     * @throws IOException if the path is not a directory or something in it cannot be deleted
     */
    public static void cleanDirectory(File dir) throws IOException {
        if (!dir.exists()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("Not a directory: " + dir);
        }
        for (File file : files) {
            if (file.isDirectory()) {
                cleanDirectory(file);
            }
            if (!file.delete()) {
                throw new IOException("Could not delete " + file);
            }
        }
    }

    private static File getVideoFile(Context context, String username, String moduleId) {
        return new File(context.getFilesDir(), username + "_video_" + moduleId + ".mp4");
    }

    private static String cacheName(String kind, String... parts) {
        StringBuilder name = new StringBuilder(kind);
        for (String part : parts) {
            name.append('_').append(part);
        }
        return name.append(".json").toString();
    }

    private static synchronized void writeCache(Context context, String name, String json) {
        File dir = new File(context.getFilesDir(), JSON_CACHE_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "Could not create " + dir);
            return;
        }
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(json.getBytes("UTF-8"));
        } catch (IOException e) {
            Log.e(TAG, "Could not cache " + name, e);
        }
    }

    private static synchronized String readCache(Context context, String name) {
        File file = new File(new File(context.getFilesDir(), JSON_CACHE_DIR), name);
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "Could not read " + name, e);
            return null;
        }
    }
}
