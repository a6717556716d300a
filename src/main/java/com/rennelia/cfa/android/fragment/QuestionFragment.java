/*
 * Presents a single multiple-choice question and grades the answer. newInstance packs the
 * question, its position and the content ids into arguments; onCreate passes them to setData and
 * restores the selected index, the answer-shown flag and the result from saved state. onCreateView
 * loads the question HTML and optional image and builds one lettered row per choice, and posted
 * tasks reapply a restored selection or answer panel. Tapping a row selects only that row; submit
 * grades the choice, writes the status to the host activity and the question, shows the answer
 * panel and turns the button into a next-question button, then reports the result to the server,
 * falling back to the offline connector. The host must be QuestionsActivity, because the code
 * casts getActivity to it.
 */
package com.rennelia.cfa.android.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rennelia.cfa.android.R;
import com.rennelia.cfa.android.activity.QuestionsActivity;
import com.rennelia.cfa.android.model.Choice;
import com.rennelia.cfa.android.model.Question;
import com.rennelia.cfa.android.server.interfaces.ServerDelegate;
import com.rennelia.cfa.android.utils.DataStore;
import com.rennelia.cfa.android.utils.FileUtils;
import com.rennelia.cfa.android.utils.QuestionDownloadManager;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;

public class QuestionFragment extends Fragment {
    private static final String TAG = QuestionFragment.class.getSimpleName();

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    public static final String ARG_QUESTION_NUMBER = "ARG_QUESTION_NUMBER";
    public static final String ARG_NUMBER_OF_QUESTIONS = "ARG_NUMBER_OF_QUESTIONS";
    public static final String ARG_QUESTION = "ARG_QUESTION";
    public static final String ARG_TOPIC_ID = "ARG_TOPIC_ID";
    public static final String ARG_STUDY_SESSION_ID = "ARG_STUDY_SESSION_ID";
    public static final String ARG_READING_ID = "ARG_READING_ID";
    public static final String ARG_CONCEPT_ID = "ARG_CONCEPT_ID";

    /**
     * Saved-state keys that let a recreated fragment restore the chosen row and the revealed
     * answer panel.
     */
    private static final String KEY_ANSWER_SELECTED = "KEY_ANSWER_SELECTED";
    private static final String KEY_ANSWER_INFORMATION_SHOWN = "KEY_ANSWER_INFORMATION_SHOWN";
    private static final String KEY_ANSWER_CORRECT = "KEY_ANSWER_CORRECT";

    private int questionNumber;
    private int numQuestions;

    /**
     * Holds one button per choice, in choice order, so an index here is also an index into
     * question.getChoices() and into the children of layoutAnswers.
     */
    private List<RadioButton> radioButtons = new ArrayList<>();
    private ViewGroup layoutAnswers;
    private ViewGroup layoutAnswerInformation;
    private Button submitButton;

    private Question question;
    private String topicId;
    private String studySessionId;
    private String readingId;
    private String conceptId;
    /**
     * Becomes false once the answer panel is shown, which freezes the selection.
     */
    private boolean buttonsClickable = true;
    /**
     * Comes only from saved state; -1 means no row was chosen.
     */
    private int selectedAnswer = -1;
    private boolean answerInformationShown = false;
    private boolean correct = false;

    /**
     * The label for the next row; addAnswer advances it after each row.
     */
    private char currentCharacter = 'A';

    SpannableStringBuilder htmlSpannable = null;


