/*
 * Builds one section of a sectioned RecyclerView for a study session: a header row from
 * item_study_session and one item_reading row per reading. The header shows the session's name,
 * short name and downloaded-video count. Each item row binds a reading in one of two ways.
 * Unlocked, it shows texts, video counts, question progress and a click handler; locked, it shows
 * only the names under a lock overlay. A click on an unlocked reading stores that reading as JSON
 * in shared preferences and then pushes a ReadingFragment onto the activity's back stack.
 * setFirstSection must be called before the header binds, since the flag is read there.
 */
package com.rennelia.cfa.android.model.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennelia.cfa.android.R;
import com.rennelia.cfa.android.activity.TopicActivity;
import com.rennelia.cfa.android.fragment.reading.ReadingFragment;
import com.rennelia.cfa.android.model.Reading;
import com.rennelia.cfa.android.model.StudySession;
import com.google.gson.Gson;

import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

public class StudySessionSection extends StatelessSection {

    private static final String TAG = StudySessionSection.class.getSimpleName();
    /**
     * Used for resources, shared preferences and addFragmentToBackStack when a reading is opened.
     */
    private TopicActivity activity;
    /**
     * topicId and topicColor are not used for display here; they are passed unchanged to each
     * ReadingFragment opened from this section.
     */
    private String topicId;
    int topicColor;

    private StudySession studySession;
    /**
     * Read each time the header binds; only when true does the header hide its separator.
     */
    private boolean firstSection = false;

    public StudySessionSection(TopicActivity activity, String topicId, int topicColor, StudySession studySession) {
        // The first layout is the section header and the second is used for every reading row.
        super(R.layout.item_study_session, R.layout.item_reading);

        this.activity = activity;
        this.topicId = topicId;
        this.topicColor = topicColor;
        this.studySession = studySession;

    }

    public void setFirstSection(boolean firstSection) {
        this.firstSection = firstSection;
    }

    public void updateReading(){


    }

