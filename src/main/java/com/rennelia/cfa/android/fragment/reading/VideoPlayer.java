package com.rennelia.cfa.android.fragment.reading;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RelativeLayout;

import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.mediacontroller.BrightcoveMediaController;
import com.brightcove.player.view.BaseVideoView;
import com.rennelia.cfa.android.R;
import com.rennelia.cfa.android.model.Atom;
import com.rennelia.cfa.android.utils.DataStore;
import com.rennelia.cfa.android.utils.FileUtils;
import com.rennelia.cfa.android.utils.PrefsUtils;

/** Class that handles the presentation and interaction with a Video Atom. */
class VideoPlayer {
	// LogCat tag.
	private static final String TAG = VideoPlayer.class.getSimpleName();

    /** An enum for the supported aspect ratios. */
    private enum AspectRatio {
        /** 16:9 Aspect Ratio. */
        SIXTEEN_NINE,

        /** 4:3 Aspect Ratio. */
        FOUR_THREE
    }

    /** Whether the video is currently playing or not, true means video was playing, false means
     * video was paused. */
    private boolean currentlyPlaying = false;
    
    /** The Activity hosting the video view. */
    private Activity activity;

    /** The video view used to play the video. */
    private BaseVideoView baseVideoView;
    
    /** The ID of the topic the reading and video belong to. */
    private String topicId;
    
    /** The ID of the study session the reading and video belong to. */
    private String studySessionId;
    
    /** The ID of the reading the video belongs to. */
    private String readingId;
    
    /** The {@code Atom} that this video is associated with. */
    private Atom atom;

    VideoPlayer(Activity activity, BaseVideoView baseVideoView) {
    	this.activity = activity;
    	this.baseVideoView = baseVideoView;
        this.baseVideoView.start();
        this.baseVideoView.setClosedCaptioningEnabled(true);
        BrightcoveMediaController bmc = new BrightcoveMediaController(this.baseVideoView);
        this.baseVideoView.setMediaController(bmc);
        // Listeners are registered after the media controller is set, since several attach to
        // getBrightcoveMediaController().
        setupListeners();
        // Sizes the view at once so it has a 16:9 height before any video is chosen.
        setAspectRatio(AspectRatio.SIXTEEN_NINE);
    }
    
    boolean isCurrentlyPlaying() {
		return currentlyPlaying;
	}

	void setCurrentlyPlaying(boolean currentlyPlaying) {
		this.currentlyPlaying = currentlyPlaying;
	}

	public Activity getActivity() {
		return activity;
	}

	BaseVideoView getVideoView() {
		return baseVideoView;
	}

	/**  Sets up all the event handlers for the video view. */
    private void setupListeners() {
    	// Register an event listener to handle the orientation of the video.
    	baseVideoView.getBrightcoveMediaController().addListener("enterFullScreen", new EventListener() {
    		@Override
            public void processEvent(final Event event) {
            	// Sensor landscape allows either landscape direction while in full screen.
            	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    		}
    	});
    	baseVideoView.getBrightcoveMediaController().addListener("exitFullScreen", new EventListener() {
    		@Override
            public void processEvent(final Event event) {
            	// Leaving full screen locks the activity back to portrait.
            	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		}
    	});

    	// Register an event listener to handle the Closed Captions. 
        baseVideoView.addListener("didLoadClosedCaptions", new EventListener() {
            @Override
            public void processEvent(final Event event) {
                // Render the Closed Captions to the selected display.
            	baseVideoView.setupClosedCaptioningRendering();

                // Display Closed Captions.
            	baseVideoView.setClosedCaptioningEnabled(true);
            }
        });
            
        // Register an event listener to handle the playing of a new video.
        baseVideoView.addListener("didSetVideo", new EventListener() {
            @Override
            public void processEvent(final Event event) {
            	int videoProgress = 0;
        		Log.d(TAG, "topicId: " + (topicId == null ? "topicId null" : topicId));
        		Log.d(TAG, "studySessionId: " + (studySessionId == null ? "studySessionId null" : studySessionId));
        		Log.d(TAG, "readingId: " + (readingId == null ? "readingId null" : readingId));
        		// Reads atom, so a video must be set through playVideo or streamVideo before this
        		// event fires.
        		Log.d(TAG, "atom.getId(): " + (atom.getId() == null ? "atom.getId() null" : atom.getId()));
        		Log.d(TAG, "activity: " + (getActivity() == null ? "activity null" : "activity fine"));
                videoProgress = PrefsUtils.getVideoProgress(getActivity(), topicId, studySessionId, 
                		readingId, atom.getId());
                Log.d(TAG, "videoProgress: " + videoProgress);
                // Seeks to the stored position for this topic, session, reading and atom, so
                // playback resumes where it stopped; 0 starts from the beginning.
                baseVideoView.seekTo(videoProgress);
                // Starts only if the flag says playback was running; otherwise the video stays
                // paused at the restored position.
                if (isCurrentlyPlaying()) {
                	baseVideoView.start();
                }
            }
        });
        
		// Register an event listener to handle the pausing of a the video by the user.
        baseVideoView.getBrightcoveMediaController().addListener("pause", new EventListener() {
            // Clears the flag so a later "didSetVideo" does not restart playback the user paused.
            @Override
            public void processEvent(Event event) {
            	// Reset the currentlyPlaying flag to false.
            	setCurrentlyPlaying(false);
            }
        });
        
		// Register an event listener for the play event.
        baseVideoView.getBrightcoveMediaController().addListener("play", new EventListener() {
            @Override
            public void processEvent(Event event) {
            	// Intentionally Blank
            }
        });
    }
    
