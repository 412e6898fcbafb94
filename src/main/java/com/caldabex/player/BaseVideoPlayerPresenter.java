/*
 * Plays a list of local video files as one continuous timeline on a single TextureView surface.
 * Once the surface arrives, one prepared MediaPlayer is built per non-empty path, their durations
 * are summed into the seek bar maximum, and the first player is started. Only the selected player
 * holds the surface; completion callbacks move it to the next player, and the seek bar maps a
 * timeline position back to a player and an offset. A Handler-posted runnable refreshes progress
 * and timer text and triggers view fades near clip boundaries, while the view lifecycle calls
 * pause, clear or recreate that Handler.
 */
package com.caldabex.player;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

class BaseVideoPlayerPresenter
		implements IBaseVideoPlayer.Presenter {

	private static final String LOG_TAG               = "video.player";
	/**
	 * Milliseconds between progress refreshes posted to the Handler.
	 */
	private static final int    UPDATE_TIMER_INTERVAL = 50;
	/**
	 * Window in milliseconds before a clip's end, or after a later clip's start, in which the view
	 * is faded out or in.
	 */
	private static final int    FADE_DURATION_MS      = 500;
	private              boolean               mIsAudioDisabled;
	/**
	 * Sum of the durations of all players built, in milliseconds; it is the seek bar maximum and
	 * the point at which progress refreshes stop.
	 */
	private              int                   mPlaylistTotalDuration;
	private              boolean               mIsViewStopped;
	/**
	 * Offset inside the player at mSelectedVideoIndex, computed while dragging and applied only
	 * when the drag ends.
	 */
	private              int                   mSelectedMediaPlayerSeekTo;
	/**
	 * Records whether playback was running when a drag began, so it resumes after the seek.
	 */
	private              boolean               mIsStartPlayAfterSeeking;
	/**
	 * Set to null on stop and rebuilt on start, so each use either checks it or recreates it.
	 */
	private              Handler               mHandler;
	private              Surface               mSurface;
	private              IBaseVideoPlayer.View mView;
	private              MediaPlayer           mSelectedMediaPlayer;
	private              int                   mSelectedVideoIndex;
	private              PlayerListener        mPlayerListener;
	private              ArrayList<String>     mVideoUrlsList;
	private              ArrayList<MediaPlayer> mMediaPlayerList;
	/**
	 * While true, completion callbacks are ignored so clip switching does not override a drag.
	 */
	private              boolean                mIsSeekbarTouching;

	BaseVideoPlayerPresenter(IBaseVideoPlayer.View view, ArrayList<String> videoUrlsList, boolean isAudioDisabled) {
		mHandler = new Handler();
		mView = view;
		mVideoUrlsList = videoUrlsList;
		mIsAudioDisabled = isAudioDisabled;
		// The listener must exist before the surface callback builds players, since
		// initMultiMediaPlayer calls it without a null check.
		initPlayerCallbacks();
	}

	// ----------------------------------------------------------------------------------- view callbacks

	@Override
	public void onStartView() {
		mIsViewStopped = false;
		if (mHandler == null) {
			mHandler = new Handler();
		} else {
			// Drops refresh runnables still queued so a later start does not run two update loops
			// at once.
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onStopView() {
		mIsViewStopped = true;
		if (mSelectedMediaPlayer != null && mSelectedMediaPlayer.isPlaying()) {
			mSelectedMediaPlayer.pause();
			if (mPlayerListener != null) { mPlayerListener.onPlayStopped(); }
		}
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			// Nulled so onPlayStarted creates a new Handler on resume.
			mHandler = null;
		}
	}

	@Override
	public void onDestroyView() {
		if (mMediaPlayerList != null) {
			for (MediaPlayer mediaPlayer : mMediaPlayerList) {
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}
					mediaPlayer.release();
				}
			}
			mMediaPlayerList = null;
		}
		if (mSelectedMediaPlayer != null) {
			mSelectedMediaPlayer.release();
			mSelectedMediaPlayer = null;
		}
	}

	// ----------------------------------------------------------------------------------- user actions

	@Override
	public void onPlayPausePressed() {
		if (mSelectedMediaPlayer == null) { return; }
		if (!mSelectedMediaPlayer.isPlaying()) {
			mSelectedMediaPlayer.start();
			if (mPlayerListener != null) { mPlayerListener.onPlayStarted(); }
		} else {
			mSelectedMediaPlayer.pause();
			if (mPlayerListener != null) { mPlayerListener.onPlayStopped(); }
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		Log.d(LOG_TAG, "VideoPlayerActivity2.onSurfaceTextureAvailable(): ");
		if (mView != null) {
			// Sized from the screen width at a 16:9 ratio, not from the surface size passed in.
			int[] size = getRightViewSize();
			mView.setVideoViewSize(size[0], size[1]);
		}
		mSurface = new Surface(surfaceTexture);
		// Players are built only once; a later surface goes to the selected player.
		if (mMediaPlayerList == null || mMediaPlayerList.isEmpty()) {
			initMultiMediaPlayer();
		} else if (mSelectedMediaPlayer != null) {
			mSelectedMediaPlayer.setSurface(mSurface);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
		Log.d(LOG_TAG, "VideoPlayerActivity2.onSurfaceTextureSizeChanged(): ");
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		Log.d(LOG_TAG, "VideoPlayerActivity2.onSurfaceTextureDestroyed(): ");
		// The Surface made from this texture is released here, and returning true lets the
		// TextureView release the SurfaceTexture.
		if (mSurface != null) {
			mSurface.release();
			mSurface = null;
		}
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
		// do nothing
	}

	// ----------------------------------------------------------------------------------- seekbar actions

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		Log.d(LOG_TAG, "BaseVideoPlayerPresenter.onStartTrackingTouch(): ");
		mIsSeekbarTouching = true;
		mIsStartPlayAfterSeeking = mSelectedMediaPlayer != null && mSelectedMediaPlayer.isPlaying();
		if (mSelectedMediaPlayer != null && mSelectedMediaPlayer.isPlaying()) {
			mSelectedMediaPlayer.pause();
			if (mPlayerListener != null) { mPlayerListener.onPlayStopped(); }
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (!fromUser) { return; }
		Log.d(LOG_TAG, "BaseVideoPlayerPresenter.onProgressChanged(): progress - " + progress);
		if (mView != null) { mView.setTimerValue(getVideoTime(progress)); }
		if (mMediaPlayerList != null) {
			// Subtracts each clip's duration until the remainder fits, giving a player index and
			// an offset; with durations 10000 and 8000, progress 12500 leaves 2500 in player 1.
			int size = mMediaPlayerList.size();
			for (int i = 0; i < size; i++) {
				MediaPlayer mediaPlayer = mMediaPlayerList.get(i);
				if (progress <= mediaPlayer.getDuration()) {
					mSelectedVideoIndex = i;
					break;
				} else {
					progress = progress - mediaPlayer.getDuration();
				}
			}
		}
		mSelectedMediaPlayerSeekTo = progress;
		Log.d(LOG_TAG, "BaseVideoPlayerPresenter.onProgressChanged(): player index - " + mSelectedVideoIndex +
		               ", position - " + mSelectedMediaPlayerSeekTo);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		Log.d(LOG_TAG, "BaseVideoPlayerPresenter.onStopTrackingTouch(): ");
		if (mSelectedMediaPlayer != null) {
			// Detaches the surface from the previous player so only the newly selected player
			// renders to it.
			mSelectedMediaPlayer.setSurface(null);
		}
		if (mMediaPlayerList != null) {
			if (mSelectedVideoIndex <= mMediaPlayerList.size() - 1) {
				mSelectedMediaPlayer = mMediaPlayerList.get(mSelectedVideoIndex);
			} else {
				// An index beyond the list falls back to the first player.
				mSelectedMediaPlayer = mMediaPlayerList.get(0);
			}
		}
		if (mSelectedMediaPlayer != null) {
			mSelectedMediaPlayer.setSurface(mSurface);
			mSelectedMediaPlayer.seekTo(mSelectedMediaPlayerSeekTo);
			if (mIsStartPlayAfterSeeking) {
				mSelectedMediaPlayer.start();
				if (mPlayerListener != null) {
					mPlayerListener.onPlayStarted();
				}
			}
		}
		mIsSeekbarTouching = false;
	}

	// ----------------------------------------------------------------------------------- public/private methods

	private void initMultiMediaPlayer() {
		// Resets the timeline, then builds players in path order, skipping empty paths and paths
		// that fail to open.
		mSelectedVideoIndex = 0;
		mPlaylistTotalDuration = 0;
		mMediaPlayerList = new ArrayList<>();
		int size = mVideoUrlsList.size();
		for (int i = 0; i < size; i++) {
			String videoUrl = mVideoUrlsList.get(i);
			if (TextUtils.isEmpty(videoUrl)) { continue; }
			// The index passed is the position the player takes in the list, so skipped empty URLs
			// and failed players leave no gap.
			MediaPlayer mediaPlayer = createNewMediaPlayer(videoUrl, mMediaPlayerList.size());
			if (mediaPlayer != null) {
				mMediaPlayerList.add(mediaPlayer);
				mPlaylistTotalDuration += mediaPlayer.getDuration();
				Log.d(LOG_TAG, "VideoPlayerPresenter.initMultiMediaPlayer(): index - " + i + ", time - " + mediaPlayer.getDuration());
			}
		}
		// Runs after all players are added so the seek bar maximum covers the whole summed
		// duration.
		mPlayerListener.onPrepared();
		Log.d(LOG_TAG, "VideoPlayerPresenter.initMultiMediaPlayer(): inited players   - " +
		               (mMediaPlayerList != null ? mMediaPlayerList.size() : 0));
		Log.d(LOG_TAG, "VideoPlayerPresenter.initMultiMediaPlayer(): total video time - " + mPlaylistTotalDuration);
		try {
			// With no usable player the list is empty and get(0) throws; the exception is logged
			// and nothing starts.
			mSelectedMediaPlayer = mMediaPlayerList.get(mSelectedVideoIndex);
			mSelectedMediaPlayer.setSurface(mSurface);
			mSelectedMediaPlayer.start();
			if (mPlayerListener != null) { mPlayerListener.onPlayStarted(); }
		} catch (IndexOutOfBoundsException e) {
			Log.e(LOG_TAG, "VideoPlayerPresenter.initMultiMediaPlayer: ArrayIndexOutOfBoundsException - " +
			               e.getLocalizedMessage(), e);
		}
	}

	private MediaPlayer createNewMediaPlayer(String videoUrl, final int playerIndex) {
		MediaPlayer mediaPlayer = null;
		try {
			mediaPlayer = new MediaPlayer();
			// Each path is read as a local file through a file Uri.
			mediaPlayer.setDataSource(mView.getActivity(), Uri.fromFile(new File(videoUrl)));
			if (mIsAudioDisabled) {
				mediaPlayer.setVolume(0, 0);
			}
			// Prepared synchronously, so getDuration is valid as soon as this method returns.
			mediaPlayer.prepare();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					Log.d(LOG_TAG, "VideoPlayerPresenter.onPrepared(): videoUrl - " + videoUrl);
				}
			});
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					// Ignored during a drag or while the view is stopped, so the seek or the pause
					// decides which player is selected.
					if (mIsSeekbarTouching || mIsViewStopped) { return; }
					Log.d(LOG_TAG, "VideoPlayerPresenter.onCompletion(): player index - " + playerIndex);
					if (mMediaPlayerList != null && !mMediaPlayerList.isEmpty()) {
						// A player that is not last hands the surface to the next one and starts
						// it; the last player rewinds the playlist to the first clip and leaves it
						// paused.
						if (playerIndex + 1 <= mMediaPlayerList.size() - 1) {
							// start playing next video
							if (mSelectedVideoIndex == playerIndex + 1) { return; }
							// Reached only when the next player is not already selected, for
							// example by a seek.
							mSelectedMediaPlayer.setSurface(null);
							mSelectedMediaPlayer = mMediaPlayerList.get(playerIndex + 1);
							if (mSelectedMediaPlayer != null) {
								mSelectedVideoIndex = playerIndex + 1;
								Log.d(LOG_TAG, "VideoPlayerPresenter.onCompletion(): start next player");
								mSelectedMediaPlayer.setSurface(mSurface);
								mSelectedMediaPlayer.seekTo(0);
								mSelectedMediaPlayer.start();
							}
						} else {
							// rewind to the first video
							mSelectedMediaPlayer.setSurface(null);
							mSelectedVideoIndex = 0;
							mSelectedMediaPlayer = mMediaPlayerList.get(0);
							mSelectedMediaPlayer.setSurface(mSurface);
							mSelectedMediaPlayer.seekTo(0);
							// do not call mediaPlayer.start()
							if (mPlayerListener != null) { mPlayerListener.onPlayStopped(); }
						}
					}
				}
			});
		} catch (IOException e) {
			Log.e(LOG_TAG, "VideoPlayerPresenter.createMediaPlayer: IOException - " + e.getLocalizedMessage(), e);
			// A player that failed to open is released and null is returned, so the caller skips
			// it.
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
		return mediaPlayer;
	}

	/**
	 * Fits a 16:9 box to the screen width: a 1080-pixel width gives 1080 by 607. When width equals
	 * height both entries stay 0.
	 */
	private int[] getRightViewSize() {
		/** 0 - view width, 1 - view height */
		int[] resultViewSize = new int[2];
		DisplayMetrics dm = new DisplayMetrics();
		mView.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		Log.d(LOG_TAG, "BaseVideoPlayerPresenter.getRightViewSize(): screenW - " + screenWidth + ", screenH - " + screenHeight);
		float videoRatio = 16f / 9f;
		if (screenWidth < screenHeight) { // portrait mode
			resultViewSize[0] = screenWidth;
			resultViewSize[1] = (int) (screenWidth / videoRatio);
		} else if (screenWidth > screenHeight) { // landscape mode
			resultViewSize[0] = screenWidth;
			resultViewSize[1] = (int) (screenWidth / videoRatio);
		}
		return resultViewSize;
	}

	// ----------------------------------------------------------------------------------- mPlayerListener

	private void initPlayerCallbacks() {
		mPlayerListener = new PlayerListener() {
			@Override
			public void onPrepared() {
				if (mPlaylistTotalDuration > 0 && mView != null) {
					mView.setSeekBarMax(mPlaylistTotalDuration);
				}
			}

			@Override
			public void onPlayStarted() {
				if (mHandler == null) { mHandler = new Handler(); }
				// Each start posts a new runnable, which carries its own fade flags.
				mHandler.postDelayed(getSeekBarRunnable(), UPDATE_TIMER_INTERVAL);
				if (mView != null) { mView.setPlayPauseButtonState(true); }
			}

			@Override
			public void onPlayStopped() {
				if (mHandler != null) {
					mHandler.removeCallbacksAndMessages(null);
					// Nulling the Handler ends the refresh loop, since the runnable reposts itself
					// only through mHandler.
					mHandler = null;
				}
				if (mView != null) {
					int playTimePosition = getPlayTimePosition();
					mView.setPlayPauseButtonState(false);
					mView.setSeekBarProgress(playTimePosition);
					mView.setTimerValue(getVideoTime(playTimePosition));
				}
			}
		};
	}

	/**
	 * Converts the selected player's position to a timeline position by adding the durations of
	 * all earlier players; at index 2 with earlier durations 10000 and 8000 and position 3000 it
	 * returns 21000.
	 */
	private int getPlayTimePosition() {
		int result = 0;
		if (mSelectedMediaPlayer != null) {
			result = mSelectedMediaPlayer.getCurrentPosition();
		}
		if (mSelectedVideoIndex > 0) {
			for (int i = 0; i < mSelectedVideoIndex; i++) {
				result += mMediaPlayerList.get(i).getDuration();
			}
		}
		return result;
	}

	/**
	 * Formats milliseconds as minutes and seconds with minutes not capped at 59: 125000 gives
	 * 02:05.
	 */
	private String getVideoTime(int playTimePosition) {
		long minutes = TimeUnit.MILLISECONDS.toMinutes(playTimePosition);
		long seconds = TimeUnit.MILLISECONDS.toSeconds(playTimePosition) -
		               TimeUnit.MINUTES.toSeconds(minutes);
		return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
	}

	private Runnable getSeekBarRunnable() {
		return new Runnable() {

			// The two flags alternate so each fade fires once per clip boundary: a fade-out clears
			// the fade-in flag and the reverse.
			private int     fadeOutDuration  = 0;
			private int     fadeInDuration   = 0;
			private boolean isFadeOutWasApplied;
			private boolean isFadeInWasApplied;

			@Override
			public void run() {
				try {
					int currentTimePosition = getPlayTimePosition();
					Log.d(LOG_TAG, "VideoPlayerPresenter.run(): time position - " + currentTimePosition);
					if (mSelectedMediaPlayer != null) {
						createFadeOutEffect();
						createFadeInEffect();
					}
					if (mView != null) {
						mView.setSeekBarProgress(currentTimePosition);
						mView.setTimerValue(getVideoTime(currentTimePosition));
					}
					// Stops reposting once the timeline position reaches the total duration.
					if (currentTimePosition < mPlaylistTotalDuration) {
						mHandler.postDelayed(this, UPDATE_TIMER_INTERVAL);
					}
				} catch (IllegalStateException e) {
					// player state may be invalid here; skip this update
				}
			}

			private void createFadeOutEffect() {
				if (isFadeOutWasApplied) { return; }
				// The last clip is never faded out.
				if (mSelectedVideoIndex == mMediaPlayerList.size() - 1) { return; }
				// Remaining time in the current clip; a remainder of 300 starts a 300 ms fade-out.
				fadeOutDuration =
						mSelectedMediaPlayer.getDuration() - mSelectedMediaPlayer.getCurrentPosition();
				if (fadeOutDuration > 0 && fadeOutDuration <= FADE_DURATION_MS && mView != null) {
					isFadeOutWasApplied = true;
					isFadeInWasApplied = false;
					mView.fadeOut(fadeOutDuration);
				}
			}

			private void createFadeInEffect() {
				if (isFadeInWasApplied) { return; }
				// The first clip is never faded in.
				if (mSelectedVideoIndex == 0) { return; }
				// The fade-in lasts for what is left of the clip's first 500 ms: at position 200
				// it runs 300 ms, and past 500 it is 0 and nothing happens.
				fadeInDuration = mSelectedMediaPlayer.getCurrentPosition() <= FADE_DURATION_MS ?
					FADE_DURATION_MS - mSelectedMediaPlayer.getCurrentPosition() : 0;
				if (fadeInDuration != 0 && fadeInDuration <= FADE_DURATION_MS && mView != null) {
					isFadeInWasApplied = true;
					isFadeOutWasApplied = false;
					mView.fadeIn(fadeInDuration);
				}
			}
		};
	}

	/**
	 * Internal hooks that keep the Handler, seek bar, timer and play button in step with player
	 * state.
	 */
	private interface PlayerListener {

		void onPrepared();

		void onPlayStarted();

		void onPlayStopped();
	}

}
