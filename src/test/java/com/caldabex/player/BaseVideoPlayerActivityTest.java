/*
 * Robolectric tests that open the activity with a made-up playlist and then check the seek bar,
 * the timer, the video view's alpha and which MediaPlayer is playing. setUp records every
 * MediaPlayer in the order it is created, so with all clips loaded, index i matches the i-th clip.
 * Time moves only through idle, in 10 ms steps, and the choreographer is paused so fades advance
 * with that clock. A custom shadow records the surface each player receives, so tests can check
 * which player owns the view's surface.
 */
package com.caldabex.player;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BaseVideoPlayerActivityTest.ShadowSurfaceMediaPlayer.class)
public class BaseVideoPlayerActivityTest {

	/**
	 * Slack in ms for how often the seek bar's progress is refreshed.
	 */
	private static final int                        TICK_MS  = 50;
	/**
	 * Slack in ms for a seek that finishes behind the next frame.
	 */
	private static final int                        FRAME_MS = 20;
	private final List<MediaPlayer>                    mPlayers = new ArrayList<>();
	private       ActivityController<BaseVideoPlayerActivity> mController;
	private       BaseVideoPlayerActivity               mActivity;
	private       TextureView                           mVideoView;
	private       SurfaceTexture                        mSurfaceTexture;
	private       SeekBar                               mSeekBar;
	private       TextView                              mTimer;
	private       ImageButton                           mPlayPauseButton;

