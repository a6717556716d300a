/*
 * Represents a concept parsed by Gson that is shown as a header row in a FlexibleAdapter list,
 * with its atoms below it, and lets the user fetch or delete the concept's videos from that row.
 * bindViewHolder picks the header's icon and click action from isSavedOnDevice, and the click
 * leads to startDownload or removeDownloadedVideos. Both of those walk the shared atoms list, ask
 * each Atom to download, cancel or delete, and notify the adapter so the header and atom rows
 * redraw. Parcelable lets the object travel between components.
 */
package com.rennelia.cfa.android.model;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rennelia.cfa.android.R;
import com.rennelia.cfa.android.utils.TintableImageView;
import com.rennelia.cfa.android.utils.VideoDownloadManager;
import com.google.gson.annotations.SerializedName;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractHeaderItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class Concept extends AbstractHeaderItem<Concept.HeaderViewHolder> implements IFlexible<Concept.HeaderViewHolder>, Parcelable {


	private static final String TAG = Concept.class.getSimpleName();

	public static final Creator<Concept> CREATOR = new Creator<Concept>() {
		@Override
		public Concept createFromParcel(Parcel in) {
			return new Concept(in);
		}

		@Override
		public Concept[] newArray(int size) {
			return new Concept[size];
		}
	};

	/**
	 * Keys match the JSON field names read by Gson; both lists stay null until the payload or a
	 * parcel supplies them.
	 */
	@SerializedName("learning_objective_id")
	private String learningObjectiveId;
	@SerializedName("locked")
	private boolean locked;
	@SerializedName("name")
	private String name;
	@SerializedName("short_name")
	private String shortName;
	@SerializedName("atoms")
	private List<Atom> atoms = null;
	@SerializedName("type")
	private String type;
	@SerializedName("id")
	private String id;
	@SerializedName("description")
	private String description;
	@SerializedName("additional_questions")
	private List<Question> questions = null;

	public Concept() {

	}

	public void setLearningObjectiveId(String learningObjectiveId) {
		this.learningObjectiveId = learningObjectiveId;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public void setAtoms(List<Atom> atoms) {
		this.atoms = atoms;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setQuestions(List<Question> questions) {
		this.questions = questions;
	}

	public String getLearningObjectiveId() {
		return learningObjectiveId;
	}

	public boolean isLocked() {
		return locked;
	}

	public String getName() {
		return name;
	}

	public String getShortName() {
		return shortName;
	}

	public List<Atom> getAtoms() {
		return atoms;
	}

	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public List<Question> getQuestions() {
		return questions;
	}

	/**
	 * Scans atoms in order and stops at the first atom that is a video already stored on the
	 * device or has a download running or queued; an empty list gives false and a null list throws
	 * NullPointerException.
	 */
	public boolean isSavedOnDevice(Context context) {
		for (Atom a : atoms) {
			if (a.getType() == Atom.AtomType.VIDEO && a.isSavedOnDevice(context)) {
				return true;
			}
			// a download that is still running or queued also counts as saved
			if (VideoDownloadManager.getDownloadStatus(a) == AsyncTask.Status.RUNNING
					|| VideoDownloadManager.getDownloadStatus(a) == AsyncTask.Status.PENDING) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Concept) {
			Concept concept = (Concept) o;
			// Equality and hash rest only on id, so two Concepts with the same id match even if
			// their other fields differ; a null id here throws NullPointerException.
			return this.id.equals(concept.getId());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return this.id.hashCode();
	}

	@Override
	public HeaderViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
		return new HeaderViewHolder(view, adapter);
	}

	@Override
	public void bindViewHolder(FlexibleAdapter adapter, HeaderViewHolder holder, int position, List payloads) {
		// The cast needs the row's context to be an Activity, since the dialog and downloads
		// started from the button use it.
		final Activity activity = (Activity) holder.itemView.getContext();
		holder.mTitle.setText(getName());

		// The saved state chooses both the icon and the click action, so a concept with one stored
		// or in-progress video offers delete instead of download.
		if (isSavedOnDevice(activity)) {
			holder.downloadButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.graphic_delete_atomlist));
			holder.downloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The position is read when the button is tapped, not at bind time, so it
					// stays correct after rows above have moved.
					removeDownloadedVideos(activity, adapter, holder.getAdapterPosition());
				}
			});
		} else {
			holder.downloadButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.graphic_download_atomlist));
			holder.downloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startDownload(activity, adapter, holder.getAdapterPosition());
				}
			});
		}
	}

	// Updates: puts update for concept AND for each atom

	public void startDownload(final Activity activity, FlexibleAdapter adapter, int adapterPos) {

		// Refreshes as many rows as there are atoms, starting at the header; for example, a header
		// at 5 with 3 atoms marks rows 5, 6 and 7.
		adapter.notifyItemRangeChanged(adapterPos, getAtoms().size());
		for (Atom a : atoms) {
			// Only video atoms not yet stored are reset to zero progress and started, so a second
			// tap does not restart finished files.
			if (a.getType() == Atom.AtomType.VIDEO && !a.isSavedOnDevice(activity)) {
				a.setDownloadProgress(0);
				a.startDownload(activity);
			}
			if (a.hasQuestions()) {
				a.isAllQuestionTextDownloaded();

				for (Question q : a.getQuestions()) {
					q.isDownloaded(activity);
				}
			}
		}

		// A full refresh follows the downloads so every row rebinds, including the header, which
		// now counts as saved because of the queued downloads.
		adapter.notifyDataSetChanged();
		adapter.notifyItemChanged(adapterPos);
	}

	public void removeDownloadedVideos(final Activity activity, final FlexibleAdapter adapter, final int adapterPos) {

		// Nothing is deleted unless the user confirms; the cancel button has no listener and only
		// dismisses the dialog.
		new AlertDialog.Builder(activity)
				.setMessage
						("Are you sure you want to delete all Atoms within this Concept?")
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						for (Atom a : atoms) {
							// Non-video atoms are left alone. A video that is not stored is
							// treated as an unfinished download and cancelled, and each touched
							// atom's row is refreshed by its global position.
							if (a.getType() == Atom.AtomType.VIDEO) {
								if (a.isSavedOnDevice(activity)) {
									a.removeDownloadedVideo(activity);
									adapter.notifyItemChanged(adapter.getGlobalPositionOf(a));
								} else {
									a.cancelDownload(activity);
									adapter.notifyItemChanged(adapter.getGlobalPositionOf(a));
								}
							}
						}

						// The header row is redrawn last so its icon reflects the atoms' new
						// state.
						adapter.notifyItemChanged(adapterPos);
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
	}

	/**
	 * Counts atoms whose type is QUESTION, not the additional questions list; for example, atoms
	 * VIDEO, QUESTION, QUESTION give 2.
	 */
	public int getNumAtomQuestions() {
		int count = 0;
		for (Atom atom : atoms) {
			count += (atom.getType() == Atom.AtomType.QUESTION) ? 1 : 0;
		}
		return count;
	}

	/**
	 * Returns the layout resource for this item.
	 *
	 * @return the layout resource
	 */
	@Override
	public int getLayoutRes() {
		return R.layout.header_concept;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the Parcel constructor, since the parcel
		// carries no field names.
		dest.writeString(name);
		dest.writeString(shortName);
		dest.writeTypedList(atoms);
		dest.writeString(type);
		dest.writeString(id);
		dest.writeString(description);
		dest.writeTypedList(questions);
	}

	protected Concept(Parcel in) {
		name = in.readString();
		shortName = in.readString();
		atoms = in.createTypedArrayList(Atom.CREATOR);
		type = in.readString();
		id = in.readString();
		description = in.readString();
		questions = in.createTypedArrayList(Question.CREATOR);
	}

	/**
	 * This is the default ViewHolder for this item.
	 */
	static class HeaderViewHolder extends FlexibleViewHolder {

		public TextView mTitle;
		public TintableImageView downloadButton;

		public HeaderViewHolder(View view, FlexibleAdapter adapter) {
			// The third argument of FlexibleViewHolder marks this holder as a sticky header.
			super(view, adapter, true);

			mTitle = view.findViewById(R.id.textview_title);
			downloadButton = view.findViewById(R.id.imagebutton_download);
		}
	}
}
