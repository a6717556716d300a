// Stand-in for the Brightcove player SDK class BrightcovePlayerFragment
// (not served by the registries here).
package com.brightcove.player.appcompat;

import androidx.fragment.app.Fragment;

import com.brightcove.player.view.BaseVideoView;

/**
 * An AndroidX Fragment that holds the video view its subclass plays in. The subclass finds the view
 * in its own layout and assigns the field.
 */
public class BrightcovePlayerFragment extends Fragment {

    /** The video view of this fragment, assigned by the subclass. */
    protected BaseVideoView baseVideoView;
}
