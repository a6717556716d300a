/*
 * Hosts a topic's screens in one fragment container, starting with the topic fragment and, when
 * resuming, stacking a reading on top of it. The topic id and color come from the launching intent
 * or, after recreation, from saved state, and the color tints the action bar and status bar. Back
 * and up navigation first give a showing ReadingFragment the chance to consume the event, then pop
 * the fragment back stack, and only then close the activity.
 */
package com.rennelia.cfa.android.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.rennelia.cfa.android.R;
import com.rennelia.cfa.android.fragment.TopicFragment;
import com.rennelia.cfa.android.fragment.reading.ReadingFragment;
import com.rennelia.cfa.android.model.Reading;
import com.rennelia.cfa.android.utils.VideoDownloadManager;
import com.google.gson.Gson;

public class TopicActivity extends AppCompatActivity {

    public static final String KEY_TOPIC_ID = "KEY_TOPIC_ID";
    private static final String KEY_TOPIC_COLOR = "KEY_TOPIC_COLOR";
    public static final String KEY_RESUME = "KEY_RESUME";
    public static final String KEY_READING = "KEY_READING";
    public static final String KEY_STUDY_SESSION_ID = "KEY_STUDY_SESSION_ID";

    final static private String TAG = TopicActivity.class.getSimpleName();

    private String topicId;
    /**
     * -1 marks that no color was supplied, in which case setColor is skipped.
     */
    private int topicColor = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic);

        Log.d(TAG,"onCreate");

        // On recreation only the fields are restored; the fragment manager brings back its own
        // fragments, so no transaction is repeated here.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_TOPIC_ID)) {
            topicId = savedInstanceState.getString(KEY_TOPIC_ID);
            topicColor = savedInstanceState.getInt(KEY_TOPIC_COLOR,-1);
        }
        else {
            if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(KEY_TOPIC_ID)) {

                topicId = getIntent().getStringExtra(KEY_TOPIC_ID);
                topicColor = getIntent().getIntExtra(KEY_TOPIC_COLOR,-1);

                // Placed without a back stack entry so the topic fragment is the bottom screen of
                // this activity.
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, TopicFragment.newInstance(topicId,topicColor)).commit();

                //If the user presses brings up our app from background during a reading
                //We like to resume where we left off
                if (getIntent().getBooleanExtra(KEY_RESUME,false)) {

                    Reading reading = getIntent().getParcelableExtra(KEY_READING);
                    String studySessionId = getIntent().getStringExtra(KEY_STUDY_SESSION_ID);

                    // The resumed reading is also saved as JSON in private preferences under
                    // KEY_READING, written synchronously by commit.
                    SharedPreferences sharedPreferences = this.getSharedPreferences("",Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    editor.putString(KEY_READING,new Gson().toJson(reading));
                    editor.commit();

                    //==== So this is fairly hackish, but we need all the dynamic screens correctly
                    // layered in the stack, when a user clicks the back button
                    // we go through a specific course and topic and reading

                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, ReadingFragment.newInstance(true,topicId,topicColor,reading,studySessionId)).addToBackStack(null).commit();
                }
            }
        }

        if (topicColor != -1)
            setColor(topicColor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId())
        {
            // Up in the action bar goes through onBackPressed so it follows the same reading and
            // back stack handling.
            case android.R.id.home:
                onBackPressed();
                return true;

            default: return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Swaps in the given fragment and records the transaction, so back restores the previous one.
     */
    public void addFragmentToBackStack (Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_placeholder);
        // A ReadingFragment returning true from its own onBackPressed has consumed the event;
        // otherwise one fragment is popped, or the activity closes when the stack is empty.
        if (!(fragment instanceof ReadingFragment && ((ReadingFragment) fragment).onBackPressed())) {
            if (fragmentManager.getBackStackEntryCount() > 0)
                fragmentManager.popBackStack();
            else
                super.onBackPressed();
        }
    }

    public void setColor(int color) {
        if(getSupportActionBar() != null)
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
        // Status bar coloring needs API 21; translucent status is cleared and system bar
        // backgrounds enabled so that setStatusBarColor takes effect.
        if(Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_TOPIC_ID, topicId);
        outState.putInt(KEY_TOPIC_COLOR, topicColor);
    }

    /**
     * Hands the download to VideoDownloadManager and returns true whatever its outcome.
     */
    public boolean startDownload(String moduleId, String url) {
        VideoDownloadManager.downloadVideo(this, moduleId, url);
        return true;
    }

    public void queueDownloadForReconnect(String moduleId, String url) {
    }

}