    public static QuestionFragment newInstance(int questionNumber, int numQuestions, Question question,
                                               String topicId, String studySessionId, String readingId, String conceptId) {
        QuestionFragment fragment = new QuestionFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_QUESTION_NUMBER, questionNumber);
        args.putInt(ARG_NUMBER_OF_QUESTIONS, numQuestions);
        args.putParcelable(ARG_QUESTION, question);
        args.putString(ARG_TOPIC_ID, topicId);
        args.putString(ARG_STUDY_SESSION_ID, studySessionId);
        args.putString(ARG_READING_ID, readingId);
        args.putString(ARG_CONCEPT_ID, conceptId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle args = getArguments();
        if (args != null) {
            // A missing integer argument reads as 0 and a missing string or parcelable as null.
            setData(args.getInt(ARG_QUESTION_NUMBER), args.getInt(ARG_NUMBER_OF_QUESTIONS), args.getParcelable(ARG_QUESTION),
                    args.getString(ARG_TOPIC_ID), args.getString(ARG_STUDY_SESSION_ID), args.getString(ARG_READING_ID), args.getString(ARG_CONCEPT_ID));
        }
        if (bundle != null) {
            selectedAnswer = bundle.getInt(KEY_ANSWER_SELECTED, -1);
            answerInformationShown = bundle.getBoolean(KEY_ANSWER_INFORMATION_SHOWN, false);
            correct = bundle.getBoolean(KEY_ANSWER_CORRECT, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selection is saved from the live radio buttons, and the shown flag from the panel's
        // current visibility, rather than from the fields.
        outState.putInt(KEY_ANSWER_SELECTED, getSelectedAnswer());
        outState.putBoolean(KEY_ANSWER_INFORMATION_SHOWN, (layoutAnswerInformation.getVisibility() == View.VISIBLE));
        outState.putBoolean(KEY_ANSWER_CORRECT, isCorrect());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.fragment_question, container, false);

        layoutAnswers = layout.findViewById(R.id.layout_answers);
        layoutAnswerInformation = layout.findViewById(R.id.layout_answer_information);
        submitButton = layout.findViewById(R.id.button_submit);

        setupAnswers(layout);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        // With no question, the question text and image are left empty.
        if (question != null) {
            TextView textviewQuestionId = layout.findViewById(R.id.textview_question_id);
            WebView webviewQuestion = layout.findViewById(R.id.textview_question);
            webviewQuestion.setBackgroundColor(Color.TRANSPARENT);
            textviewQuestionId.setText(getResources().getString(R.string.question_id, question.getModuleId()));
            // Text from the first "<img" tag onward is cut off, because the image is shown
            // separately below. For example, "What is X?<img ...>" loads as "What is X?". A tag at
            // position 0 is not greater than 0, so in that case the whole text is loaded.
            if (question.getQuestion().indexOf("<img") > 0) {
                String questionTrimmed = question.getQuestion().substring(0, question.getQuestion().indexOf("<img"));
                webviewQuestion.loadData(questionTrimmed, "text/html; charset=UTF-8;", null);
            } else {
                webviewQuestion.loadData(question.getQuestion(), "text/html; charset=UTF-8;", null);
            }


            // The image block appears only when a stored image for the question is available, and
            // its expand control asks the host activity to show it full size.
            if (question.isImageAvailable(getActivity(), QuestionDownloadManager.QuestionImageDownloadTask.Type.QUESTION)) {
                View questionImageLayout = layout.findViewById(R.id.layout_question_image_expand);
                questionImageLayout.setVisibility(View.VISIBLE);
                ((ImageView) questionImageLayout.findViewById(R.id.imageview)).setImageDrawable(FileUtils.loadImageFromStorage(getActivity(), question, QuestionDownloadManager.QuestionImageDownloadTask.Type.QUESTION));
                questionImageLayout.findViewById(R.id.layout_expand).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((QuestionsActivity) getActivity()).showExpandedImage(question, QuestionDownloadManager.QuestionImageDownloadTask.Type.QUESTION);
                    }
                });
            }
        }

        return layout;
    }

    private void setupAnswers(final View layout) {
        // A view made again for this same fragment starts from an empty list and from letter A.
        radioButtons.clear();
        currentCharacter = 'A';
        if (question != null) {
            // Jsoup drops the HTML from each choice and keeps only its text. Rows are added in
            // choice order, which keeps row indexes aligned with choice indexes.
            for (Choice choice : question.getChoices()) {
                addAnswer(Jsoup.parse(choice.getText()).text());
            }
        }

        if (selectedAnswer != -1) {
            // Posted so it runs after the current pass, including any view state restoration, and
            // so has the last word on which button is checked. selectedAnswer must be a valid
            // index into radioButtons, or get() throws.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    for (RadioButton radioButton : radioButtons) {
                        radioButton.setChecked(false);
                    }
                    radioButtons.get(selectedAnswer).setChecked(true);
                    submitButton.setEnabled(true);
                }
            });
        }

        // Rebuilds the after-submit state: it shows the panel, relabels the button and points it
        // at the next question. It does not send anything to the server again.
        if (answerInformationShown) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    showAnswerInformation(layout, correct);
                    // With questionNumber 3 and numQuestions 5 the button reads "next question";
                    // once questionNumber reaches numQuestions it reads "return to reading".
                    if (questionNumber < numQuestions) {
                        submitButton.setText(getResources().getString(R.string.next_question));
                    } else {
                        submitButton.setText(getResources().getString(R.string.return_to_reading));
                    }
                    submitButton.setEnabled(true);
                    submitButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((QuestionsActivity) getActivity()).nextQuestion();
                        }
                    });
                }
            });
        }
    }

    private void addAnswer(String answer) {
        // The row is inflated against layoutAnswers for its layout params but not attached to it;
        // addView attaches it below.
        View answerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_question_answer, layoutAnswers, false);
        ((TextView) answerView.findViewById(R.id.textview_answer_id)).setText(Character.toString(currentCharacter++));
        ((TextView) answerView.findViewById(R.id.textview_answer)).setText(answer);
        RadioButton button = answerView.findViewById(R.id.button_answer_select);
        radioButtons.add(button);

        // The listener sits on the whole row, so a tap anywhere on it selects that choice.
        answerView.setOnClickListener(answerClickListener);
        layoutAnswers.addView(answerView);
    }


    /**
     * Enforces a single selection by hand: it unchecks every other button and checks the one in
     * the tapped row, which also enables submit.
     */
    View.OnClickListener answerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RadioButton button = v.findViewById(R.id.button_answer_select);

            // Once the answer panel is shown, taps are ignored and the selection stays as it is.
            if (buttonsClickable) {
                for (RadioButton otherButton : radioButtons) {
                    if (!otherButton.equals(button)) {
                        otherButton.setChecked(false);
                    }
                }
                button.setChecked(true);
                submitButton.setEnabled(true);
            }
        }
    };

    private void submit() {
        // Status 2 means correct and 3 incorrect; with nothing selected isCorrect returns false,
        // so the status is 3.
        int status = isCorrect() ? 2 : 3;

        ((QuestionsActivity) getActivity()).getCurrentQuestionReference().setStatus(status);
        question.setStatus(status);

        ((QuestionsActivity) getActivity()).refreshIndicator();
        showAnswerInformation(getView(), isCorrect());
        // The 150 ms delay gives the newly visible panel time to be laid out, so getY is
        // meaningful for the scroll; if the view is gone by then, nothing happens.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                View view = getView();
                if(view != null) {
                    ((ScrollView) view.findViewById(R.id.scrollview)).smoothScrollTo(0, (int) layoutAnswerInformation.getY());
                }
            }
        }, 150);
        if (questionNumber < numQuestions) {
            submitButton.setText(getResources().getString(R.string.next_question));
        } else {
            submitButton.setText(getResources().getString(R.string.return_to_reading));
        }
        // Replaces the submit listener, so the next tap moves on instead of grading again.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((QuestionsActivity) getActivity()).nextQuestion();
            }
        });

        // Sends the result as a "question" update for this question under the course, topic,
        // session, reading and concept ids. On failure the same update goes to the offline
        // connector, with this delegate passed along.
        DataStore.getServerConnector().updateAtom(getActivity(), DataStore.getUser().getCourseId(), topicId, studySessionId, readingId, conceptId, question.getId(), status, "question", new ServerDelegate<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i(TAG, result + " successfully submitted");
            }

            @Override
            public void onFailure(String error) {
                Log.e(TAG, error);
                DataStore.getOfflineServerConnector().updateAtom(getActivity(), DataStore.getUser().getCourseId(), topicId, studySessionId, readingId, conceptId, question.getId(), status, "question", this, false);
            }
        }, false);
    }

    /**
     * Compares the id of the chosen choice with the correct ids. With choices c1, c2 and c3,
     * correct ids [c2] and the second row checked, index 1 maps to c2 and the result is true.
     */
    private boolean isCorrect() {
        int selectedAnswer = getSelectedAnswer();
        if (selectedAnswer == -1) {
            return false;
        }

        String selectedAnswerId = question.getChoices().get(selectedAnswer).getId();

        for (String correctAnswerId : question.getCorrectChoices()) {
            if (selectedAnswerId.equals(correctAnswerId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the index of the first checked button, or -1 if none is checked.
     */
    private int getSelectedAnswer() {
        for (int i = 0; i < radioButtons.size(); i++) {
            if (radioButtons.get(i).isChecked()) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Besides revealing the panel, this locks the selection by clearing buttonsClickable.
     */
    private void showAnswerInformation(View layout, boolean correct) {
        layoutAnswerInformation.setVisibility(View.VISIBLE);
        highlightAnswers();
        buttonsClickable = false;

        ImageView imageviewIndicator = layout.findViewById(R.id.imageview_indicator);
        TextView textviewIndicator = layout.findViewById(R.id.textview_indicator);
        if (correct) {
            imageviewIndicator.setImageDrawable(getResources().getDrawable(R.drawable.graphic_correct_correctmessage));
            textviewIndicator.setText(R.string.correct);
            textviewIndicator.setTextColor(getActivity().getResources().getColor(R.color.green_correct));
        } else {
            imageviewIndicator.setImageDrawable(getResources().getDrawable(R.drawable.graphic_incorrect_incorrectmessage));
            textviewIndicator.setText(R.string.incorrect);
            textviewIndicator.setTextColor(getActivity().getResources().getColor(R.color.yellow_incorrect));
        }

        WebView webviewBody = layout.findViewById(R.id.textview_body);
        webviewBody.setBackgroundColor(Color.TRANSPARENT);

        // The tip image block is shown only when its image file exists in storage.
        if (FileUtils.getQuestionImageFile(getActivity(), question, QuestionDownloadManager.QuestionImageDownloadTask.Type.TIP).exists()) {
            View questionImageLayout = layout.findViewById(R.id.layout_tip_image_expand);
            questionImageLayout.setVisibility(View.VISIBLE);
            ((ImageView) questionImageLayout.findViewById(R.id.imageview)).setImageDrawable(FileUtils.loadImageFromStorage(getActivity(), question, QuestionDownloadManager.QuestionImageDownloadTask.Type.TIP));
            questionImageLayout.findViewById(R.id.layout_expand).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((QuestionsActivity) getActivity()).showExpandedImage(question, QuestionDownloadManager.QuestionImageDownloadTask.Type.TIP);
                }
            });
        }

        // A tip that is only whitespace is loaded and then hidden again by the length check below.
        if(question.getTipText() != null && !("").equals(question.getTipText()) ) {
            webviewBody.setVisibility(View.VISIBLE);
            webviewBody.loadData(question.getTipText().trim(), "text/html; charset=UTF-8;", null);
            if(question.getTipText().trim().length() == 0){
                webviewBody.setVisibility(View.GONE);
            }
        }
    }


    private void highlightAnswers() {
        // The chosen row is painted in the incorrect colour first, then the first correct row is
        // painted green. If the chosen row is correct, green ends up on it. For example, with
        // correct B and chosen C, C ends up yellow and B green.
        int highlightIndex = getSelectedAnswer();
        View rowToHighlight = layoutAnswers.getChildAt(highlightIndex);
        setHighlightColor(rowToHighlight, getResources().getColor(R.color.yellow_incorrect));
        highlightIndex = -1;
        // The loop stops at the first choice whose id is among the correct ids; if none matches,
        // the index ends on the last choice.
        for (Choice choice : question.getChoices()) {
            highlightIndex++;
            if (question.getCorrectChoices().contains(choice.getId())) {
                break;
            }
        }
        View correctRowToHighlight = layoutAnswers.getChildAt(highlightIndex);
        setHighlightColor(correctRowToHighlight, getResources().getColor(R.color.green_correct));
    }

    private void setHighlightColor(View view, int color) {
        View layoutQuestionAnswer = view.findViewById(R.id.layout_question_answer);
        View textviewAnswerId = view.findViewById(R.id.textview_answer_id);

        // Alpha 128 is about half opacity on the row background, keeping the same red, green and
        // blue values.
        int halfAlphaColor = Color.argb(128, Color.red(color), Color.green(color), Color.blue(color));
        layoutQuestionAnswer.setBackground(new ColorDrawable(halfAlphaColor));

        float[] hsv = new float[3];
        Color.colorToHSV(halfAlphaColor, hsv);
        hsv[2] *= 0.9f; // make it a bit darker for the textview_answer_id view
        color = Color.HSVToColor(hsv);

        // The darkened colour is applied at the same alpha 128, since the HSV round trip above
        // does not carry the alpha.
        textviewAnswerId.setBackground(new ColorDrawable(Color.argb(128, Color.red(color), Color.green(color), Color.blue(color))));
    }

    /**
     * The only place the question, counts and ids are assigned; onCreate calls it with the
     * arguments that newInstance set. Until this is called, onCreateView leaves the question views
     * empty and no choices are added.
     */
    public void setData(int questionNumber, int numQuestions, Question question,
                        String topicId, String studySessionId, String readingId, String conceptId) {
        this.question = question;
        this.questionNumber = questionNumber;
        this.numQuestions = numQuestions;
        this.topicId = topicId;
        this.studySessionId = studySessionId;
        this.readingId = readingId;
        this.conceptId = conceptId;
    }
}
