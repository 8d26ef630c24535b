/*
 * Records an animation session into 100 ms slots, turns it into a video or audio file through
 * ffmpeg, and can replay it live. Drawn frames reach updateCurrBitmap and sound events reach the
 * add methods. These fill per-slot arrays indexed by currRecPos, which is the wall time since
 * tmRecStart, minus paused time, divided by 100. VideoGenerator.update then writes 100 ms of mixed
 * PCM per slot to a cache file and queues frame snapshots; ImgFetcher hands them to a one-thread
 * pool that draws each frame and passes its RGB565 bytes to JFFMPEG, while ffmpeg itself runs on a
 * dedicated handler thread. The expected order is init, at least one updateCurrBitmap,
 * startRecording, stopRecording, then VideoGenerator.start for encoding.
 */
package com.ixtenix.engine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.HandlerThread;

import com.ixtenix.engine.animation.ActionThread;
import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.engine.animation.AnimationElt;
import com.ixtenix.engine.animation.BitmapProxy;
import com.ixtenix.engine.animation.Effect;
import com.ixtenix.engine.animation.FrameMarker;
import com.ixtenix.engine.sound.Sound;
import com.ixtenix.ffmpeg.JFFMPEG;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.gamelogic.StateManager;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.activity.AnimationPlayer;
import com.ixtenix.talkingfriends.animations.CompleteTalkAnimation;
import com.ixtenix.talkingfriends.animations.TalkAnimation;
import com.ixtenix.talkingfriends.animations.TalkAnimationFactory;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.settings.BaseSettings;
import com.ixtenix.util.SyncCmd;
import com.ixtenix.video.avi.AviData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Frame, sound and control methods synchronize on the Recorder. composeSound reads the sound slot
 * arrays while holding only the VideoGenerator lock, and it can run on the recording thread or on
 * the fetcher thread.
 */
public class Recorder {
	public static final String TAG = Recorder.class.getName();
	
	/**
	 * Spare slots past MAX_REC_FRAMES in every per-slot array. recordEffect and updateCurrBitmap
	 * accept slots up to MAX_REC_FRAMES + effectBufferLength, and addTrailingLogo writes up to 30
	 * slots past the last position.
	 */
	private int REC_BUF_SIZE = 300;

	/**
	 * While disableRecorder is set, main bitmaps and sounds are not stored. The wall time between
	 * disable and enable is added to tmRecDisabled, so slot numbers resume where they paused
	 * instead of jumping ahead.
	 */
	private boolean disableRecorder;
	private int lastDisabledPos;
	/**
	 * Stops the countdown display and the automatic stop in ButtonUpdateThread; the slot clock
	 * keeps running meanwhile.
	 */
	private boolean isSuspended;
	private long tmRecDisabled, tmRecDisabledStart, tmRecDisabledStop;
	
	private ButtonUpdateThread buttonUpdateThread;
	/**
	 * Ticks once per frame during a recording, posting the remaining whole seconds as event -100
	 * and ending the recording when time runs out. It notifies its own monitor first so that
	 * startRecording, which waits on that monitor, can continue.
	 */
	private class ButtonUpdateThread extends Thread {
		private boolean quit;
		public void run() {
			synchronized (this) {
				notify();
			}

			Engine.getEngine().guiHandler
					.sendMessage(Engine.getEngine().guiHandler
							.obtainMessage(21));
			char ch = '.';
			int countdown;
			int i = 0;
			try {
				while (true) {
					FrameMarker marker = new FrameMarker();
					if (quit) {
						break;
					}
	
					if (!isSuspended) {
						if (++i % 5 == 0) {
							ch = (ch == '.') ? ' ' : '.';
						}
	
						long tmCurrRec = System.currentTimeMillis();
						// Example with MAX_REC_FRAMES 300, 12500 ms elapsed and no pause:
						// countdown = 300 - 125 = 175 slots, posted as "17" seconds.
						long tmSinceStart = tmCurrRec - tmRecStart
								- tmRecDisabled;
						countdown = MAX_REC_FRAMES - (int) tmSinceStart / 100;
						EventBus.getInstance().postEvent(-100, Integer.toString(countdown/10));
						
						if (currRecPos > highWaterMark) {
							highWaterMark = currRecPos;
						}
	
						// The thread never calls stopRecording itself. Stamping tmRecStopped is
						// the stop signal: the next updateCurrBitmap sees it below Long.MAX_VALUE
						// and stops the recording there.
						if (countdown <= 0) {
							tmRecStopped = tmCurrRec;
							break;							
						}
					}
					
					marker.sleepEndFrame();
				}
			} finally {
				// Runs on every exit, normal or through an exception, and posts a null value after
				// the last countdown.
				EventBus.getInstance().postEvent(-100, null);
			}
		}
		/**
		 * Only sets a flag. The loop checks it at the top of its next pass, so one more countdown
		 * can still be posted after this returns.
		 */
		void quit() {
			quit = true;
		}
	}

	/**
	 * Read by allRead when an engine listener exists; this class only ever resets it to false, in
	 * startRecording.
	 */
	public boolean haveReadRemaining;

	/**
	 * The latest recordable main bitmap and all recordable layers from the last updateCurrBitmap
	 * call. startRecording seeds slot 0 from them, so a frame must have been drawn before
	 * recording starts.
	 */
	private BitmapProxy currBM;
	private List<BitmapProxy> currBMs;
	/**
	 * Number of start callbacks minus stop callbacks. While it is positive, playbackMaybe holds a
	 * requested playback back.
	 */
	private int nStart;
	ActionThread playbackThread;

	/**
	 * Number of 100 ms slots in the recording time; for example, 30000 ms gives 300.
	 */
	public int MAX_REC_FRAMES;
	/**
	 * The arrays from here on are indexed by slot and sized MAX_REC_FRAMES + REC_BUF_SIZE by
	 * startRecording. A null frameBitmaps entry means the slot shows the previous main bitmap
	 * again.
	 */
	public BitmapProxy frameBitmaps[];
	public List<BitmapProxy> auxBitmapLayers[];
	
	public List<Sound> frameSounds[];
	private List<Sound> fadeOuts[];
	private List<Sound> stopLoop[];
	private List<VolumeData> volume[];
	private List<Sound> stopSounds[];
	private boolean animationChanged[];
	private int frameVibration[];
	private Effect effects[];
	private int disabledMarkers[];
	/**
	 * Timestamps of animations that finished in each slot, filled by animFinished. Images drops
	 * aux layers carrying these timestamps, and fixup stops carrying them forward.
	 */
	private Set<Long> timestamps[];
	/**
	 * Zero until the first effect is recorded, then REC_BUF_SIZE. It widens the slot range
	 * accepted by recordEffect and updateCurrBitmap, so an effect can run past the nominal end.
	 */
	private int effectBufferLength;
	public int lastPos;

	/**
	 * Recordable sounds started and not yet stopped, plus volume snapshots. startRecording copies
	 * them into slot 0, so audio already playing when recording starts is captured. init creates
	 * both sets.
	 */
	private Set<Sound> lastSpeeches;
	private Set<VolumeData> lastVolume;
	/**
	 * Sounds and stops reported between frames. The next VideoGenerator.update attaches them to
	 * the slot of the frame being drawn.
	 */
	private List<Sound> pendingSounds;
	private List<Sound> pendingStopSounds;
	private AnimatingThread currAnim;

	/**
	 * currRecPos is the current slot, recomputed from the clock by updateCurrBitmap and
	 * flushRecordingBuffer. The getters and the playback loops also use it as the recorded length.
	 */
	public int currRecPos, markedRecPos;
	/**
	 * Gate for composing images and starting ffmpeg, guarded by startProcessingLock. It is set as
	 * soon as the generator is built on a CPU that passes canUseParallelProcessing, and otherwise
	 * only in doStopRecording.
	 */
	private boolean canStartProcessing;
	private Lock startProcessingLock;
	private Condition startProcessingCond;
	/**
	 * The last slot that received synced aux layers; slots skipped between two frames are filled
	 * from it.
	 */
	private int lastAuxRecPos;

	public boolean recording;
	public long tmRecStart;
	/**
	 * Long.MAX_VALUE while recording runs; the countdown thread or doStopRecording sets it to the
	 * stop time.
	 */
	public long tmRecStopped;
	private boolean isConvRunning;
	private int lastFrameIndex;
	/**
	 * Read once at construction, although updateCurrBitmap also asks the activity again on each
	 * call.
	 */
	private boolean useOnlyAuxAnims = TalkingFriendsApplication.getMainActivity().useOnlyAuxAnims();
	private boolean isAuxRecordingDisabled;

	/**
	 * Called on the composer pool thread with the static background bitmap. That bitmap is redrawn
	 * for the next frame, so anything kept from it must be copied.
	 */
	private ComposeImageCallback composeImageCallback;

	private int RECTIMEMILLIS;
	/**
	 * 30 slots of 100 ms, which is three seconds of logo.
	 */
	public static final int N_TRAILING_LOGO_FRAMES = 30;
	/**
	 * Chooses between the (dir, index) BitmapProxy and the activity's single trailing image in
	 * addTrailingLogo.
	 */
	public static boolean trailingLogoVP8 = true;

	/**
	 * When the Recorder is garbage collected, stops the handler thread and unregisters the
	 * activity callbacks added by the constructor.
	 */
	protected void finalize() {
		ffmpegHandlerThread.quit();
        TalkingFriendsApplication.getMainActivity().removeOnStartCallback(onStartCallback);
        TalkingFriendsApplication.getMainActivity().removeOnStopCallback(onStopCallback);
	}

	/**
	 * Nonzero while doStopRecording runs, so a nested stopRecording on the same thread returns
	 * false at once.
	 */
	private int nStopRecording;

	/**
	 * ffmpegHandlerThread and its lock are field initializers, so they exist before this body
	 * runs. The Handler is created asynchronously on that thread, which is why startFFMPEG waits
	 * on ffmpegHandlerCond. The stop callback decrements nStart and retries a pending playback, so
	 * a playback requested while an activity is started runs once it stops.
	 */
	public Recorder(int recTimeMillis) {
		ffmpegHandlerThread.setPriority(Thread.MIN_PRIORITY);
		ffmpegHandlerThread.start();
        startProcessingLock = new ReentrantLock();
        startProcessingCond = startProcessingLock.newCondition();

		RECTIMEMILLIS = recTimeMillis;
		MAX_REC_FRAMES = RECTIMEMILLIS / 100;
		markedRecPos = MAX_REC_FRAMES;
		onStartCallback = new Runnable() {public void run() {synchronized(Recorder.this) {++nStart;}}};
		onStopCallback = new Runnable() {public void run() {synchronized(Recorder.this) {--nStart;playbackMaybe();}}};
        TalkingFriendsApplication.getMainActivity().addOnStartCallback(onStartCallback);
        TalkingFriendsApplication.getMainActivity().addOnStopCallback(onStopCallback);
	}

	
	private Runnable onStartCallback, onStopCallback;

	/**
	 * Shared by every Recorder. This is one RGB565 canvas target and one pixel buffer, each sized
	 * from the fixed output size on first use and reused for every frame after that.
	 */
	private static Bitmap background;
	private static byte[] imgData;

