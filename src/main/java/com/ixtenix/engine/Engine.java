/*
 * Runs one shared engine that draws character frames onto a SurfaceView and coordinates the
 * microphone, the sound listener and two message-looper threads. Surface callbacks only bump a
 * counter under surfaceMonitor. Each draw or clear takes a snapshot of the drawing flags and that
 * counter, and when the counter has moved it waits for the UI thread to run a posted message
 * before locking the canvas. begin must run on the UI thread before animations play; it starts the
 * loopers and recorder once, and stop pauses drawing, the listener and recording. setupVP8Decoder
 * loads a native decoder once and gives it a direct pixel buffer that drawBitmap then reuses
 * through staticBmp.
 */
package com.ixtenix.engine;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.ixtenix.engine.animation.ActionThread;
import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.engine.animation.BitmapProxy;
import com.ixtenix.engine.sound.ARConsumer;
import com.ixtenix.engine.sound.Listener;
import com.ixtenix.engine.sound.WavSounds;
import com.ixtenix.engine.soundProcessing.SoundProcessing;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.gui.ActivityWithBackground;
import com.ixtenix.talkingfriends.gui.BackgroundImageView;
import com.ixtenix.talkingfriends.gui.SplashView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Singleton engine class, which manages the whole reptile engine.
 * 
 * Executes the animation and draws the frames on the Android canvas.
 */
public class Engine implements SurfaceHolder.Callback {

	/**
	 * The two values agree: 1000 ms divided by 10 frames gives 100 ms per frame.
	 */
	public static final int FPS = 10;
	public static final int FRAME_DURATION = 100; // msec

	/**
	 * Lazily created shared instance; killEngine sets it back to null so the next getEngine builds
	 * a fresh one.
	 */
	private static Engine engine = null;
	public static final int INIT_MAX = 14;

	public static final int PROGRESS_UPDATE = 1;
	public static final int DONE = 3;
	public static final int ERROR = 15;
	public static final int START_RECORDING = 21;

	public static final String TAG = Engine.class.getName();
	public MessageLooperThread msgLooper;
	public MessageLooperThread playbackMsgLooper;
	public Recorder recorder;
	public AudioRecord ar;

	// for synchronizing the engine-start with recording start
	public Lock arLock = new ReentrantLock(true);

	/**
	 * acquireMicrophone signals this after micAcquired becomes true; a waiter must hold arLock
	 * while awaiting it.
	 */
	public Condition startedCond = arLock.newCondition();

	public Listener listener;

	// cache storage for bitmap filenames
	public Map<String, List<String>> imageCache = new HashMap<String, List<String>>();

	/**
	 * Raw resource ids recorded by setupVP8Decoder on every call; -1 means not set.
	 */
	protected static int idAnimation = -1;
	protected static int idIndex = -1;

	/**
	 * Counts native decoder loads so setupVP8Decoder loads only once; being static, it survives
	 * killEngine.
	 */
	private static int engineLoaded = 0;

	@Deprecated
	public Handler guiHandler;

	private List<IdleAction> idleActions = new ArrayList<IdleAction>();
	private Random rand = new Random();

	/**
	 * One-shot flag, cleared by the next drawBitmap that posts a frame.
	 */
	private boolean hideSplashOnNextDraw;
	/**
	 * When true, drawBitmap clears the canvas to transparent once per frame, just before the first
	 * bitmap it draws.
	 */
	private boolean clearCanvas;

	/**
	 * Size of the canvas locked by the last drawBitmap.
	 */
	public int currCanvasWidth, currCanvasHeight;

	/**
	 * Guarded by arLock; true between a successful acquireMicrophone and releaseMicrophone.
	 */
	private boolean micAcquired = false;
	/**
	 * surfaceChanged counts surface callbacks, and lastSurfaceChanged holds the value seen by the
	 * last draw or clear; a difference means the surface changed since then.
	 */
	private int lastSurfaceChanged;
	private int surfaceChanged;

	private SurfaceHolder surfaceHolder;
	private List<BitmapProxy> lastBmps;
	public WavSounds wavSounds;
	private Set<String> syncLoadSounds;
	/**
	 * RGB_565 bitmap of imageWidth x imageHeight, created lazily once pixelBuffer exists and
	 * reused for every decoded frame, so drawBitmap never recycles it.
	 */
	private Bitmap staticBmp; // bitmap for reuse

