/*
 * Contract between a video player screen and its presenter: the view exposes seek bar, timer,
 * fade, button and sizing updates, and the presenter receives surface, seek bar and lifecycle
 * events.
 */
package com.caldabex.player;

import android.app.Activity;
import android.view.TextureView;
import android.widget.SeekBar;

interface IBaseVideoPlayer {

	interface View {
		Activity getActivity();
		void setSeekBarProgress(int progress);
		void setSeekBarMax(int max);
		void fadeOut(int duration);
		void fadeIn(int duration);
		void setPlayPauseButtonState(boolean isPlay);
		void setTimerValue(String value);
		void setVideoViewSize(int width, int height);
	}
	interface Presenter extends TextureView.SurfaceTextureListener, SeekBar.OnSeekBarChangeListener {
		void onStartView();
		void onStopView();
		void onDestroyView();
		void onPlayPausePressed();
	}

}
