// Stand-in for the YouTube Android Player API (not served by any registry): the support-library
// player fragment VideoDetailActivity puts in its player container. It plays nothing: its view is
// a dark box that shows the id of the video it was asked to play, and it keeps that id.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private YouTubePlayer.OnInitializedListener mListener;
    private TextView mScreen;
    private String mVideoId;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    /** The listener hears of the player once this fragment has its view. */
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        mListener = listener;
        if (mScreen != null) {
            notifyListener(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mScreen = new TextView(getActivity());
        mScreen.setBackgroundColor(Color.BLACK);
        mScreen.setTextColor(Color.WHITE);
        mScreen.setGravity(Gravity.CENTER);
        if (mListener != null) {
            notifyListener(savedInstanceState != null);
        }
        return mScreen;
    }

    /** The id of the video last cued, or null. */
    public String getVideoId() {
        return mVideoId;
    }

    private void notifyListener(boolean wasRestored) {
        mListener.onInitializationSuccess(this, new YouTubePlayer() {
            @Override
            public void cueVideo(String videoId) {
                mVideoId = videoId;
                mScreen.setText("YouTube " + videoId);
            }
        }, wasRestored);
    }
}
