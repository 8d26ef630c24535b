/*
 * Plays one toilet paper round against a scoreboard database seeded before the game starts. It
 * then checks the round from both sides: the text the scoreboard shows, and the rows read back
 * from the same database file. A FakeGL is attached to the roll's GL surface when the scene opens
 * and is stopped once the scoreboard is up. The two reflection helpers read the toilet paper
 * state's private end animation to see which frames were chosen for the place.
 */
package com.ixtenix.talkingginger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.gamelogic.StateManager;
import com.ixtenix.talkingginger.gamelogic.MainState;
import com.ixtenix.talkingginger.gamelogic.ToiletPaperState;
import com.ixtenix.talkingginger.opengl.view.OpenGLES10SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;

/**
 * The toilet paper game: the button opens the roll, the player pulls it empty, the time is kept on
 * the scoreboard and shown with its place, Ginger farts as long as the place earns (3rd of 10: the
 * medium fart, frames 4-6 twice), the close button goes back to the main scene, where the toilet
 * task shows done.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToiletPaperTest {

	@Test
	public void pullingTheRollEmptyScoresAndFartsByPlace() throws Exception {
		// earlier rounds: two faster, seven slower
		storeScores(50, 60, 30000, 30001, 30002, 30003, 30004, 30005, 30006);
		// The seeding comes first, so the rows are already in the file when the game starts.
		Player player = Player.startGame();
		Main main = player.main;

		player.tap(R.id.toiletPaper);
		assertTrue(StateManager.getInstance().getCurrentState() instanceof ToiletPaperState);
		OpenGLES10SurfaceView roll = main.getSceneManager().getToiletPaperScene().getGlSurfaceView();
		FakeGL gl = new FakeGL(roll);
		View scene = main.findViewById(R.id.toilet_scene);
		assertTrue("the roll is shown", StartGameTest.idleUntil(10000, () -> scene.getVisibility() == View.VISIBLE));
		assertTrue(Player.draws("gingerToiletPaperPoint", 10000));

		View scoreboard = main.findViewById(R.id.score_board);
		FakeGL.pullEmpty(player, roll);
		// A one-element array, since the lambda can only capture effectively final locals. It is
		// set if any poll sees the fart, which may be over before the scoreboard shows.
		boolean[] farted = {false};
		assertTrue("the scoreboard shows", StartGameTest.idleUntil(20000, () -> {
			farted[0] |= Player.animation().equals("gingerToiletPaperFart");
			return scoreboard.getVisibility() == View.VISIBLE;
		}));
		assertTrue("Ginger farts first", farted[0]);
		gl.stop();
		String shown = ((TextView) main.findViewById(R.id.score_board_text_view)).getText().toString();
		// With 50 and 60 ms seeded, a round longer than 60 ms and shorter than 30000 ms lands
		// third.
		assertTrue(shown, shown.contains("Place: #3"));
		long[] scores = storedScores();
		// Nine seeded rows plus this round.
		assertEquals(10, scores.length);
		// The rows are sorted by time, so index 2 is third place. Locale.UK keeps a decimal point,
		// so 12345 ms shows as Time: 12.3s.
		assertTrue(shown, shown.startsWith(String.format(java.util.Locale.UK, "Time: %.1fs", scores[2] / 1000f)));

		assertArrayEquals("the medium fart", new int[] {0, 1, 2, 3, 4, 5, 6, 4, 5, 6, 13, 14, 15, 16, 17},
				frames(fieldOf(main.getToiletPaperState(), "toiletEndAnimation")));

		player.tap(R.id.close_toilet_scene_button);
		assertTrue(StateManager.getInstance().getCurrentState() instanceof MainState);
		assertEquals(View.GONE, scene.getVisibility());
		ImageView toiletButton = (ImageView) main.findViewById(R.id.toiletPaper);
		assertTrue("the toilet task shows done", StartGameTest.idleUntil(10000,
				() -> Player.shows(toiletButton, R.drawable.toiletpaper_on)));
		assertTrue(main.getSharedPreferences("userProgress", 0).getBoolean("toiletPaperDone", false));
	}

	private static void storeScores(long... scores) {
		File file = RuntimeEnvironment.getApplication().getDatabasePath("scoreboard");
		file.getParentFile().mkdirs();
		try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
			db.execSQL("create table SCORE_BOARD (PK integer primary key autoincrement, SCORE_TIME integer not null, DATE timestamp)");
			for (long score : scores) {
				db.execSQL("insert into SCORE_BOARD (SCORE_TIME, DATE) values (?, 0)", new Object[] {score});
			}
			// Stores 1 as the file's user version, the number SQLiteOpenHelper compares with its
			// own version on open.
			db.setVersion(1);
		}
	}

	/**
	 * An empty table gives an empty array; the cursor's count sizes the array before the cursor is
	 * walked.
	 */
	private static long[] storedScores() {
		File file = RuntimeEnvironment.getApplication().getDatabasePath("scoreboard");
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery("select SCORE_TIME from SCORE_BOARD order by SCORE_TIME", null)) {
			long[] scores = new long[c.getCount()];
			for (int i = 0; c.moveToNext(); i++) {
				scores[i] = c.getLong(0);
			}
			return scores;
		}
	}

	private static Object fieldOf(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, not its superclasses; a missing
		// name throws NoSuchFieldException.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** The frames an animation plays, in order. */
	private static int[] frames(Object animation) {
		return ((AnimatingThread) animation).getAnimationElts().stream().mapToInt(elt -> elt.imgIdx).toArray();
	}
}
