/*
 * Shows schedule events as a vertical timeline in a RecyclerView. onCreateViewHolder inflates
 * item_schedule, and the ViewHolder looks up its views once. onBindViewHolder then sets the title,
 * rebuilds the sub-item rows from the event's content items, picks the icon and tint by event
 * type, and hides the connector line at each end of the list. The activity supplies the inflater
 * and resources for sub-rows, drawables and colors. The list is held by reference, so its size at
 * bind time decides which row is last.
 */
package com.rennelia.cfa.android.model.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.rennelia.cfa.android.R;
import com.rennelia.cfa.android.model.Event;
import com.rennelia.cfa.android.model.EventType;
import com.rennelia.cfa.android.utils.DateUtils;

import java.util.List;

public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ViewHolder> {
    private static final String TAG = ScheduleAdapter.class.getSimpleName();
    /**
     * The same list object passed to the constructor; positions index into it and getItemCount
     * returns its size.
     */
    private List<Event> mDataset;
    /**
     * Source of the layout inflater and resources used while binding sub-rows, icons and tints.
     */
    private AppCompatActivity activity;

    // Provide a suitable constructor (depends on the kind of dataset)
    public ScheduleAdapter(AppCompatActivity activity, List<Event> myDataset) {
        this.activity = activity;
        mDataset = myDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ScheduleAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_schedule, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Position comes from the layout manager within 0..getItemCount()-1, so it indexes the
        // list directly.
        Event event = mDataset.get(position);

        /**
         * set title
         */
        if(event.getType()== EventType.CLASSROOM)
            holder.titleTextView.setText("Classroom Event");
        else
            holder.titleTextView.setText(event.getName());

        /**
         * set sub items
         */
        holder.subItemsContainer.removeAllViews();
        // The container was emptied just before this because a recycled holder still carries the
        // previous event's rows; each content item then adds one new row, so an event with three
        // items shows exactly three.
        for(Event.ContentItem contentItem : event.getContentItems()){
            // DATE_RANGE items get a row with start and end dates; every other content type gets
            // an icon-and-text row.
            if (contentItem.getType() == Event.ContentItem.ContentType.DATE_RANGE) {

                // Inflated with no parent, so the row takes the container's default layout params
                // when it is added.
                View contentView = activity.getLayoutInflater().inflate(R.layout.layout_schedule_date_range, null);
                TextView textViewStartDate = contentView.findViewById(R.id.textview_start_date);
                TextView textViewEndDate = contentView.findViewById(R.id.textview_end_date);

                // Both ends pass through the same DateUtils formatter, so start and end read in
                // one format.
                String startDate = DateUtils.getddMMYYYY(contentItem.getStartDate());
                String endDate = DateUtils.getddMMYYYY(contentItem.getEndDate());

                textViewStartDate.setText(startDate);
                textViewEndDate.setText(endDate);

                // addView throws if the child already has a parent; a view just inflated with a
                // null root has none, so the row is added.
                if (contentView.getParent() == null)
                    holder.subItemsContainer.addView(contentView);

            } else {
                View contentView = activity.getLayoutInflater().inflate(R.layout.layout_subitem_schedule, null);
                ImageView imageView = contentView.findViewById(R.id.imageview);
                TextView textView = contentView.findViewById(R.id.textview);

                // The icon comes from the content item's drawable resource id, and the text from
                // its getText.
                imageView.setImageDrawable(activity.getResources().getDrawable(contentItem.getImageRes()));
                textView.setText(contentItem.getText());

                if(contentView.getParent()==null)
                    holder.subItemsContainer.addView(contentView);
            }
        }

        /**
         * set event image
         */
        holder.codeTextView.setText("");
        // The code text was cleared just above, so only TOPIC rows show a short name and a
        // recycled holder drops the code it showed for an earlier topic.
        switch(event.getType()){
            case CLASSROOM:
            // CLASSROOM falls through to WEBINAR: both get the classroom icon, and both the icon
            // and the separator are tinted white.
            case WEBINAR:
                //webinar and classroom have same icon
                holder.imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_classroom_schedule));
                holder.imageView.setColorFilter(activity.getResources().getColor(android.R.color.white));
                holder.separator.setColorFilter(activity.getResources().getColor(android.R.color.white));
                break;

            case TOPIC:
                // A topic shows a circle tinted with the event's own color, the separator uses the
                // same color, and the code text gets the event's short name.
                holder.imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.circle));
                holder.imageView.setColorFilter(event.getColor());

                holder.separator.setColorFilter(event.getColor());

                holder.codeTextView.setText(event.getShortName());
                break;

            default:
                break;
        }

        /**
         * set vertical connector lines visibility
         */
        holder.topLine.setVisibility(View.VISIBLE);
        // Both lines are reset to visible first, then the ends are hidden: with five events,
        // position 0 hides its top line and position 4 its bottom line, and a single event hides
        // both. INVISIBLE keeps the space each line takes.
        holder.bottomLine.setVisibility(View.VISIBLE);
        if(position==0){
            holder.topLine.setVisibility(View.INVISIBLE);
        }
        if(position==mDataset.size()-1){
            holder.bottomLine.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public int getItemCount() {
        return mDataset.size();
    }


    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView titleTextView;
        LinearLayout subItemsContainer;
        ImageView imageView;
        ImageView separator;
        ImageView topLine;
        ImageView bottomLine;
        TextView codeTextView;

        /**
         * Views are looked up once, when the row is inflated, so each bind only sets values on the
         * cached fields.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            titleTextView = itemView.findViewById(R.id.textview_title);
            codeTextView = itemView.findViewById(R.id.textview_code);
            subItemsContainer = itemView.findViewById(R.id.layout_subitems_schedule);
            imageView = itemView.findViewById(R.id.imageview_schedule);
            separator = itemView.findViewById(R.id.separator);
            topLine = itemView.findViewById(R.id.imageview_top_line_connector);
            bottomLine = itemView.findViewById(R.id.imageview_bottom_line_connector);
        }


    }
}