    @Override
    public int getContentItemsTotal() {
        // One row per reading, so a session with an empty reading list adds no reading rows.
        return studySession.getReadings().size();
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new ItemViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        // The position counts from this section's first reading, so it indexes the session's
        // reading list directly.
        final Reading reading = studySession.getReadings().get(position);

        // Locking is a string test: only "yes" locks, and any other value such as "no" takes the
        // unlocked branch.
        if(!reading.isLocked().equals("yes")){
            itemHolder.lockedImageView.setVisibility(View.INVISIBLE);
            itemHolder.lockedOverlayView.setVisibility(View.INVISIBLE);

            // restore views hidden when this holder showed a locked reading
            itemHolder.layoutExtrasView.setVisibility(View.VISIBLE);
            itemHolder.videoText.setVisibility(View.VISIBLE);
            itemHolder.progressBar.setVisibility(View.VISIBLE);

            itemHolder.titleTextView.setText(reading.getName());

            itemHolder.imageTextView.setText(reading.getShortName());

            // The watched count and the total are filled into num_videos_viewed, for example 3 and
            // 10. The watched count is read with the row's context and the downloaded count with
            // the activity.
            itemHolder.viewedTextView.setText(activity.getResources().getString(R.string.num_videos_viewed, reading.getNumWatchedVideos(itemHolder.itemView.getContext()), reading.getNumVideos()));

            itemHolder.downloadedTextView.setText(activity.getResources().getString(R.string.num_videos_downloaded, reading.getNumVideosSavedOnDevice(activity)));


            int numQuestionsCompleted = reading.getQuesCompleted();
            int totalQuestionsCount = reading.getTotalQuesCount();
            int numQuestionsCorrect = reading.getQuesCorrect();

            itemHolder.questionsNumTextView.setText(activity.getResources().getString(R.string.num_questions, totalQuestionsCount));
            itemHolder.questionsCorrectTextView.setText(activity.getResources().getString(R.string.questions_correct, numQuestionsCorrect));
            // Incorrect answers are derived as completed minus correct: 12 completed and 9 correct
            // gives 3.
            itemHolder.questionsIncorrectTextView.setText(activity.getResources().getString(R.string.questions_incorrect, (numQuestionsCompleted - numQuestionsCorrect)));

            // The max is set first because ProgressBar clamps progress to the current max, which
            // the holder starts at 0. With 20 questions, 12 completed and 9 correct, the primary
            // bar shows 9/20 and the secondary 12/20, so the gap between them stands for the
            // incorrect answers.
            itemHolder.progressBar.setMax(totalQuestionsCount);
            itemHolder.progressBar.setProgress(numQuestionsCorrect);
            itemHolder.progressBar.setSecondaryProgress(numQuestionsCompleted);

            // The last reading hides its bottom connector and separator; other rows set both
            // visible again, so a recycled holder does not keep them hidden.
            if(position == studySession.getReadings().size()-1){
                itemHolder.bottomLineConnector.setVisibility(View.INVISIBLE);
                itemHolder.separator.setVisibility(View.GONE);
            }else{
                itemHolder.bottomLineConnector.setVisibility(View.VISIBLE);
                itemHolder.separator.setVisibility(View.VISIBLE);
            }

            // The listener captures this bind's reading, so a rebind replaces it with a listener
            // for the new reading.
            itemHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    SharedPreferences sharedPrefs = activity.getSharedPreferences("", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    // commit writes synchronously, so the reading's Gson JSON is stored under
                    // KEY_READING before the fragment is created.
                    editor.putString("KEY_READING", new Gson().toJson(reading));
                    editor.commit();

                    // The fragment also gets the reading object itself, along with the topic id,
                    // color and this session's id.
                    activity.addFragmentToBackStack(ReadingFragment.newInstance(false, topicId, topicColor, reading, studySession.getId()));
                }
            });

        }else{
            // Locked rows show the lock and overlay and hide the extras, video text and progress
            // bar; only the names stay readable.
            itemHolder.lockedImageView.setVisibility(View.VISIBLE);
            itemHolder.lockedOverlayView.setVisibility(View.VISIBLE);

            itemHolder.imageTextView.setText(reading.getShortName());
            itemHolder.titleTextView.setText(reading.getName());

            itemHolder.layoutExtrasView.setVisibility(View.INVISIBLE);
            itemHolder.videoText.setVisibility(View.INVISIBLE);
            itemHolder.progressBar.setVisibility(View.INVISIBLE);
            // A locked row opens nothing, also when its holder last showed an unlocked reading.
            itemHolder.root.setOnClickListener(null);
        }

        // Every reading row, locked or not, tints its code image with reading_red.
        itemHolder.codeImageView.setColorFilter(activity.getResources().getColor(R.color.reading_red));
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

        headerHolder.titleTextView.setText(studySession.getName());
        headerHolder.imageTextView.setText(studySession.getShortName());
        // This count covers the whole session, where each item row counts one reading.
        headerHolder.downloadedTextView.setText(activity.getResources().getString(R.string.num_videos_downloaded, studySession.getNumVideosSavedOnDevice(activity)));

        headerHolder.codeImageView.setColorFilter(activity.getResources().getColor(R.color.dark_sky_blue));

        // There is no else branch: a header bound with the flag false leaves the separator's
        // visibility unchanged.
        if(firstSection){
            headerHolder.blueSeparator.setVisibility(View.GONE);
        }

    }



    /**
     * Caches the views of one reading row; root is the whole row and serves as its click target.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        private View root;

        private ImageView lockedImageView;
        private View lockedOverlayView;

        private View layoutExtrasView;
        private TextView videoText;

        private TextView titleTextView;
        private TextView imageTextView;

        private TextView viewedTextView;
        private TextView downloadedTextView;
        private TextView questionsCorrectTextView;
        private TextView questionsIncorrectTextView;
        private TextView questionsNumTextView;

        private ProgressBar progressBar;
        private ImageView codeImageView;

        private View separator;
        private View bottomLineConnector;

        public ItemViewHolder(View readingView) {
            super(readingView);
            root = readingView;

            lockedImageView = itemView.findViewById(R.id.imageview_lock);
            lockedOverlayView = itemView.findViewById(R.id.view_overlay);

            videoText = itemView.findViewById(R.id.videos_text);
            layoutExtrasView = itemView.findViewById(R.id.layout_extras);

            titleTextView = itemView.findViewById(R.id.textview_title);
            imageTextView = itemView.findViewById(R.id.textview_image);

            viewedTextView = itemView.findViewById(R.id.textview_num_videos_completed);
            downloadedTextView = itemView.findViewById(R.id.textview_num_videos_downloaded);

            questionsCorrectTextView = itemView.findViewById(R.id.textview_questions_correct);
            questionsIncorrectTextView = itemView.findViewById(R.id.textview_questions_incorrect);
            questionsNumTextView = itemView.findViewById(R.id.textview_questions_num);

            bottomLineConnector = itemView.findViewById(R.id.view_bottom_line_connector);
            separator = itemView.findViewById(R.id.separator);

            codeImageView = itemView.findViewById(R.id.image_code);

            progressBar = itemView.findViewById(R.id.progress_bar);

            // The bar starts empty with a max of 0 until a bind sets real values, max first.
            progressBar.setProgress(0);
            progressBar.setSecondaryProgress(0);
            progressBar.setMax(0);
        }
    }

    /**
     * Caches the header's views; its code circle comes from the id circle rather than image_code.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private View blueSeparator;
        private TextView titleTextView;
        private TextView imageTextView;
        private ImageView codeImageView;

        private TextView downloadedTextView;

        public HeaderViewHolder(View header) {
            super(header);

            titleTextView = itemView.findViewById(R.id.textview_title);
            imageTextView = itemView.findViewById(R.id.textview_image);

            downloadedTextView = itemView.findViewById(R.id.textview_num_videos_downloaded);

            blueSeparator = itemView.findViewById(R.id.separator);
            codeImageView = itemView.findViewById(R.id.circle);
        }

    }
}
