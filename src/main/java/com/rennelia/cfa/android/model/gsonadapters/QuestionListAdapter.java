/*
 * Reads a nested course structure and returns one flat list of Question objects. The reader
 * descends from the top object through the "bands" array, each band's "concepts" array and each
 * concept's "additional_questions" array, building a Question from each entry; every other key at
 * each level is skipped whole. Questions from each concept are gathered in a per-concept list and
 * appended to the result once that concept ends, so the list keeps document order. Field order
 * within each object does not matter.
 */
package com.rennelia.cfa.android.model.gsonadapters;

import android.content.Context;

import com.rennelia.cfa.android.model.Choice;
import com.rennelia.cfa.android.model.Question;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class QuestionListAdapter extends TypeAdapter<List<Question>> {

    private final static String TAG = QuestionListAdapter.class.getSimpleName();

    /**
     * Held as a WeakReference, so this adapter does not by itself keep the Context from being
     * garbage collected.
     */
    private WeakReference<Context> context;

    public QuestionListAdapter(Context context) {
        this.context = new WeakReference<>(context);
    }

    @Override
    public void write(JsonWriter out, List<Question> value) throws IOException {

    }

    @Override
    public List<Question> read(JsonReader in) throws IOException {
        // The list is created up front, so input with no "bands" key, or with empty arrays, yields
        // an empty list rather than null.
        List<Question> questions = new ArrayList<>();
        String name;
        // The top level must be a JSON object; an array or other token there makes beginObject
        // throw an IllegalStateException.
        in.beginObject();
        while (in.hasNext()) {
            name = in.nextName();
            switch (name) {
                // Each nesting level pairs a begin call with its end call after its loop, so a
                // mis-nested structure throws from the reader and no partial list is returned.
                case "bands":
                    in.beginArray();
                    while (in.hasNext()) {
                        // band object
                        in.beginObject();
                        while (in.hasNext()) {
                            switch (in.nextName()) {
                                // Only "concepts" is read inside a band; other band keys, whatever
                                // their type, are skipped whole with skipValue.
                                case "concepts":
                                    in.beginArray();
                                    while (in.hasNext()) {
                                        in.beginObject();
                                        // A fresh list per concept collects that concept's
                                        // questions before they are added to the shared result.
                                        List<Question> newQuestions = new ArrayList<>();
                                        while (in.hasNext()) {
                                            switch (in.nextName()) {
                                                case "id":
                                                    // The concept id is read only to move the stream
                                                    // past it; it is not stored.
                                                    in.nextString();
                                                    break;
                                                case "additional_questions":
                                                    in.beginArray();
                                                    while (in.hasNext()) {
                                                        // A new Question is built for each array element, so
                                                        // fields never carry over from one question to the
                                                        // next.
                                                        Question question = new Question();
                                                        in.beginObject();
                                                        while (in.hasNext()) {
                                                            // Reuses the outer name variable; the outer switch
                                                            // has already chosen its case, so overwriting it
                                                            // here does not affect which branch runs.
                                                            name = in.nextName();
                                                            // Null-valued question fields are skipped and keep
                                                            // the Question's initial values; this check covers
                                                            // only this level, not entries inside "choices" or
                                                            // "correct_choices".
                                                            if (in.peek() == JsonToken.NULL) {
                                                                in.skipValue();
                                                                continue;
                                                            }
                                                            switch(name) {
                                                                case "id":
                                                                    // The question id is stored as text; nextString
                                                                    // returns a numeric JSON id as its digits, so 17
                                                                    // becomes "17".
                                                                    question.setId(in.nextString());
                                                                    break;
                                                                case "name":
                                                                    question.setName(in.nextString());
                                                                    break;
                                                                case "short_name":
                                                                    question.setShortName(in.nextString());
                                                                    break;
                                                                case "locked":
                                                                    question.setLocked(in.nextString());
                                                                    break;
                                                                case "module_id":
                                                                    question.setModuleId(in.nextString());
                                                                    break;
                                                                case "description":
                                                                    question.setDescription(in.nextString());
                                                                    break;
                                                                case "question":
                                                                    question.setQuestion(in.nextString());
                                                                    break;
                                                                case "image":
                                                                    in.nextString().equals("");
                                                                    break;
                                                                case "tip":
                                                                    // Jsoup wraps the fragment in a full html/head/body
                                                                    // document, so tipText holds that whole serialized
                                                                    // document with every img element removed, while
                                                                    // tipHtml keeps the original string. For example a
                                                                    // tip "<p>See</p><img src=x>" gives a tipText whose
                                                                    // body holds only the paragraph.
                                                                    String tipText = in.nextString();
                                                                    Document tipDocument = Jsoup.parse(tipText);
                                                                    Jsoup.parse(tipText).select("[src]").size();
                                                                    Elements imgs = tipDocument.select("img");
                                                                    // remove() detaches the matched img elements from
                                                                    // tipDocument itself, which is why the document's
                                                                    // string form afterwards lacks them.
                                                                    imgs.remove();
                                                                    question.setTipHtml(tipText);
                                                                    question.setTipText(tipDocument.toString());
                                                                    break;
                                                                case "correct_choices":
                                                                    // Correct choices are kept as plain strings in array
                                                                    // order; they are not checked against the ids in
                                                                    // "choices".
                                                                    List<String> correctChoiceList = new ArrayList<>();
                                                                    in.beginArray();
                                                                    while (in.hasNext()) {
                                                                        correctChoiceList.add(in.nextString());
                                                                    }
                                                                    question.setCorrectChoices(correctChoiceList);
                                                                    in.endArray();
                                                                    break;
                                                                case "choices":
                                                                    List<Choice> choiceList = new ArrayList<>();
                                                                    in.beginArray();
                                                                    while (in.hasNext()) {
                                                                        // Each choice object contributes only its
                                                                        // "choice_id" and "choice" text; other keys are
                                                                        // skipped, and a missing key leaves that Choice
                                                                        // field at its initial value.
                                                                        Choice choice = new Choice();
                                                                        // Each choice must be an object; a plain string
                                                                        // element in "choices" makes beginObject throw.
                                                                        in.beginObject();
                                                                        while (in.hasNext()) {
                                                                            switch (in.nextName()) {
                                                                                case "choice_id":
                                                                                    choice.setId(in.nextString());
                                                                                    break;
                                                                                case "choice":
                                                                                    choice.setText(in.nextString());
                                                                                    break;
                                                                                default:
                                                                                    in.skipValue();
                                                                                    break;
                                                                            }
                                                                        }
                                                                        in.endObject();
                                                                        choiceList.add(choice);
                                                                    }
                                                                    // The Question gets its choice list only after the
                                                                    // whole array is read, so an empty array sets an
                                                                    // empty list.
                                                                    question.setChoices(choiceList);
                                                                    in.endArray();
                                                                    break;
                                                                default:
                                                                    in.skipValue();
                                                                    break;
                                                            }
                                                        }
                                                        in.endObject();
                                                        // A question is added even if none of its known keys
                                                        // appeared, so an empty object still yields a
                                                        // Question.
                                                        newQuestions.add(question);
                                                    }
                                                    in.endArray();
                                                    break;
                                                default:
                                                    in.skipValue();
                                                    break;
                                            }
                                        }
                                        in.endObject();
                                        for (Question newQuestion : newQuestions) {

                                        }
                                        // addAll appends in order, so questions from earlier
                                        // concepts and bands come first.
                                        questions.addAll(newQuestions);
                                    }
                                    in.endArray();
                                    break;
                                default:
                                    in.skipValue();
                                    break;
                            }
                        }
                        in.endObject();
                    }
                    in.endArray();
                    break;
                default:
                    in.skipValue();
                    break;
            }
        }
        // The loop above consumes every top-level key, so this endObject only confirms that the
        // top-level object closes here.
        in.endObject();
        return questions;
    }
}
