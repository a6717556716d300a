/*
 * Shows one reading as a list of video and question atoms under concept headers, plays videos in
 * the embedded Brightcove view, and opens question sets and PDFs. onCreate restores the ids and
 * colour from saved state or arguments and the reading from shared preferences. onCreateView then
 * builds the shared items list and mAdapter through addAtomsToRecyclerView, before updateUpNext
 * and the PDF and question delegates, which all read the adapter. Taps flow through onItemClick to
 * callNextItem, then to setSelection and onVideoChange, and a finished video advances to the next
 * atom. DataStore online and offline callbacks refresh videos, PDFs and the offline banner.
 */
package com.rennelia.cfa.android.fragment.reading;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.brightcove.player.appcompat.BrightcovePlayerFragment;
import com.brightcove.player.view.BaseVideoView;
import com.rennelia.cfa.android.R;
import com.rennelia.cfa.android.activity.PDFActivity;
import com.rennelia.cfa.android.activity.QuestionsActivity;
import com.rennelia.cfa.android.activity.TopicActivity;
import com.rennelia.cfa.android.model.Atom;
import com.rennelia.cfa.android.model.Band;
import com.rennelia.cfa.android.model.Concept;
import com.rennelia.cfa.android.model.PDF;
import com.rennelia.cfa.android.model.Question;
import com.rennelia.cfa.android.model.Questions;
import com.rennelia.cfa.android.model.Reading;
import com.rennelia.cfa.android.model.VideoItem;
import com.rennelia.cfa.android.model.adapter.ReadingAdapter;
import com.rennelia.cfa.android.server.interfaces.ServerDelegate;
import com.rennelia.cfa.android.server.offline.OfflineServerConnector;
import com.rennelia.cfa.android.utils.CachedJSONLoader;
import com.rennelia.cfa.android.utils.DataStore;
import com.rennelia.cfa.android.utils.FileUtils;
import com.rennelia.cfa.android.utils.NetworkUtils;
import com.rennelia.cfa.android.utils.PrefsUtils;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.SelectableAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * baseVideoView is a field inherited from BrightcovePlayerFragment. This class is both the
 * adapter's click listener and a DataStore connectivity listener.
 */
public class ReadingFragment extends BrightcovePlayerFragment implements FlexibleAdapter.OnItemClickListener, DataStore.OnlineListener {

	private static final String TAG = ReadingFragment.class.getSimpleName();
	/**
	 * KEY_TO_RESUME, KEY_STUDY_SESSION_ID, KEY_TOPIC_ID and KEY_TOPIC_COLOR are shared by the
	 * arguments bundle and the saved state, so setValues can read either one.
	 */
	public static final String KEY_TO_RESUME = "KEY_TO_RESUME";
	public static final String KEY_READING = "KEY_READING";
	public static final String KEY_STUDY_SESSION_ID = "KEY_STUDY_SESSION_ID";
	public static final String KEY_TOPIC_ID = "KEY_TOPIC_ID";
	private String topicId;
	private String studySessionId;
	/**
	 * Deserialized from shared preferences under KEY_READING, not from the arguments. Most methods
	 * dereference it without a null check.
	 */
	private Reading reading;
	/**
	 * Stays null until pdfsServerDelegate succeeds. showPDFs treats null or empty as "not loaded
	 * yet".
	 */
	private List<PDF> pdfs;

	private int topicColor;

	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	private RecyclerView mRecyclerView;
	ReadingAdapter mAdapter;

	private VideoPlayer videoPlayer;

	/**
	 * Adapter position of the selected atom, or INVALID_POSITION (-1) when nothing is selected.
	 * Readers check it is at least 0 before calling getItem.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;
	public static final String KEY_TOPIC_COLOR = "KEY_TOPIC_COLOR";
	/**
	 * Set to false on pause, and saved as false, so a recreated fragment starts paused.
	 */
	boolean resumeVideo = true;
	private TopicActivity activity;
	private Questions questions;

	private View offlineNotification;

	/**
	 * Position of the atom started through callNextItem. At -1 the completion listener does not
	 * advance.
	 */
	private int playingPosition = -1;
	/**
	 * Shown while the reading is fully downloaded before a question set opens, and nulled once
	 * dismissed.
	 */
	ProgressDialog dialog;

	/**
	 * While this is showing, the user is waiting for PDFs, so pdfsServerDelegate reopens the
	 * chooser when they arrive.
	 */
	private ProgressDialog pdfProgressDialog;

	/**
	 * The reading parameter is not put in the bundle. setValues reads the reading from shared
	 * preferences instead.
	 */
	public static ReadingFragment newInstance(boolean playOnResume, String topicId, int topicColor, Reading reading, String studySessionId) {
		ReadingFragment readingFragment = new ReadingFragment();
		Bundle args = new Bundle();
		args.putBoolean(KEY_TO_RESUME, playOnResume);
		args.putString(KEY_TOPIC_ID, topicId);
		args.putInt(KEY_TOPIC_COLOR, topicColor);
		args.putString(KEY_STUDY_SESSION_ID, studySessionId);
		readingFragment.setArguments(args);
		return readingFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("ReadingFragmentTAG", "onCreate");
		setHasOptionsMenu(true);
		// Saved state takes precedence over arguments, so after recreation KEY_TO_RESUME reads
		// false.
		if (savedInstanceState != null) {
			setValues(savedInstanceState);
		} else if (getArguments() != null) {
			setValues(getArguments());
		}
	}