	/**
	 * Turns the slot arrays into encoder input: update writes audio and queues Images snapshots,
	 * and start launches ImgFetcher, which starts ffmpeg and feeds the composer pool. Both queues
	 * receive every snapshot. start replaces imageQueue with a copy of altImageQueue, so encoding
	 * begun after recording has ended still sees every frame from the first.
	 */
	public class VideoGenerator {
		/**
		 * When set, update still attaches pending sounds but neither writes audio nor queues
		 * images. lastUpdatePos stays where it is, so the next normal update catches up every
		 * skipped slot.
		 */
		private boolean dontUpdateSounds;
		/**
		 * Highest slot whose audio was deferred under the alternate sound method. ImgFetcher
		 * writes slots 0..lastSoundPos when it starts, then resets this to -1.
		 */
		private int lastSoundPos = -1;
		/**
		 * Slots at or after this position get silence; Integer.MAX_VALUE means there is no cutoff.
		 */
		int stopSoundGenPos;
		CacheMgr cache;
		List<Sound> activeSounds;
		FFMPEGCtl ffmpegCtl;
		/**
		 * Carried state for building Images, so snapshots must be built in slot order.
		 */
		BitmapProxy lastMainBM;
		List<BitmapProxy> lastAuxBMs;
		/**
		 * The next slot whose audio and delayed image have not been produced yet.
		 */
		int lastUpdatePos;
		public boolean dontFlush;
		/**
		 * The effect still running across frames; only composeImage touches it, on the pool
		 * thread.
		 */
		Effect currEffect;
		/**
		 * Samples per second written to the PCM file; each slot writes sRate / 10 samples.
		 */
		private int sRate = TalkingFriendsApplication.getEffectiveSamplingRate();
		private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		public boolean is3gp;
		public boolean isMP3;
		public boolean isSDCard;

		/**
		 * End-of-input marker; the fetcher's handling depends on allRead and on how many it has
		 * seen.
		 */
		private Images sentinel;
		LinkedBlockingQueue<Images> imageQueue;
		ExecutorService videoComposerPool;
		LinkedBlockingQueue<Images> altImageQueue;

		/**
		 * Owns the .videoCache directory, which is emptied on creation, and the raw PCM file that
		 * ffmpeg reads. get and put form a byte cache keyed by file name in that directory; put
		 * keeps its bytes in cachingInProgress until the file is written, so a get during the
		 * write returns the same array.
		 */
		class CacheMgr {
			File cacheDir;
			OutputStream soundOut;
			File soundOutFile;
			int nSoundsWritten;

			CacheMgr() throws CantRecordException {
				// The SD card assets directory when checkSdCard passes, otherwise the app's
				// private directory.
				File base = BaseSettings.checkSdCard() ? TalkingFriendsApplication.getSdCardAssetsDir(TalkingFriendsApplication.getMainActivity())
						: TalkingFriendsApplication.getMainActivity().getDir("", 0);

				cacheDir = new File(base, ".videoCache");

				if (!cacheDir.exists()) {
					cacheDir.mkdirs();
				}

				// Removes leftovers from an earlier recording. listFiles gives null when the
				// directory cannot be listed, and then nothing is deleted.
				File files[] = cacheDir.listFiles();
				if (files != null) {
					for (File f : files) {
						f.delete();
					}
				}
				cachingInProgress = new HashMap<String, byte[]>();
				soundOutFile = new File(cacheDir, "sound.pcm");
				try {
					// Written slot by slot by composeSound. If it cannot be opened the recording
					// is refused with CantRecordException, and the IOException is dropped.
					soundOut = new FileOutputStream(soundOutFile);
				} catch (IOException e) {
					throw new CantRecordException();
				}
			}

