package com.rennelia.cfa.android.model.adapter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.rennelia.cfa.android.R;
import com.rennelia.cfa.android.activity.TopicActivity;
import com.rennelia.cfa.android.model.Reading;
import com.rennelia.cfa.android.model.Topic;
import com.rennelia.cfa.android.utils.DataStore;
import com.rennelia.cfa.android.utils.PrefsUtils;

import java.util.List;

/**
 * Lists topics with a resume shortcut, a lock state, a downloaded-videos count and connector lines
 * that stop at the ends of the list.
 */
public class TopicAdapter extends RecyclerView.Adapter<TopicAdapter.ViewHolder> {
    private static final String TAG = TopicAdapter.class.getSimpleName();
    private List<Topic> mDataset;
    private AppCompatActivity activity;

    // Provide a suitable constructor (depends on the kind of dataset)
    public TopicAdapter(AppCompatActivity activity, List<Topic> myDataset) {
        this.activity = activity;
        mDataset = myDataset;
    }

    @Override
    public TopicAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_topic, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // Declared final because the click listeners below capture it.
        final Topic topic = mDataset.get(position);

        holder.titleTextView.setText(topic.getName());
        holder.codeTextView.setText(topic.getShortName());
        holder.videosDownloadedTextView.setText(activity.getResources().getString(R.string.num_videos_downloaded, topic.getNumVideosSavedOnDevice(activity)));

        holder.videosDownloadedLayout.setVisibility(View.VISIBLE);

        holder.bottomLineConnector.setVisibility(View.VISIBLE);
        holder.separator.setVisibility(View.VISIBLE);
        holder.topLineConnector.setVisibility(View.VISIBLE);

        // Connectors were reset to visible just above. The first row hides its top line and the
        // last row its bottom line and separator; a list with one topic hides all three.
        if(position==0){
            holder.topLineConnector.setVisibility(View.INVISIBLE);
        }
        if(position == mDataset.size()-1){

            holder.bottomLineConnector.setVisibility(View.INVISIBLE);
            holder.separator.setVisibility(View.INVISIBLE);
        }

        /**
         * hide lock image and opacity overlay
         */
        holder.lockImageView.setVisibility(View.GONE);
        // Lock and overlay start hidden here; the lock check below sets them again.
        holder.transparentOverlay.setVisibility(View.GONE);


        /**
         * check and display saved reading status on topic
         */
        SharedPreferences sharedPreferences = PrefsUtils.getSharedPreferences(activity);
        // The key is built per user and topic, username and topic id joined by "_", so "anna" and
        // "t1" give "anna_t1". Each user keeps a separate resume point per topic.
        // Without a user there is no resume point; the lock check below locks the topic.
        String nextReading = DataStore.getUser() == null ? null : sharedPreferences.getString(activity.getString(R.string.pref_next_reading_id, DataStore.getUser().getUserName()+"_"+topic.getId()), null);
        if(nextReading!=null){
            holder.layoutResume.setVisibility(View.VISIBLE);
            holder.layoutResume.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Both ids are read again at click time, so resume uses whatever is stored
                    // when the user taps, not what was stored at bind.
                    String studySessionId = PrefsUtils.getSharedPreferences(activity).getString(activity.getString(R.string.pref_next_study_session_id, DataStore.getUser().getUserName()+"_"+topic.getId()), null);
                    String readingId = PrefsUtils.getSharedPreferences(activity).getString(activity.getString(R.string.pref_next_reading_id, DataStore.getUser().getUserName()+"_"+topic.getId()), null);

                    Reading reading = DataStore.getCourse().findReadingById(topic.getId(), studySessionId, readingId);

                    // TopicActivity is started only when both ids are stored. Resume passes the
                    // study session, the reading and KEY_RESUME along with the topic id.
                    if(studySessionId!=null && readingId!=null){
                        Intent intent = new Intent(activity, TopicActivity.class);
                        intent.putExtra("KEY_TOPIC_ID", topic.getId());
                        intent.putExtra("KEY_STUDY_SESSION_ID", studySessionId);
                        intent.putExtra("KEY_READING", reading);
                        intent.putExtra("KEY_RESUME", true);
                        activity.startActivity(intent);
                    }
                }
            });
        }else{
            holder.layoutResume.setVisibility(View.GONE);
        }

        /**
         * check and display lock on demo topic if needed
         */
        if(DataStore.getUser()==null || (DataStore.getUser().isDemo() && mDataset.get(position).getDemoTopic().equals("no")) || mDataset.get(position).isLocked().equals("yes")){

            //hide resume button
            holder.layoutResume.setVisibility(View.GONE);

            //show lock and lock overlay
            holder.lockImageView.setVisibility(View.VISIBLE);
            // A topic is locked when there is no user, when a demo user opens a topic not marked
            // as a demo topic, or when the topic is locked as "yes". A locked topic also hides its
            // resume button, even if a next reading is stored.
            holder.transparentOverlay.setVisibility(View.VISIBLE);
        }else{

            //hide lock and lock overlay
            holder.lockImageView.setVisibility(View.GONE);
            holder.transparentOverlay.setVisibility(View.GONE);
        }

        /**
         * set code color
         */
        holder.codeImageView.setColorFilter(topic.getColor());

        /**
         * set click listener
         */
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain tap passes only the topic id. The resume button is the path that adds
                // the session and reading.
                Intent intent = new Intent(activity, TopicActivity.class);
                intent.putExtra("KEY_TOPIC_ID", topic.getId());
                activity.startActivity(intent);
            }
        });
    }


    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View rootView;

        public TextView titleTextView;
        public TextView codeTextView;
        public TextView videosDownloadedTextView;
        public ImageView codeImageView;

        public View separator;
        public View topLineConnector;
        public View bottomLineConnector;
        public View layoutResume;

        public ImageView lockImageView;
        public View transparentOverlay;
        public View videosDownloadedLayout;


        public ViewHolder(View v) {
            super(v);
            rootView = v;
            titleTextView = v.findViewById(R.id.textview_title);
            codeTextView = v.findViewById(R.id.textview_code);
            videosDownloadedTextView = v.findViewById(R.id.textview_num_videos_downloaded);

            codeImageView = v.findViewById(R.id.image_code);
            separator = v.findViewById(R.id.separator);

            topLineConnector = v.findViewById(R.id.view_top_line_connector);
            bottomLineConnector = v.findViewById(R.id.view_bottom_line_connector);

            layoutResume = v.findViewById(R.id.layout_resume);

            lockImageView = v.findViewById(R.id.imageview_lock);
            transparentOverlay = v.findViewById(R.id.view_overlay);

            videosDownloadedLayout = v.findViewById(R.id.layout_videos_available);
        }
    }

}