	/**
	 * Offsets added to every bitmap's matrix in drawBitmap: pre values act in bitmap coordinates
	 * before the base fit, post values in screen pixels after it.
	 */
	public int postX;
	public int postY;
	public int preX;
	public int preY;

	/**
	 * Set by pauseDraw and stopDrawing, both under surfaceMonitor; either one makes drawBitmap
	 * skip frames, while clearSurface ignores both.
	 */
	private boolean drawSuspended;
	private boolean dontDraw;

	private boolean soundsLoaded;
	private boolean running;

	/**
	 * Default and listen-longer silence settings applied in pairs by setListenLonger.
	 */
	private static final double SILENCE_NORM_FACTOR = 0.1;
	private static final double SILENCE_NORM_FACTOR_LISTEN_LONGER = 0.6;

	private static final int SILENCE_COUNT_MAX = 5;
	private static final int SILENCE_COUNT_MAX_LISTEN_LONGER = 30;

	/**
	 * One-shot task posted to guiHandler after the next frame is posted, then cleared.
	 */
	private Runnable onNextDrawRunner;

	final Object lock = new Object();

	private Engine() {
	}

	/**
	 * The second null check inside the class lock stops two threads that both saw null from each
	 * creating an instance.
	 */
	public static Engine getEngine() {
		if (engine == null) {

			synchronized (Engine.class) {

				if (engine == null)
					engine = new Engine();
			}

		}

		return engine;
	}

	/**
	 * postEmptyMsgAndWait and the onNextDrawRunner post both use this handler, so it must be set
	 * before drawing starts on a non-UI thread.
	 */
	public void runGUIOnUIThread(Handler handler) {

		guiHandler = handler;
	}

	/**
	 * Only drops the static reference; threads, the microphone and surface callbacks of the old
	 * instance stay as they were.
	 */
	public static void killEngine() {

		engine = null;

	}

	void addIdleAction(IdleAction a) {
		idleActions.add(a);
	}

