package com.ixtenix.talkingginger.host;

import android.widget.VideoView;

import org.robolectric.annotation.Implements;

/**
 * The host's screen behind a VideoView, as behind any SurfaceView; the player itself is the platform's,
 * over Robolectric's MediaPlayer.
 */
@Implements(VideoView.class)
public class ScreenVideoView extends ScreenSurfaceView {
}