    /**
     * Method used to set the preferred aspect ratio.
     * @param aspectRatio the aspectRatio to set the video to.
     */
    private void setAspectRatio(AspectRatio aspectRatio) {
        switch (aspectRatio) {
            case SIXTEEN_NINE:
                // 9/16 = 0.5625 of the width, the height for 16:9 video.
                setAspectRatio(9.0f / 16);
                break;
            case FOUR_THREE:
            	// 3/4 = 0.75 of the width, the height for 4:3 video.
            	setAspectRatio(3.0f / 4);
                break;
			default:
				setAspectRatio(AspectRatio.SIXTEEN_NINE);
				break;
        }
    }

    /**
     * Method used to set the preferred aspect ratio.
     * @param aspectRatio the aspectRatio to set the video to.
     */
    private void setAspectRatio(float aspectRatio) {
		// A ratio below 0.01 (zero or negative) falls back to 16:9 rather than giving a view with
		// no height.
		if (aspectRatio < 0.01f) {
			setAspectRatio(AspectRatio.SIXTEEN_NINE);
		} else {
	    	DisplayMetrics displaymetrics = new DisplayMetrics();
	        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    
	        int height;
	        // The shorter screen side is the width in portrait, so the height matches a full-width
	        // portrait view whatever the current orientation.
	        if (displaymetrics.widthPixels < displaymetrics.heightPixels) {
	        	height = displaymetrics.widthPixels;
	        } else {
	        	height = displaymetrics.heightPixels;
	        }
	        // Compound assignment truncates to int, e.g. a 1080x1920 display at 9/16 gives 1080 *
	        // 0.5625 = 607.5, stored as 607.
	        height *= aspectRatio;
	        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height); 
	        // Keeps the video under the offline notification bar instead of overlapping it.
	        lp.addRule(RelativeLayout.BELOW, R.id.layout_offline_notification);
	        baseVideoView.setLayoutParams(lp);
		}
    }

    /**
     * Plays the downloaded video of the video atom.
     * @param topicId the ID of the topic the reading and video belong to.
     * @param studySessionId the ID of the study session the reading and video belong to.
	 * @param readingId the ID of the reading the video belongs to.
     * @param atom the video atom.
     */
    void playVideo(String topicId, String studySessionId, String readingId, Atom atom) {
    	// These fields must be set before the video path, because the "didSetVideo" listener reads
    	// them to look up the saved progress.
    	this.topicId = topicId;
    	this.studySessionId = studySessionId;
    	this.readingId = readingId;
    	this.atom = atom;
        baseVideoView.setVideoPath(FileUtils.getFilePathForVideo(getActivity(), DataStore.getUser().getUserName(), 
        		atom.getModuleId()));
        if (atom.getVideo().getWidth() < 1 || atom.getVideo().getHeight() < 1) {
        	setAspectRatio(AspectRatio.SIXTEEN_NINE);
        } else {
        	setAspectRatio((float) atom.getVideo().getHeight() / atom.getVideo().getWidth());
        }
    }

    /**
     * Streams the video of the video atom from its source URL.
     * @param topicId the ID of the topic the reading and video belong to.
     * @param studySessionId the ID of the study session the reading and video belong to.
	 * @param readingId the ID of the reading the video belongs to.
     * @param atom the video atom.
     */
    void streamVideo(String topicId, String studySessionId, String readingId, Atom atom) {
    	this.topicId = topicId;
    	this.studySessionId = studySessionId;
    	this.readingId = readingId;
    	this.atom = atom;
    	baseVideoView.setVideoURI(Uri.parse(atom.getVideo().getSource().getUrl()));
    	setAspectRatio(AspectRatio.SIXTEEN_NINE);
    }

    /**
     * Stops and releases the video playback.
     */
    void clear() {
        // Clears the view before stopping playback; the view stays usable for a later playVideo or
        // streamVideo call.
        baseVideoView.clear();
        baseVideoView.stopPlayback();
    }
}
