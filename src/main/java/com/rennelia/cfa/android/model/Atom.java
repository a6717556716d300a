/*
 * Models one lesson entry, either a video or a set of questions, read from JSON by Gson and passed
 * between Android components as a Parcel. It also draws itself as a row in a FlexibleAdapter list.
 * bindViewHolder combines the download task state from VideoDownloadManager, file presence from
 * FileUtils and online mode from DataStore to choose icons, progress visibility and click
 * handlers. Those handlers call startDownload, cancelDownload or removeDownloadedVideo. The nested
 * ViewHolder listens for download progress, copies it into the atom's transient downloadProgress,
 * and on finish refreshes its own row and the row of the section header Concept.
 */
package com.rennelia.cfa.android.model;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rennelia.cfa.android.R;
import com.rennelia.cfa.android.activity.TopicActivity;
import com.rennelia.cfa.android.utils.DataStore;
import com.rennelia.cfa.android.utils.FileUtils;
import com.rennelia.cfa.android.utils.MiscUtils;
import com.rennelia.cfa.android.utils.VideoDownloadManager;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.helpers.AnimatorHelper;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.viewholders.ExpandableViewHolder;

import java.io.Serializable;
import java.util.List;

/**
 * A list row that belongs to a Concept section header, can be filtered by a text constraint, and
 * has an identity based only on its id.
 */
public class Atom extends AbstractFlexibleItem<Atom.ViewHolder> implements ISectionable<Atom.ViewHolder, Concept>, IFilterable<String>, Serializable, Parcelable {

    private static final String TAG = Atom.class.getSimpleName();

    @SerializedName("short_name")
    @Expose
    private String shortName;
    @SerializedName("name")
    @Expose
    private String name;
    /**
     * Kept as a String here, unlike the boolean locked flag in Band.
     */
    @SerializedName("locked")
    @Expose
    private String locked;
    @SerializedName("module_id")
    @Expose
    private String moduleId;
    @SerializedName("type")
    @Expose
    private AtomType type;
    @SerializedName("id")
    @Expose
    private String id;
    /**
     * For video atoms, isCompleted treats a value of 1 as watched.
     */
    @SerializedName("status")
    @Expose
    private int status;
    @SerializedName("description")
    @Expose
    private String description;

    /**
     * Set together with the list in setQuestions. bindViewHolder uses it as the starting value of
     * its all-downloaded check, which any question not yet on the device then clears.
     */
    private boolean isAllQuestionTextDownloaded = false;
    /**
     * A non-empty list makes the row draw as a questions row, whatever type says.
     */
    private List<Question> questions;
    /**
     * The section this row sits under, set through setHeader. It is transient, so neither Java
     * serialization nor Gson's default rules write it.
     */
    private transient Concept header = null;
    private transient VideoItem video = null;
    private transient boolean lastItem = false;
    private transient boolean nextInQueue = false;
    /**
     * -1 means no index has been assigned.
     */
    private transient int videoIndex = -1;
    /**
     * The last progress value reported while downloading, kept so that a recycled row can show it
     * again when rebound.
     */
    private transient int downloadProgress =0;
    /**
     * Set to true when binding finds the download PENDING and cleared on FINISHED. While true, the
     * download button shows the wait icon and a tap cancels the download.
     */
    private transient boolean isPending = false;



