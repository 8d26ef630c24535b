package com.ixtenix.talkingginger;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.talkingginger.opengl.view.OpenGLES10SurfaceView;
import com.ixtenix.talkingginger.toilet.dialog.WatchRewardedToContinueRollDialog;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The toilet roll's 25 s run out: the game offers a rewarded video to keep rolling. Watched to its
 * end, in the ad SDK's own activity, it continues the same roll and the time runs on past 25 s;
 * skipped, the round ends as a timeout, with the sad ending.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToiletRollContinueTest {

	@Test
	public void aWatchedVideoContinuesTheRollAndASkippedOneEndsIt() throws Exception {
		Player player = Player.startGame();
		Main main = player.main;
		player.tap(R.id.toiletPaper);
		OpenGLES10SurfaceView roll = main.getSceneManager().getToiletPaperScene().getGlSurfaceView();
		FakeGL gl = new FakeGL(roll);
		assertTrue(StartGameTest.idleUntil(10000, () -> main.findViewById(R.id.toilet_scene).isShown()));
		assertTrue(Player.draws("gingerToiletPaperPoint", 10000));

		ActivityController<MMRewardVideoActivity> video = timeRunsOutAndVideoPlays(player, roll, gl);
		// Six seconds on the looper's clock play the video to its end before it is closed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // watched to its end
		// The video's buttons are found by their shown text, so these strings must match the SDK's
		// layout exactly.
		Player.tap(Player.button(video.get().getWindow().getDecorView(), "关闭"));
		Player.uncover(video);
		// Continuing keeps the same GL view rather than building a new roll.
		assertSame("the same roll", roll, main.getSceneManager().getToiletPaperScene().getGlSurfaceView());
		View scoreboard = main.findViewById(R.id.score_board);
		FakeGL.pullEmpty(player, roll);
		assertTrue("the scoreboard shows", StartGameTest.idleUntil(20000, () -> scoreboard.getVisibility() == View.VISIBLE));
		String shown = ((TextView) main.findViewById(R.id.score_board_text_view)).getText().toString();
		// The regex takes the number between "Time: " and "s". (?s) lets the trailing .* run
		// across lines, so "Time: 27.4s\nPlace: #1" gives 27.4.
		assertTrue(shown, Float.parseFloat(shown.replaceAll("(?s)^Time: ([0-9.]+)s.*", "$1")) > 25);

		// The refresh button resets the roll; the helper then waits for startRollTime to return to
		// 0.
		player.tap(R.id.refresh_toilet_button);
		video = timeRunsOutAndVideoPlays(player, roll, gl);
		Player.tap(Player.button(video.get().getWindow().getDecorView(), "跳过"));
		Player.uncover(video);
		assertTrue("the timeout ending", Player.draws("gingerToiletPaperSad", 10000));
		gl.stop();
	}

	/** Once the roll is reset, one pull, then the 25 s run out; OK on the offer starts the video over the game. */
	private static ActivityController<MMRewardVideoActivity> timeRunsOutAndVideoPlays(Player player,
			OpenGLES10SurfaceView roll, FakeGL gl) throws InterruptedException {
		// A startRollTime of 0 means no roll is running yet, so the first pull is what starts the
		// 25 s.
		assertTrue("the roll is reset", StartGameTest.idleUntil(10000, () -> gl.renderer.startRollTime == 0));
		FakeGL.pull(player, roll);
		assertTrue("the roll starts", StartGameTest.idleUntil(10000, () -> gl.renderer.startRollTime != 0));
		// Moving the start 25000 ms earlier makes the game see the 25 s as already gone, without
		// waiting them out.
		gl.renderer.startRollTime -= 25000;
		assertTrue(StartGameTest.idleUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof WatchRewardedToContinueRollDialog
				&& ShadowDialog.getLatestDialog().isShowing()));
		Player.tap(ShadowDialog.getLatestDialog().findViewById(R.id.o7DialogButtonPlayVideo));
		// OK on the offer opens the ad SDK's activity. cover starts it over the game and returns
		// its controller.
		return player.cover(MMRewardVideoActivity.class);
	}
}
