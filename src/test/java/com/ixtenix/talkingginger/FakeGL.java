package com.ixtenix.talkingginger;

import android.opengl.GLSurfaceView;

import com.ixtenix.talkingginger.opengl.renderer.ToiletPaperOpenGLRenderer;
import com.ixtenix.talkingginger.opengl.view.OpenGLES10SurfaceView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * The GL thread of the toilet roll's view, which the host lacks: it drives the view's renderer with
 * a GL that draws nothing (integers it is asked for read 2048, strings are empty, errors none), so
 * the game's physics, first-frame handshake and scoring run as on a device.
 */
final class FakeGL {

	/**
	 * Each int[] argument is filled with 2048 throughout, so any integer the renderer queries
	 * reads 2048.
	 */
	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
			(proxy, method, args) -> {
				if (args != null) {
					for (Object arg : args) {
						if (arg instanceof int[]) {
							java.util.Arrays.fill((int[]) arg, 2048);
						}
					}
				}
				Class<?> type = method.getReturnType();
				return type == String.class ? "" : type == int.class ? Integer.valueOf(0)
						: type == boolean.class ? Boolean.FALSE : null;
			});

	final ToiletPaperOpenGLRenderer renderer;
	private final Thread thread;
	/**
	 * Volatile, so the GL thread sees stop's write and leaves its loop.
	 */
	private volatile boolean drawing = true;

	/** Creates the view's surface and draws a frame every 10 ms until stopped. */
	FakeGL(OpenGLES10SurfaceView view) throws Exception {
		Field field = OpenGLES10SurfaceView.class.getDeclaredField("renderer");
		field.setAccessible(true);
		// The renderer field is private; reflection hands it out.
		renderer = (ToiletPaperOpenGLRenderer) field.get(view);
		GLSurfaceView.Renderer r = renderer;
		// Size read here, on the calling thread, before the GL thread starts.
		int width = view.getWidth();
		int height = view.getHeight();
		thread = new Thread(() -> {
			// Created, then sized, then drawn, in the order GLSurfaceView's thread calls them.
			r.onSurfaceCreated(GL, null);
			r.onSurfaceChanged(GL, width, height);
			while (drawing) {
				r.onDrawFrame(GL);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "FakeGLThread");
		// A daemon, so a thread never stopped does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	}

	/** Stops drawing; returns once the last frame is done. */
	void stop() throws InterruptedException {
		drawing = false;
		// Waits at most 5 s for the thread to end.
		thread.join(5000);
	}

	/**
	 * The player pulls the paper down: a fling from the middle of the view (below the banner the top
	 * may show) to its bottom.
	 */
	static void pull(Player player, OpenGLES10SurfaceView view) throws InterruptedException {
		// Starting at 0.4 of the height keeps the down point below the banner.
		player.down(Player.at(view, 0.3f, 0.4f));
		Player.runFor(30);
		player.move(Player.at(view, 0.3f, 0.55f));
		Player.runFor(30);
		player.move(Player.at(view, 0.3f, 0.7f));
		Player.runFor(30);
		// The up lands at 0.98, farther than the last move, so the release carries speed downward.
		player.up(Player.at(view, 0.3f, 0.98f));
	}

	/**
	 * The player pulls until the roll has run out, at most ten times, and touches it no more: a touch
	 * once the scoreboard is up closes the scene.
	 */
	static void pullEmpty(Player player, OpenGLES10SurfaceView view) throws InterruptedException {
		for (int i = 0; i < 10 && !view.hasReleasedTheKraken(); i++) {
			pull(player, view);
			// Gives each pull up to 1.5 s to empty the roll before the next.
			StartGameTest.idleUntil(1500, view::hasReleasedTheKraken);
		}
	}
}
