/*
 * Models one reading of study content as mapped by Gson from server JSON: a list of bands, each
 * holding concepts whose atoms and questions the counting methods walk to total videos, saved
 * items and question states. ensureFullyDownloaded first checks that question JSON for the reading
 * was saved locally. It then counts the question and tip images still to fetch, starts their
 * downloads, and reports success through the delegate once the shared totalDownloads counter
 * reaches zero. Parcelling carries a subset of the fields, written and read in one fixed order.
 */
package com.rennelia.cfa.android.model;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.rennelia.cfa.android.server.interfaces.ServerDelegate;
import com.rennelia.cfa.android.utils.DataStore;
import com.rennelia.cfa.android.utils.FileUtils;
import com.rennelia.cfa.android.utils.PrefsUtils;
import com.rennelia.cfa.android.utils.QuestionDownloadManager;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class Reading implements Parcelable {
    @Expose
    @SerializedName ("tests")
    private List<Test> tests;
    @Expose
    @SerializedName ("locked")
    private String locked;
    @Expose
    @SerializedName ("description")
    private String description;
    @Expose
    @SerializedName ("short_name")
    private String shortName;
    @Expose
    @SerializedName ("bands")
    private List<Band> bands;
    @Expose
    @SerializedName ("name")
    private String name;
    @Expose
    @SerializedName ("study_session_test_id")
    private String studySessionTestId;
    @Expose
    @SerializedName ("usage_id")
    private String usageId;
    @Expose
    @SerializedName ("type")
    private String type;
    @Expose
    @SerializedName ("downloads")
    private List<String> downloads;
    @Expose
    @SerializedName ("id")
    private String id;
    /**
     * The three question counters default to 0 and change only through their setters or through
     * Gson. None of them is parcelled, so a copy rebuilt from a Parcel has all three at 0.
     */
    @Expose
    @SerializedName ("totalQuesCount")
    private int totalQuesCount = 0;
    @Expose
    @SerializedName ("quesCompleted")
    private int quesCompleted = 0;
    @Expose
    @SerializedName ("quesCorrect")
    private int quesCorrect = 0;
    public int getTotalQuesCount() {
        return totalQuesCount;
    }
    public void setTotalQuesCount(int totalQuesCount) {
        this.totalQuesCount = totalQuesCount;
    }
    public int getQuesCompleted() {
        return quesCompleted;
    }
    public void setQuesCompleted(int quesCompleted) {
        this.quesCompleted = quesCompleted;
    }
    public int getQuesCorrect() {
        return quesCorrect;
    }
    public void setQuesCorrect(int quesCorrect) {
        this.quesCorrect = quesCorrect;
    }

    private boolean isAllQuestionTextDownloaded;

    public Reading() {
        this.isAllQuestionTextDownloaded = false;
        this.totalDownloads = 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one without the other
     * shifts every later value. Tests, locked, studySessionTestId, usageId and the question
     * counters are not in the Parcel, so they stay null or 0 here.
     */
    protected Reading(Parcel in) {
        this.isAllQuestionTextDownloaded = false;
        this.totalDownloads = 0;
        description = in.readString();
        shortName = in.readString();
        bands = in.createTypedArrayList(Band.CREATOR);
        name = in.readString();
        type = in.readString();
        downloads = in.createStringArrayList();
        id = in.readString();
        isAllQuestionTextDownloaded = in.readByte() != 0;
        totalDownloads = in.readInt();
    }
    public void setTests(List<Test> tests) {
        this.tests = tests;
    }
    public void setLocked(String locked) {
        this.locked = locked;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public void setShortName(String shortName) {
        this.shortName = shortName;
    }
    public void setBands(List<Band> bands) {
        this.bands = bands;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setStudySessionTestId(String studySessionTestId) {
        this.studySessionTestId = studySessionTestId;
    }
    public void setUsageId(String usageId) {
        this.usageId = usageId;
    }
    public void setType(String type) {
        this.type = type;
    }
    public void setDownloads(List<String> downloads) {
        this.downloads = downloads;
    }
    public void setId(String id) {
        this.id = id;
    }
    public List<Test> getTests() {
        return tests;
    }
    /**
     * Returns the raw string from the "locked" key, not a boolean; callers must interpret the text
     * themselves.
     */
    public String isLocked() {
        return locked;
    }
    public String getDescription() {
        return description;
    }
    public String getShortName() {
        return shortName;
    }
    public List<Band> getBands() {
        return bands;
    }
    public String getName() {
        return name;
    }
    public String getStudySessionTestId() {
        return studySessionTestId;
    }
    public String getUsageId() {
        return usageId;
    }
    public String getType() {
        return type;
    }
    public List<String> getDownloads() {
        return downloads;
    }
    public String getId() {
        return id;
    }

    public void setIsAllQuestionTextDownloaded(boolean isAllQuestionTextDownloaded) {
        this.isAllQuestionTextDownloaded = isAllQuestionTextDownloaded;
    }
    public boolean isAllQuestionTextDownloaded() {
        return this.isAllQuestionTextDownloaded;
    }
    /**
     * Counts atoms of type VIDEO that report completed for this context, across every band and
     * concept. getBands() and each nested list must be non-null, since the loops dereference them
     * directly.
     */
    public int getNumWatchedVideos(Context context) {
        int count = 0;
        for(Band band : getBands()) {
            for(Concept concept : band.getConcepts()) {
                for(Atom atom : concept.getAtoms()) {
                    if(atom.getType() == Atom.AtomType.VIDEO && atom.isCompleted(context)) {
                        ++count;
                    }
                }
            }
        }
        return count;
    }

    public int getNumVideos() {
        int count = 0;
        for(Band band : getBands()) {
            for(Concept concept : band.getConcepts()) {
                for(Atom atom : concept.getAtoms()) {
                    if(atom.getType() == Atom.AtomType.VIDEO) {
                        ++count;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Unlike getNumVideos, this checks no atom type: any atom whose isSavedOnDevice is true is
     * counted.
     */
    public int getNumVideosSavedOnDevice(Context context) {
        int count = 0;
        for(Band band : getBands()) {
            for(Concept concept : band.getConcepts()) {
                for(Atom atom : concept.getAtoms()) {
                    if(atom.isSavedOnDevice(context)) {
                        ++count;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Returns {total, attempted, completed} in that order. A status above 1 counts as attempted,
     * and a status of exactly 2 also counts as completed. For three questions with statuses 0, 2
     * and 3, the result is {3, 2, 1}.
     */
    public int[] getNumQuestionsCompleted(Context context) {
        int attempted = 0, completed = 0, total = 0;
        for (Band band : getBands()) {
            for (Concept concept : band.getConcepts()) {
                total += concept.getQuestions().size();
                for (Question question : concept.getQuestions()) {
                    // getStatus is called here and again on the next line for the same question,
                    // so each question is looked up twice.
                    attempted += (question.getStatus(context) > 1) ? 1 : 0;
                    completed += (question.getStatus(context) == 2) ? 1 : 0;
                }
            }
        }

        return new int[] {total, attempted, completed};
    }

    /**
     * Context-free version of the total in getNumQuestionsCompleted, summing the sizes of the
     * concept question lists.
     */
    public int getNumQuestions() {
        int count = 0;
        for(Band band : getBands()) {
            for (Concept concept : band.getConcepts()) {
                count += concept.getQuestions().size();
            }
        }
        return count;
    }

    /**
     * Yields the same count as the third element of getNumQuestionsCompleted, since both test for
     * status == 2.
     */
    public int getNumQuestionsCorrect(Context context) {
        int count = 0;
        for(Band band : getBands()) {
            for(Concept concept : band.getConcepts()) {
                for (Question question : concept.getQuestions()) {
                    count += (question.getStatus(context) == 2) ? 1 : 0;
                }
            }
        }
        return count;
    }

    /**
     * Package-private count of image downloads still pending in ensureFullyDownloaded; the
     * listener created there decrements it. It is also written to the Parcel.
     */
    int totalDownloads;
    /**
     * The username, the three ids passed in and this reading's id together select the saved
     * question file to load. Results come only through the delegate: onFailure with a message, or
     * onSuccess(null) once the images are in place.
     */
    public void ensureFullyDownloaded(final Activity context, String topicId, String studySessionId, String readingId, final ServerDelegate<Void> delegate) {
        String username = PrefsUtils.getLastUserLoggedInUsername(context);
        // With no username there is nothing to key the file load on, so it fails at once and
        // starts no downloads.
        if (username == null) {
            delegate.onFailure("A user has never been logged in");
            return;
        }

        String json = FileUtils.loadQuestions(context, username, topicId, studySessionId, readingId, id);
        // Questions count as found only when the file text is non-null and non-empty and it parses
        // leniently into a non-null Questions object.
        boolean foundQuestions = json != null && !"".equals(json) && new GsonBuilder().setLenient().create().fromJson(json, Questions.class) != null;
        if (!foundQuestions) {
            // 9 is the server call that fetches questions
            if (DataStore.getLiveServerConnector().isCallInProgress(9)) {
                delegate.onFailure("still downloading");
            } else {
                // Setting the flag here means the image pass below still runs right after
                // onFailure, so in this branch the delegate can get onFailure followed by
                // onSuccess. When the call is still in progress, the flag stays false and nothing
                // more happens.
                foundQuestions = true;
                delegate.onFailure("recall for questions");
            }
        }
        if (foundQuestions) {
            // Reset before counting so that leftovers from an earlier call do not add to this run.
            totalDownloads = 0;
            QuestionDownloadManager.Listener listener = new QuestionDownloadManager.Listener() {
                @Override
                public void onStart() {
                }
                @Override
                public void onFinish() {
                    // Each finished download lowers the counter. Success is reported when it
                    // reaches zero or below, and again on any later onFinish that still finds it
                    // at or below zero.
                    totalDownloads--;
                    if(totalDownloads <= 0) {
                        delegate.onSuccess(null);
                    }
                }
            };
            for(Band band : getBands()) {
                for(Concept concept : band.getConcepts()) {
                    for(Atom atom : concept.getAtoms()) {
                        // Only atoms with questions are visited here. Question images come from
                        // atom.getQuestions(), while the counting methods above read
                        // concept.getQuestions().
                        if(atom.hasQuestions()) {
                            for(Question question : atom.getQuestions()) {
                                // An image counts as pending when it is not yet on the device and
                                // is either already queued or has a non-empty URL. For a question
                                // with both images missing and both URLs set, totalDownloads grows
                                // by 2.
                                if(!question.isImageAvailable(context, QuestionDownloadManager.QuestionImageDownloadTask.Type.QUESTION) && (QuestionDownloadManager.isInDownloadQueue(question, QuestionDownloadManager.QuestionImageDownloadTask.Type.QUESTION) || (question.getQuestionImageUrl() != null && !question.getQuestionImageUrl().equals("")))) {
                                    ++totalDownloads;
                                }
                                if(!question.isImageAvailable(context, QuestionDownloadManager.QuestionImageDownloadTask.Type.TIP) && (QuestionDownloadManager.isInDownloadQueue(question, QuestionDownloadManager.QuestionImageDownloadTask.Type.TIP) || (question.getTipImageUrl() != null && !question.getTipImageUrl().equals("")))) {
                                    ++totalDownloads;
                                }
                                // Downloads are requested, and the listener attached, for both
                                // image types of every visited question, whether or not that
                                // question added to the count.
                                QuestionDownloadManager.downloadQuestionImages(context, question);
                                QuestionDownloadManager.updateListener(context, question, QuestionDownloadManager.QuestionImageDownloadTask.Type.QUESTION, listener);
                                QuestionDownloadManager.updateListener(context, question, QuestionDownloadManager.QuestionImageDownloadTask.Type.TIP, listener);
                            }
                        }
                    }
                }
            }
            // This runs once every atom has been visited. At zero pending it reports success, also
            // for a reading without questions; otherwise the listener reports it.
            if(totalDownloads == 0) {
                delegate.onSuccess(null);
                return;
            }
        }
    }



    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must mirror Reading(Parcel); bands go through Band's typed-list support.
        dest.writeString(description);
        dest.writeString(shortName);
        dest.writeTypedList(bands);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeStringList(downloads);
        dest.writeString(id);
        dest.writeByte((byte) (isAllQuestionTextDownloaded ? 1 : 0));
        dest.writeInt(totalDownloads);
    }
    /**
     * Rebuilds a Reading with the Parcel constructor, so fields that are not written come back
     * null or 0.
     */
    public static final Creator<Reading> CREATOR = new Creator<Reading>() {
        @Override
        public Reading createFromParcel(Parcel in) {
            return new Reading(in);
        }
        @Override
        public Reading[] newArray(int size) {
            return new Reading[size];
        }
    };

}