	@Before
	public void setUp() {
		// Keeps each player in the order made; each starts at full volume, as a device's does.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			mPlayers.add(player);
			player.setVolume(1f, 1f);
		});
		// Frames follow the clock, so a fade takes its own duration instead of running at once.
		ShadowChoreographer.setPaused(true);
	}

	// ----------------------------------------------------------------------------------- jobs

	@Test
	public void opensPlaylistSizedAndPlayingFirstClip() {
		open(false, clip("a", 10000), clip("b", 8000), clip("c", 5000));
		ViewGroup.LayoutParams layoutParams = mVideoView.getLayoutParams();
		assertEquals(320, layoutParams.width);
		assertEquals(180, layoutParams.height);
		// 10000 + 8000 + 5000 = 23000, the length of the whole playlist.
		assertEquals(23000, mSeekBar.getMax());
		assertPlaying(0);
		assertSame(mSurfaceTexture, surfaceTextureOf(mPlayers.get(0)));
		assertButtonShowsPlaying(true);
		// A surface made again after the view is reattached goes to the playing clip.
		SurfaceTexture surfaceTexture = new SurfaceTexture(0);
		// A destroy followed by an available callback is what the view delivers when it is
		// detached and attached again.
		mVideoView.getSurfaceTextureListener().onSurfaceTextureDestroyed(mSurfaceTexture);
		mVideoView.getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture, 320, 180);
		assertSame(surfaceTexture, surfaceTextureOf(mPlayers.get(0)));
		assertPlaying(0);
	}

	@Test
	public void progressShowsPositionAcrossPlaylist() {
		open(false, clip("a", 10000), clip("b", 8000), clip("c", 5000));
		idle(2000);
		assertEquals(2000, mSeekBar.getProgress());
		assertEquals("00:02", mTimer.getText().toString());
		// 2000 + 11000 = 13000, which is 3000 ms into clip b. The timer shows whole seconds across
		// the playlist.
		idle(11000);
		assertEquals(13000, mSeekBar.getProgress());
		assertEquals("00:13", mTimer.getText().toString());
	}

	@Test
	public void playPausePausesAndResumes() {
		open(false, clip("a", 10000), clip("b", 8000));
		idle(1000);
		mPlayPauseButton.performClick();
		assertPlaying(-1);
		assertButtonShowsPlaying(false);
		idle(1000);
		// Still 1000 after a paused second, so the paused time is not counted.
		assertEquals(1000, mSeekBar.getProgress());
		assertEquals("00:01", mTimer.getText().toString());
		mPlayPauseButton.performClick();
		assertPlaying(0);
		assertButtonShowsPlaying(true);
		idle(1000);
		// Playback resumes from 1000, so one more second gives 2000.
		assertEquals(2000, mSeekBar.getProgress());
	}

	@Test
	public void dragSeeksAcrossPlaylist() {
		open(false, clip("a", 10000), clip("b", 8000), clip("c", 5000));
		idle(1000);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(mSeekBar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(mSeekBar);
		assertPlaying(-1);
		// 13000 on the playlist is 10000 ms of clip a plus 3000 ms into b. The timer follows the
		// drag before it is released.
		listener.onProgressChanged(mSeekBar, 13000, true);
		assertEquals("00:13", mTimer.getText().toString());
		listener.onStopTrackingTouch(mSeekBar);
		idle(1000);
		assertPlaying(1);
		// The seek completes on the looper, behind the next frame.
		assertEquals(4000, mPlayers.get(1).getCurrentPosition(), FRAME_MS);
		// 13000 + 1000 = 14000, allowing for both the frame and the refresh period.
		assertEquals(14000, mSeekBar.getProgress(), FRAME_MS + TICK_MS);
	}

	@Test
	public void advancesThroughClipsThenRewindsPaused() {
		open(false, clip("a", 10000), clip("b", 8000), clip("c", 5000));
		assertAdvancesThenRewinds();
		assertButtonShowsPlaying(false);
		mPlayPauseButton.performClick();
		// From the rewound, paused state, play starts clip a from 0, so one second later progress
		// is 1000.
		idle(1000);
		assertPlaying(0);
		assertEquals(1000, mSeekBar.getProgress());
	}

	@Test
	public void fadesOnlyAtInnerBoundaries() {
		open(false, clip("a", 10000), clip("b", 8000), clip("c", 5000));
		// 200 ms before clip a ends, the view must already be more than half faded out.
		idle(9800);
		assertTrue(mVideoView.getAlpha() < 0.5f);
		// 10600 in total, 600 ms into clip b, the fade back in has finished.
		idle(800);
		assertEquals(1f, mVideoView.getAlpha(), 0f);
		// 18000 is exactly the a to b end boundary, so a second fade-out is under way.
		idle(7400);
		assertTrue(mVideoView.getAlpha() < 0.5f);
		idle(800);
		assertEquals(1f, mVideoView.getAlpha(), 0f);
		// No fade-out before the end of the last clip.
		idle(4350);
		assertEquals(1f, mVideoView.getAlpha(), 0f);
	}

	@Test
	public void audioDisabledMutesEveryClip() {
		open(true, clip("a", 10000), clip("b", 8000));
		// One player per clip; setUp set both to full volume, so the zeros below come from the
		// activity.
		assertEquals(2, mPlayers.size());
		for (MediaPlayer player : mPlayers) {
			assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
			assertEquals(0f, shadowOf(player).getRightVolume(), 0f);
		}
	}

	@Test
	public void lifecycleStopsTicksAndReleasesPlayers() {
		open(false, clip("a", 10000), clip("b", 8000));
		idle(1000);
		mController.stop();
		assertPlaying(-1);
		idle(1000);
		mController.start();
		idle(1000);
		assertEquals(1000, mSeekBar.getProgress());
		// release() puts a shadowed player in END, so this checks that every player was released.
		mController.stop().destroy();
		for (MediaPlayer player : mPlayers) {
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		}
	}

	// ----------------------------------------------------------------------------------- rules the jobs rest on

	@Test
	public void skippedEntriesStillAdvanceThroughEveryLoadedClip() {
		// Of five entries, only a, b and c load. The empty path creates no player, while the
		// broken one does and is then released.
		open(false, clip("a", 10000), "", brokenClip("missing"), clip("b", 8000), clip("c", 5000));
		mPlayers.remove(1); // the broken one, released
		// Only the loaded clips count toward the maximum.
		assertEquals(23000, mSeekBar.getMax());
		assertAdvancesThenRewinds();
	}

	@Test
	public void dragWhilePausedMapsBoundaryToEarlierClipAndStaysPaused() {
		open(false, clip("a", 10000), clip("b", 8000));
		mPlayPauseButton.performClick();
		SeekBar.OnSeekBarChangeListener listener = shadowOf(mSeekBar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(mSeekBar);
		// 10000 is both the end of clip a and the start of b, and this drag is expected to land at
		// the end of a.
		listener.onProgressChanged(mSeekBar, 10000, true);
		listener.onStopTrackingTouch(mSeekBar);
		idle(1000);
		assertPlaying(-1);
		assertEquals(10000, mPlayers.get(0).getCurrentPosition());
		assertButtonShowsPlaying(false);
	}

	@Test
	public void playlistThatLoadsNothingPlaysNothing() {
		open(false, "", brokenClip("missing"));
		// Matches ProgressBar's default maximum of 100.
		assertEquals(100, mSeekBar.getMax());
		assertButtonShowsPlaying(false);
	}

	// ----------------------------------------------------------------------------------- helpers

	private void open(boolean isAudioDisabled, String... paths) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseVideoPlayerActivity.class)
				.putStringArrayListExtra(BaseVideoPlayerActivity.EXTRA_VIDEO_URLS, new ArrayList<>(Arrays.asList(paths)))
				.putExtra(BaseVideoPlayerActivity.EXTRA_AUDIO_DISABLED, isAudioDisabled);
		// setup() takes the activity through create, start and resume, so the presenter's
		// onStartView has already run.
		mController = Robolectric.buildActivity(BaseVideoPlayerActivity.class, intent).setup();
		mActivity = mController.get();
		mVideoView = mActivity.findViewById(R.id.video_view);
		mSeekBar = mActivity.findViewById(R.id.seek_bar);
		mTimer = mActivity.findViewById(R.id.timer);
		mPlayPauseButton = mActivity.findViewById(R.id.play_pause_button);
		// Hands over the surface, as the renderer would.
		mSurfaceTexture = new SurfaceTexture(0);
		// The 320 by 180 size given here is the size opensPlaylistSizedAndPlayingFirstClip expects
		// on the view.
		mVideoView.getSurfaceTextureListener().onSurfaceTextureAvailable(mSurfaceTexture, 320, 180);
	}

	private static String clip(String name, int durationMs) {
		// The file need not exist, because the shadow answers from registered media info.
		String path = "/videos/" + name + ".mp4";
		// Registers the clip's duration with a preparation delay of zero.
		ShadowMediaPlayer.addMediaInfo(dataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		return path;
	}

	private static String brokenClip(String name) {
		String path = "/videos/" + name + ".mp4";
		// Setting this path as a player's data source throws the registered IOException.
		ShadowMediaPlayer.addException(dataSource(path), new IOException("cannot load " + path));
		return path;
	}

	private static DataSource dataSource(String path) {
		return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(new File(path)));
	}

	/** Lets time flow in 10 ms steps; one idleFor would move the clock at once and only then run what fell due. */
	private static void idle(long ms) {
		// Runs tasks that are already due before moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
		// Rounds up to whole steps: for example, 4350 ms takes 435 steps and 5 ms takes one 10 ms
		// step.
		for (long step = 0; step < ms; step += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	/** Clips of 10, 8 and 5 s play each into the next; then the first is cued at 0 and left paused. */
	private void assertAdvancesThenRewinds() {
		// 500 ms past the end of clip a.
		idle(10500);
		assertPlaying(1);
		idle(8000);
		assertPlaying(2);
		// 18500 + 5000 = 23500, past the end of the playlist.
		idle(5000);
		assertPlaying(-1);
		assertEquals(0, mPlayers.get(0).getCurrentPosition());
	}

	/** Only the player at {@code index} plays; -1 for none. */
	private void assertPlaying(int index) {
		for (int i = 0; i < mPlayers.size(); i++) {
			// The message names the player index when the check fails.
			assertEquals("player " + i, i == index, mPlayers.get(i).isPlaying());
		}
	}

	private static SurfaceTexture surfaceTextureOf(MediaPlayer player) {
		// Shadow.extract returns this custom shadow because the class-level @Config installs it.
		Surface surface = ((ShadowSurfaceMediaPlayer) Shadow.extract(player)).mSurface;
		// Null when the player was never given a surface.
		return surface == null ? null : shadowOf(surface).getSurfaceTexture();
	}

	private void assertButtonShowsPlaying(boolean isPlaying) {
		int icon = isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
		// getDrawable returns a new instance on each call, but drawables from the same resource
		// share a constant state, so the states are compared.
		assertSame(mActivity.getDrawable(icon).getConstantState(), mPlayPauseButton.getDrawable().getConstantState());
	}

	/** Keeps the surface each player was last given, which the stock shadow drops. */
	@Implements(MediaPlayer.class)
	public static class ShadowSurfaceMediaPlayer extends ShadowMediaPlayer {

		/**
		 * The last surface handed to this player, null until one is set.
		 */
		private Surface mSurface;

		@Implementation
		protected void _setVideoSurface(Surface surface) {
			mSurface = surface;
		}
	}

}