	/**
	 * Clears only dontDraw; a pauseDraw still blocks drawing until resumeDraw.
	 */
	public void startDrawing() {
		synchronized(surfaceMonitor) {
			dontDraw = false;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder sh) {
		synchronized(surfaceMonitor) {
			surfaceChanged++;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
							   int height) {
		synchronized(surfaceMonitor) {
			surfaceChanged++;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder sh) {
		synchronized(surfaceMonitor) {
			surfaceChanged++;
		}
	}

	private Object surfaceMonitor = new Object();
	private Set<SurfaceHolder> holdersDecorated = new HashSet<SurfaceHolder>();
	/**
	 * Registers this engine as callback on the view's holder once. When a different holder
	 * arrives, every earlier holder is unregistered and forgotten, so only the current one reports
	 * changes. The RGBA_8888 format request runs on each call, even for a holder already
	 * registered.
	 */
	public void startDrawing(SurfaceView surfaceView) {
		startDrawing();
		synchronized(surfaceMonitor) {
			surfaceHolder = surfaceView.getHolder();
			if(Build.VERSION.SDK_INT >= 26 && GridManager.isNewPixelFormatEnabled(TalkingFriendsApplication.getMainActivity())) {
				surfaceHolder.setFormat(PixelFormat.RGBA_8888);
			}
			if(!holdersDecorated.contains(surfaceHolder)) {
				Iterator<SurfaceHolder> it = holdersDecorated.iterator();
				while(it.hasNext()) {
					((SurfaceHolder) it.next()).removeCallback(this);
					it.remove();
				}
				holdersDecorated.add(surfaceHolder);
				surfaceHolder.addCallback(this);
			} else {
				return;
			}
		}
	}

	public void stopDrawing() {
		synchronized (surfaceMonitor) {
			dontDraw = true;
		}
	}

	/**
	 * Draw a single bitmap on the surface
	 */
	public void drawBitmap(BitmapProxy bmp, ActionThread taskMsgHandler) {

		List<BitmapProxy> l = new ArrayList<BitmapProxy>(1);
		l.add(bmp);
		drawBitmap(l, taskMsgHandler);
	}

	/**
	 * Returns the bitmaps that were drawn last
	 */
	public List<BitmapProxy> getLastBmps() {
		return lastBmps;
	}

	/**
	 * Draw a list of bitmaps on the surface
	 */
	public void drawBitmap(List<BitmapProxy> lastBmps, ActionThread taskMsgHandler) {
		drawBitmap(lastBmps, taskMsgHandler, -1);
	}

	public void pauseDraw() {
		synchronized (surfaceMonitor) {
			drawSuspended = true;
		}
	}

	public void resumeDraw() {
		synchronized (surfaceMonitor) {
			drawSuspended = false;
		}
	}

	/**
	 * Blocks the calling thread until the UI thread runs a posted runnable, so surface callbacks
	 * already queued there finish before the canvas is locked. On the main thread it returns at
	 * once, since waiting there would never end. canvasMonitor is held before posting and only
	 * released by wait, so the notify cannot come before the wait; an interrupt ends the wait
	 * early without notice.
	 */
	private void postEmptyMsgAndWait() {
		if(Looper.myLooper() == Looper.getMainLooper()) {
			return;
		}
		final Object canvasMonitor = new Object();
		synchronized (canvasMonitor) {
			guiHandler.post(new Runnable() {
				@Override
				public void run() {
					Logger.debug("==1433==", "Fixing surfaceLock");
					synchronized (canvasMonitor) {
						canvasMonitor.notify();
					}
				}
			});

			try {
				canvasMonitor.wait();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Draw a list of bitmaps on the surface
	 */
	public void drawBitmap(List<BitmapProxy> lastBmps, ActionThread taskMsgHandler,  int bgColor) {
		// Holds one consistent copy of the shared drawing state, so the checks below need no lock
		// while callbacks keep running.
		class DrawState {
			boolean dontDraw;
			boolean drawSuspended;
			SurfaceHolder surfaceHolder;
			boolean surfaceChanged;
		}

		DrawState drawState = new DrawState();

		synchronized(surfaceMonitor) {
			drawState.dontDraw = dontDraw;
			drawState.drawSuspended = drawSuspended;
			drawState.surfaceHolder = surfaceHolder;
			// Storing the current count marks the change as handled, so only the first draw or
			// clear after a change waits for the UI thread.
			drawState.surfaceChanged = lastSurfaceChanged != surfaceChanged;
			lastSurfaceChanged = surfaceChanged;
		}

		if (drawState.dontDraw) {
			return;
		}
		if(drawState.drawSuspended) {
			return;
		}
		if(drawState.surfaceHolder == null) {
			return;
		}
		if(lastBmps.size() == 0) {
			return;
		}
		if(!taskMsgHandler.taskMsgHandler.isCurrentTask(taskMsgHandler)) {
			// Don't draw if our ameba task has been abandoned
			return;
		}

		if(!drawState.surfaceHolder.getSurface().isValid()) {
			return;
		}

		// Lets the UI thread finish handling the surface change before this thread locks its
		// canvas.
		if(drawState.surfaceChanged) {
			postEmptyMsgAndWait();
		}
		// Start rendering
		Canvas c = drawState.surfaceHolder.lockCanvas();
		if(c == null) {
			return;
		}
		try {
			// If startDrawing swapped holders after the snapshot, the frame is dropped; the
			// finally block still unlocks the canvas on the holder that was locked.
			if(drawState.surfaceHolder != surfaceHolder) {
				return;
			}
			currCanvasWidth = c.getWidth();
			currCanvasHeight = c.getHeight();
			int pY = this.postY;
			int pX = this.postX;
			int prY = this.preY;
			int prX = this.preX;
			MainProxy mainActivity = TalkingFriendsApplication.getMainActivity();
			Matrix m0 = null;
			Matrix m1 = null;

			int bmpCount = 0;
			boolean canvasCleared = false;
			for (BitmapProxy bmp : lastBmps) {
				bmpCount++;
				Bitmap b;
				// Until one bitmap has loaded, m0 is null. The first loadable bitmap decodes into
				// staticBmp when the native pixel buffer exists and sets up the base matrices;
				// later bitmaps load as plain bitmaps.
				if(m0 == null) {
					if(pixelBuffer == null) {
						// Optimize: load regular bitmap (no reuse)
						try {
							b = bmp.loadBitmap(TalkingFriendsApplication.getInstance(), false);
						} catch (IOException e) {
							Logger.warning(TAG, "Cannot load bitmap from %s", bmp.getFilename(), e);
							continue;
						}
					} else {
						if(staticBmp == null)
							staticBmp = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.RGB_565);
						try {
							b = bmp.loadBitmap(mainActivity, staticBmp);
						} catch (IOException e) {
							Logger.warning(TAG, "Cannot load bitmap", e);
							continue;
						}
					}
					if(b != null) {
						m0 = new Matrix();
						m1 = new Matrix();

						// The bitmap's declared size wins over its decoded size when non-zero, and
						// heightOverride from the main activity replaces the height.
						float w = bmp.w == 0 ? b.getWidth() : bmp.w;
						float h = mainActivity.heightOverride == 0 ? (bmp.h == 0 ? b.getHeight() : bmp.h) : mainActivity.heightOverride;

						float sw = mainActivity.metrics.widthPixels;
						float sh = mainActivity.metrics.heightPixels;

						float x = 0, y = 0;
						float scale;

						// Scales the image to cover the whole screen and centres the overflow.
						// Example: screen 1080x2400 has ratio 0.45, image 720x1280 has 0.5625;
						// 0.45 < 0.5625, so scale = 2400/1280 = 1.875 and x = (1080 - 720*1.875)/2
						// = -135, cropping both sides. A screen wider than the image takes the
						// other branch and crops top and bottom instead.
						if (sw / sh < w / h) {
							scale = sh / h;
							x = (sw - w * scale) / 2.0f;
						} else {
							scale = sw / w;
							y = (sh - h * scale) / 2.0f;
						}
						float offsetDelta = mainActivity.overrideTopMarginDelta(y);

						m0.preScale(scale, scale);
						m1.preScale(scale, scale);

						// m0 serves the first bitmap in the list and m1 all others; they share
						// scale and x and differ in y only when heightOverride is set.
						m0.postTranslate(x, mainActivity.heightOverride == 0? offsetDelta : scale * mainActivity.heightOverrideDelta);
						m1.postTranslate(x, mainActivity.heightOverride == 0? offsetDelta : scale * mainActivity.heightOverrideAddOnDelta);
					}
				} else {
					try {
						b = bmp.loadBitmap(TalkingFriendsApplication.getInstance(), false);
					} catch (IOException e) {
						Logger.warning(TAG, "Cannot load bitmap from %s", bmp.getFilename(), e);
						continue;
					}
				}
				if(b == null) {
					Logger.warning(TAG, "Cannot load bitmap from %s", bmp.getFilename());
					continue;
				}
				// A copy is changed so m0, m1 and customMatrix stay untouched for later bitmaps.
				// The pre calls act on the bitmap's own points, with the scaling ones applied
				// first, before the base matrix; the post calls act after it, and rPost also
				// scales the post offsets around the origin.
				Matrix mfin = new Matrix(bmp.customMatrix == null? (bmpCount == 1? m0 : m1) : bmp.customMatrix);
				mfin.preTranslate(bmp.xPre, bmp.yPre);
				mfin.preTranslate(prX, prY);
				mfin.postTranslate(bmp.x, bmp.y);
				mfin.postTranslate(pX, pY);
				mfin.preScale(bmp.rPre, bmp.rPre);
				mfin.postScale(bmp.rPost, bmp.rPost);
				// Brings assets stored at another height to the main image height; for example
				// imgHeight 1280 and actualHeight 640 give r = 2.
				if(bmp.actualHeight != 0) {
					float r = mainActivity.imgHeight / bmp.actualHeight;
					mfin.preScale(r, r);
				}
				if(clearCanvas && !canvasCleared) {
					c.drawColor(0, PorterDuff.Mode.CLEAR);
					canvasCleared = true;
				}
				c.drawBitmap(b, mfin, bmp.animation != null? bmp.animation.paint : null);
				// Frees each plain bitmap right after drawing it unless the proxy marks it as
				// cacheable or not recyclable; the shared staticBmp is always kept.
				if(b != staticBmp && bmp.canRecycle && ! bmp.canCache) {
					b.recycle();
				}
			}
		} finally {
			// Posting in finally makes sure the surface is never left locked, even when the loop
			// throws or the holder check returns early.
			drawState.surfaceHolder.unlockCanvasAndPost(c);
		}
		// Reached only after a frame was posted, so getLastBmps reports what is on screen.
		this.lastBmps = lastBmps;
		final Activity a;
		if(taskMsgHandler.invokerActivity == null) {
			a = TalkingFriendsApplication.getMainActivity();
		} else {
			a = taskMsgHandler.invokerActivity;
		}
		// Once frames show on the surface, the static background image view of the activity that
		// started the task, or of the main activity, is hidden. The cast requires that activity to
		// be an ActivityWithBackground.
		if(((ActivityWithBackground) a).isBackgroundVisible()) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!(drawState.dontDraw)) {
						BackgroundImageView iv = (BackgroundImageView) a.findViewById(R.id.background);
						iv.setVisibility(View.GONE);
					}
				}
			});
		}
		// The flag is cleared before posting, so the splash is hidden once, 3000 ms after the
		// first drawn frame, and ads are shown then.
		if(hideSplashOnNextDraw) {
			hideSplashOnNextDraw = false;
			new Handler(Looper.getMainLooper())
					.postDelayed(() -> {
						SplashView sv = a.findViewById(R.id.splashView);
						if (sv != null) {
							sv.hideNow();
							TalkingFriendsApplication.getMainActivity().isSplashShown.set(false);
							TalkingFriendsApplication.getMainActivity().showAds();
						}
					}, 3000);
		}
		// Read into a local and cleared before posting, so each runner runs once.
		Runnable r = this.onNextDrawRunner;
		if(r != null) {
			this.onNextDrawRunner = null;
			guiHandler.post(r);
		}
	}

