/*
 * Shows a playlist of local video files as one video, with a seek bar, a timer and a play/pause
 * button. onCreate reads the file paths and an audio flag from the Intent, builds a
 * BaseVideoPlayerPresenter, and registers it as the listener for the texture view's surface, the
 * seek bar's drags and the button. The start, stop and destroy lifecycle callbacks are forwarded
 * to the presenter. The presenter drives the screen back through the IBaseVideoPlayer.View methods
 * at the bottom, each a thin setter on one view.
 */
package com.caldabex.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Plays a playlist of local video files as one video. Started with an Intent carrying
 * {@link #EXTRA_VIDEO_URLS} (an ArrayList of file paths) and {@link #EXTRA_AUDIO_DISABLED}.
 */
public class BaseVideoPlayerActivity
		extends Activity
		implements IBaseVideoPlayer.View {

	public static final String EXTRA_VIDEO_URLS     = "com.caldabex.player.EXTRA_VIDEO_URLS";
	public static final String EXTRA_AUDIO_DISABLED = "com.caldabex.player.EXTRA_AUDIO_DISABLED";
	private              IBaseVideoPlayer.Presenter mPresenter;
	private              TextureView                mVideoView;
	private              SeekBar                    mSeekBar;
	private              TextView                   mTimerView;
	private              ImageButton                mPlayPauseButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_video_player);
		mVideoView = findViewById(R.id.video_view);
		mSeekBar = findViewById(R.id.seek_bar);
		mTimerView = findViewById(R.id.timer);
		mPlayPauseButton = findViewById(R.id.play_pause_button);
		// getStringArrayListExtra returns null when the extra is absent, and that null is passed
		// to the presenter unchanged.
		ArrayList<String> videoUrlsList = getIntent().getStringArrayListExtra(EXTRA_VIDEO_URLS);
		// Defaults to false, so audio stays on when the caller leaves the flag out.
		boolean isAudioDisabled = getIntent().getBooleanExtra(EXTRA_AUDIO_DISABLED, false);
		mPresenter = new BaseVideoPlayerPresenter(this, videoUrlsList, isAudioDisabled);
		// The presenter itself implements both listener interfaces, so surface and drag events
		// reach it with no adapter in between.
		mVideoView.setSurfaceTextureListener(mPresenter);
		mSeekBar.setOnSeekBarChangeListener(mPresenter);
		mPlayPauseButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View view) {
				mPresenter.onPlayPausePressed();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		mPresenter.onStartView();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mPresenter.onStopView();
	}

	@Override
	protected void onDestroy() {
		// The presenter is notified before the superclass runs its own teardown.
		mPresenter.onDestroyView();
		super.onDestroy();
	}

	// ----------------------------------------------------------------------------------- IBaseVideoPlayer.View

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void setSeekBarProgress(int progress) {
		mSeekBar.setProgress(progress);
	}

	@Override
	public void setSeekBarMax(int max) {
		mSeekBar.setMax(max);
	}

	@Override
	public void fadeOut(int duration) {
		// Runs as an animation on the view, so the call returns at once. An alpha of 0 hides the
		// video without removing it from the layout.
		mVideoView.animate().alpha(0f).setDuration(duration);
	}

	@Override
	public void fadeIn(int duration) {
		mVideoView.animate().alpha(1f).setDuration(duration);
	}

	@Override
	public void setPlayPauseButtonState(boolean isPlay) {
		// true shows the pause icon, so the button always offers the opposite of the current
		// state.
		mPlayPauseButton.setImageResource(isPlay ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
	}

	@Override
	public void setTimerValue(String value) {
		mTimerView.setText(value);
	}

	@Override
	public void setVideoViewSize(int width, int height) {
		// Edits the view's existing params, which the inflated layout supplies. setLayoutParams
		// then requests a new layout pass.
		ViewGroup.LayoutParams layoutParams = mVideoView.getLayoutParams();
		layoutParams.width = width;
		layoutParams.height = height;
		mVideoView.setLayoutParams(layoutParams);
	}

}