	/**
	 * getInt returns 0 for a missing colour. If no reading JSON is stored, the reading field keeps
	 * its current value.
	 */
	private void setValues(Bundle savedInstanceState) {
		resumeVideo = savedInstanceState.getBoolean(KEY_TO_RESUME);
		SharedPreferences prefs = getActivity().getSharedPreferences("", Context.MODE_PRIVATE);
		String readingJson = prefs.getString(KEY_READING, "");
		if (!TextUtils.isEmpty(readingJson)) {
			reading = new Gson().fromJson(readingJson, Reading.class);
		}
		studySessionId = savedInstanceState.getString(KEY_STUDY_SESSION_ID);
		topicId = savedInstanceState.getString(KEY_TOPIC_ID);
		topicColor = savedInstanceState.getInt(KEY_TOPIC_COLOR);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_reading, container, false);
		// The host must be a TopicActivity, or this cast throws.
		activity = (TopicActivity) getActivity();
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			if (reading != null) {
				actionBar.setTitle(reading.getName());
			}
		}
		// The inherited view field is assigned from this layout before the base onCreateView runs
		// and before VideoPlayer wraps it.
		baseVideoView = view.findViewById(R.id.brightcove_video_view);
		super.onCreateView(inflater, container, savedInstanceState);
		videoPlayer = new VideoPlayer(getActivity(), baseVideoView);
		videoPlayer.setCurrentlyPlaying(resumeVideo);
		if (!resumeVideo) {
			baseVideoView.pause();
		}
		baseVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				Log.i("TAG", "Hello Reading fragment video ended...");
				// playingPosition is -1 when nothing was started through callNextItem or a
				// question set was opened, so nothing advances then.
				if (playingPosition > -1) {
					if (mActivatedPosition >= 0 && mAdapter.getItem(mActivatedPosition) instanceof Atom) {
						Atom previousAtom = (Atom) mAdapter.getItem(mActivatedPosition);
						// A finished video atom with no questions gets a stored progress of 0.
						if (previousAtom.getQuestions() == null || previousAtom.getQuestions().size() == 0) {
							PrefsUtils.saveVideoProgress(getActivity(), topicId, studySessionId, reading.getId(), previousAtom.getId(), 0);
						}
					}
					// The next concept's header is passed over; after the list's last row nothing
					// plays.
					int nextPosition = playingPosition + 1;
					// Example: playingPosition 3, item 4 is a Concept and item 5 is an Atom, so
					// callNextItem(5) runs.
					while (mAdapter.getItem(nextPosition) instanceof Concept) {
						nextPosition++;
					}
					if (mAdapter.getItem(nextPosition) instanceof Atom) {
						callNextItem(nextPosition);
					}
				}
			}
		});
		mRecyclerView = view.findViewById(R.id.recycler_view);
		offlineNotification = view.findViewById(R.id.layout_offline_notification);
		// This creates mAdapter. updateUpNext and the delegates below depend on it.
		addAtomsToRecyclerView();
		// Paired with removeListener in onDestroy.
		DataStore.addListener(this);
		if (DataStore.getServerConnector() instanceof OfflineServerConnector) {
			showOfflineModeNotification();
		}
		// Without a user, neither PDFs nor questions are requested.
		if (DataStore.getUser() != null) {
			DataStore.getServerConnector().getPDFs(getActivity(), DataStore.getUser().getCourseId(), topicId, studySessionId, reading.getId(), pdfsServerDelegate, false);
			new CachedJSONLoader().loadQuestionsJSON(getActivity(), DataStore.getUser().getCourseId(), topicId, studySessionId, reading.getId(), questionsDelegate);
		}
		updateUpNext();
		return view;
	}

	/**
	 * Returns false only when the tap toggles play or pause on the already activated non-question
	 * atom. Otherwise it returns true, whether or not anything could be opened.
	 */
	private boolean callNextItem(int position) {
		final Atom atom = (Atom) mAdapter.getItem(position);
		if (position == mActivatedPosition && !atom.hasQuestions()) {
			if (baseVideoView.isPlaying()) {
				baseVideoView.pause();
			} else {
				baseVideoView.start();
			}
			return false;
		}
		playingPosition = position;
		updateUpNext();

		// Question atoms count as available only when at least one question has choices.
		// playingPosition is reset to -1 so the video completion listener does not auto-advance past
		// a question set.
		if (atom.getQuestions() != null && areQuestionsAvailableOffline(atom.getQuestions())) {
			playingPosition = -1;
			videoPlayer.clear();
			// A first question without a name means the list holds stubs built in
			// addAtomsToRecyclerView with only id and status. The full questions are fetched,
			// merged through questionsDelegate, and the same position is clicked again.
			if (atom.getQuestions().size() > 0 && atom.getQuestions().get(0).getName() == null) {
				DataStore.getServerConnector().getQuestionsForReading(getActivity(), DataStore.getUser().getCourseId(), topicId, studySessionId, reading.getId(), new ServerDelegate<Questions>() {
					@Override
					public void onSuccess(Questions output) {
						questionsDelegate.onSuccess(output);
						// A null view is accepted here. onItemClick only uses the position.
						onItemClick(null, position);
					}

					@Override
					public void onFailure(String error) {

					}
				}, true);
			} else {
				// The dialog blocks the screen until ensureFullyDownloaded reports back.
				dialog = new ProgressDialog(getActivity(), R.style.TransparentProgressDialog);
				dialog.show();
				reading.ensureFullyDownloaded(getActivity(), DataStore.getUser().getCourseId(), topicId, studySessionId, new ServerDelegate<Void>() {
					@Override
					public void onSuccess(Void output) {
						Log.d(TAG, "onSuccess");
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
							dialog = null;
						}
							// The question set reaches QuestionsActivity in two ways: as JSON in
							// shared preferences under KEY_QUESTIONS, and through the static
							// currentQuestionSet. The ids travel as extras.
							Intent questionsIntent = new Intent(getActivity(), QuestionsActivity.class);
							questionsIntent.putExtra("KEY_CONCEPT_TITLE", atom.getName());
							SharedPreferences.Editor editor = getActivity().getSharedPreferences("", Context.MODE_PRIVATE).edit();
							editor.putString("KEY_QUESTIONS", new Gson().toJson(atom.getQuestions()));
							// commit writes synchronously, so the JSON is stored before the
							// activity starts.
							editor.commit();
							questionsIntent.putExtra("KEY_TOPIC_ID", topicId);
							questionsIntent.putExtra("KEY_STUDY_SESSION_ID", studySessionId);
							questionsIntent.putExtra("KEY_READING_ID", reading.getId());
							// The header is the concept assigned in addAtomsToRecyclerView.
							questionsIntent.putExtra("KEY_CONCEPT_ID", atom.getHeader().getId());
							QuestionsActivity.currentQuestionSet = atom.getQuestions();
							getActivity().startActivity(questionsIntent);
						}
						@Override
						public void onFailure (String error){
							Log.d(TAG, "onFailure");
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
								dialog = null;
							}
							// The retry reuses this same delegate, so failures keep retrying for
							// as long as a network is reported available.
							if (NetworkUtils.isNetworkAvailable(getContext())) {
								reading.ensureFullyDownloaded(getActivity(), DataStore.getUser().getCourseId(), topicId, studySessionId, this);
							}
						}
					});
			}
			// && binds tighter than ||, so this reads: online, or (this atom's questions are
			// downloaded and all question text is downloaded).
			if (DataStore.isOnlineMode() || atom.areQuestionsDownloaded(getActivity()) && reading.isAllQuestionTextDownloaded()) {
				setSelection(position);
			}
		} else if (atom.getType() == Atom.AtomType.VIDEO && (DataStore.isOnlineMode() || atom.isSavedOnDevice(getActivity()))){
			setSelection(position);
			onVideoChange(position, true);
		}
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape hides the action bar and portrait shows it again. Other orientations change
		// nothing.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (activity.getSupportActionBar() != null) {
				activity.getSupportActionBar().hide();
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (activity.getSupportActionBar() != null) {
				activity.getSupportActionBar().show();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first leaves only reading_menu's items, whose item_pdf entry opens showPDFs.
		menu.clear();
		inflater.inflate(R.menu.reading_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.item_pdf:
				showPDFs();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Replaces any previous adapter. Concept headers are shown at start-up and stick while the
	 * list scrolls.
	 */
	private void initializeRecyclerView(List<AbstractFlexibleItem> items) {
		mAdapter = new ReadingAdapter(items, this);
		mRecyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity()));
		mRecyclerView.setAdapter(mAdapter);
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		mAdapter.setDisplayHeadersAtStartUp(true).setStickyHeaders(true).setDisplayHeadersAtStartUp(true).showAllHeaders();
		mAdapter.notifyDataSetChanged();
	}



	@Override
	public void onDestroy() {
		DataStore.removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Playback progress of the selected atom is saved here so it can be restored later.
		resumeVideo = false;
		for (AbstractFlexibleItem item : items) {
			if (item instanceof Atom) {
				Atom atom = (Atom) item;
				// Only the first selected position is compared. The player's current position is
				// stored for that atom, and its up-next flag is cleared.
				if (mAdapter.getSelectedPositions().size() > 0 && atom.equals(mAdapter.getItem(mAdapter.getSelectedPositions().get(0)))) {
					atom.setNextInQueue(false);
					PrefsUtils.saveVideoProgress(getActivity(), topicId, studySessionId, reading.getId(), atom.getId(), videoPlayer.getVideoView().getCurrentPosition());
				}
			}
		}
		videoPlayer.setCurrentlyPlaying(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		// Always false, so a restored fragment does not start playing on its own.
		outState.putBoolean(KEY_TO_RESUME, false);
		outState.putString(KEY_STUDY_SESSION_ID, studySessionId);
		outState.putString(KEY_TOPIC_ID, topicId);
		outState.putInt(KEY_TOPIC_COLOR, topicColor);
	}

	/**
	 * Shows the banner. Tapping its cross slides it left by its own width, then hides it and puts
	 * its x back to 0 for the next showing.
	 */
	public void showOfflineModeNotification() {
		Animator.AnimatorListener endOfCrossAnimation = new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				offlineNotification.setVisibility(View.GONE);
				offlineNotification.setX(0);
			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		};

		View imageCross = offlineNotification.findViewById(R.id.image_cross);
		imageCross.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				offlineNotification.animate().translationX(-offlineNotification.getWidth()).setListener(endOfCrossAnimation);
			}
		});
		offlineNotification.setVisibility(View.VISIBLE);
	}

	/**
	 * Reuses the cross's click handler so the banner leaves with the same slide-out animation.
	 */
	private void hideOfflineNotification() {
		if (offlineNotification.getVisibility() == View.VISIBLE) {
			offlineNotification.findViewById(R.id.image_cross).callOnClick();
		}
	}

	/**
	 * The single list shared by the adapter, the delegates, refreshAtoms, updateUpNext and
	 * onPause. It is cleared and refilled on every rebuild.
	 */
	List<AbstractFlexibleItem> items = new ArrayList<AbstractFlexibleItem>();

	/**
	 * Walks bands and concepts in order. It adds a synthetic question atom per concept, puts video
	 * atoms and atoms with questions into items, restores or fetches video details, and flags each
	 * concept's last displayable atom.
	 */
	private void addAtomsToRecyclerView() {

		if (reading != null) {
			items.clear();
			for (Band band : reading.getBands()) {
				for (Concept concept : band.getConcepts()) {
					// Concepts with any questions get an atom whose id is the concept id plus
					// "_questions" (concept "c7" gives "c7_questions"). Its questions are the
					// concept's own plus one id-and-status stub per QUESTION-type atom.
					if (concept.getNumAtomQuestions() > 0 || concept.getQuestions().size() > 0) {
						List<Question> questions = new ArrayList<>(concept.getQuestions());
						for (Atom questionAtom : concept.getAtoms()) {
							if (questionAtom.getType() == Atom.AtomType.QUESTION) {
								Question question = new Question();
								question.setId(questionAtom.getId());
								question.setStatus(questionAtom.getStatus());
								questions.add(question);
							}
						}
						Atom atom = new Atom();
						atom.setQuestions(questions, reading.isAllQuestionTextDownloaded());
						atom.setName(concept.getName());
						atom.setId(concept.getId() + "_questions");

						atom.setHeader(concept);
						boolean isFound = false;
						// The synthetic atom is added to the concept's atoms in place, so the id
						// check keeps a rebuild from adding it twice.
						for (Atom existingAtom : concept.getAtoms()) {
							if (existingAtom.getId().equals(atom.getId())) {
								isFound = true;
							}
						}
						if (!isFound) {
							concept.getAtoms().add(atom);
						}
					}
					for (int i = 0; i < concept.getAtoms().size(); i++) {
						final Atom atom = concept.getAtoms().get(i);
						// Every atom gets its concept as header. callNextItem, setSelection and
						// questionsDelegate read the header's id or compare against it.
						atom.setHeader(concept);
						if (atom.getType() == Atom.AtomType.VIDEO) {
							items.add(atom);

							// A VideoItem cached in preferences for this atom is preferred over a
							// network fetch.
							if (PrefsUtils.getVideoItem(getActivity(), topicId, studySessionId, reading.getId(), atom.getId()) != null) {
								atom.setVideo(PrefsUtils.getVideoItem(getActivity(), topicId, studySessionId, reading.getId(), atom.getId()));
							}
							// A fetch happens for non-question atoms with no video, no source, or
							// a duration of -1. Each result is cached and its row is redrawn.
							if (!atom.hasQuestions() && (atom.getVideo() == null || atom.getVideo().getSource() == null || atom.getVideo().getDuration() == -1)) {
								DataStore.getServerConnector().getVideo(getActivity(), atom.getModuleId(), new ServerDelegate<VideoItem>() {
									@Override
									public void onSuccess(VideoItem output) {
										atom.setVideo(output);
										PrefsUtils.addVideoItem(getActivity(), topicId, studySessionId, reading.getId(), atom.getId(), output);
										mAdapter.notifyItemChanged(mAdapter.getGlobalPositionOf(atom));
									}

									@Override
									public void onFailure(String error) {
										Log.e(TAG, "onFailure: error" + error);
									}
								}, false);
							}

						} else if (atom.hasQuestions()) {
							items.add(atom);
						}
					}
					// Scans back from the end for the last atom that is a video or has questions.
					// Example: with atoms [V, X, Y], where X and Y are neither, lastItem goes 2,
					// 1, 0 and V is flagged. If no atom qualifies, lastItem ends at -1 and nothing
					// is flagged.
					int lastItem = concept.getAtoms().size() - 1;
					while (lastItem >= 0 && concept.getAtoms().get(lastItem).getType() != Atom.AtomType.VIDEO && !concept.getAtoms().get(lastItem).hasQuestions()) {
						lastItem--;
					}
					if (lastItem != -1) {
						concept.getAtoms().get(lastItem).setLastItem(true);
					}
				}
			}
		}
		// Made once items is filled: flexible-adapter 5.1.0 keeps a copy of the list it is given.
		if (getActivity() != null) {
			initializeRecyclerView(items);
		}
	}

	@Override
	public void nowOnline(Context context) {
		if (isAdded()) {
			if (mActivatedPosition > ListView.INVALID_POSITION) {
				// The activated item is cast to Atom here without a type check.
				PrefsUtils.saveVideoProgress(getActivity(), topicId, studySessionId, reading.getId(), ((Atom) mAdapter.getItem(mActivatedPosition)).getId(), baseVideoView.getCurrentPosition());
			}
			// The play state is read before onVideoChange replaces the video.
			final boolean isPlaying = videoPlayer.isCurrentlyPlaying();
			if (mActivatedPosition >= 0 && mAdapter.getItem(mActivatedPosition) instanceof Atom && !((Atom) mAdapter.getItem(mActivatedPosition)).isSavedOnDevice(getActivity())) {
				onVideoChange(mActivatedPosition, isPlaying);
			}
			refreshAtoms();
			hideOfflineNotification();
		}
	}

	@Override
	public void nowOffline(Context context) {
		// Shows the banner, refreshes atoms, and re-requests PDFs from whichever connector
		// DataStore now returns.
		if (isAdded()) {
			showOfflineModeNotification();
			refreshAtoms();
			DataStore.getServerConnector().getPDFs(getActivity(), DataStore.getUser().getCourseId(), topicId, studySessionId, reading.getId(), pdfsServerDelegate, false);
		}
	}

	ServerDelegate<List<PDF>> pdfsServerDelegate = new ServerDelegate<List<PDF>>() {
		@Override
		public void onSuccess(List<PDF> output) {
			pdfs = output;
			// When no one is waiting, the list is only stored until the next showPDFs call.
			if (pdfProgressDialog != null && pdfProgressDialog.isShowing()) {
				showPDFs();
			}
		}

		@Override
		public void onFailure(String error) {
			Log.e(TAG, error);
			// A failure only closes a waiting progress dialog. pdfs keeps its previous value.
			if (pdfProgressDialog != null && pdfProgressDialog.isShowing()) {
				pdfProgressDialog.dismiss();
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		DataStore.getLiveServerConnector().getQuestionsForReading(getActivity(), DataStore.getUser().getCourseId(), topicId, studySessionId, reading.getId(), questionsDelegate, false);
		SharedPreferences sharedPreferences = PrefsUtils.getSharedPreferences(getActivity());
		String atomId = sharedPreferences.getString(reading.getId(), null);
		if (atomId != null) {
			final Atom[] nextUp = {null};
			int index = -1;
			// Mirrors the list order: each concept, then its videos and atoms with questions. Only
			// the atom object is taken from it; the adapter position is looked up later.
			final List objectList = new ArrayList();
			for (int i = 0; i < reading.getBands().size(); i++) {
				Band band = reading.getBands().get(i);
				for (Concept concept : band.getConcepts()) {
					objectList.add(concept);
					for (Atom atom : concept.getAtoms()) {
						if (atom.getType() == Atom.AtomType.VIDEO || atom.hasQuestions()) {
							objectList.add(atom);
						}
					}
				}
			}

			for (int i = 0; i < objectList.size(); i++) {
				if (objectList.get(i) instanceof Atom && (((Atom) objectList.get(i)).getType() == Atom.AtomType.VIDEO || ((Atom) objectList.get(i)).hasQuestions())) {
					if (((Atom) objectList.get(i)).getId().equals(atomId)) {
						nextUp[0] = (Atom) objectList.get(i);
						index = i;
						break;
					}
				}
			}
			// Only runs when the stored id matched an atom.
			if (nextUp[0] != null && index > -1 && index < objectList.size()) {
				final int nextUpIndex = index;
				// The restore runs 100 ms later, posted on a Handler, not immediately.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Atom nextUpAtom = (Atom) objectList.get(nextUpIndex);
						int position = mAdapter.getGlobalPositionOf(nextUpAtom);
						setSelection(position);
						if (nextUpAtom.getType() == Atom.AtomType.VIDEO) {
							onVideoChange(position, videoPlayer.isCurrentlyPlaying());
						}
						// Example: position 5 scrolls to 4, leaving the row above in view.
						// Position 0 scrolls to 0.
						mRecyclerView.smoothScrollToPosition(position + (position > 0 ? -1 : 0));
					}
				}, 100);

			}

		}

	}


	/**
	 * Refetches every non-question atom that has no video or no source. Unlike
	 * addAtomsToRecyclerView, it ignores a duration of -1. Each success caches the result,
	 * recomputes up-next and redraws its row.
	 */
	public void refreshAtoms() {
		for (AbstractFlexibleItem item:items){
			if (item instanceof Atom) {
				final Atom atom = (Atom) item;
				if (!atom.hasQuestions() && (atom.getVideo() == null || atom.getVideo().getSource() == null)) {
					DataStore.getServerConnector().getVideo(getActivity(), atom.getModuleId(), new ServerDelegate<VideoItem>() {
						@Override
						public void onSuccess(VideoItem output) {
							atom.setVideo(output);
							PrefsUtils.addVideoItem(getActivity(), topicId, studySessionId, reading.getId(), atom.getId(), output);
							updateUpNext();
							mAdapter.notifyItemChanged(mAdapter.getGlobalPositionOf(atom));
						}

						@Override
						public void onFailure(String error) {

						}
					}, false);
				}
			}

		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Merges a question set from the server or the cache into the atoms. Every incoming question
	 * is initialised, and each atom whose header equals an incoming concept has its question list
	 * replaced by that concept's questions.
	 */
	ServerDelegate<Questions> questionsDelegate = new ServerDelegate<Questions>() {
		@Override
		public void onSuccess(final Questions questions) {

			// A result arriving after detach is dropped.
			if (getActivity() != null) {
				for (Band band : questions.getBands()) {
					for (Concept concept : band.getConcepts()) {
						for (Question question : concept.getQuestions()) {
							question.init(getActivity());
						}
						for (Object object : items) {
							if (object instanceof Atom && ((Atom) object).getQuestions() != null && concept.equals(((Atom) object).getHeader())) {
								Atom atom = (Atom) object;
								for (Question pastQuestion : atom.getQuestions()) {
									for (Question incomingQuestion : concept.getQuestions()) {
										if (pastQuestion.getId().equals(incomingQuestion.getId())) {
											// Every earlier question whose id matches an incoming
											// one takes the atom's status before the list is
											// replaced.
											pastQuestion.setStatus(((Atom) object).getStatus());
										}
									}
								}
								((Atom) object).setQuestions(concept.getQuestions(), true);
							}
						}
					}
				}
				ReadingFragment.this.questions = questions;
				refreshAtoms();
				// Marking all text as downloaded opens the gate in callNextItem for selecting
				// question atoms.
				reading.setIsAllQuestionTextDownloaded(true);
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onFailure(String error) {
			reading.setIsAllQuestionTextDownloaded(false);
			mAdapter.notifyDataSetChanged();
		}
	};
	ServerDelegate<String> atomUpdaterServerDelegate = new ServerDelegate<String>() {
		@Override
		public void onSuccess(String atomId) {
			for (Object object : items) {
				if ((object instanceof Atom)) {
					Atom atom = (Atom) object;
					if (atom.getId().equals(atomId)) {
						atom.setStatus(1);
						mAdapter.notifyItemChanged(mAdapter.getGlobalPositionOf(atom));
						updateUpNext();
						break;
					}
				}
			}
		}

		@Override
		public void onFailure(String error) {
			Log.d(TAG, error);
		}
	};




	@Override

	public void onAttach(Context context) {
		super.onAttach(context);
		// The activity field is set only for a TopicActivity host. onCreateView casts the host in
		// any case.
		if (!(context instanceof TopicActivity)) {
			return;
		}
		activity = (TopicActivity) context;
	}

	/**
	 * Ignores anything that is not a video atom. A video saved on the device plays from local
	 * storage. Online, it streams when video details exist. Otherwise the connection is checked,
	 * and on success the same call is repeated.
	 */
	public void onVideoChange(int position, boolean autoPlay) {
		Log.d(TAG, "onVideoChange: " + position+", "+autoPlay);
		IFlexible item = mAdapter.getItem(position);
		if (!(item instanceof Atom)) {
			return;
		}
		Atom atom = (Atom) item;
		if (atom.getType() == Atom.AtomType.VIDEO) {
			boolean atomSavedOnDevice = atom.isSavedOnDevice(activity);
			if (atomSavedOnDevice) {
				videoPlayer.setCurrentlyPlaying(autoPlay);
				videoPlayer.playVideo(topicId, studySessionId, reading.getId(), atom);

			} else if (DataStore.isOnlineMode()) {

				if (atom.getVideo() != null) {
					videoPlayer.setCurrentlyPlaying(autoPlay);
					videoPlayer.streamVideo(topicId, studySessionId, reading.getId(), atom);
					// Captions are loaded only when both a caption source and a MIME type are
					// present.
					if (atom.getVideo().getCaptionSource() != null && atom.getVideo().getMimeType() != null) {
						baseVideoView.getClosedCaptioningController().getLoadCaptionsService().loadCaptions(atom.getVideo().getCaptionSource(), atom.getVideo().getMimeType());
					}
				}
			} else {
				NetworkUtils.updateActiveInternetConnection(getActivity(), new ServerDelegate<Void>() {
					@Override
					public void onSuccess(Void output) {
						onVideoChange(position, autoPlay);
					}

					@Override
					public void onFailure(String error) {

					}
				});
			}
		}
	}

	/**
	 * Acts only in SINGLE selection mode, and callers pass positions of Atom items, since the cast
	 * is unchecked. For video atoms it records status 1 with updateAtom and stores the atom as the
	 * reading's next item; a device-saved video also caches concept progress. Question atoms only
	 * store the next item.
	 */
	public void setSelection(int position) {
		if (mAdapter.getMode() == SelectableAdapter.Mode.SINGLE) {
			setActivatedPosition(position);
			Atom atom = (Atom) mAdapter.getItem(position);
			if (atom.getType() == Atom.AtomType.VIDEO) {
				boolean atomSavedOnDevice = atom.isSavedOnDevice(activity);

				if (atomSavedOnDevice) {
					// Cached locally so progress counts for a video played from the device.
					FileUtils.cacheConceptProgressForAtom(activity, DataStore.getUser().getCourseId(), topicId, studySessionId, reading.getId(), atom.getHeader().getId(), atom.getModuleId(), 1);
					DataStore.getServerConnector().updateAtom(activity, DataStore.getUser().getCourseId(), topicId, studySessionId, reading.getId(), atom.getHeader().getId(), atom.getId(), 1, "video", atomUpdaterServerDelegate, false);
					PrefsUtils.setWhatsNextReading(getActivity(), DataStore.getUser().getUserName(), topicId, studySessionId, reading.getId(), atom.getId());
				} else if (DataStore.isOnlineMode()) {
					if (atom.getVideo() != null) {
						DataStore.getServerConnector().updateAtom(activity, DataStore.getUser().getCourseId(), topicId, studySessionId, reading.getId(), atom.getHeader().getId(), atom.getId(), 1, "video", atomUpdaterServerDelegate, false);
						PrefsUtils.setWhatsNextReading(getActivity(), DataStore.getUser().getUserName(), topicId, studySessionId, reading.getId(), atom.getId());
					}
				}
			} else if (atom.hasQuestions()) {
				PrefsUtils.setWhatsNextReading(getActivity(), DataStore.getUser().getUserName(), topicId, studySessionId, reading.getId(), atom.getId());
			}
		}
	}



	/**
	 * Non-atom positions are ignored. Both the new and the previous rows are redrawn, and the old
	 * index is read before it is overwritten.
	 */
	private void setActivatedPosition(int position) {
		if (mAdapter.getItem(position) instanceof Atom) {
			mAdapter.toggleSelection(position);
			updateUpNext();
			mAdapter.notifyItemChanged(position);
			mAdapter.notifyItemChanged(mActivatedPosition);
			mActivatedPosition = position;
		}
	}

	@Override
	public boolean onItemClick(View view, int position) {
		if (mAdapter.getItem(position) instanceof Atom) {
			if (mActivatedPosition >= 0 && mAdapter.getItem(mActivatedPosition) instanceof Atom) {
				Atom previousAtom = (Atom) mAdapter.getItem(mActivatedPosition);
				if (previousAtom.getQuestions() == null || previousAtom.getQuestions().size() == 0) {
					PrefsUtils.saveVideoProgress(getActivity(), topicId, studySessionId, reading.getId(), previousAtom.getId(), baseVideoView.getCurrentPosition());
				}
			}
			callNextItem(position);
			return false;
		}
		return false;
	}
	/**
	 * Clears up-next flags in list order until it flags the first atom that is a video or has
	 * questions, is not completed, and is playable (online or saved). Example: [A done, B video
	 * not done, C] clears A's flag, flags B, and stops.
	 */
	private void updateUpNext() {
		for (Object object : items) {
			if (object instanceof Atom) {
				final Atom atom = (Atom) object;
				if (atom.isNextInQueue()) {
					atom.setNextInQueue(false);
					mAdapter.notifyItemChanged(mAdapter.getGlobalPositionOf(atom));
				}
				if ((atom.getType() == Atom.AtomType.VIDEO || (atom.getQuestions() != null && atom.getQuestions().size() > 0)) && !atom.isCompleted(getActivity()) && (DataStore.isOnlineMode() || atom.isSavedOnDevice(getActivity()))) {
					atom.setNextInQueue(true);
					mAdapter.notifyItemChanged(mAdapter.getGlobalPositionOf(atom));
					break;
				}
			}
		}
	}

	/**
	 * Handles three cases. Loaded PDFs open a chooser. Online without a list, a progress dialog
	 * shows, connectivity is checked through generate204, and then getPDFs feeds
	 * pdfsServerDelegate. Offline, a snackbar offers a refresh that calls this method again.
	 */
	private void showPDFs() {
		if (pdfs != null && pdfs.size() > 0) {
			final List<String> pdfNames = new ArrayList<>();

			for (int i = 0; i < pdfs.size(); i++) {
				pdfNames.add(pdfs.get(i).getName());
			}

			// A waiting progress dialog is closed before the chooser appears.
			if (pdfProgressDialog != null && pdfProgressDialog.isShowing()) {
				pdfProgressDialog.dismiss();
				pdfProgressDialog = null;
			}

			if (pdfNames.size() > 0) {

				new AlertDialog.Builder(getActivity()).setTitle("Choose a PDF").setItems(pdfNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// pdfNames was built in the same order as pdfs, so which indexes both
						// lists. Offline, only PDFs already downloaded under that name can open.
						if (!DataStore.isOnlineMode() && !FileUtils.isPDFDownloaded(getActivity(), reading.getId(), pdfNames.get(which))) {
							Snackbar noInternetSnackbar = Snackbar.make(getView(), "No internet connection available.", Snackbar.LENGTH_LONG);
							noInternetSnackbar.setAction("Refresh Connection", new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									NetworkUtils.updateActiveInternetConnection(getActivity(), new ServerDelegate<Void>() {
										@Override
										public void onSuccess(Void output) {
											showPDFs();
										}

										@Override
										public void onFailure(String error) {

										}
									});
								}
							});
							noInternetSnackbar.setActionTextColor(getResources().getColor(R.color.dark_sky_blue));
							noInternetSnackbar.show();
						} else {
							Intent intent = new Intent(getActivity(), PDFActivity.class);
							intent.putExtra("key_pdf_name", pdfs.get(which).getName());
							intent.putExtra("key_pdf_url", pdfs.get(which).getLink());
							intent.putExtra("key_reading_name", reading.getName());
							intent.putExtra("key_reading_id", reading.getId());
							intent.putExtra("key_topic_color", topicColor);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// Playback is paused and stopped before PDFActivity starts.
							baseVideoView.pause();
							baseVideoView.stopPlayback();
							startActivity(intent);
						}
					}
				}).create().show();
			} else {
				Snackbar noInternetSnackbar = Snackbar.make(getView(), "No internet connection available.", Snackbar.LENGTH_LONG);
				noInternetSnackbar.setAction("Refresh Connection", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						NetworkUtils.updateActiveInternetConnection(getActivity(), new ServerDelegate<Void>() {
							@Override
							public void onSuccess(Void output) {
								showPDFs();
							}

							@Override
							public void onFailure(String error) {

							}
						});
					}
				});
				noInternetSnackbar.setActionTextColor(getResources().getColor(R.color.dark_sky_blue));
				noInternetSnackbar.show();
			}


		} else if (DataStore.isOnlineMode()) {
			pdfProgressDialog = new ProgressDialog(getActivity());
			pdfProgressDialog.setTitle("Loading PDFs");
			pdfProgressDialog.setMessage("Please wait...");
			pdfProgressDialog.show();
			DataStore.getLiveServerConnector().generate204(getActivity(), new ServerDelegate<Void>() {
				@Override
				public void onSuccess(Void output) {
					DataStore.getServerConnector().getPDFs(getActivity(), DataStore.getUser().getCourseId(), topicId, studySessionId, reading.getId(), pdfsServerDelegate, false);
				}

				@Override
				public void onFailure(String error) {
					// A failed connectivity check switches DataStore to offline mode.
					DataStore.setOnlineMode(false, getActivity());
				}
			}, false);
		} else {
			Snackbar noInternetSnackbar = Snackbar.make(getView(), "No internet connection available.", Snackbar.LENGTH_LONG);
			noInternetSnackbar.setAction("Refresh Connection", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					NetworkUtils.updateActiveInternetConnection(getActivity(), new ServerDelegate<Void>() {
						@Override
						public void onSuccess(Void output) {
							showPDFs();
						}

						@Override
						public void onFailure(String error) {

						}
					});
				}
			});
			noInternetSnackbar.setActionTextColor(getResources().getColor(R.color.dark_sky_blue));
			noInternetSnackbar.show();
		}
	}

	/**
	 * In landscape, emits "exitFullScreen" on the player's event emitter and returns true so the
	 * caller treats back as handled. In portrait it returns false.
	 */
	public boolean onBackPressed() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			videoPlayer.getVideoView().getEventEmitter().emit("exitFullScreen");
			return true;
		} else {
			return false;
		}
	}



	/**
	 * True when at least one question has a non-empty choices list. Example: [no choices, 2
	 * choices] returns true. A null or empty list returns false.
	 */
	private boolean areQuestionsAvailableOffline(List<Question> questions) {
		if (questions != null && questions.size() > 0) {
			for (Question question : questions) {
				if (question.getChoices() != null && question.getChoices().size() > 0) {
					return true;
				}
			}
		}
		return false;
	}
}