    public void setLocked(String locked) {
        this.locked = locked;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public void setType(AtomType type) {
        this.type = type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getLocked() {
        return locked;
    }

    public String getDescription() {
        return description;
    }

    public String getShortName() {
        return shortName;
    }

    public String getModuleId() {
        return moduleId;
    }

    public AtomType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public Atom() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so the two methods must
     * change together. Fields that are not written, such as locked and the transient UI state,
     * keep their default values after unparceling.
     */
    protected Atom(Parcel in) {
        description = in.readString();
        shortName = in.readString();
        moduleId = in.readString();
        int tmpType = in.readInt();
        // type travels as its ordinal, with -1 standing for null. For example, QUESTION is written
        // as 1 and read back as values()[1]. Reordering AtomType changes this mapping.
        type = tmpType == -1 ? null : AtomType.values()[tmpType];
        id = in.readString();
        name = in.readString();
        status = in.readInt();
        questions = in.createTypedArrayList(Question.CREATOR);
        isAllQuestionTextDownloaded = in.readByte() != 0;
    }

    /**
     * Requires both a file on disk for moduleId and no RUNNING download task, so a file that is
     * still being written does not count as saved.
     */
    public boolean isSavedOnDevice(Context context) {
        return FileUtils.isVideoDownloaded(context, moduleId) && VideoDownloadManager.getDownloadStatus(this) != AsyncTask.Status.RUNNING;
    }

    /**
     * A video is complete only when status is 1. A questions atom is complete only when every
     * question's status is at least 2. For example, statuses [2, 3, 1] return false at the third
     * question. A null or empty list returns false.
     */
    public boolean isCompleted(Context context) {
        if (type == AtomType.VIDEO)
            return (status == 1);
        if (questions != null && questions.size() > 0) {
            for (Question question : questions) {
                if (question.getStatus(context) < 2)
                    return false;
            }
            return true;
        }
        return false;
    }

    public void setVideo(VideoItem video) {
        this.video = video;
    }

    public VideoItem getVideo() {
        return video;
    }

    public int getDuration() {
        // Divides by 1000 because the result is passed to secondsToTimeString as seconds. For
        // example, 95500 becomes 95. Returns -1 when no video is attached.
        return video == null ? -1 : video.getDuration() / 1000;
    }

    public void setLastItem(boolean lastItem) {
        this.lastItem = lastItem;
    }

    public void setVideoIndex(int videoIndex) {
        this.videoIndex = videoIndex;
    }

    public int getVideoIndex() {
        return videoIndex;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public void setNextInQueue(boolean nextInQueue) {
        this.nextInQueue = nextInQueue;
    }

    public boolean isNextInQueue() {
        return nextInQueue;
    }

    public boolean isAllQuestionTextDownloaded() {
        return isAllQuestionTextDownloaded;
    }

    public List<Question> getQuestions() {
        return questions;
    }

    /**
     * The list and its downloaded flag are replaced together, so the flag always describes the
     * current list.
     */
    public void setQuestions(List<Question> questions, boolean isAllQuestionTextDownloaded) {
        this.questions = questions;
        this.isAllQuestionTextDownloaded = isAllQuestionTextDownloaded;
    }

    /**
     * Any status above 1 counts as complete. For example, [0, 2, 3] gives 2. A null list returns
     * -1 so that callers can tell "no questions" apart from zero completed.
     */
    public int getNumQuestionsComplete(Context context) {
        if (questions == null)
            return -1;
        int numQuestionsComplete = 0;
        for (Question question : questions) {
            int questionStatus = question.getStatus(context);
            numQuestionsComplete += questionStatus <= 1 ? 0 : 1;
        }
        return numQuestionsComplete;
    }

    /**
     * Only status 2 counts as correct. For example, [2, 3, 2] gives 2 correct, while
     * getNumQuestionsComplete gives 3.
     */
    public int getNumQuestionsCorrect(Context context) {
        if (questions == null)
            return -1;
        int numQuestionsCorrect = 0;
        for (Question question : questions) {
            int questionStatus = question.getStatus(context);
            numQuestionsCorrect += questionStatus == 2 ? 1 : 0;
        }
        return numQuestionsCorrect;
    }

    /**
     * An empty or null list returns false, as isCompleted does.
     */
    public boolean areQuestionsDownloaded(Context context) {
        if (questions == null || questions.size() == 0)
            return false;
        for (Question question : questions)
            if (!question.isDownloaded(context))
                return false;
        return true;
    }

    public boolean hasQuestions() {
        return questions != null && questions.size() > 0;
    }

    @Override
    public Concept getHeader() {
        return header;
    }

    @Override
    public void setHeader(Concept header) {
        this.header = header;
    }

    @Override
    public ViewHolder createViewHolder(final View view, final FlexibleAdapter<IFlexible> adapter) {
        return new ViewHolder(view, adapter);

    }

    @Override
    public void bindViewHolder(final FlexibleAdapter adapter, final ViewHolder holder, final int position, List payloads) {
        // Assumes the row's context is an Activity, because later code needs findViewById and
        // TopicActivity.
        final Activity activity = (Activity) holder.itemView.getContext();
        // Registers this holder as the progress listener for moduleId, so that a download already
        // in progress reports to whichever holder now shows this atom.
        VideoDownloadManager.updateListener(activity, moduleId, holder);
        // Must run before any progress callback, because onProgress writes to the atom stored
        // here.
        holder.setAtom(this);
        holder.donutProgress.setProgress(downloadProgress);
        VideoDownloadManager.updateListener(activity, moduleId, holder);
        // Chooses progress and button visibility from the AsyncTask.Status of this atom's download
        // task.
        switch (VideoDownloadManager.getDownloadStatus(this)) {
            case RUNNING:
                holder.donutProgress.setVisibility(View.VISIBLE);
                holder.downloadButton.setVisibility(View.INVISIBLE);
                VideoDownloadManager.updateListener(activity, moduleId, holder);
                break;
            case PENDING:
                isPending = true;
                holder.donutProgress.setVisibility(View.GONE);
                holder.downloadButton.setVisibility(View.VISIBLE);
                break;
            // A finished or absent task hides the progress ring and clears the pending flag.
            case FINISHED:
                holder.donutProgress.setVisibility(View.GONE);
                holder.downloadButton.setVisibility((DataStore.isOnlineMode() || isSavedOnDevice(activity)) ? View.VISIBLE : View.GONE);
                holder.downloadButton.setVisibility(View.VISIBLE);
                isPending = false;
                break;
            default:
        }
        // A row counts as selected when it is the first of the adapter's selected positions.
        // Selected rows get white connector lines on a blue background.
        if (adapter.getSelectedItemCount()>0 && adapter.getSelectedPositions().get(0).equals(position)) {

            holder.bottomLine.setBackgroundColor(activity.getResources().getColor(R.color.white));
            holder.topLine.setBackgroundColor(activity.getResources().getColor(R.color.white));
            holder.itemView.setBackgroundColor(activity.getResources().getColor(R.color.dark_sky_blue));
        } else {
            holder.bottomLine.setBackgroundColor(activity.getResources().getColor(R.color.disabled_gray));
            holder.topLine.setBackgroundColor(activity.getResources().getColor(R.color.disabled_gray));
            holder.itemView.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
        }
        // The last row in a section hides its bottom connector and separator.
        if (lastItem) {
            holder.bottomLine.setVisibility(View.GONE);
            holder.separator.setVisibility(View.GONE);
        } else {
            holder.bottomLine.setVisibility(View.VISIBLE);
            holder.separator.setVisibility(View.VISIBLE);
        }

        // Starts with the watched icon. The branches below replace it when the row is selected or
        // the atom is not complete.
        int drawableResource = R.drawable.graphic_watched_atomlist;
        // The branch is chosen by the question list, not by type.
        if (questions != null && questions.size() > 0) { //atom is questions
            holder.titleTextView.setText(activity.getString(R.string.questions));
            holder.timeTextView.setVisibility(View.GONE);
            holder.questionsTextView.setVisibility(View.VISIBLE);
            // Once at least one question is complete, the text also includes the correct count.
            // For example, 3 complete out of 10 with 2 correct passes (3, 10, 2).
            if (getNumQuestionsComplete(holder.itemView.getContext()) > 0) {
                holder.questionsTextView.setText(activity.getResources().getString(R.string.questions_completed_correct,
                        getNumQuestionsComplete(holder.itemView.getContext()), questions.size(), getNumQuestionsCorrect(holder.itemView.getContext())));
            } else {
                holder.questionsTextView.setText(activity.getResources().getString(R.string.questions_completed,
                        getNumQuestionsComplete(holder.itemView.getContext()), questions.size()));
            }
            if (adapter.getSelectedItemCount() > 0 && adapter.getSelectedPositions().get(0).equals(position)) {
                holder.questionsTextView.setTextColor(activity.getResources().getColor(R.color.white));
            } else {
                holder.questionsTextView.setTextColor(activity.getResources().getColor(R.color.darker_gray));
            }

            // Starts from the stored flag. Any question that is not on the device turns it off.
            boolean allQuestionsDownloaded = this.isAllQuestionTextDownloaded;
            for (Question question : this.questions) {
                if (!question.isDownloaded(activity))
                    allQuestionsDownloaded = false;
            }

            if (adapter.getSelectedItemCount() > 0 && adapter.getSelectedPositions().get(0).equals(position)) {
                drawableResource = R.drawable.graphic_playing_question_atomlist;
            } else if (!isCompleted(holder.itemView.getContext())) {
                // An incomplete questions atom shows the unanswered icon when it can be used
                // online or offline, and the offline icon otherwise.
                drawableResource = DataStore.isOnlineMode() || allQuestionsDownloaded ? R.drawable.graphic_unanswerd_question_atomlist : R.drawable.graphic_offline_question_atomlist;
            }

            // While any question text is missing, the download button stays visible. Offline, a
            // tap shows a snackbar; online, a tap triggers the row's own click handling.
            if (!allQuestionsDownloaded) {
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!DataStore.isOnlineMode()) {
                            Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), activity.getString(R.string.error_no_response_from_server), Snackbar.LENGTH_LONG);
                            snackbar.setAction(activity.getString(R.string.retry), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Retry clicks the same button again, so online mode is
                                    // checked afresh.
                                    holder.downloadButton.callOnClick();
                                }
                            });
                            snackbar.setActionTextColor(activity.getResources().getColor(R.color.dark_sky_blue));
                            snackbar.show();
                        } else { //on internet
                            holder.itemView.callOnClick();
                        }
                    }
                });
            } else {
                holder.downloadButton.setVisibility(View.GONE);
            }
        } else { //atom is video


            holder.titleTextView.setText(getName());
            holder.timeTextView.setVisibility(View.VISIBLE);
            holder.questionsTextView.setVisibility(View.GONE);
            holder.timeTextView.setText(MiscUtils.secondsToTimeString(getDuration()));
            // The button icon reflects the current state: delete when saved, wait when pending,
            // download otherwise.
            if (isSavedOnDevice(activity)) {
                holder.downloadButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.graphic_delete_atomlist));
            } else if (isPending)
                holder.downloadButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.graphic_wait_atomlist));
            else
                holder.downloadButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.graphic_download_atomlist));
            if (adapter.getSelectedItemCount() > 0 && adapter.getSelectedPositions().get(0).equals(position)) {
                drawableResource = R.drawable.graphic_playing_atomlist;
            } else if (!isCompleted(holder.itemView.getContext())) {
                // The offline icon appears only when the app is offline and the video is not on
                // the device.
                drawableResource = !(DataStore.isOnlineMode() || isSavedOnDevice(activity)) ? R.drawable.graphic_offline_atomlist : R.drawable.graphic_notwatched_atomlist;
            }

            // The tap action follows the same order as the icon choice above, so the icon always
            // matches what a tap will do.
            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isSavedOnDevice(activity)) {

                        new AlertDialog.Builder(activity)
                                .setMessage("Are you sure you want to delete "+name+"?")

                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        removeDownloadedVideo(activity);
                                        // Refreshes both this row and its section header row after
                                        // the file is deleted.
                                        adapter.notifyItemChanged(adapter.getGlobalPositionOf(Atom.this));
                                        adapter.notifyItemChanged(adapter.getGlobalPositionOf(Atom.this.header));
                                    }
                                })

                                .setNegativeButton(R.string.cancel, null)
                                .create()
                                .show();

                    } else if (isPending) { //cancel download
                        cancelDownload(activity);
                        adapter.notifyDataSetChanged();
                    } else {
                        // Shows the progress ring at once, before the download task reports any
                        // progress.
                        holder.onStart();
                        setDownloadProgress(0);
                        startDownload(activity);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            // Tapping the progress ring cancels the running download and refreshes the header row.
            holder.donutProgress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelDownload(activity);
                    adapter.notifyItemChanged(adapter.getGlobalPositionOf(Atom.this.header));
                }
            });
        }
        // Applied after both branches, so it uses whichever icon they chose.
        holder.playButton.setImageDrawable(activity.getResources().getDrawable(drawableResource));

    }

    @Override
    public boolean filter(String constraint) {
        // The name is lowercased and trimmed, but the constraint is used as given, so a caller
        // must pass lowercase text for a case-insensitive match. A null name never matches.
        return getName() != null && getName().toLowerCase().trim().contains(constraint);
    }

    @Override
    public String toString() {
        return "Atom[" + getName() + "]";
    }

    @Override
    public boolean equals(Object inObject) {
        // Atoms with equal ids are equal whatever their other fields hold. hashCode uses the same
        // id, so the two stay consistent.
        return inObject instanceof Atom && id.equals(((Atom) inObject).getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_atom;
    }

    public void startDownload(Activity activity) {
        // Needs a logged-in user name and a video source URL. Without one of them, the snackbar
        // below is shown.
        if (!(DataStore.getUser() == null || DataStore.getUser().getUserName() == null || video == null || video.getSource() == null || video.getSource().getUrl() == null)) {
            // Only a TopicActivity can start downloads. In any other activity this branch does
            // nothing.
            if(activity instanceof TopicActivity) {
                TopicActivity topicActivity = (TopicActivity) activity;
                // If the activity cannot start the download now, the download is queued to run
                // when the connection returns.
                if (!topicActivity.startDownload(moduleId, video.getSource().getUrl())) {
                    topicActivity.queueDownloadForReconnect(moduleId, video.getSource().getUrl());
                }
                setDownloadProgress(0);
            }

        } else {
            Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.content), "No internet connection available", Snackbar.LENGTH_LONG);
            snackbar.setAction("Retry", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry calls startDownload again, which re-runs all of the checks.
                    startDownload(activity);
                }
            });
            snackbar.setActionTextColor(activity.getResources().getColor(R.color.dark_sky_blue));
            snackbar.show();
        }

    }

    public void removeDownloadedVideo(Activity activity) {
        // The file is found by user name and moduleId, so DataStore.getUser() must not be null
        // here.
        FileUtils.deleteVideo(activity, DataStore.getUser().getUserName(), moduleId);
        setDownloadProgress(0);
    }

    public void cancelDownload(Activity activity) {
        // The local file is deleted only when the manager reports that it cancelled a download.
        if (VideoDownloadManager.cancelDownload(moduleId))
            removeDownloadedVideo(activity);
    }

    public static final Creator<Atom> CREATOR = new Creator<Atom>() {
        @Override
        public Atom createFromParcel(Parcel in) {
            return new Atom(in);
        }

        @Override
        public Atom[] newArray(int size) {
            return new Atom[size];
        }
    };


    /**
     * Holds the row's views and acts as the VideoDownloadManager progress listener for the atom
     * that was bound last.
     */
    public static class ViewHolder extends ExpandableViewHolder implements VideoDownloadManager.ProgressListener {
        private TextView titleTextView;
        public TextView timeTextView, questionsTextView;
        private View topLine, bottomLine, separator;
        public ImageView playButton, downloadButton;
        private DonutProgress donutProgress;
        /**
         * The atom set during bindViewHolder. onProgress writes into it.
         */
        private Atom atom;

        public void setAtom(Atom atom) {
            this.atom = atom;
        }

        public Atom getAtom() {
            return atom;
        }

        @Override
        public void toDelete() {
        }

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);

            titleTextView = view.findViewById(R.id.textview_title);
            timeTextView = view.findViewById(R.id.textview_time);
            questionsTextView = view.findViewById(R.id.textview_questions_completed);
            playButton = view.findViewById(R.id.imagebutton_play);
            downloadButton = view.findViewById(R.id.imagebutton_download);
            donutProgress = view.findViewById(R.id.donut_progress);
            bottomLine = view.findViewById(R.id.view_bottom_line_connector);
            topLine = view.findViewById(R.id.view_top_line_connector);
            separator = view.findViewById(R.id.separator);
        }


        @Override
        public void scrollAnimators(List<Animator> animators, int position, boolean isForward) {
            // Selected rows slide in from the right and other rows from the left.
            if (mAdapter.isSelected(position)) {
                AnimatorHelper.slideInFromRightAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.5f);
            } else {
                AnimatorHelper.slideInFromLeftAnimator(animators, itemView, mAdapter.getRecyclerView(), 0.5f);
            }
        }

        @Override
        public float getActivationElevation() {
            return 5f;
        }

        @Override
        public void onStart() {
            // The task is starting
            Log.d(TAG, "holder onStart");
            // Shows the ring at zero and hides the download button while the task runs.
            donutProgress.setVisibility(View.VISIBLE);
            donutProgress.setProgress(0);
            downloadButton.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onProgress(int progress) {
            // The task is in progress
            donutProgress.setProgress(progress);
            // Storing the progress on the atom lets a rebind restore the ring.
            atom.setDownloadProgress(progress);
        }

        @Override
        public void onFinish() {
            // The task is finished
            Log.d(TAG, "holder onFinish");
            donutProgress.setVisibility(View.GONE);
            donutProgress.setProgress(0);
            downloadButton.setVisibility(View.VISIBLE);
            // Refreshes the row and, when the item has a header, the header row. It then sets the
            // button icon to delete or download depending on whether the file is now saved.
            mAdapter.notifyItemChanged(getFlexibleAdapterPosition());
            if (mAdapter.getItem(getFlexibleAdapterPosition()) != null && ((ISectionable) mAdapter.getItem(getFlexibleAdapterPosition())).getHeader() != null) {
                mAdapter.notifyItemChanged(mAdapter.getGlobalPositionOf(((ISectionable) mAdapter.getItem(getFlexibleAdapterPosition())).getHeader()));
                if (((Atom) mAdapter.getItem(getAdapterPosition())).isSavedOnDevice(itemView.getContext())) {

                    downloadButton.setImageDrawable(itemView.getContext().getResources().getDrawable(R.drawable.graphic_delete_atomlist));
                } else {
                    downloadButton.setImageDrawable(itemView.getContext().getResources().getDrawable(R.drawable.graphic_download_atomlist));
                }
            }

        }
    }

    //region types
    public enum AtomType {
        /**
         * The ordinals of these constants are what goes into the Parcel.
         */
        VIDEO,
        QUESTION
    }
    //endregion


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeString(shortName);
        dest.writeString(moduleId);
        // Writes -1 for a null type, matching the check in the Parcel constructor.
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(status);
        // The question list is written as a typed list and read back with Question.CREATOR.
        dest.writeTypedList(questions);
        dest.writeByte((byte) (isAllQuestionTextDownloaded ? 1 : 0));
    }
}
