package com.ixtenix.talkingfriends.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixtenix.engine.Engine;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.gui.ActivityWithBackground;

/**
 * Plays the last recording back on a surface of its own: the engine draws there once the surface
 * exists, and the screen closes when the playback ends or back is pressed.
 */
public class AnimationPlayer extends Activity implements ActivityWithBackground {

	private SurfaceView surfaceView;
	private boolean backgroundVisible = true;
	private boolean playbackStarted = false;
	/**
	 * Guards onPlaybackStop, so drawing is handed back and finish is called only once.
	 */
	private boolean playbackStopped = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.animation_player);

		surfaceView = (SurfaceView) findViewById(R.id.animationPlayerSurface);
		// Drawing moves to this screen's surface now; onPlaybackStop hands it back to the game's
		// surface.
		Engine.getEngine().startDrawing(surfaceView);
		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// Frames drawn before the surface exists would be dropped, so playback waits for
				// it; a surface made again after a pause does not restart it.
				if (!playbackStarted) {
					playbackStarted = true;
					Engine.getEngine().getRecorder().playback(AnimationPlayer.this);
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
			}
		});
	}

	@Override
	public void onBackPressed() {
		// During playback, back only asks the recorder to stop, and the screen closes when
		// onPlaybackStop follows. Before playback starts or after it ends, back closes the screen
		// at once.
		if (playbackStarted && !playbackStopped) {
			Engine.getEngine().getRecorder().stopPlayback(this);
		} else {
			onPlaybackStop();
		}
	}

	/**
	 * Called on the UI thread when the playback ends or is stopped; may come twice (stop, then the
	 * end of the playback), the second call does nothing.
	 */
	public void onPlaybackStop() {
		if (playbackStopped) {
			return;
		}
		playbackStopped = true;
		// Drawing goes back to the game's surface.
		Engine.getEngine().startDrawing(TalkingFriendsApplication.getSurface());
		finish();
	}

	@Override
	public boolean isBackgroundVisible() {
		return backgroundVisible;
	}

	@Override
	public void setBackgroundVisible(boolean value) {
		backgroundVisible = value;
	}
}