			/**
			 * I/O failures here and in outputSound are rethrown unchecked on the thread that
			 * writes the audio.
			 */
			void closeSoundOut() {
				try {
					soundOut.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}

			String getSoundOutFile() {
				return soundOutFile.getAbsolutePath();
			}

			void outputSound(byte soundBuf[]) {
				try {
					soundOut.write(soundBuf);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}

			Map<String, byte[]> cachingInProgress;

			/**
			 * Replacing '/' flattens names, so "a/b.png" becomes the file "a.b.png". Data still
			 * being written by put takes precedence over the file, and a missing file gives null.
			 * Read errors are logged and the array is returned anyway.
			 */
			byte[] get(String str) {
				str = str.replace('/', '.');
				File file = new File(cacheDir, str);

				synchronized (this) {
					byte data[] = cachingInProgress.get(file.toString());
					if (data != null) {
						return data;
					}

					if (!file.exists()) {
						return null;
					}
				}
				byte bytes[] = new byte[(int) file.length()];
				try {
					FileInputStream in = new FileInputStream(file);
					try {
						in.read(bytes);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					Logger.error(TAG, "", e);
				}
				return bytes;
			}

			/**
			 * The cachingInProgress entry is added inside the new thread. A get made right after
			 * put returns, before that thread has run, can therefore find neither the entry nor
			 * the file.
			 */
			void put(String str, final byte data[]) {
				str = str.replace('/', '.');
				final File file = new File(cacheDir, str);
				new Thread() {
					public void run() {
						synchronized(CacheMgr.this) {cachingInProgress.put(file.toString(), data);}
						ByteArrayInputStream in = new ByteArrayInputStream(data);

						try {
							com.ixtenix.util.Util.copyFile(in, file);
						} catch (IOException e) {
							Logger.error(TAG, "", e);
						} finally {
							synchronized(CacheMgr.this) {cachingInProgress.remove(file.toString());}
						}
					}
				}.start();
			}
		}

		/**
		 * Snapshot of what one output frame shows. It is built on the recording thread from the
		 * slot arrays and consumed later by composeImage on the pool thread.
		 */
		class Images {
			BitmapProxy bmMain;
			List<BitmapProxy> bmAux;
			boolean isSentinel;
			Effect effect;
			BitmapProxy prevMain;

			Images() {
			}

			/**
			 * Frames without a main bitmap reuse the last one. The replaced bitmap is recycled
			 * when this frame is composed, only when recyclable, not cached and still loaded.
			 */
			Images(int currRecPos) {
				if (frameBitmaps[currRecPos] != null) {
					BitmapProxy lastBM = lastMainBM;
					// Set only when the main bitmap changes, so a bitmap held over several slots
					// is not handed over for recycling while later slots still show it.
					if (lastBM != frameBitmaps[currRecPos]) {
						prevMain = lastBM;
					}
					lastMainBM = frameBitmaps[currRecPos];
				}

				// Keep the previous aux layers when this frame has none
				if (currRecPos < auxBitmapLayers.length && auxBitmapLayers[currRecPos] != null) {
					lastAuxBMs = auxBitmapLayers[currRecPos];				
				}
				if (lastAuxBMs == null) {
					lastAuxBMs = new ArrayList<BitmapProxy>();
				}
				// Copying before removal leaves the recorded slot list untouched. Layers removed
				// here stay gone for later slots, because lastAuxBMs is now the filtered copy.
				lastAuxBMs = new ArrayList<BitmapProxy>(lastAuxBMs);
				// Drop layers whose animation finished at this frame
				for (Iterator<BitmapProxy> iter = lastAuxBMs.iterator(); iter.hasNext(); ) {
					BitmapProxy bm = iter.next();

					if (currRecPos < timestamps.length && timestamps[currRecPos] != null && timestamps[currRecPos].contains(bm.timestamp)) {
						if (bm.canRecycle && !bm.canCache && bm.bm != null) {
							bm.bm.recycle();
						}
						iter.remove();
					}
				}

				bmMain = lastMainBM;
				bmAux = lastAuxBMs;

				// Only this slot's own effect; composeImage keeps a running effect going on later
				// frames.
				effect = effects[currRecPos];
			}

			Images setIsSentinel() {
				isSentinel = true;
				return this;
			}
		}

		/**
		 * Runs once per start(): it writes deferred audio, queues the ffmpeg-start task, then
		 * turns snapshots into composer tasks. The pool has one thread and the ffmpeg-start task
		 * is queued first, so no frame is composed until canStartProcessing is set and startFFMPEG
		 * has returned.
		 */
		class ImgFetcher extends Thread {
			boolean quit;
			/**
			 * nStopCalled counts sentinels handled once allRead is true. nCancelled and
			 * nNormalShutdown count quit(true) and quit(false) calls, and they decide whether the
			 * output file is deleted.
			 */
			int nStopCalled;
			int nCancelled, nNormalShutdown;

			public void run() {
				// Audio deferred by the alternate sound method is written for slots
				// 0..lastSoundPos before the ffmpeg task is queued.
				for (int i = 0; i <= lastSoundPos; i++) {
					composeSound(i);
				}
				lastSoundPos = -1;

				try {
					videoComposerPool.execute(new Thread() {
						public void run() {
							this.setPriority(Thread.MIN_PRIORITY);
					        startProcessingLock.lock();
					        try {
								// Loops because a condition can wake spuriously. An interrupt
								// abandons the start, so ffmpeg never runs for this generator.
								while (!canStartProcessing) {
									try {
										startProcessingCond.await();
									} catch (InterruptedException e) {
										return;
									}
								}
							} finally {
								startProcessingLock.unlock();
							}
							
							startFFMPEG();
						}
					});
				} catch (RejectedExecutionException e) {
					return;
				}

				for (;;) {
					if (quit) {
						break;
					}
					try {
						// Blocks until a snapshot arrives. Items come out in the order update and
						// flush queued them, which is slot order.
						final Images images = imageQueue.take();
						if (images.isSentinel) {
							if (allRead()) {
								if (nStopCalled++ == 0) {
									// The stop that queued this sentinel has flushed the kept-back
									// frames; the second stop only adds the closing sentinel.
									dontFlush = true;
									TalkingFriendsApplication.getMainActivity()
											.recorderHasStopped(Recorder.this);
									continue;
								} else {
									quit(false);
									break;
								}
							} else {
								// While allRead is false, the sentinel goes back on both queues
								// and is retried after the 100 ms sleep at the bottom of the loop.
								imageQueue.put(sentinel);
								altImageQueue.put(sentinel);
							}
						} else {
							// n is the encoder frame number, counted in submission order from 0
							// and independent of slot numbers.
							final int n = nImagesDone++;
							try {
								videoComposerPool.execute(new Thread() {
									public void run() {
										// Skips composing when canStartProcessing has been
										// cleared, which a newly built VideoGenerator does in its
										// constructor.
										if (!canStartProcessing) {
											return;
										}
										this.setPriority(Thread.MIN_PRIORITY);
										composeImage(images, n);
									}
								});
								continue;
							} catch (final RejectedExecutionException e) {
								break;
							}
						}
					} catch (final InterruptedException e) {
						// An interrupt is treated as a normal finish.
						quit(false);
						continue;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}

			/**
			 * Sets the loop's quit flag and shuts down on a new thread, so the caller is not
			 * blocked. A cancel drops queued tasks and deletes the output unless a normal shutdown
			 * already ran with nothing pending. A normal finish lets queued frames drain: it waits
			 * until ffmpeg has started, pauses one second, calls setIsRunning(2), then waits for
			 * the pool, deleting the output if a cancel also happened. Both paths call
			 * setIsRunning(0) and close the PCM file.
			 */
			void quit(final boolean cleanOnly) {
				quit = true;
				new Thread() {
					public void run() {
						try {
							if (cleanOnly) {
								++nCancelled;
								List<Runnable> runnables = videoComposerPool
										.shutdownNow();
								if (nNormalShutdown == 0
										|| runnables != null
										&& runnables.size() != 0) {
									aviFile.delete();
								}
							} else {
								++nNormalShutdown;
								videoComposerPool.shutdown();
								synchronized(ffmpegCtl) {
									if (ffmpegCtl.startTime == 0)
										ffmpegCtl.wait();
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
									}
									JFFMPEG.setIsRunning(2);
								}
								videoComposerPool.awaitTermination(
										Long.MAX_VALUE, TimeUnit.MILLISECONDS);
								if (nCancelled > 0) {
									aviFile.delete();
								}
							}
							JFFMPEG.setIsRunning(0);
							cache.closeSoundOut();
							Logger.debug("==010==", "conversion done");
						} catch (InterruptedException e) {
						}
					}
				}.start();
			}
		}

		ImgFetcher imgFetcher;

		/**
		 * Reset to 0 by start; counts snapshots handed to the pool.
		 */
		int nImagesDone;

		/**
		 * Building the CacheMgr empties the cache directory and can throw CantRecordException
		 * before any queue exists. canStartProcessing is cleared here and set again at once only
		 * when canUseParallelProcessing allows composing during recording; otherwise
		 * doStopRecording sets it.
		 */
		VideoGenerator() throws CantRecordException {
			TalkingFriendsApplication.getMainActivity().setSilenceCountMax();
			canStartProcessing = false;
			Util.getNumCores();
			cache = new CacheMgr();
			synchronized(this) {
				if (activeSounds == null)
					resetActiveSounds();
			}
			sentinel = new Images().setIsSentinel();
			imageQueue = new LinkedBlockingQueue<Images>();
			altImageQueue = new LinkedBlockingQueue<Images>();
			if (canUseParallelProcessing())
				startProcessing();
		}

		/**
		 * Before start, imgFetcher is null and only JFFMPEG.quit runs.
		 */
		public void stopProcessing() {
			if (imgFetcher != null) {
				imgFetcher.quit(true);
			}
			JFFMPEG.quit();
		}

		/**
		 * Picks the output path from isMP3, isSDCard and is3gp, which must be set beforehand. If
		 * that file already exists, it returns false and nothing is encoded. The copy of
		 * altImageQueue replays every snapshot and sentinel queued since recording began.
		 */
		public boolean start() {
			ffmpegCtl = new FFMPEGCtl();

			if (isMP3) {
				aviFile = TalkingFriendsApplication.getSdCardRingtoneFile();
			} else if (isSDCard) {
			aviFile = TalkingFriendsApplication.getSdCardVideoFile(is3gp);
			} else {
				aviFile = TalkingFriendsApplication.getCacheVideoFile(is3gp);				
			}
			if (aviFile.exists())
				return false;
			nImagesDone = 0;
			videoComposerPool = Executors.newFixedThreadPool(1);
			setIsConvRunning(true);
			imageQueue = new LinkedBlockingQueue<Images>(altImageQueue);
			imgFetcher = new ImgFetcher();
			imgFetcher.start();
			return true;
		}

		class FFMPEGCtl {
			long startTime;
		}

		/**
		 * Takes two raw inputs. The first is rgb565 frames at 10 per second, one per 100 ms slot,
		 * sized to the fixed canvas and named by the img-%04d pattern in the cache directory. The
		 * second is mono signed 16-bit little-endian PCM at the effective sampling rate from
		 * sound.pcm. The output is MPEG-4 video scaled to aviGeom with that aspect ratio, with 64k
		 * audio.
		 */
		String[] getMP4Args(File oFile) {
			String args[] = new String[] { "ffmpeg",
					"-y",					
					"-analyzeduration",	"0",
					"-f",           "image2",
					"-r",           "10",
					"-vcodec",      "rawvideo",
					"-pix_fmt",     "rgb565",
					"-s",           (int)TalkingFriendsApplication.getMainActivity().fixedWidth + "x" + (int)TalkingFriendsApplication.getMainActivity().fixedHeight,
					"-i",           new File(cache.cacheDir, "img-%04d").getAbsolutePath(),
					"-analyzeduration", "0",
					"-f",           "s16le",
					"-ar", 			new Integer(TalkingFriendsApplication.getEffectiveSamplingRate()).toString(),
					"-ac",          "1" ,
					"-i",           cache.getSoundOutFile(),
					"-vcodec",      "mpeg4",
					"-g" ,          "1000",
					"-b:a",         "64k",
					"-b:v",         TalkingFriendsApplication.getMainActivity().getMPEG4BitRate(),
					"-r",           "10",
					"-s",           TalkingFriendsApplication.aviGeom,
					"-aspect",      String.format(Locale.US, "%d:%d", TalkingFriendsApplication.aviGeomX, TalkingFriendsApplication.aviGeomY),
					"-ar",          new Integer(TalkingFriendsApplication.getEffectiveSamplingRate()).toString(),
					"-strict",      "experimental",
					oFile + "" };
			return args;
		}

		/**
		 * Takes the same two inputs. The output is H.263 video scaled to the MMS size and padded
		 * with black to the MMS frame, with AMR-NB audio at 4.75k, resampled to 8000 Hz mono.
		 */
		String[] get3gpArgs(File oFile) {
			String args[] = new String[] {
					"ffmpeg",
					"-y",
					"-analyzeduration", "0",
					"-f", "image2",
					"-r", "10",
					"-vcodec", "rawvideo",
					"-pix_fmt", "rgb565",
					"-s", (int)TalkingFriendsApplication.getMainActivity().fixedWidth + "x" + (int)TalkingFriendsApplication.getMainActivity().fixedHeight ,
					"-i", new File(cache.cacheDir, "img-%04d").getAbsolutePath(),
					"-analyzeduration", "0",
					"-f", "s16le",
					"-ar", new Integer(TalkingFriendsApplication.getEffectiveSamplingRate()).toString(),
					"-ac", "1",
					"-i", cache.getSoundOutFile(),
					"-acodec", "libopencore_amrnb",
					"-ab", "4.75k",
					"-b", "22k",
					"-vcodec", "h263",
					"-ac", "1", 
					"-ar", "8000" ,
					"-r", "10",
					"-s", String.format(Locale.US, "%d:%d",  MainProxy.MMSParams.vw , MainProxy.MMSParams.vh), 
					"-vf", String.format(Locale.US, "pad=%d:%d:%d:%d:black",  MainProxy.MMSParams.mmsw , MainProxy.MMSParams.mmsh, MainProxy.MMSParams.padLeft, MainProxy.MMSParams.padTop),
					oFile + ""
			};
			return args;
		}

		/**
		 * Audio only: the PCM file is resampled to 44100 Hz and encoded with LAME, and no images
		 * are used.
		 */
		String[] getMP3Args(File oFile) {
			String args[] = new String[] {
					"ffmpeg",
					"-y",
					"-analyzeduration", "0",
					"-f", "s16le",
					"-ar", new Integer(TalkingFriendsApplication.getEffectiveSamplingRate()).toString(),
					"-ac", "1",
					"-i", cache.getSoundOutFile(),
					"-ar", "44100",
					"-acodec", "libmp3lame",
					oFile + ""
			};
			return args;
		}

		/**
		 * Runs on the composer pool thread. It waits until the handler thread has created
		 * ffmpegHandler, then runs ffmpeg's main on that handler's thread through SyncCmd.exec.
		 * Before the long ffmpeg call, the runnable calls signal() and stamps ffmpegCtl.startTime
		 * with a notify, which releases a normal quit that is waiting for ffmpeg to start.
		 */
		void startFFMPEG() {
			final String args[] = isMP3 ? getMP3Args(aviFile) :
								(is3gp ? get3gpArgs(aviFile) :
									getMP4Args(aviFile));

			ffmpegHandlerLock.lock();
			try {
				while (ffmpegHandler == null) {
					try {
						ffmpegHandlerCond.await();
					} catch (InterruptedException e) {}
				}
			} finally {
				ffmpegHandlerLock.unlock();
			}

			SyncCmd.exec(ffmpegHandler, new SyncCmd.SyncCmdRunnable() {
				@Override
				public void run() {
					signal();
					Logger.debug("==010==", "ffmpeg started");
					setIsConvRunning(true);
					synchronized(ffmpegCtl) {
						ffmpegCtl.startTime = System.currentTimeMillis();
						ffmpegCtl.notify();
					}
					JFFMPEG.main_ffmpeg(args.length, args);
					setIsConvRunning(false);
					Logger.debug("==010==", "ffmpeg done");
				}
			});
		}

		/**
		 * Called from doStopRecording; pushes the held-back frames and a sentinel into both
		 * queues.
		 */
		public void stop() {
			try {
				if (!dontFlush) {
					flush();
				}
				imageQueue.put(sentinel);
				altImageQueue.put(sentinel);
			} catch (InterruptedException e) {
				Logger.error(Recorder.TAG, "", e);
			}
		}

		private void startUpdateSounds() {
			dontUpdateSounds = false;
		}

		private void stopUpdateSounds() {
			dontUpdateSounds = true;
		}

		/**
		 * Pending sounds and stops go into this slot first, even while updates are paused, so none
		 * are lost. Then each slot from lastUpdatePos to currRecPos - 1 gets its audio, and the
		 * image five slots earlier is queued. Example: with lastUpdatePos 7, update(10) writes
		 * audio for slots 7, 8 and 9, queues images 2, 3 and 4, and leaves lastUpdatePos at 10. A
		 * currRecPos at or below lastUpdatePos only attaches sounds.
		 */
		public void update(int currRecPos) {
			if (frameSounds[currRecPos] == null) {
				frameSounds[currRecPos] = new ArrayList<Sound>();
			}
			frameSounds[currRecPos].addAll(pendingSounds);
			pendingSounds.clear();

			if (stopSounds[currRecPos] == null) {
				stopSounds[currRecPos] = new ArrayList<Sound>();
			}
			stopSounds[currRecPos].addAll(pendingStopSounds);
			pendingStopSounds.clear();

			if (dontUpdateSounds)
				return;
			while (lastUpdatePos < currRecPos) {
				try {
					if (!useAlternateSoundRecordingMethod()) {
						composeSound(lastUpdatePos);
					} else {
						lastSoundPos = lastUpdatePos;
					}

					// images lag 5 frames behind the sound
					if (lastUpdatePos >= 5) {
						Images images = new Images(lastUpdatePos - 5);
						imageQueue.put(images);
						altImageQueue.put(images);
					}
				} catch (InterruptedException e) {
					Logger.error(Recorder.TAG, "", e);
				}
				lastUpdatePos++;
			}
		}

		/**
		 * Queues the images that update held back: slots lastUpdatePos - 5 through lastUpdatePos -
		 * 1, clamped at 0. For example, lastUpdatePos 10 queues 5..9, and lastUpdatePos 3 queues
		 * 0..2. A second call would queue those slots again, which dontFlush prevents in stop.
		 */
		public void flush() {
			try {
				for (int i = lastUpdatePos - 5 < 0 ? 0 : lastUpdatePos - 5; 
						i < lastUpdatePos; i++) {
					Images images = new Images(i);
					imageQueue.put(images);
					altImageQueue.put(images);
				}
			} catch (InterruptedException e) {
				Logger.error(Recorder.TAG, "", e);
			}
			
		}

		/**
		 * Releases the references taken in composeSound and removes the silence cutoff.
		 */
		synchronized void resetActiveSounds() {
			if (activeSounds != null) {
				for (Sound sound : activeSounds) {
					sound.decRefCnt();
				}
			}
			activeSounds = new LinkedList<Sound>();
			stopSoundGenPos = Integer.MAX_VALUE;
		}

		synchronized void setStopSoundGenPos(int stopSoundGenPos) {
			this.stopSoundGenPos = stopSoundGenPos;
		}
		
		/**
		 * Each call writes exactly sRate / 10 samples (100 ms) of 16-bit audio, so the number and
		 * order of calls set the file's timing. Slots past stopSoundGenPos or past the arrays are
		 * silent. Otherwise sounds starting here join activeSounds with their playback state
		 * reset, stopped ones leave, loop stops and fades apply, and every active sound's next
		 * buffer is mixed in.
		 */
		synchronized void composeSound(int currRecPos) {
			if (activeSounds == null) {
				resetActiveSounds();
			}
			if (currRecPos >= stopSoundGenPos) {
				// Example: at 16000 Hz this is 1600 samples, or 3200 bytes of zeros.
				int soundBytes = (sRate / 10) * 2;
				byte[] soundBuf = new byte[soundBytes];

				cache.outputSound(soundBuf);
				return;
			}

			if (currRecPos < frameSounds.length) {
				List<Sound> sounds = frameSounds[currRecPos];
				if (sounds != null) {
					for (Sound sound : sounds) {
						if (sound == null) 
							continue;
						activeSounds.add(sound);
						sound.incRefCnt();
						sound.resetSoundPosition();
						sound.resetFadeOut();
						sound.resetLooping();
						sound.resetVolume();
					}
				}
	
				sounds = stopSounds[currRecPos];
				if (sounds != null) {
					for (Sound sound : sounds) {
						if (sound == null)
							continue;
						// Removes every occurrence, since a sound started more than once is in the
						// list more than once, and releases one reference per removal.
						for (Iterator<Sound> iter = activeSounds.iterator(); iter.hasNext();) {
							if (iter.next() == sound) {
								iter.remove();
								sound.decRefCnt();
							}
						}
					}
				}
	
				if (stopLoop[currRecPos] != null) {
					for (Sound sound : stopLoop[currRecPos]) {
						if (!activeSounds.contains(sound)) {
							continue;
						}
						sound.stopRecLooping();
					}
				}
	
				if (fadeOuts[currRecPos] != null) {
					for (Sound sound : fadeOuts[currRecPos]) {
						if (!activeSounds.contains(sound)) {
							continue;
						}
						sound.startFadeOut();
					}
				}
	
				// fadeOut runs on every active sound in every slot, whether or not a fade started
				// in this slot.
				for (Sound sound : activeSounds) {
					sound.fadeOut();
				}
				
				if (volume[currRecPos] != null) {
					for (Iterator<VolumeData> iter = volume[currRecPos].iterator(); iter.hasNext();) {
						VolumeData vData = iter.next();
						vData.setVolume();
					}
				}
				
				// Each sample is scaled by (n * 0.2 + 0.8) / n for n active sounds. That is 1.0
				// for one sound, 0.6 each for two and 0.4 each for four, so loudness grows less
				// than linearly as sounds overlap.
				short mixBuf[] = new short[sRate / 10];
				Arrays.fill(mixBuf, (short) 0);
	
				for (Sound sound : activeSounds) {
					if (sound == null) {
						continue;
					}
					short soundBuf[] =  sound.getSound();
	
					// sRate is the reference sampling rate
					int samplingRate = sound.getSamplingRate();
					if (samplingRate != sRate) {
						soundBuf = convertSamples(soundBuf, samplingRate, sRate);
					}
					
					for (int i = 0; soundBuf != null && i < soundBuf.length; i++) {
						mixBuf[i] += (int) (soundBuf[i] * (activeSounds.size() * 2.0f / 10.0f + 0.8f) / activeSounds.size());
					}
				}
	
				// 16-bit little-endian PCM
				byte[] soundBuf = new byte[(sRate / 10) * 2];
				// Low byte first: the sample 0x1234 becomes the bytes 0x34, 0x12.
				for (int i = 0; i < mixBuf.length; i++) {
					soundBuf[i * 2 + 1] |= (byte) ((mixBuf[i] & 0xff00) >> 8);
					soundBuf[i * 2] |= (byte) (mixBuf[i] & 0x00ff);
				}
	
				cache.outputSound(soundBuf);
			} else {
				// A slot beyond the arrays still produces 100 ms of silence, so the audio length
				// keeps matching the number of calls.
				int soundBytes = (sRate / 10) * 2;
				byte[] soundBuf = new byte[soundBytes];
				Arrays.fill(soundBuf, (byte) 0);
				cache.outputSound(soundBuf);
			}
		}

		/**
		 * Resamples by picking the nearest lower index, with no filtering. For example, 800
		 * samples going from 8000 to 16000 Hz gives factor 2.0 and 1600 outputs, each input used
		 * twice; going from 16000 to 8000 Hz keeps every second sample. Null input returns null,
		 * which the mixer skips.
		 */
		private short[] convertSamples(short[] array, int originalSR, int targetSR) {
			if (array == null)
				return null;
			
			float factor = (float)targetSR/originalSR;
			int targetSamples = (int) (array.length * factor);
			short[] transformedArray = new short[targetSamples];

			for (int i = 0; i < targetSamples; i++) {
				int originalIndex = (int) (i / factor);
				if (originalIndex >= array.length)
					break;
				transformedArray[i] = array[originalIndex];
			}
			return transformedArray;
		}
		
		/**
		 * Applies a uniform scale by width, plus the height-override offset.
		 */
		synchronized Matrix getMatrix(int bmSize) {
			return getMatrix(bmSize, 0);
		}
		
		/**
		 * Scales the bitmap width to fixedWidth and, when a height is given, scales that height
		 * (or heightOverride when nonzero) to fixedHeight. For example, fixedWidth 480 and bmWidth
		 * 240 give 2.0. With height 0 the y scale equals the x scale, and the bitmap is first
		 * shifted by heightOverrideAddOnDelta - heightOverrideDelta bitmap pixels. Each call
		 * returns a new Matrix, so callers may change it.
		 */
		synchronized Matrix getMatrix(int bmWidth, int bmHeight) {
			MainProxy mainActivity = TalkingFriendsApplication.getMainActivity();
			float scx = mainActivity.fixedWidth / bmWidth;
			float scy = bmHeight == 0 ? scx :
					 mainActivity.fixedHeight / (mainActivity.heightOverride == 0 ? bmHeight : mainActivity.heightOverride);
			Matrix matrix = new Matrix();
			matrix.preScale(scx, scy);
			if (bmHeight == 0) {
				matrix.preTranslate(0, 
					mainActivity.heightOverrideAddOnDelta - mainActivity.heightOverrideDelta);
			}
			return matrix;			
		}
		
		/**
		 * Runs on the single composer thread, in queue order. It draws the main bitmap scaled to
		 * the canvas, then the aux layers if the main bitmap allows them, then any running effect,
		 * all onto the static background. The pixels go to JFFMPEG under currRecPos, which here is
		 * the encoder frame number from ImgFetcher, not a slot.
		 */
		void composeImage(Images images, int currRecPos) {
			try {
				BitmapProxy lastBM = images.prevMain;
				if (lastBM != null && lastBM.canRecycle && !lastBM.canCache && lastBM.bm != null) {
					lastBM.bm.recycle();
				}
				Bitmap bm = images.bmMain.bm;
				// Bitmaps not in memory are loaded on demand for this frame.
				if (bm == null) {
					bm = images.bmMain.loadBitmap(TalkingFriendsApplication.getInstance());
				}
				
				// Nonzero proxy sizes take precedence over the bitmap's own pixel size.
				int bmWidth = images.bmMain.w == 0 ? bm.getWidth() : images.bmMain.w ;
				int bmHeight = images.bmMain.h == 0 ? bm.getHeight() : images.bmMain.h;
				if (background == null) {
					MainProxy mainActivity = TalkingFriendsApplication.getMainActivity();
					background = Bitmap.createBitmap( (int)mainActivity.fixedWidth, (int)mainActivity.fixedHeight, Bitmap.Config.RGB_565);
				}
				
				Canvas canvas = new Canvas(background);
				canvas.drawBitmap(bm, getMatrix(bmWidth, bmHeight), paint);
				if (images.bmAux.size() != 0) {
					if (images.bmMain.canDisplayAuxAnims) {
						for (BitmapProxy auxbm : images.bmAux) {
							Bitmap auxBitmap = auxbm.bm;
							if (auxBitmap == null) {
								auxBitmap = auxbm.loadBitmap(TalkingFriendsApplication.getInstance());
							}
							// For a point of the layer, the steps apply in this order: scale by
							// imgHeight / actualHeight when set, scale by rPre, shift by
							// xPre/yPre, apply the width scale, shift by x/y, then scale by rPost.
							Matrix matrix = getMatrix(auxbm.w == 0 ? bmWidth : auxbm.w);
							matrix.preTranslate(auxbm.xPre, auxbm.yPre);
							matrix.postTranslate(auxbm.x, auxbm.y);
							matrix.preScale(auxbm.rPre, auxbm.rPre);
							matrix.postScale(auxbm.rPost, auxbm.rPost);
							
							if (auxbm.actualHeight != 0) {
								float ratio = TalkingFriendsApplication.getMainActivity().imgHeight / auxbm.actualHeight;
								matrix.preScale(ratio, ratio);
							}
							canvas.drawBitmap(auxBitmap, matrix, paint);
						}
					}
				}
				// A slot with an effect restarts it. Without one, the previous effect advances one
				// step per frame until haveFinished, so an effect spans frames although it is
				// stored in a single slot.
				if (images.effect != null) {
					currEffect = images.effect;
					currEffect.reset();
				}
				if (currEffect != null) {
					currEffect.nextEffectFrame();
					currEffect.draw(canvas);
					if (currEffect.haveFinished()) {
						currEffect = null;
					}
				}

				if (composeImageCallback != null) {
					composeImageCallback.onImageComposed(currRecPos, background);
				}

				JFFMPEG.addImage(currRecPos, storeBitmap(background));
			} catch (IOException e) {
				Logger.error(Recorder.TAG, "", e);
			}
		}

		/**
		 * Copies the RGB565 pixels, 2 bytes each (320 x 480 gives 307200 bytes), in native byte
		 * order into the static imgData. It returns that same array every time, so its contents
		 * change with the next frame composed.
		 */
		byte[] storeBitmap(Bitmap bitmap) {
			if (imgData == null) {
				imgData = new byte[bitmap.getWidth()*bitmap.getHeight()*2];
			}
			ByteBuffer buf = ByteBuffer.wrap(imgData);
			buf.order(ByteOrder.nativeOrder());
			bitmap.copyPixelsToBuffer(buf);
			
			return imgData;
		}
	}

	/**
	 * Replaced by every startRecording.
	 */
	public VideoGenerator videoGenerator;
	/**
	 * Set only by VideoGenerator.start, so it is null until the first start.
	 */
	File aviFile;

	public boolean haveUsedPhone;
	public BitmapProxy getCurrBM() {
		return currBM;
	}

	/**
	 * currBMs is replaced rather than changed on each frame, so the returned list stays the layer
	 * set of one frame.
	 */
	public synchronized List<BitmapProxy> getCurrBMs() {
		return currBMs;
	}
	
	public List<BitmapProxy>[] getAuxAnimations() {
		return  auxBitmapLayers;
	}

	public Effect[] getEffects() {
		return effects;
	}
	
	public int getNFramesRecorded() {
		return currRecPos;
	}

	/**
	 * Copies slots 0..currRecPos-1, including the nulls of slots without a new main bitmap;
	 * returns null when nothing has been recorded.
	 */
	public BitmapProxy[] getFrames() {
		if (frameBitmaps == null) 
			return null;
		if (currRecPos == 0)
			return null;
		BitmapProxy bms[] = new BitmapProxy[currRecPos];
		System.arraycopy(frameBitmaps, 0, bms, 0, bms.length);
		return bms;
	}

	public int[] getDisabledMarkers() {
		return disabledMarkers;
	}

	/**
	 * Copies at most MAX_REC_FRAMES slots, leaving out the overflow area; the getters that follow
	 * use the same rule.
	 */
	public List<Sound>[] getSounds() {
		if (frameSounds == null)
			return null;
		if (currRecPos == 0)
			return null;
		int n = (currRecPos > MAX_REC_FRAMES) ? MAX_REC_FRAMES : currRecPos;
		List<Sound> sounds[] = new List[n];
		System.arraycopy(frameSounds, 0, sounds, 0, sounds.length);
		return sounds;
	}

	public List<Sound>[] getFadeOuts() {
		if (fadeOuts == null)
			return null;
		if (currRecPos == 0)
			return null;
		int n = (currRecPos > MAX_REC_FRAMES) ? MAX_REC_FRAMES : currRecPos;
		List<Sound> sounds[] = new List[n];
		System.arraycopy(fadeOuts, 0, sounds, 0, sounds.length);
		return sounds;
	}

	public List<Sound>[] getStopLoop() {
		if (stopLoop == null) {
			return null;
		}
		if (currRecPos == 0) {
			return null;
		}
		int n = (currRecPos > MAX_REC_FRAMES) ? MAX_REC_FRAMES : currRecPos;
		List<Sound> sounds[] = new List[n];
		System.arraycopy(stopLoop, 0, sounds, 0, sounds.length);
		return sounds;
	}
	
	public List<VolumeData>[] getVolume() {
		if (volume == null)
			return null;
		if (currRecPos == 0)
			return null;
		int n = (currRecPos > MAX_REC_FRAMES) ? MAX_REC_FRAMES : currRecPos;
		List<VolumeData> volumeList[] = new List[n];
		System.arraycopy(volume, 0, volumeList, 0, volumeList.length);
		return volumeList;
	}

	public List<Sound>[] getStopSounds() {
		if (stopSounds == null)
			return null;
		if (currRecPos == 0)
			return null;
		int n = (currRecPos > MAX_REC_FRAMES) ? MAX_REC_FRAMES : currRecPos;
		List<Sound> sounds[] = new List[n];
		System.arraycopy(stopSounds, 0, sounds, 0, sounds.length);
		return sounds;
	}

	/**
	 * The accepted range widens once the first effect lands. With MAX_REC_FRAMES 300, slots 0..299
	 * are accepted before it and 0..599 after, which matches the array size.
	 */
	public synchronized void recordEffect(Effect effect) {
		if (!recording) {
			return;
		}
		if (currRecPos < 0 || currRecPos >= MAX_REC_FRAMES + effectBufferLength) {
			return;
		}
		effects[currRecPos] = effect;
		effectBufferLength = REC_BUF_SIZE;
	}

	/**
	 * The first slot that got a main bitmap, or -1. fixup copies that bitmap into earlier slots,
	 * and flushRecordingBuffer fills aux layers while it is -1.
	 */
	private int firstRecPos;

	/**
	 * Called for each drawn frame with its layers, the main bitmap first when it is recordable.
	 * While recording, it maps currTime to a slot, stores the main bitmap, places the aux layers
	 * and lets VideoGenerator produce everything up to that slot. Layers with shouldSyncWithMain
	 * follow the main frame's slot. Other layers advance one slot per call on their animation's
	 * own counter, so their frame sequence survives uneven call timing.
	 */
	public synchronized void updateCurrBitmap(List<BitmapProxy> bitmaps, long currTime, AnimatingThread currAnim) {
		this.currAnim = currAnim;

		int offset = 0;
		// bitmaps must not be empty.
		if (bitmaps.get(0).isRecordable) {
			currBM = bitmaps.get(0);
			offset = 1;
		}
		currBMs = new LinkedList<BitmapProxy>();
		for (BitmapProxy bm : bitmaps) {
			if (bm.isRecordable) {
				currBMs.add(bm);
			}
		}

		// Buffer unsynced aux layers while the recorder is disabled
		if (disableRecorder && !recording && bitmaps.size() > 1) {
			// Each call adds at most one list to auxBuffer, and none when every extra layer is
			// synced. auxBuffer exists here because disableRecorder, which this branch requires,
			// creates it.
			int nInserted = auxBuffer.size();
			for (BitmapProxy bm : bitmaps.subList(1, bitmaps.size())) {
				if (bm.shouldSyncWithMain) {
					continue;
				}
				if (nInserted == auxBuffer.size()) {
					auxBuffer.add(new LinkedList<BitmapProxy>());
				}
				auxBuffer.getLast().add(bm);
			}
		}
		if (!recording)
			return;
		
		// The countdown thread ran out; this stops with haveUsedPhone false and shouldProcess
		// true, so encoding and the share screen follow.
		if (tmRecStopped < Long.MAX_VALUE) {
			stopRecording(false, true);
			TalkingFriendsApplication.getMainActivity().getEventTracker().logEvent("recording-stop", "video-share");
			return;
		}
		// Example: currTime 5230 ms after tmRecStart with 1000 ms paused gives slot 42.
		currRecPos = (int) ((currTime - tmRecStart - tmRecDisabled) / 100);
		
		// Out-of-range times, including those before the start, are ignored entirely, aux layers
		// included.
		if (currRecPos < 0 || currRecPos >= MAX_REC_FRAMES + effectBufferLength) {
			return;
		}
		
		if (!disableRecorder && currBM.isRecordable) {
			if (firstRecPos == -1) {
				firstRecPos = currRecPos;
			}
			frameBitmaps[currRecPos] = currBM;
		}
		boolean hasAux = disableRecorder;

		// With no aux layers and aux animations in use, only the main bitmap matters for this
		// slot.
		if (bitmaps.size() == 1 && !useOnlyAuxAnims) {
			if (!this.disableRecorder) {
				videoGenerator.update(currRecPos);
			}
			return;			
		}

		if (TalkingFriendsApplication.getMainActivity().useOnlyAuxAnims() || isAuxRecordingDisabled) {
			if (!this.disableRecorder) {
				videoGenerator.update(currRecPos);
			}
			return;
		}

		List<BitmapProxy> aux = null;

		if (offset != 0) {
			if (currBMs.size() > 1) {
				aux = currBMs.subList(1, currBMs.size());
			}
		} else {
			aux = currBMs;
		}
		

		if (aux != null) {
			if (offset != 0) {
				// Removing synced layers already stored for this slot keeps a repeated call for
				// the same slot from adding them twice.
				List<BitmapProxy> syncs = auxBitmapLayers[currRecPos];
				if (syncs != null) {
					for (Iterator<BitmapProxy> iter = syncs.iterator(); iter.hasNext(); ) {
						BitmapProxy sync = iter.next();
						if (sync.shouldSyncWithMain) {
							iter.remove();
						}
					}					
				}

				// Fill skipped frames with the last synced aux layers
				if (lastAuxRecPos + 1 < currRecPos) {
					List<BitmapProxy> lastSyncedAuxs = auxBitmapLayers[lastAuxRecPos];
					if (lastSyncedAuxs != null && !lastSyncedAuxs.isEmpty()) {
						List<BitmapProxy> syncAux = new ArrayList<BitmapProxy>();
						for (BitmapProxy aux2 : lastSyncedAuxs) {
							if (aux2.shouldSyncWithMain) {
								syncAux.add(aux2);
							}
						}
						
						if (!syncAux.isEmpty()) {
							// Example: lastAuxRecPos 10 and currRecPos 13 copy slot 10's synced
							// layers to the front of slots 11 and 12.
							while (lastAuxRecPos + 1 < currRecPos) {
								List<BitmapProxy> auxs2 = auxBitmapLayers[lastAuxRecPos + 1];
								if (auxs2 == null) {
									auxs2 = new ArrayList<BitmapProxy>();
									auxBitmapLayers[lastAuxRecPos + 1] = auxs2;
								}
								auxs2.addAll(0, syncAux);
								++lastAuxRecPos;
							}
						}					
					}
				}
				lastAuxRecPos = currRecPos;
			}
			int insertAt = 0;
			for (BitmapProxy layer : aux) {
				// -1 means the animation has not been placed yet. An override animation starting
				// within slots that an earlier override already filled is marked not recordable
				// and never placed.
				if (layer.animation.currRecPos == -1) {
					if (layer.animation.overrideRecordDisable && currRecPos <= overrideMaxPos) {
						layer.animation.isRecordable = false;
					} else {
						layer.animation.currRecPos = currRecPos;
					}
				} else {
					if (layer.shouldSyncWithMain) {
						layer.animation.currRecPos = currRecPos;
					}
				}

				if (layer.animation.isRecordable) {
					// Takes the slot and then advances the counter, so successive calls put the
					// layer in consecutive slots.
					int rPos = layer.animation.currRecPos++;
					
					if (layer.animation.overrideRecordDisable) {						
						overrideMaxPos = rPos;
					}
					if (auxBitmapLayers[rPos] == null) {
						auxBitmapLayers[rPos] = new ArrayList<BitmapProxy>();
					}
					// Synced layers keep their relative order at the front of the slot list, ahead
					// of unsynced ones.
					if (layer.shouldSyncWithMain) {
						auxBitmapLayers[rPos].add(insertAt, layer);
						++insertAt;
					} else {
						auxBitmapLayers[rPos].add(layer);
					}
				}				
			}
		}			
		if (!this.disableRecorder) {
			videoGenerator.update(currRecPos);
		}
	}

	/**
	 * A sound is taken at most once. recorded is set even when not recording, so a sound first
	 * played outside a recording is not captured later. Captured sounds wait in pendingSounds
	 * until the next frame's update.
	 */
	public synchronized void addSound(Sound sound1) {
		if (!sound1.isRecordable) {
			return;
		}
		if (sound1.recorded) {
			return;
		}
		sound1.recorded = true;
		
		if (!recording || disableRecorder) {
			return;
		}

		pendingSounds.add(sound1);
        sound1.markTimeRecorded();

		addLastSpeech(null);
	}

	/**
	 * Bounded by frameSounds.length, which is the full slot array including the overflow area.
	 */
	public synchronized void addFadeOut(final Sound sound) {
		if (!recording || disableRecorder) {
			return;
		}
		if (currRecPos < 0 || currRecPos >= frameSounds.length) {
			return;
		}

		if (fadeOuts[currRecPos] == null) {
			fadeOuts[currRecPos] = new ArrayList<Sound>();
		}
		fadeOuts[currRecPos].add(sound);
	}
	
	public synchronized void addStopLoop(final Sound sound) {
		if (!recording || disableRecorder) {
			return;
		}
		if (currRecPos < 0 || currRecPos >= frameSounds.length) {
			return;
		}

		if (stopLoop[currRecPos] == null) {
			stopLoop[currRecPos] = new ArrayList<Sound>();
		}
		stopLoop[currRecPos].add(sound);
	}

	/**
	 * The snapshot for slot 0 is taken whether or not recording, so the volume in effect when a
	 * recording starts is reapplied in slot 0.
	 */
	public synchronized void setVolume(final Sound sound) {
		addLastVolume(sound);
		
		if (!recording || disableRecorder) {
			return;
		}
		if (currRecPos < 0 || currRecPos >= volume.length) {
			return;
		}
		if (volume[currRecPos] == null) {
			volume[currRecPos] = new ArrayList<VolumeData>();
		}
		volume[currRecPos].add(new VolumeData(sound.getVolume(), sound));
	}
	
	/**
	 * A stopped sound leaves lastSpeeches even when not recording, so it is not copied into slot 0
	 * of a later recording.
	 */
	public synchronized void addStopSound(final Sound sound) {
		lastSpeeches.remove(sound);
		if (!recording || disableRecorder) {
			return;
		}

		pendingStopSounds.add(sound);
	}

	public synchronized void addVibration(int type) {
		if (!recording || disableRecorder) {
			return;
		}
		if (currRecPos < 0 || currRecPos >= frameSounds.length) {
			return;
		}
		frameVibration[currRecPos] = type;
	}

	/**
	 * Skips the recording check but needs the arrays from startRecording to exist.
	 */
	public synchronized void cancelVibration() {
		if (frameSounds == null) {
			return;
		}
		if (currRecPos < 0 || currRecPos >= frameSounds.length) {
			return;
		}
		frameVibration[currRecPos] = -1;
	}

	/**
	 * Pauses only the countdown display and the automatic stop. The slot clock keeps running, so
	 * after unsuspend the countdown reflects all the elapsed time.
	 */
	synchronized void suspend() {
		isSuspended = true;		
	}
	
	synchronized void unsuspend() {
		isSuspended = false;
	}
	
	public synchronized void addLastSpeech(Sound sound) {
		if (sound == null) {
			return;
		}
		if (!sound.isRecordable) {
			return;
		}
		lastSpeeches.add(sound);
	}

	public synchronized void addLastVolume(Sound sound) {
		if (sound == null) {
			return;
		}
		lastVolume.add(new VolumeData(sound.getVolume(), sound));
	}

	public synchronized void setLastFrameIndex(int lastFrameIndex) {
		this.lastFrameIndex = lastFrameIndex;
	}

	/**
	 * Must run before startRecording, setVolume, addLastSpeech, addLastVolume and addStopSound,
	 * which use these sets.
	 */
	public synchronized void init() {
		lastSpeeches = new HashSet<Sound>();
		lastVolume = new HashSet<VolumeData>();
	}

	public interface ComposeImageCallback {
		public void onImageComposed(int frameIndex, Bitmap composedImage);
	}

	public void setIsConvRunning(boolean isConvRunning) {
		this.isConvRunning = isConvRunning;
	}

	public boolean getIsConvRunning() {
		return isConvRunning;
	}

	public void setComposeImageCallback(ComposeImageCallback callback) {
		composeImageCallback = callback;
	}
	
	/**
	 * With no engine listener this returns true; otherwise it returns haveReadRemaining.
	 */
	private boolean allRead() {
		if (Engine.getEngine().listener == null) {
			return true;
		}
		return haveReadRemaining;
	}

	public void stopProcessing() {
		videoGenerator.stopProcessing();
	}
	
	/**
	 * onLooperPrepared runs on the new thread, so ffmpegHandler is published under the lock, and
	 * startFFMPEG waits on the condition until then.
	 */
	private HandlerThread ffmpegHandlerThread = new HandlerThread("ffmpeg handler") {
		protected void onLooperPrepared() {
			ffmpegHandlerLock.lock();
			try {
				ffmpegHandler = new Handler(this.getLooper());
				ffmpegHandlerCond.signal();
			} finally {
				ffmpegHandlerLock.unlock();
			}
		}
	};

	private Handler ffmpegHandler;

	private Lock ffmpegHandlerLock = new ReentrantLock();

	private Condition ffmpegHandlerCond = ffmpegHandlerLock.newCondition();

	public void startUpdateSounds() {
		if (videoGenerator == null) {
			return;
		}

		videoGenerator.startUpdateSounds();
	}

	public void stopUpdateSounds() {
		if (videoGenerator == null) {
			return;
		}
		videoGenerator.stopUpdateSounds();
	}

	public boolean useAlternateSoundRecordingMethod() {
		return TalkingFriendsApplication.getMainActivity().useAlternateSoundRecordingMethod();
	}
	/**
	 * One list of unsynced aux layers per frame seen while paused before recording;
	 * flushRecordingBuffer replays them into the first slots.
	 */
	private LinkedList<List<BitmapProxy>> auxBuffer;
	/**
	 * The highest slot written by an animation with overrideRecordDisable.
	 */
	private int overrideMaxPos;
	private int highWaterMark;

	/**
	 * Builds a fresh generator and slot arrays, starts the countdown thread, and seeds slot 0 with
	 * the current bitmaps and with speech and volumes already active. It bumps the mp4seq
	 * preference, deletes earlier output files, and sets recording last, so frame and sound calls
	 * are ignored until everything exists. A CantRecordException from the generator leaves
	 * recording false.
	 */
	public void startRecording() throws CantRecordException {
		videoGenerator = new VideoGenerator();

		
		pendingSounds = new LinkedList<Sound>();
		pendingStopSounds = new LinkedList<Sound>();
		tmRecStart = System.currentTimeMillis();
		tmRecDisabled = 0;
		tmRecStopped = Long.MAX_VALUE;
		
		frameBitmaps = new BitmapProxy[MAX_REC_FRAMES+REC_BUF_SIZE];
		auxBitmapLayers = new ArrayList[MAX_REC_FRAMES+REC_BUF_SIZE];
		frameSounds = new List[MAX_REC_FRAMES+REC_BUF_SIZE];
		fadeOuts = new List[MAX_REC_FRAMES+REC_BUF_SIZE];
		stopLoop = new List[MAX_REC_FRAMES+REC_BUF_SIZE];
		stopSounds = new List[MAX_REC_FRAMES+REC_BUF_SIZE];
		animationChanged = new boolean[MAX_REC_FRAMES+REC_BUF_SIZE];
		frameVibration = new int[MAX_REC_FRAMES+REC_BUF_SIZE];
		effects = new Effect[MAX_REC_FRAMES+REC_BUF_SIZE];
		disabledMarkers = new int[MAX_REC_FRAMES+REC_BUF_SIZE];
		effectBufferLength = 0;
		timestamps = new Set[MAX_REC_FRAMES+REC_BUF_SIZE];
		volume = new List[MAX_REC_FRAMES+REC_BUF_SIZE];
		
		buttonUpdateThread = new ButtonUpdateThread();
		// Holding the monitor across start() and wait() means the thread's notify, its first step,
		// cannot happen before this wait begins.
		synchronized(buttonUpdateThread) {
			buttonUpdateThread.start();
			try {
				buttonUpdateThread.wait();
			} catch (InterruptedException e) {}
		}

		synchronized(this) {
			firstRecPos = -1;
			// Takes the last recordable main bitmap, or null if none has been seen.
			frameBitmaps[0] = currBM;

			if (currBMs.size() > 1) {
				auxBitmapLayers[0] = new ArrayList<BitmapProxy>(
						currBMs.subList(1, currBMs.size()));
			}

			for (Iterator<Sound> iter = lastSpeeches.iterator(); iter.hasNext();) {
				Sound sound = iter.next();
				sound.adjustSamples();
			}
			
			frameSounds[0] = new ArrayList<Sound>();
			frameSounds[0].addAll(lastSpeeches);
			
			volume[0] = new ArrayList<VolumeData>();
			volume[0].addAll(lastVolume);

			lastFrameIndex = 0;
		}

		SharedPreferences prefs = TalkingFriendsApplication.getMainActivity()
				.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		
		// The numbered SD-card file and its .mp3 twin, plus the fixed cache and 3gp names, are
		// cleared of older variants before the recording.
		int n = prefs.getInt("mp4seq", 0) + 1;

		prefs.edit()
				.putInt("mp4seq", n)
				.apply();

		File mp4File = TalkingFriendsApplication.getSdCardVideoFile(n);
		deleteFilesWithTheSamePrefixAndExtension(mp4File);
		try {
			File mp3File = new File(mp4File.getAbsolutePath().replace(".mp4", ".mp3"));
			deleteFilesWithTheSamePrefixAndExtension(mp3File);
		} catch (Exception e) {
			Logger.warning(TAG, "", e);
		}
		deleteFilesWithTheSamePrefixAndExtension(TalkingFriendsApplication.getSdCardVideoFile(true));
		deleteFilesWithTheSamePrefixAndExtension(TalkingFriendsApplication.getCacheVideoFile());
		deleteFilesWithTheSamePrefixAndExtension(TalkingFriendsApplication.getCacheVideoFile(true));
		
		TalkingFriendsApplication.getMainActivity().onRecStart(this);

		recording = true;
		haveUsedPhone = false;
		haveReadRemaining = false;
		overrideMaxPos = 0;

		lastAuxRecPos = 0;
		currAnim = null;
	}

	/**
	 * Deletes every file in f's directory whose path starts with f's path cut at the first '(' (or
	 * else at the last '.') and ends with f's extension. For example, /d/clip(3).mp4 removes
	 * /d/clip.mp4, /d/clip(1).mp4 and also /d/clipart.mp4. Paths without an extension, or ending
	 * in '.', are left alone. The '(' is searched in the whole path, directories included.
	 */
	private void deleteFilesWithTheSamePrefixAndExtension(File f) {
		String str = f.getAbsolutePath();

		int iBracket = str.indexOf('(');
		int iDot = str.lastIndexOf('.');

		if (iDot < 0) {
			return;
		}
		if (iDot == (str.length() - 1)) {
			return;
		}
		final String prefix = str.substring(0, iBracket < 0 ? iDot : iBracket);
		final String extension = str.substring(iDot + 1, str.length());

		File dir = f.getParentFile();
		if (!dir.isDirectory()) {
			return;
		}
		File[] deleteFiles = dir.listFiles(new FileFilter() {
			public boolean accept(File file) {
				if (file.isDirectory())
					return false;
				String path = file.getAbsolutePath();
				if (!path.startsWith(prefix))
					return false;
				return path.endsWith(extension);
			}
		});

		for (File deleteFile : deleteFiles) {
			deleteFile.delete();
		}
	}

	/**
	 * A plain stop; processing and the share screen follow.
	 */
	void stopRecording() {
		stopRecording(true, true);
	}
	
	/**
	 * While set, updateCurrBitmap stores main bitmaps only.
	 */
	public synchronized void disableAuxRecording() {
		isAuxRecordingDisabled = true;
	}
	
	public synchronized void enableAuxRecording() {
		isAuxRecordingDisabled = false;
	}
	
	/**
	 * Does nothing if already disabled. It stores the slot where the pause began (0 when not
	 * recording) in lastDisabledPos and markedRecPos, stamps the pause start, and starts a fresh
	 * auxBuffer.
	 */
	public synchronized void disableRecorder() {
		if (disableRecorder) {
			return;
		}
		
		disableRecorder = true;
		
		lastDisabledPos = recording ? currRecPos : 0;
		markedRecPos = lastDisabledPos;
		
		tmRecDisabledStart = System.currentTimeMillis();

		auxBuffer = new LinkedList<List<BitmapProxy>>();
		if (!recording)
			return;
		if (currRecPos < 0) {
			return;
		}
	}
	
	/**
	 * Adds the pause length to tmRecDisabled so the slot clock resumes where it stopped. A pause
	 * begun before recording counts only from tmRecStart: disabled at 1000, recording started at
	 * 3000 and enabled at 5000 adds 2000. doStopRecording calls this before the final flush, so
	 * that flush sees the full paused time.
	 */
	public synchronized void enableRecorder() {
		if (!disableRecorder) {
			return;
		}
		disableRecorder = false;
		
		tmRecDisabledStop = System.currentTimeMillis();

		if (tmRecDisabledStart < tmRecStart) {
			tmRecDisabledStart = tmRecStart;
		}
		tmRecDisabled += tmRecDisabledStop - tmRecDisabledStart;
		
		if (!recording) 
			return;
		if (currRecPos < 0) {
			return;
		}
	}

	public synchronized void resetPosToLastDisabled() {
	}

	/**
	 * Silences audio from the current slot on, then fills up to 30 following slots with the logo
	 * and empty aux layers. It runs update for each slot so the generator produces them, and stops
	 * early at the end of the slot arrays.
	 */
	private void addTrailingLogo() {
		String trailingDir = TalkingFriendsApplication.getMainActivity().getTrailingImageDir();
		int trailingImageIdx = TalkingFriendsApplication.getMainActivity().getTrailingImageIdx();
		if (trailingDir == null)
			return;
		
		videoGenerator.setStopSoundGenPos(currRecPos);
		for (int i = 1; i < 1 + N_TRAILING_LOGO_FRAMES; i++) {
			int n = currRecPos + i;
			if (n >= frameBitmaps.length || n < 0)
				break;
			if (trailingLogoVP8) {
				frameBitmaps[n] = new BitmapProxy(trailingDir, trailingImageIdx);
			} else {
				frameBitmaps[n] = new BitmapProxy(TalkingFriendsApplication.getMainActivity().getTrailingImage());
			}
			auxBitmapLayers[n] = new ArrayList<BitmapProxy>();
			videoGenerator.update(n);
		}
	}

	public void flushRecordingBuffer() {
		flushRecordingBuffer(true);
	}

	/**
	 * Uses the output chosen by the last VideoGenerator.start.
	 */
	public AviData getAviData()	{
		return new AviData(aviFile.getAbsolutePath(), -1, -1L);
	}

	public static class CantRecordException extends IOException {
	}

	/**
	 * Writes the rest of the current talk animation into slots at once, instead of waiting for it
	 * to be drawn. It uses the running TalkAnimation, or builds one from the current state's
	 * factory, and needs a speech and at least one element. Writing starts at the clock's current
	 * slot. Main bitmaps and add-ons are written only when enforceCompleteAnim is true and
	 * aux-only mode is off; otherwise only sounds and updates are written.
	 */
	public synchronized void flushRecordingBuffer(boolean enforceCompleteAnim) {
		if (Engine.getEngine().listener != null &&
				!Engine.getEngine().listener.listenerLoop.shouldUseNormalRecording()) {
			return;
		}

		// Without a listener, both checks pass.
		if (Engine.getEngine().listener != null && 
				!Engine.getEngine().listener.shouldFlushRecordingBuffer && enforceCompleteAnim) {
			return;
		}

		TalkAnimation talkAnim;
		
		if (currAnim != null && (currAnim instanceof TalkAnimation)) {
			talkAnim = (TalkAnimation) currAnim;
		} else {
			TalkAnimationFactory talkAnimFac = 
				StateManager.getInstance().getCurrentState().getTalkAnimationFactory();

			talkAnim = null;
			if (talkAnimFac != null) {
				talkAnim = talkAnimFac.newTalkAnimation();
			}
			if (talkAnim == null) {
				return;
			}
			if (Engine.getEngine().listener != null) {
				talkAnim.setup();
			} 
		}
		if (talkAnim.getSpeech() == null) {
			return;
		}

		List<AnimationElt> elts = ((AnimatingThread) talkAnim).getAnimationElts();
		
		if (elts.size() == 0) {
			return;
		}

		if (talkAnim instanceof CompleteTalkAnimation) {
			((CompleteTalkAnimation)talkAnim).makeComplete();
		}
		
		currRecPos = (int) ((System.currentTimeMillis() - tmRecStart - tmRecDisabled) / 100);
		
		// No main bitmap has been recorded yet. The slots the animation will cover get aux layers
		// from auxBuffer in order, repeating the last buffered list once it runs out, or empty
		// lists when nothing was buffered.
		if (firstRecPos == -1) {
			firstRecPos = currRecPos;
			Iterator<List<BitmapProxy>> iter = auxBuffer.iterator();
			List<BitmapProxy> aux = null;
			for (int i = 0; i < elts.size(); i++) {
				if (iter.hasNext()) {
					aux = iter.next();
					auxBitmapLayers[currRecPos + i] = 
							new ArrayList<BitmapProxy>(aux);
				} else if (aux != null){
					auxBitmapLayers[currRecPos + i] = 
						new ArrayList<BitmapProxy>(aux);
				} else {
					auxBitmapLayers[currRecPos + i] = 
						new ArrayList<BitmapProxy>();
				}
			}
		}

		
		// For an animation built here rather than the running one, its speech is placed in the
		// first slot.
		if (currAnim == null || !(currAnim instanceof TalkAnimation)) {
			Sound talkAnimSound = talkAnim.getSpeech();

			frameSounds[currRecPos] = new ArrayList<Sound>();
			frameSounds[currRecPos].add(talkAnimSound);
		}
		
		// Writes elements from getLastCycle() + 1 onward into consecutive slots, stopping at
		// MAX_REC_FRAMES. For example, 3 and 10 elements write elements 4..9 into six slots.
		int rPos = talkAnim.getLastCycle() + 1;
		for (int i = rPos; i < elts.size(); i++) {
			if (currRecPos >= MAX_REC_FRAMES)
				break; 
			if (animationChanged[currRecPos]) {
				break;
			}
			if (enforceCompleteAnim && !TalkingFriendsApplication.getMainActivity().useOnlyAuxAnims()) {
				BitmapProxy proxy;
				if (Engine.pixelBuffer == null) {
					proxy = new BitmapProxy(elts.get(i).image);
				} else {
					// With a pixel buffer, an element's image is "name:index", and the two parts
					// go to the (String, int) constructor.
					String tokens[] = elts.get(i).image.split(":");
					proxy = new BitmapProxy(tokens[0], Integer.parseInt(tokens[1]));
				}
				frameBitmaps[currRecPos] = proxy;
				
				List<BitmapProxy> addOns = ((AnimatingThread)talkAnim).layoutAddOns(i);
				if (addOns != null)	{
					if (auxBitmapLayers[currRecPos] == null) {
						auxBitmapLayers[currRecPos] = 
							new ArrayList<BitmapProxy>(addOns);
						
					} else {
						// Add-ons go in front of the layers already in the slot.
						List<BitmapProxy> lst = new ArrayList<BitmapProxy>(addOns);
						lst.addAll(auxBitmapLayers[currRecPos]);
						auxBitmapLayers[currRecPos] = lst;
												
					}
				}
			}
			// Slots after the first flushed one have their sound list cleared, which drops
			// anything recorded there earlier.
			if (i != rPos) {
				frameSounds[currRecPos] = null;
			}
			videoGenerator.update(currRecPos);
			currRecPos++;
		}
	}

	/**
	 * Returns false inside a nested stop or when not recording. onRecStop fires only if recording
	 * was on when the call began.
	 */
	public synchronized boolean stopRecording(boolean haveUsedPhone, boolean shouldProcess) {
		if (nStopRecording != 0) {
			return false;
		}
		boolean rec = recording;
		
		nStopRecording++;
		boolean ret = doStopRecording(haveUsedPhone, shouldProcess);
		nStopRecording--;
		if (rec) {
			TalkingFriendsApplication.getMainActivity().onRecStop(this);
		}
		return ret;
	}
	
	/**
	 * Wakes the fetcher's ffmpeg-start task waiting on startProcessingCond; it is the only task
	 * that waits on it.
	 */
	private void startProcessing() {
		startProcessingLock.lock();
		try {
			canStartProcessing = true;
			startProcessingCond.signal();
		} finally {
			startProcessingLock.unlock();
		}
	}

	/**
	 * True only when JFFMPEG reports CPU family 1 with feature bit 0 set. Otherwise composing is
	 * held back until doStopRecording.
	 */
	private boolean canUseParallelProcessing() {
		int cpuFamily = JFFMPEG.getCPUFamily();

		if (cpuFamily != 1) {
			return false;
		}
		
		int features = JFFMPEG.getCPUFeatures();
		if ((features & 0x01) == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Order matters. The countdown thread stops, enableRecorder closes the pause time, and
	 * recording is cleared. Then flushRecordingBuffer writes the rest of the talk animation using
	 * the final clock, stop pushes the held-back frames and the sentinel, and fixup fills gaps.
	 * With shouldProcess false the generator is cancelled first; otherwise processing is allowed
	 * and the share view, or action -15 when there is none, is shown on the GUI thread.
	 */
	private boolean doStopRecording(boolean haveUsedPhone, boolean shouldProcess) {
		if (!recording) {
			return false;
		}
		
		if (tmRecStopped == Long.MAX_VALUE) {
			tmRecStopped = System.currentTimeMillis();
		}

		if (!shouldProcess) {
			stopProcessing();
		}
		if (shouldProcess) {
			if (!canUseParallelProcessing()) {
				startProcessing();
			}

			Engine.getEngine().guiHandler.post(new Runnable() {
				public void run() {
					if (TalkingFriendsApplication.getMainActivity().getRecorderMenuView() != null) {
						TalkingFriendsApplication.getMainActivity().getEventTracker()
							.logEvent("screen-enter", "screen-share");
						TalkingFriendsApplication.getMainActivity().getRecorderMenuView().showView();
					} else {
						StateManager.getInstance().fireAction(-15);
					}
				}
			});
		}
		synchronized (buttonUpdateThread) {
			buttonUpdateThread.quit();
		}
		enableRecorder();
		recording = false;
		flushRecordingBuffer();
		
		videoGenerator.stop();
		fixup();
		return true;
	}

	/**
	 * @return true if recording has actually stopped.
	 */
	public boolean toggleRecording() {
		// A failed start is reported through cantRecord and still returns false.
		if (recording) {
			stopRecording();
			TalkingFriendsApplication.getMainActivity().getEventTracker().logEvent("recording-stop", "video-share");
			return true;
		} else {
			try {
				startRecording();
			} catch (CantRecordException e) {
				TalkingFriendsApplication.getMainActivity().cantRecord();
			}
			return false;
		}
	}

	/**
	 * Builds an action that replays slots 0..currRecPos-1 at frame pace, drawing the bitmaps and
	 * replaying sound events, volumes and effects, and queues it through playbackMaybe. Nothing
	 * happens while allRead is false.
	 */
	public synchronized void playback(final AnimationPlayer activity) {
		if (!allRead()) {
			return;
		}
		playbackThread = new ActionThread() {
			public void execute() {
				invokerActivity = activity;
				if (Engine.getEngine().listener != null) {
					Engine.getEngine().listener.pause();
				}
				Set<Sound> loop = new HashSet<Sound>();
				try {
					FrameMarker frameMarker = new FrameMarker();
					for (int i = 0; i < currRecPos; i++) {
						if (quit)
							return;

						// A slot where frameMarker.skip() is true and that has no sound events is
						// passed over without drawing. Slots with sound events are always handled.
						if (frameMarker.skip()
								&& frameSounds[i] == null
								&& stopSounds[i] == null
								&& fadeOuts[i] == null
								&& stopLoop[i] == null
								) {
							continue;
						}
						List<BitmapProxy> bitmaps = new ArrayList<BitmapProxy>();

						if (frameBitmaps[i] != null) {
							TalkingFriendsApplication.getMainActivity().useOnlyAuxAnims();
						}
						
						if (frameBitmaps[i] != null ) {
							bitmaps.add(frameBitmaps[i]);
						}					
						List<BitmapProxy> aux = auxBitmapLayers[i];
						if (aux != null && !aux.isEmpty()) {
							// Aux layers are shown when the main bitmap allows them or when the
							// slot has no main bitmap.
							if (frameBitmaps[i] == null || frameBitmaps[i].canDisplayAuxAnims) {
								bitmaps.addAll(aux);
							}
						}
						Engine.getEngine().drawBitmap(bitmaps, this);
						
						if (frameSounds[i] != null) {
							for (Sound sound : frameSounds[i]) {
								if (sound != null) {
									// The delay is the slot's absolute time: slot 42 with start T
									// and 1000 ms paused gives T + 5200.
									sound
											.setSubFrameDelay(i * 100
													+ tmRecStart
													+ tmRecDisabled);
									sound.play();
									sound.resetFadeOut();
									loop.add(sound);
								}
							}
						}
						if (stopSounds[i] != null) {
							for (Sound sound : stopSounds[i]) {
								if (sound != null) {
									sound.stopPlaying();
									loop.remove(sound);
								}
							}
						}
						if (fadeOuts[i] != null) {
							for (Sound sound : fadeOuts[i]) {
								if (!loop.contains(sound)) {
									continue;
								}
								sound.startFadeOut();
							}
						}
						if (stopLoop[i] != null) {
							for (Sound sound : stopLoop[i]) {
								if (!loop.contains(sound)) {
									continue;
								}
								sound.stopLooping();
							}
						}
						if (volume[i] != null) {
							for (Iterator<VolumeData> iter = volume[i].iterator(); iter.hasNext(); ) {
								VolumeData volume = iter.next();
								volume.setVolume();
							}
						}
						for (Sound sound : loop) {
							sound.fadeOut();
						}
						final Effect effect = effects[i];
						if (effect != null) {
							// Each effect runs on its own thread, so the frame loop continues
							// without waiting for it.
							new Thread() {
								public void run() {
									effect.activity(activity).executeRecording();
								}
							}.start();
						}
						frameMarker.sleep();
					}
				} finally {
					// Stops every sound still in the loop set and ends playback, also after a quit
					// or an exception.
					for (Sound sound : loop) {
						sound.stopPlaying();
					}
					stopPlayback(activity);
				}
			}
		};
		playbackThread.setActionPriority(90);
		playbackThread.type = "playback";
		playbackMaybe();
	}
	
	/**
	 * Sends the pending playback to the playback looper only when no started activity is counted,
	 * then clears it so it is sent once.
	 */
	private synchronized void playbackMaybe() {
		if (nStart > 0) {
			return;
		}
		if (playbackThread == null) {
			return;
		}
		Engine.getEngine().playbackMsgLooper.getMsgHandler().sendMessage(
				Engine.getEngine().playbackMsgLooper.getMsgHandler().obtainMessage(0, playbackThread));
		playbackThread = null;
	}

	/**
	 * Drops a playback that has not been sent yet, posts an empty action of the same type and
	 * priority to the playback looper, and reports onPlaybackStop on the UI thread. playback's
	 * finally block calls it, so it also runs when playback ends by itself.
	 */
	public void stopPlayback(final AnimationPlayer activity) {
		synchronized(this) {
			playbackThread = null;
		}
		ActionThread stopPlaybackThread = new ActionThread() {
			public void execute() {
			}
		};
		stopPlaybackThread.setActionPriority(90);
		stopPlaybackThread.type = "playback";
		Engine.getEngine().playbackMsgLooper.getMsgHandler().sendMessage(
				Engine.getEngine().playbackMsgLooper.getMsgHandler().obtainMessage(0, stopPlaybackThread));
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.onPlaybackStop();
			}
		});

	}

	/**
	 * Returns slot 0's main bitmap, possibly null, followed by its aux layers; startRecording must
	 * have run first.
	 */
	public List<BitmapProxy> getFirstFrameImages() {
		List<BitmapProxy> allImages = new LinkedList<BitmapProxy>();
		allImages.add(frameBitmaps[0]);

		if (auxBitmapLayers[0] != null) {
			allImages.addAll(auxBitmapLayers[0]);
		}

		return allImages;
	}

	/**
	 * Scans back from currRecPos for the latest slot with a main bitmap and returns it with that
	 * slot's aux layers. The result is empty when no slot has one.
	 */
	public List<BitmapProxy> getLastFrameImages() {
		List<BitmapProxy> allImages = new LinkedList<BitmapProxy>();
		int i = currRecPos < 0 ? 0 : currRecPos;

		for (; i >= 0; i--) {
			if (frameBitmaps[i] == null) {
				continue;
			}
			allImages.add(frameBitmaps[i]);

			if (auxBitmapLayers[i] != null) {
				allImages.addAll(auxBitmapLayers[i]);
			}
			break;
		}
		return allImages;
	}

	public boolean isRecording() {
		return recording;
	}

	/**
	 * Sound-only form of playback. It does no drawing, volumes, loop stops, effects or sub-frame
	 * delays, and is sent to the looper at once rather than through playbackMaybe.
	 */
	public synchronized void playbackSound(final Activity activity) {
		ActionThread t = new ActionThread() {
			public void execute() {
				invokerActivity = activity;
				if (Engine.getEngine().listener != null) {
					Engine.getEngine().listener.pause();
				}
				Set<Sound> loop = new HashSet<Sound>();
				try {
					FrameMarker frameMarker = new FrameMarker();
					for (int i = 0; i < currRecPos; i++) {
						if (quit) return;
						if (frameMarker.skip()
								&& frameSounds[i] == null
								&& stopSounds[i] == null
								&& fadeOuts[i] == null
								) 
							continue;
						if (frameSounds[i] != null) {
							for (Sound sound : frameSounds[i]) {
								if (sound == null) {
									continue;
								}
								sound.play();
								sound.resetFadeOut();
								loop.add(sound);
							}
						}
						if (stopSounds[i] != null) {
							for (Sound sound : stopSounds[i]) {
								if (sound == null) {
									continue;
								}
								sound.stopPlaying();
								loop.remove(sound);
							}
						}
						if (fadeOuts[i] != null) {
							for (Sound sound : fadeOuts[i]) {
								if (!loop.contains(sound)) {
									continue;
								}
								sound.startFadeOut();
							}
						}
						for (Sound sound : loop) {
							sound.fadeOut();
						}
						frameMarker.sleep();
					}
				} finally {
					for (Sound sound : loop) {
						sound.stopPlaying();
					}
					stopSoundPlayback();
				}
			}
		};
		t.setActionPriority(90);
		t.type = "soundPlayback";
		Engine.getEngine().playbackMsgLooper.getMsgHandler().sendMessage(
				Engine.getEngine().playbackMsgLooper.getMsgHandler().obtainMessage(0, t));
	}

	public void stopSoundPlayback() {
		ActionThread stopPlaybackThread = new ActionThread() {
			public void execute() {
			}
		};
		stopPlaybackThread.setActionPriority(90);
		stopPlaybackThread.type = "soundPlayback";
		Engine.getEngine()
				.playbackMsgLooper
				.getMsgHandler()
				.sendMessage(
						Engine.getEngine().playbackMsgLooper.getMsgHandler().obtainMessage(0,
								stopPlaybackThread));
	}

	/**
	 * Records that an animation ended, under its own slot counter when it has one and otherwise
	 * under the current slot. Slots past MAX_REC_FRAMES are ignored.
	 */
	public synchronized void animFinished(AnimatingThread animThread) {
		if (!recording)
			return;

		int index = animThread.currRecPos;

		if (index == -1) {
			index = currRecPos;
		}
		if (index < 0 || index >= MAX_REC_FRAMES) {
			return;
		}
		Set<Long> s = timestamps[index];
		if (s == null) {
			s = new HashSet<Long>();
			timestamps[index] = s;
		}
		s.add(animThread.timestamp);
	}
	
	/**
	 * Runs after a stop, and only when a listener is present that is not using normal recording.
	 * It completes every slot below currRecPos. Slots without a main bitmap copy the previous one.
	 * Slots missing aux layers inherit the previous slot's layers minus those whose animations
	 * finished. Slots lacking synced layers get the previous slot's synced ones in front. When
	 * firstRecPos is -1 the first loop does nothing.
	 */
	private void fixup() {
		if (Engine.getEngine().listener == null || 
				Engine.getEngine().listener.listenerLoop.shouldUseNormalRecording()) {
			return;
		}
		
		Set<Long> identicalTimes = new HashSet<Long>();
		
		if (currRecPos > frameBitmaps.length) {
			currRecPos = frameBitmaps.length;
		}

		// Frames before the first recorded one repeat it
		for (int i = firstRecPos - 1; i >= 0; --i) {
			frameBitmaps[i] = frameBitmaps[firstRecPos];
			auxBitmapLayers[i] = auxBitmapLayers[firstRecPos];
		}		
		
		for (int i = 1; i < currRecPos; ++i) {
			BitmapProxy main = frameBitmaps[i];
			if (main == null) {
				frameBitmaps[i] = frameBitmaps[i-1];
			}
			List<BitmapProxy> currLayers = auxBitmapLayers[i];
			List<BitmapProxy> lastLayers = auxBitmapLayers[i - 1];
			// After each pass slot i has a list, so from i = 2 on lastLayers is never null; only
			// slot 0 can be missing, and that is handled when i is 1.
			if (currLayers == null || lastLayers == null) {
				auxBitmapLayers[i] = new ArrayList<BitmapProxy>();
					
				if (lastLayers == null && i == 1) {
					auxBitmapLayers[i - 1] = new ArrayList<BitmapProxy>();
				} else {
					for (BitmapProxy bm : lastLayers) {
						if (identicalTimes.contains(bm.timestamp)) {
							continue;
						}
						auxBitmapLayers[i].add(bm);
					}

					// Timestamps of animations that finished here are excluded from later
					// inherited lists, not from this slot's list.
					if (timestamps[i] != null) {
						identicalTimes.addAll(timestamps[i]);
					}
				}
				continue;
			}

			// Carry synced layers over to frames that have none
			List<BitmapProxy> lastAuxLayers = new LinkedList<BitmapProxy>();
			for (BitmapProxy layer : lastLayers) {
				if (layer.shouldSyncWithMain)
					lastAuxLayers.add(layer);
			}			
			if (lastAuxLayers.size() == 0)
				continue;

			int nUserLayers = 0;
			for (BitmapProxy layer : currLayers) {
				if (layer.shouldSyncWithMain)
					++nUserLayers;
			}			
			
			if (nUserLayers > 0)
				continue;
			
			List<BitmapProxy> newAuxLayers = new ArrayList<BitmapProxy>(lastAuxLayers);
			newAuxLayers.addAll(currLayers);
			auxBitmapLayers[i] = newAuxLayers;
		}
	}

	/**
	 * A volume captured at record time together with its sound; setVolume reapplies it during
	 * composition or replay. The private constructor means only Recorder creates these.
	 */
	public static class VolumeData {
		public float volume;
		public Sound sound;

		private VolumeData(float volume, Sound sound) {
			this.volume = volume;
			this.sound = sound;
		}
		
		public void setVolume() {
			sound.setVolume(volume);
		}
	}
}
