package com.ixtenix.talkingginger;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.talkingginger.opengl.renderer.ToiletPaperOpenGLRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The roll's time: when a frame takes the roll past its end, only the part of that frame until the
 * roll ran out is added (interpolated on the unclamped new scale), not the whole frame.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToiletRollScoreTest {

	@Test
	public void theLastFrameAddsOnlyItsTimeUntilTheRollRanOut() throws Exception {
		Player player = Player.startGame();
		Main main = player.main;
		player.tap(R.id.toiletPaper);
		FakeGL gl = new FakeGL(main.getSceneManager().getToiletPaperScene().getGlSurfaceView());
		assertTrue(StartGameTest.idleUntil(10000, () -> main.findViewById(R.id.toilet_scene).isShown()));
		Player.runFor(2000); // the roll's opening turn is over
		// Stopped so that the test's own two frames below decide the roll's time.
		gl.stop();

		// 3 s into a roll, almost empty; the next frame, half a second later, pulls far past its end
		ToiletPaperOpenGLRenderer roll = gl.renderer;
		roll.startToSlowDown = false;
		// Just above the smallest scale, so the pull of 100 queued below takes the roll past its
		// end within one frame.
		roll.rollScale = ToiletPaperOpenGLRenderer.MIN_SCALE_FACTOR + 0.01f;
		// Backdated 3 s, so the roll's time is about 3.0 s at the first frame and 3.5 s at the
		// next.
		roll.startRollTime = System.currentTimeMillis() - 3000;
		roll.onDrawFrame(FakeGL.GL);
		Thread.sleep(500);
		synchronized (roll.paperRollDxQue) {
			roll.paperRollDxQue.add(100f);
		}
		roll.onDrawFrame(FakeGL.GL);

		assertTrue(StartGameTest.idleUntil(10000, () -> main.findViewById(R.id.score_board).getVisibility() == View.VISIBLE));
		String shown = ((TextView) main.findViewById(R.id.score_board_text_view)).getText().toString();
		// Only the part of the second frame before the run-out counts; 3.5 s would mean the whole
		// frame was added.
		assertTrue(shown, shown.startsWith("Time: 3.0s") || shown.startsWith("Time: 3.1s"));
	}
}
