/*
 * Pages through a set of questions stored as JSON in shared preferences, one QuestionFragment per
 * page. The screen has its own previous and next buttons, a numbered label, and an indicator for
 * questions with a result. onCreate parses the list and reads the topic, session, reading and
 * concept ids from the intent, which are handed to each fragment; it closes at once when no list
 * is stored. Navigation paths end by refreshing the label and calling refreshIndicator, which
 * reads the current question's status and hides the buttons at either end. Opening lands on the
 * first question whose status is below 2.
 */
package com.rennelia.cfa.android.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.rennelia.cfa.android.R;
import com.rennelia.cfa.android.fragment.QuestionFragment;
import com.rennelia.cfa.android.model.Question;
import com.rennelia.cfa.android.utils.QuestionDownloadManager;
import com.rennelia.cfa.android.utils.TouchImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class QuestionsActivity extends AppCompatActivity {

    private static final String TAG = QuestionsActivity.class.getSimpleName();

    /**
     * KEY_QUESTIONS names a shared preferences entry, not an intent extra; the other keys are
     * intent extras.
     */
    public static final String KEY_TOPIC_ID = "KEY_TOPIC_ID";
    public static final String KEY_QUESTIONS = "KEY_QUESTIONS";
    public static final String KEY_CONCEPT_TITLE = "KEY_CONCEPT_TITLE";
    public static final String KEY_STUDY_SESSION_ID = "KEY_STUDY_SESSION_ID";
    public static final String KEY_READING_ID = "KEY_READING_ID";
    public static final String KEY_CONCEPT_ID = "KEY_CONCEPT_ID";

    private String topicId;
    private String readingId;
    private String studySessionId;
    private String conceptId;

    private String conceptTitle;

    private QuestionsPagerAdapter mPagerAdapter;

    private ViewPager mViewPager;

    private View layoutHeader;
    private View nextButton, prevButton;
    private TextView textViewQuestionNumber;
    private ImageView imageViewIndicator;
    private Dialog imageDialog;

    private List<Question> questions;
    /**
     * Static and shared across instances. Here it is only read, through
     * getCurrentQuestionReference, indexed by pager position like questions.
     */
    public static List<Question> currentQuestionSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questions);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.question_bank));
        }

        if (getIntent() != null) {
            // The question list comes from shared preferences rather than the intent; an empty or
            // missing entry leaves questions null.
            String questionsJSON = getSharedPreferences("", MODE_PRIVATE).getString(KEY_QUESTIONS, "");

            if (!TextUtils.isEmpty(questionsJSON)) {
                // The TypeToken carries the generic element type so Gson builds Question objects
                // rather than plain maps.
                questions = new Gson().fromJson(questionsJSON, new TypeToken<ArrayList<Question>>(){}.getType());
            }

            conceptTitle = getIntent().getStringExtra(KEY_CONCEPT_TITLE);
            topicId = getIntent().getStringExtra(KEY_TOPIC_ID);
            studySessionId = getIntent().getStringExtra(KEY_STUDY_SESSION_ID);
            readingId = getIntent().getStringExtra(KEY_READING_ID);
            conceptId = getIntent().getStringExtra(KEY_CONCEPT_ID);
        }

        // Without stored questions there is nothing to show, so the screen closes.
        if (questions == null) {
            finish();
            return;
        }

        layoutHeader = findViewById(R.id.layout_header);
        setupLayoutHeader(layoutHeader);

        textViewQuestionNumber = findViewById(R.id.textview_question_number);
        prevButton = findViewById(R.id.button_prev);
        nextButton = findViewById(R.id.button_next);

        mViewPager = findViewById(R.id.view_pager);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The label uses one-based numbering: position 0 of 12 pages is passed as 1 and
                // 12.
                textViewQuestionNumber.setText(getString(R.string.question_number, mViewPager.getCurrentItem() + 1, mPagerAdapter.getCount()));
                refreshIndicator();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The adapter reads questions and the ids, so it is created only after they are set and
        // the null check has passed.
        mPagerAdapter = new QuestionsPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);

        textViewQuestionNumber.setText(getString(R.string.question_number, mViewPager.getCurrentItem()+1, mPagerAdapter.getCount()));

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This guard keeps the button from reaching nextQuestion's finish branch, so it
                // only advances.
                if (mViewPager.getCurrentItem() < mPagerAdapter.getCount()-1) {
                    nextQuestion();
                }
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousQuestion();
            }
        });

        imageViewIndicator = findViewById(R.id.imageview_indicator);
        refreshIndicator();

        // Opens at the first question whose status is below 2, one refreshIndicator shows no mark
        // for. With statuses 2, 3, 0 it opens the third page; if all are 2 or higher it stays on
        // the first.
        for (int i = 0; i < questions.size(); i++) {
            if (questions.get(i).getStatus(this) < 2) {
                mViewPager.setCurrentItem(i);
                textViewQuestionNumber.setText(getString(R.string.question_number, mViewPager.getCurrentItem() + 1, mPagerAdapter.getCount()));
                refreshIndicator();
                break;
            }
        }
    }

    /**
     * Fills the header with the questions graphic and the concept title, and hides its download
     * button.
     */
    private void setupLayoutHeader(View layoutHeader) {
        ((ImageView) layoutHeader.findViewById(R.id.image)).setImageDrawable(getResources().getDrawable(R.drawable.graphic_questions));
        ((TextView) layoutHeader.findViewById(R.id.textview_title)).setText(conceptTitle);
        layoutHeader.findViewById(R.id.imagebutton_download).setVisibility(View.GONE);
    }

    /**
     * Advances with animation, or closes the screen when already on the last page.
     */
    public void nextQuestion() {
        if (mViewPager.getCurrentItem() < mPagerAdapter.getCount()-1) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
            textViewQuestionNumber.setText(getString(R.string.question_number, mViewPager.getCurrentItem() + 1, mPagerAdapter.getCount()));
            refreshIndicator();
        } else {
            // just exit
            finish();
        }
    }

    public void previousQuestion() {
        if (mViewPager.getCurrentItem() > 0) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
            textViewQuestionNumber.setText(getString(R.string.question_number, mViewPager.getCurrentItem() + 1, mPagerAdapter.getCount()));
            refreshIndicator();
        }
    }

    /**
     * Reads the parsed list at the pager position.
     */
    public Question getCurrentQuestion() {
        return questions.get(mViewPager.getCurrentItem());
    }

    /**
     * Reads the static list at the same position, so it relies on currentQuestionSet having the
     * pages' order.
     */
    public Question getCurrentQuestionReference() {
        return currentQuestionSet.get(mViewPager.getCurrentItem());
    }

    @Override
    public void onBackPressed() {
        // Back closes the full-screen image first and clears the reference, so the next back press
        // leaves the screen.
        if (imageDialog != null && imageDialog.isShowing()) {
            Log.d(TAG, "onBackPressed: - popup is showing");
            imageDialog.dismiss();
            imageDialog = null;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The dialog is kept so onBackPressed can dismiss it.
     */
    public void showExpandedImage(Question question, QuestionDownloadManager.QuestionImageDownloadTask.Type type) {
        imageDialog = TouchImageView.showImageAsFullScreenDialog(this, question, type);
        imageDialog.show();
    }

    public void refreshIndicator() {
        // Status 2 shows the correct graphic, any higher status the incorrect one, and 1 or less
        // hides the indicator.
        int status = getCurrentQuestion().getStatus(this);

        if (status > 1) {
            imageViewIndicator.setVisibility(View.VISIBLE);
            imageViewIndicator.setImageDrawable(getResources().getDrawable(status == 2 ? R.drawable.graphic_correct_questionheader : R.drawable.graphic_incorrect_questionheader));
        } else {
            imageViewIndicator.setVisibility(View.GONE);
        }

        // Both buttons are reset to visible first so one hidden on an edge page reappears
        // elsewhere; with a single question both end invisible.
        prevButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);

        if (mViewPager.getCurrentItem() == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        }

        if (mViewPager.getCurrentItem() == mPagerAdapter.getCount()-1) {
            nextButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A state adapter destroys pages far from the current one and rebuilds them through getItem,
     * so fragments are looked up by recorded tag instead of being held.
     */
    private class QuestionsPagerAdapter extends FragmentStatePagerAdapter {

        private FragmentManager mFragmentManager;
        private SparseArray<String> mFragmentTags;

        public QuestionsPagerAdapter(FragmentManager fm) {
            super(fm);
            this.mFragmentManager = fm;
            this.mFragmentTags = new SparseArray<>();
        }

        @Override
        public Fragment getItem(int position) {
            // Passes a one-based number and the total, so position 4 of 10 becomes question 5 of
            // 10, plus the ids read in onCreate.
            return QuestionFragment.newInstance(position+1, getCount(), questions.get(position), topicId, studySessionId, readingId, conceptId);
        }

        @Override
        public int getCount() {
            return questions.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Records the tag of each fragment the superclass creates or restores, keyed by
            // position, for getFragment.
            Object instantiatedItem = super.instantiateItem(container, position);

            if(instantiatedItem instanceof Fragment){
                Fragment fragment = (Fragment) instantiatedItem;
                String tag = fragment.getTag();
                mFragmentTags.put(position, tag);
            }

            return instantiatedItem;
        }

        /**
         * Returns null when no tag was recorded for the position, otherwise whatever the fragment
         * manager holds under that tag.
         */
        public Fragment getFragment(int position){
            String tag = mFragmentTags.get(position);
            if(tag == null) {
                return null;
            }
            return mFragmentManager.findFragmentByTag(tag);
        }
    }
}