	/**
	 * Fills the surface black using the same snapshot and surface-change wait as drawBitmap; it
	 * ignores dontDraw and drawSuspended, and an unlock failure is printed, not thrown.
	 */
	public void clearSurface() {
		class SurfaceState {
			SurfaceHolder surfaceHolder;
			boolean surfaceChanged;
		}

		SurfaceState surfaceState = new SurfaceState();

		synchronized(surfaceMonitor) {
			surfaceState.surfaceHolder = surfaceHolder;
			surfaceState.surfaceChanged = lastSurfaceChanged != surfaceChanged;
			lastSurfaceChanged = surfaceChanged;
		}

		if(surfaceState.surfaceHolder == null) {
			return;
		}
		if(!surfaceState.surfaceHolder.getSurface().isValid()) {
			return;
		}
		if(surfaceState.surfaceChanged) {
			postEmptyMsgAndWait();
		}
		// Start rendering
		Canvas c = surfaceState.surfaceHolder.lockCanvas();
		if(c == null) {
			return;
		}
		try {
			 c.drawColor(Color.BLACK);
		} finally {
			try {
				surfaceState.surfaceHolder.unlockCanvasAndPost(c);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same surface-change protocol as clearSurface, with Color.TRANSPARENT as the fill colour.
	 */
	public void clearSurfaceTransparent() {
		class SurfaceState {
			SurfaceHolder surfaceHolder;
			boolean surfaceChanged;
		}

		SurfaceState surfaceState = new SurfaceState();

		synchronized(surfaceMonitor) {
			surfaceState.surfaceHolder = surfaceHolder;
			surfaceState.surfaceChanged = lastSurfaceChanged != surfaceChanged;
			lastSurfaceChanged = surfaceChanged;
		}

		if(surfaceState.surfaceHolder == null) {
			return;
		}
		if(!surfaceState.surfaceHolder.getSurface().isValid()) {
			return;
		}
		if(surfaceState.surfaceChanged) {
			postEmptyMsgAndWait();
		}
		// Start rendering
		Canvas c = surfaceState.surfaceHolder.lockCanvas();
		if(c == null) {
			return;
		}
		try {
			c.drawColor(Color.TRANSPARENT);
		} finally {
			try {
				surfaceState.surfaceHolder.unlockCanvasAndPost(c);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Set SILENCE_COUNT_MAX in listener
	 * 
	 */
	public void setSilenceCountMax(int silence_count_max) {
		// With no listener yet, the value goes into the static field on Listener; otherwise the
		// live listener is updated.
		if (listener == null)
			Listener.silenceCountMax = silence_count_max;
		else
			listener.setSilenceCountMax(silence_count_max);
	}

	/**
	 * Set SILENCE_NORM_FACTOR in listener
	 * 
	 */
	public void setSilenceNormFactor(double silence_norm_factor) {
		if (listener == null)
			Listener.silenceNormFactor = silence_norm_factor;
		else
			listener.setSilenceNormFactor(silence_norm_factor);
	}

	/**
	 * On sets 30 silence counts and factor 0.6; off restores 5 and 0.1.
	 */
	public void setListenLonger(boolean isOn) {
		if (isOn) {
			getEngine().setSilenceCountMax(SILENCE_COUNT_MAX_LISTEN_LONGER);
			getEngine().setSilenceNormFactor(SILENCE_NORM_FACTOR_LISTEN_LONGER);
		} else {
			getEngine().setSilenceCountMax(SILENCE_COUNT_MAX);
			getEngine().setSilenceNormFactor(SILENCE_NORM_FACTOR);
		}
	}

	/**
	 * Blocks until initListener has created a listener and signalled; interrupts are ignored and
	 * waiting goes on.
	 */
	public SoundProcessing getSoundProcessing() {
		listenerLock.lock();
		try {
			while (listener == null) {
				try {
					listenerCond.await();
				} catch (InterruptedException e) {
				}
			}
			return listener.getSoundProcessing();
		} finally {
			listenerLock.unlock();
		}
	}

	/**
	 * Returns false when the microphone is already held, while acquireMicrophone returns true
	 * then. Since acquireMicrophone checks for the UI thread, this method must run on it too.
	 */
	public boolean acquireMicrophoneMaybe() {
		arLock.lock();

		try {
			if(micAcquired) {
				return false;
			}
			return acquireMicrophone();
		} finally {
			arLock.unlock();
		}
	}

	/**
	 * Initialize microphone
	 *
	 */
	public boolean acquireMicrophone() {
		// Tries up to 30 times, 100 ms apart (about 3 s), until the AudioRecord reports
		// STATE_INITIALIZED. arLock stays held through the sleeps, so other microphone calls wait.
		// An IllegalArgumentException shows a toast and stops the retries; any failure calls
		// ARConsumer.emergencyExit and returns false.
		Util.ensureUiThread();

		arLock.lock();

		try {
			if(micAcquired) {
				return true;
			}
			boolean done = false;

			TalkingFriendsApplication.getMainActivity().microphoneAcquireDelay();
			for (int i = 0; i < 30; i++) {
				try {
					ar = new AudioRecord(MediaRecorder.AudioSource.MIC, TalkingFriendsApplication.sRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, TalkingFriendsApplication.arBufferSize);
				} catch(final IllegalArgumentException armException) {
					// The toast needs a thread with a Looper, so this thread prepares one and
					// keeps it running with loop.
					new Thread() {
						@Override
						public void run() {
							Looper.prepare();
							Toast.makeText(TalkingFriendsApplication.getMainActivity(), R.string.audio_reboot, Toast.LENGTH_LONG).show();
							Looper.loop();
						}
					}.start();
					break;
				}

				// Wait before trying to initialize microphone again with a supposed corrected status.

				if (ar.getState() == AudioRecord.STATE_INITIALIZED) {
					done = true;
					break;
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
				}
			}

			if (!done) {
				ARConsumer.emergencyExit();
				return false;
			}

			micAcquired = true;
			// Wakes one thread waiting on startedCond; arLock is held here, as signal requires.
			startedCond.signal();

			return true;
		} finally {
			arLock.unlock();
		}
	}

	/**
	 * Takes arLock and then the consumer's recordLock, so the recording side cannot use ar while
	 * it is released and nulled.
	 */
	public void releaseMicrophone() {
		Util.ensureUiThread();

		arLock.lock();
		try {
			if(!micAcquired) {
				return;
			}
			if(listener != null && listener.arConsumer != null) {
				listener.arConsumer.recordLock.lock();
			}
			try {
				if (ar != null) {
					ar.release();
					ar = null;

					TalkingFriendsApplication.getMainActivity().microphoneReleaseDelay();
				}
			} finally {
				if(listener != null && listener.arConsumer != null) {
					listener.arConsumer.recordLock.unlock();
				}
			}

			micAcquired = false;
		} finally {
			arLock.unlock();
		}
	}

	public boolean isMicrophoneAcquired() {
		arLock.lock();
		try {
			return micAcquired;
		} finally {
			arLock.unlock();
		}
	}

	/**
	 * Quits any earlier listener, creates a new one on the main activity's listener loop, wakes
	 * getSoundProcessing waiters, then starts it and waits until it notifies on its own monitor.
	 * The listener field is set before the signal, so woken waiters see it as non-null.
	 */
	public void initListener() {
		if (listener != null) {
			listener.quit();
		}

		listener = new Listener(TalkingFriendsApplication.getMainActivity().getListenerLoop());

		listenerLock.lock();
		try {
			listenerCond.signal();
		} finally {
			listenerLock.unlock();
		}

		synchronized (listener) {
			listener.start();
			try {
				listener.wait();
			} catch (InterruptedException e) {
			}
		}
	}

	private Lock listenerLock = new ReentrantLock();
	private Condition listenerCond = listenerLock.newCondition();

	/**
	 * Skips bitmaps that are already recycled.
	 */
	public static void recycle(Bitmap b) {
		if (!b.isRecycled()) {
			b.recycle();
		}
	}

	public Recorder getRecorder() {
		return recorder;
	}

	public void initSoundPlayer() {
	}

	public void setSyncLoadSounds(Set<String> sounds) {
		syncLoadSounds = sounds;
	}
	
	/**
	 * Returns false if already running. The first call creates the sounds, both looper threads and
	 * the recorder; later calls only resume the listener. Each call then initialises the recorder
	 * and attaches the application surface.
	 */
	public boolean begin() {
		Util.ensureUiThread();

		Logger.debug("Engine.begin - running: " + running);
		if(running) {
			return false;
		}
		if(wavSounds == null) {
			wavSounds = new WavSounds(syncLoadSounds);
		}
		if (msgLooper == null) {
			msgLooper = new MessageLooperThread("MessageLooper");
			// The monitor is held from before start, so a notify on the thread object cannot
			// arrive before wait begins.
			synchronized (msgLooper) {
				msgLooper.start();
				try {
					msgLooper.wait();
				} catch (InterruptedException e) {
				}
			}
			playbackMsgLooper = new MessageLooperThread("PlaybackMessageLooper");
			synchronized (playbackMsgLooper) {
				playbackMsgLooper.start();
				try {
					playbackMsgLooper.wait();
				} catch (InterruptedException e) {
				}
			}

			recorder = new Recorder(TalkingFriendsApplication.getMainActivity().getRecTime());
		} else {
			if(listener != null) {
				listener.cont();
			}
		}

		recorder.init();
		startDrawing(TalkingFriendsApplication.getSurface());
		running = true;

		return true;
	}

	/**
	 * Returns false if not running. It stops drawing, queues a no-op action at Integer.MAX_VALUE
	 * priority whose dontStart returns true, pauses the listener and stops recording.
	 */
	public boolean stop() {
		Util.ensureUiThread();

		Logger.debug("Engine.stop - running: " + running);
		if(!running) {
			return false;
		}
		running = false;

		stopDrawing();
		if(msgLooper == null) {
			return true;
		}
		ActionThread a = new ActionThread() {
			@Override
			public boolean dontStart() {
				return true;
			}
			@Override
			public void execute() {}
		};
		a.setActionPriority(Integer.MAX_VALUE);
		msgLooper.getMsgHandler().sendMessage(msgLooper.getMsgHandler().obtainMessage(0, a));
		if(listener != null)
			listener.pause();
		recorder.stopRecording(false, false);

		return true;
	}
	
	/**
	 * Both bounds are inclusive: rand(3, 5) computes nextInt(3) + 3, which gives 3, 4 or 5.
	 */
	public int rand(int min, int max) {
		return rand.nextInt(max - min + 1) + min;
	}

	/**
	 * Packs the two offsets with the start flag as 1 or 0 into a three-element array.
	 */
	public static int[] animSequence(int vp8Offset, int bmpOffset, boolean startAnim) {
		return new int[] {vp8Offset, bmpOffset, startAnim? 1 : 0};
	}

	/**
	 * When the engine is stopped, the thread is told so instead of being queued.
	 */
	public void playAnimation(AnimatingThread animThread) {
		if(!running) {
			animThread.setIsEngineRunning(false);
			return;
		}
		msgLooper.getMsgHandler().playAnimation(animThread);
	}
	
	public void setAlowedAnimToRunAfter(ActionThread alowedAnimToRunAfter) {
		msgLooper.getMsgHandler().setAllowedTaskToRunAfter(alowedAnimToRunAfter);
	}
	
	public void playAuxAnimation(final AnimatingThread animThread) {
		if(!running) {
			return;
		}
		msgLooper.getMsgHandler().addAuxAnimation(animThread);
	}

	public void setOnNextDrawRunner(Runnable onNextDrawRunner) {
		this.onNextDrawRunner = onNextDrawRunner;
	}

	public void setHideSplashOnNextDraw(boolean hideSplashOnNextDraw) {
		this.hideSplashOnNextDraw = hideSplashOnNextDraw;
	}

	public boolean getHideSplashOnNextDraw() {
		return hideSplashOnNextDraw;
	}

	public void setClearCanvas(boolean clearCanvas) {
		this.clearCanvas = clearCanvas;
	}

	public SurfaceHolder getSurfaceHolder() {
		return surfaceHolder;
	}

	/**
	 * Loads the native decoder library named engine001.
	 */
	private static void loadEngine() {
		System.loadLibrary("engine001");
	}

	/**
	 * Filled by setupVP8Decoder; while pixelBuffer is null, drawBitmap loads plain bitmaps instead
	 * of reusing staticBmp.
	 */
	public static int imageWidth, imageHeight;
	public static ByteBuffer pixelBuffer;
	
	public void cacheAndBegin() {
	}

	/**
	 * Always stores the ids, but loads only when no load has happened and both ids differ from -1.
	 * It streams the animation resource to JEngine in 1 MiB reads, copying short reads into
	 * exact-size arrays. It then feeds each index line split at ':' as name and number, with an
	 * empty line counting as ("", 0).
	 */
	public void setupVP8Decoder(int idIndex, int idAnimation) {
		Engine.idIndex = idIndex;
		Engine.idAnimation = idAnimation;

		if(engineLoaded > 0) {
			return;
		}
		if(idIndex == -1) {
			return;
		}
		if(idAnimation == -1) {
			return;
		}

		// Counted before the work, so later calls return even if loading fails partway.
		engineLoaded++;
		loadEngine();
		InputStream in = TalkingFriendsApplication.getMainActivity().getResources().openRawResource(idAnimation);
		try {
			int r;
			byte[] buffer = new byte[1024 * 1024];

			while ((r = in.read(buffer)) != -1) {
				if (r < buffer.length && r > 0) {
					byte tmp[] = new byte[r];
					System.arraycopy(buffer, 0, tmp, 0, r);
					JEngine.setVP8Data(tmp);
				} else {
					JEngine.setVP8Data(buffer);
				}
			}

		} catch (IOException e) {
			Logger.error(TAG, "" + e, e);
		} finally {

			try {
				in.close();
			} catch (IOException e) {
				Logger.error(TAG, "" + e, e);
			}
		}

		// Load character index

		BufferedReader file = new BufferedReader(new InputStreamReader(
				TalkingFriendsApplication.getMainActivity().getResources().openRawResource(idIndex)));
		try {
			String line;

			while ((line = file.readLine()) != null) {
				String[] fields;

				if (line.length() == 0)

					fields = new String[] { "", "0" };
				else
					fields = line.split(":");

				// A line without exactly one ':' ends index parsing; the IOException is caught and
				// logged below.
				if (fields.length != 2)

					throw new IOException("Index parse error.");

				JEngine.updateIndex(fields[0], Integer
						.parseInt(fields[1]));
			}
		} catch (IOException e) {
			Logger.error(TAG, "" + e, e);
		} finally {
			try {
				file.close();
			} catch (IOException e) {
				Logger.error(TAG, "" + e, e);
			}
		}

		JEngine.initDecoder();
		imageWidth = JEngine.getImageWidth();
		imageHeight = JEngine.getImageHeight();
		// Two bytes per pixel to match the RGB_565 staticBmp; for example 480x640 needs 614400
		// bytes, allocated direct so native code can write it.
		pixelBuffer = ByteBuffer.allocateDirect(imageWidth * imageHeight * 2);
		JEngine.setPixelBuffer(pixelBuffer);
		JEngine.setPixelBufferSize(imageWidth * imageHeight * 2);

		TalkingFriendsApplication.getMainActivity().setupHeightOverrides();
	}
}
