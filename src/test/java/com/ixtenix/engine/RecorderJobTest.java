/*
 * Robolectric test with native graphics that drives a full recording. It registers a share target
 * for MP4, starts the game, starts the recorder, pokes Ginger's body and stops recording about
 * three seconds in. Then it taps the visible "Gallery" entry and waits for the conversion. It
 * checks the MP4's frame count and durations against the recorded frame count, and counts the
 * frames whose centre matches the poke animation.
 */
package com.ixtenix.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtenix.ffmpeg.Videos;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.Player;
import com.ixtenix.talkingginger.StartGameTest;
import com.ixtenix.talkingginger.TouchZones;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Recording from the launcher: the player starts the recorder, pokes Ginger, stops it and saves the
 * recording to the gallery; the video file holds what was recorded, with its sound.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecorderJobTest {

	/**
	 * Depth-first search from v for a shown TextView whose text equals text exactly. A view that
	 * is not shown, with everything under it, is skipped, and null means no match.
	 */
	private static View shown(View v, String text) {
		if (!v.isShown()) {
			return null;
		}
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = shown(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * ARGB colour of the middle pixel, used as a cheap fingerprint of an image.
	 */
	private static int centre(Bitmap b) {
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	@Test
	public void aRecordingIsSavedToTheGalleryAsAVideo() throws Exception {
		// The device has its storage mounted and an app to share videos with.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Makes an ACTION_SEND intent for video/mp4 resolve to one fake activity, so a share
		// target exists.
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.applicationInfo = new ApplicationInfo();
		app.activityInfo.packageName = app.activityInfo.applicationInfo.packageName = "com.example.share";
		app.activityInfo.name = "com.example.share.Share";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("video/mp4"), app);

		Player player = Player.startGame();
		Main main = player.main;
		View recorder = main.findViewById(R.id.recorderButton);
		Recorder rec = Engine.getEngine().recorder;

		// taps as strokes of one point: the game runs 30 ms after the finger goes down and after it lifts
		player.stroke(Player.at(recorder));
		Player.runFor(1000);
		player.stroke(player.at(TouchZones.BODY));
		Player.runFor(2000);
		player.stroke(Player.at(recorder));
		// Frames recorded, read right after stopping. The range 25 to 40 fits about 3 s at the 10
		// frames a second implied at 912.
		int recorded = rec.currRecPos;
		assertTrue("about 3 s recorded: " + recorded, recorded >= 25 && recorded <= 40);

		// Waits up to 10 s for a visible "Gallery" text anywhere in the window.
		assertTrue("the recorder menu offers the gallery",
				StartGameTest.idleUntil(10000, () -> shown(main.getWindow().getDecorView(), "Gallery") != null));
		player.stroke(Player.at(shown(main.getWindow().getDecorView(), "Gallery")));
		File file = TalkingFriendsApplication.getSdCardVideoFile(false);
		// Waits up to 60 s until conversion has stopped and the file is not empty.
		assertTrue("the video is made", StartGameTest.idleUntil(60000, () -> !rec.getIsConvRunning() && file.length() > 0));

		try (SeekableByteChannel in = NIOUtils.readableChannel(file)) {
			MP4Demuxer mp4 = MP4Demuxer.createMP4Demuxer(in);
			DemuxerTrackMeta video = mp4.getVideoTracks().get(0).getMeta();
			DemuxerTrackMeta sound = mp4.getAudioTracks().get(0).getMeta();
			// Every recorded frame becomes one video frame: for example, 30 frames give 3.0 s of
			// video, within 0.01 s. The sound may differ by up to 0.05 s.
			assertEquals(recorded, video.getTotalFrames());
			assertEquals(recorded / 10.0, video.getTotalDuration(), 0.01);
			assertEquals(recorded / 10.0, sound.getTotalDuration(), 0.05);
		}
		// Reference colour: the centre of the first frame of the head-poke animation.
		int poke = centre(BitmapFactory.decodeStream(main.getAssets().open("animations/gingerPokeHead/gingerPokeHead_0000.jpg")));
		int seen = 0;
		try (SeekableByteChannel in = NIOUtils.readableChannel(file)) {
			FrameGrab grab = FrameGrab.createFrameGrab(in);
			for (Picture p; (p = grab.getNativeFrame()) != null;) {
				// Counts each decoded frame whose centre is within 24 of the reference, as
				// Videos.near measures it.
				if (Videos.near(poke, Videos.rgbAt(p, p.getWidth() / 2, p.getHeight() / 2), 24)) {
					seen++;
				}
			}
		}
		// Five matching frames is about half a second of the poke at 10 frames a second.
		assertTrue("the poke is in the video: " + seen, seen >= 5);
	}
}
