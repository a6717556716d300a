/*
 * Models a practice question parsed by Gson, whose question and tip text arrive as HTML. init
 * pulls the first image URL out of each HTML fragment, keeps the tip text without its images and
 * asks QuestionDownloadManager to fetch any images. isDownloaded, isImageAvailable and
 * getImagePath then check for the files that FileUtils names for each image type. getStatus reads
 * the current status from AtomUpdater by the question's id, and Parcelable lets the object travel
 * between components.
 */
package com.rennelia.cfa.android.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.rennelia.cfa.android.utils.AtomUpdater;
import com.rennelia.cfa.android.utils.FileUtils;
import com.rennelia.cfa.android.utils.QuestionDownloadManager;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class Question implements Parcelable {


	private static final String TAG =Question.class.getSimpleName();

	public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>() {
		@Override
		public Question createFromParcel(Parcel source) {
			return new Question(source);
		}

		@Override
		public Question[] newArray(int size) {
			return new Question[size];
		}
	};
	@SerializedName("description")
	private String description;

	@SerializedName("short_name")
	private String shortName;
	@SerializedName("module_id")
	private String moduleId;
	@SerializedName("correct_choices")
	private List<String> correctChoices = null;
	/**
	 * Filled from the image key, but init overwrites it when the question HTML holds an element
	 * with a src attribute.
	 */
	@SerializedName("image")
	private String questionImageUrl;
	@SerializedName("tip")
	private String tipHtml;
	@SerializedName("id")
	private String id;
	@SerializedName("locked")
	private String locked;
	@SerializedName("name")
	private String name;
	@SerializedName("question")
	private String question;
	@SerializedName("choices")
	private List<Choice> choices = null;
	@SerializedName("type")
	private String type;


	/**
	 * These three have no SerializedName key; the tip fields are derived by init and status is
	 * cached by getStatus.
	 */
	@Expose
	private String tipImageUrl;
	@Expose
	private String tipText;
	@Expose
	private int status;


	public Question() {
	}

	/**
	 * Checks only that the file for the given image type exists, without looking at whether that
	 * image has a URL.
	 */
	public boolean isImageAvailable(Context context, QuestionDownloadManager.QuestionImageDownloadTask.Type type) {
		return FileUtils.getQuestionImageFile(context, this, type).exists();
	}

	/**
	 * Returns false only when an image URL is non-empty and its file is missing, so a question
	 * without images counts as downloaded.
	 */
	public boolean isDownloaded(Context context) {

		if (getQuestionImageUrl() != null && !getQuestionImageUrl().equals("") && !FileUtils.getQuestionImageFile(context, this, QuestionDownloadManager.QuestionImageDownloadTask.Type.QUESTION).exists()) {
			return false;
		}

		if (getTipImageUrl() != null && !getTipImageUrl().equals("") && !FileUtils.getQuestionImageFile(context, this, QuestionDownloadManager.QuestionImageDownloadTask.Type.TIP).exists()) {
			return false;
		}

		return true;
	}

	public String getImagePath(Context context, QuestionDownloadManager.QuestionImageDownloadTask.Type type) {
		if (FileUtils.getQuestionImageFile(context, this, type).exists()) {
			return FileUtils.getQuestionImageFile(context, this, type).getAbsolutePath();
		} else {
			return null;
		}
	}

	/**
	 * tipText is derived only here, and tipImageUrl is set here from tipHtml before any image
	 * download is requested.
	 */
	public void init(Context context) {

		if (this.tipHtml != null) {
			Document htmlDoc = Jsoup.parse(this.tipHtml);

			Elements tipSourceElements = Jsoup.parse(this.tipHtml).select("[src]");  //Image url
			if (tipSourceElements.size() > 0) {
				// abs:src resolves the URL against the document's base URI; with no base given,
				// jsoup returns an empty string for a relative src, which atLeastOneImageExists
				// then treats as no image.
				this.tipImageUrl = tipSourceElements.first().attr("abs:src");
			}
			// Images are removed only from htmlDoc, the first parse, and its full serialized
			// document becomes tipText.
			htmlDoc.select("img").remove();
			this.tipText = htmlDoc.toString();
		}

		if (this.question != null) {
			// Without any src element, the question image keeps the URL that came with the JSON.
			Elements questionSourceElements = Jsoup.parse(this.question).select("[src]"); //Image url
			if (questionSourceElements.size() > 0) {
				this.questionImageUrl = questionSourceElements.first().attr("abs:src");
			}
		}


		if(atLeastOneImageExists()) {
			//if there are any images, download them
			QuestionDownloadManager.downloadQuestionImages(context, this);
		}
	}

	public String getImageUrl(QuestionDownloadManager.QuestionImageDownloadTask.Type type) {
		switch (type) {
			case QUESTION:
				return this.questionImageUrl;
			case TIP:
				return this.tipImageUrl;
		}

		// Reached for any type other than QUESTION and TIP.
		return null;
	}

	public boolean atLeastOneImageExists() {
		return (questionImageUrl != null && !questionImageUrl.equals("")) || (tipImageUrl != null && !tipImageUrl.equals(""));
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getModuleId() {
		return this.moduleId;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	public List<String> getCorrectChoices() {
		return correctChoices;
	}

	public void setCorrectChoices(List<String> correctChoices) {
		this.correctChoices = correctChoices;
	}

	public String getQuestionImageUrl() {
		return questionImageUrl;
	}

	public void setQuestionImageUrl(String questionImageUrl) {
		this.questionImageUrl = questionImageUrl;
	}

	public String getTipHtml() {
		return tipHtml;
	}

	public void setTipHtml(String tipHtml) {
		this.tipHtml = tipHtml;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLocked() {
		return locked;
	}

	public void setLocked(String locked) {
		this.locked = locked;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public List<Choice> getChoices() {
		return choices;
	}

	public void setChoices(List<Choice> choices) {
		this.choices = choices;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTipImageUrl() {
		return tipImageUrl;
	}

	public void setTipImageUrl(String tipImageUrl) {
		this.tipImageUrl = tipImageUrl;
	}

	public String getTipText() {
		return tipText;
	}

	public void setTipText(String tipText) {
		this.tipText = tipText;
	}

	/**
	 * A stored record for this id overrides the cached status and is written back to the field;
	 * without one, the last cached value is returned, which is 0 by default.
	 */
	public int getStatus(Context context) {
		AtomUpdater.AtomDetails atomDet = AtomUpdater.getAtom(context, getId());
		if(atomDet != null) {
			status = atomDet.status;
		}
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor's read order field for field, since
		// the parcel carries no names.
		dest.writeString(this.description);
		dest.writeString(this.shortName);
		dest.writeString(this.moduleId);
		dest.writeStringList(this.correctChoices);
		dest.writeString(this.questionImageUrl);
		dest.writeString(this.tipHtml);
		dest.writeString(this.id);
		dest.writeString(this.locked);
		dest.writeString(this.name);
		dest.writeString(this.question);
		dest.writeTypedList(this.choices);
		dest.writeString(this.type);
		dest.writeString(this.tipImageUrl);
		dest.writeString(this.tipText);
		dest.writeInt(this.status);
	}

	protected Question(Parcel in) {
		this.description = in.readString();
		this.shortName = in.readString();
		this.moduleId = in.readString();
		this.correctChoices = in.createStringArrayList();
		this.questionImageUrl = in.readString();
		this.tipHtml = in.readString();
		this.id = in.readString();
		this.locked = in.readString();
		this.name = in.readString();
		this.question = in.readString();
		this.choices = in.createTypedArrayList(Choice.CREATOR);
		this.type = in.readString();
		this.tipImageUrl = in.readString();
		this.tipText = in.readString();
		this.status = in.readInt();
	}

	@Override
	public int hashCode() {
		// The hash uses only moduleId, so a question parsed without module_id throws
		// NullPointerException here.
		return moduleId.hashCode();
	}
}
