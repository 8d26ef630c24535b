/*
 * Turns a recorded sequence of animation frames and timed sounds into a video or ringtone file and
 * reports progress to an AviCreatorListener through Android Handler messages. render first returns
 * an existing copy of the target file when one is found. Otherwise it pads the frame list and
 * writes one JPEG per frame into a temporary .AR directory using worker threads, unless only sound
 * is wanted. It then mixes the sounds into a raw 16-bit mono PCM file with one tenth of a second
 * of audio per frame and hands both to ffmpeg through JFFMPEG. renderAvi1 runs render on a
 * background thread under renderLock, while the four-argument renderAvi starts a Progress thread
 * that polls the Recorder's own conversion instead. The static quit flag, set by quitConverting,
 * is polled along the way, and on cancellation render deletes its temporary files and returns
 * null.
 */
package com.ixtenix.video.avi;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.Recorder;
import com.ixtenix.engine.animation.BitmapProxy;
import com.ixtenix.engine.animation.Effect;
import com.ixtenix.engine.sound.Sound;
import com.ixtenix.ffmpeg.JFFMPEG;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.jpeg2avi.Avi;
import com.ixtenix.jpeg2avi.AviAudio;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AviCreator {
	
	public static final String TAG = AviCreator.class.getName();
	public static ProgressDialog pd;
	/**
	 * Shared with render: renderAvi1 replaces it on each call and passes it as render's progress
	 * channel. Progress declares its own field of the same name, which hides this one inside that
	 * class.
	 */
	public static Handler handler;
	
	/**
	 * Set only by the Progress constructor; quitConverting calls onQuit on it directly.
	 */
	private static AviCreatorListener aviCreatorListener;


	private Avi avi;

	/**
	 * Copied from the main activity at the start of each render and read by the converter threads
	 * and convertPngToJpg. While set, original frames are drawn from auxiliary animations on a
	 * bitmap instead of being copied from their own image.
	 */
	private static boolean useOnlyAuxAnims;

	/**
	 * Poll interval in milliseconds of the thread that tracks ffmpeg's frame counter during
	 * render.
	 */
	private static final long FFMPEG_WATCHER_TIMEOUT = 200L;
	/**
	 * Message code for a cancelled render; the other codes are declared after convertPngToJpg.
	 */
	private static final int QUIT = 111;
	/**
	 * Cancellation flag, set by quitConverting and cleared when a render or watcher starts.
	 * Converter threads, render's audio loop, the checks after ffmpeg and Progress.run all read
	 * it, and the Handler built in renderAvi1 drops messages while it is set.
	 */
	protected static boolean quit;
	/**
	 * Serializes renderAvi1 calls and their worker threads; see renderAvi1 for how its two lock
	 * sites interact.
	 */
	private static final Lock renderLock = new ReentrantLock();

	private AviAudio audio;
	
	/**
	 * Output frames per second. render pads frame counts to a multiple of it, writes
	 * sRate/frameRate samples of audio per frame and passes it to ffmpeg as both input and output
	 * rate.
	 */
	private static final int frameRate = 10;

	
    /**
     * Watcher thread that reports the Recorder's own conversion, driven by JFFMPEG's frame
     * counter, to a listener. The constructor must run on a thread with a Looper, because the
     * Handler it creates binds to the current thread and delivers the listener callbacks there.
     */
    private static class Progress extends Thread {
    	Progress(final AviCreatorListener listener) {
    		aviCreatorListener = listener;
    		
    		handler = new Handler() {
                public void handleMessage(Message msg) {
    				switch (msg.what) {
    				
    					case GET_NUMBER_OF_FRAME_TO_CONVERT:
    						listener.onProgressInit(((Integer)msg.obj).intValue());
    						break;
    					case CONVERTING:
    						listener.onProgressUpdate((Double)msg.obj);
    						break;
    					case CONVERTING_COMPLETED:
    						// On completion the result comes from the Recorder, not from the
    						// message, which carries null.
    						listener.onComplete(Engine.getEngine().recorder.getAviData());
    						break;
    					case ERROR_WHILE_CONVERTING:
    						listener.onError((Throwable)msg.obj);
    						break;
    					case QUIT:
    						listener.onQuit();
    						break;
    				}
                }
            };
    	}
    	
		@Override
		public void run() {
			
			// The total is re-read on every poll below, so percentages always use the Recorder's
			// current count.
			nFramesTotal = Engine.getEngine().getRecorder().getNFramesRecorded();
			handler.sendMessage(handler.obtainMessage(GET_NUMBER_OF_FRAME_TO_CONVERT, nFramesTotal));
		
			
			double oldPercent = 0.0;
			while (true) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				// The end of conversion is detected only through the Recorder's running flag; quit
				// decides whether it is reported as cancellation or completion.
				if (!Engine.getEngine().getRecorder().getIsConvRunning()) {
					if (quit) {
						handler.sendMessage(handler.obtainMessage(QUIT, null));
					} else {
						handler.sendMessage(handler.obtainMessage(CONVERTING_COMPLETED, null));
					}
					break;
				}
				nFramesTotal = Engine.getEngine().getRecorder().getNFramesRecorded();
				// Example: frame 45 of 90 gives 50.0. With zero recorded frames the ratio is
				// infinite, which is capped to 100, or it is NaN when no frame is done, and NaN
				// never passes the comparison below.
				double percent = 100.0*JFFMPEG.getFrameNumber()/nFramesTotal;
				if (percent >= 100) {
					percent = 100;
				}
				// Only increases are sent, so the listener never sees the value repeat or move
				// backwards.
				if (percent > oldPercent) {
					handler.sendMessage(handler.obtainMessage(CONVERTING, Double.valueOf(percent)));
					oldPercent = percent;
				}
			}
		}
		
		int nFramesTotal;
		Handler handler;
    }

	public AviCreator(String filename, int w, int h, int fps, int sRate, int channels, int bitsPerSample)
	throws Exception {
		this(new File(filename), w, h, fps, sRate, channels, bitsPerSample);
	}
	
	/**
	 * Opens an Avi writer tagged MJPG with the given size and rate, plus an AviAudio format built
	 * from the sample parameters. Frames and audio are then appended through addImage and
	 * addSound, and close finishes the file. The file must have a parent path, since getParentFile
	 * is dereferenced.
	 */
	public AviCreator(File file, int w, int h, int fps, int sRate, int channels, int bitsPerSample)
	throws Exception {
		file.getParentFile().mkdirs();
		audio = new AviAudio(sRate, channels, bitsPerSample);
		avi = new Avi(file.getAbsolutePath(), w, h, "MJPG", fps, audio);
	}
	
	public void addImage(byte[] data) throws IOException {
		avi.addFrame(data, data.length);
	}
	public void addImage(InputStream is) throws IOException {
		// Reads one frame through a single read call into a buffer sized by available().
		byte[] data = new byte[is.available()];
		is.read(data);
		addImage(data);
	}
	
	public void addSound(byte[] data) throws IOException {
		avi.addAudio(data, data.length);
	}
	/**
	 * Only the first size bytes of buffer are written, so callers can reuse a larger buffer.
	 */
	public void addSound(byte [] buffer, int size) throws IOException {
		avi.addAudio(buffer, size);
	}
	
	public void close() throws IOException {
		avi.close();
	}
	
	
	
	/**
	 * Builds the output file and returns its path, duration in seconds and size, or null when
	 * frames is null or the render was cancelled. The handler receives a frame-count init, then
	 * CONVERTING percentages from 0 to 50 while JPEGs are written and from 50 to 100 while ffmpeg
	 * runs. sounds, stopSounds, fadeOutSounds and the Recorder's volume and stopLoop lists are all
	 * indexed with the same frame number. For every frame below sounds.length, the others must
	 * therefore be at least as long. Blocks until ffmpeg finishes.
	 */
	public static AviData render(boolean toSdcard, TalkingFriendsApplication app,
		BitmapProxy[] frames,
		@SuppressWarnings("unchecked") List<Sound>[] sounds, Handler handler,
		@SuppressWarnings("unchecked") List<Sound>[] stopSounds,
		@SuppressWarnings("unchecked") List<BitmapProxy>[] auxAnimations, 
		Effect[] effects, boolean is3gp, @SuppressWarnings("unchecked") List<Sound>[] fadeOutSounds, boolean soundOnly) 
	throws Exception {
		
		int [] disableMarkers = Engine.getEngine().getRecorder().getDisabledMarkers();
		
		if (frames == null) {
			return null;
		}
		List<Recorder.VolumeData>[] volume = Engine.getEngine().getRecorder().getVolume();
		List<Sound>[] stopLoop = Engine.getEngine().getRecorder().getStopLoop();
		
		// Stored in the static field so the converter threads and convertPngToJpg see the same
		// setting for the whole render.
		useOnlyAuxAnims = TalkingFriendsApplication.getMainActivity().useOnlyAuxAnims();
		
		File videoFile = null;
		
		// Existing output is reused before any work is done. A target that already exists is
		// returned as is, with -1 for duration and size, and a copy found in the other location is
		// copied over first. A sound-only request never reuses the cached video.
		if (toSdcard) {
			if (soundOnly) {
				videoFile = TalkingFriendsApplication.getSdCardRingtoneFile();
			} else {
				videoFile = TalkingFriendsApplication.getSdCardVideoFile(is3gp);
			}
			if (videoFile.exists()) {
				return new AviData(videoFile.getAbsolutePath(), -1, -1);
			}
			File cacheFile = TalkingFriendsApplication.getCacheVideoFile(is3gp);
			if (!soundOnly && cacheFile.exists()) {
				videoFile.getParentFile().mkdirs();
				Util.copyFile(cacheFile, videoFile);
				return new AviData(videoFile.getAbsolutePath(), -1, -1);
			}
		} else {
			videoFile = TalkingFriendsApplication.getCacheVideoFile(is3gp);
			if (videoFile.exists()) {
				return new AviData(videoFile.getAbsolutePath(), -1, -1);
			}
			File realFile = TalkingFriendsApplication.getSdCardVideoFile(is3gp);
			if (realFile.exists()) {
				videoFile.getParentFile().mkdirs();
				Util.copyFile(realFile, videoFile);
				return new AviData(videoFile.getAbsolutePath(), -1, -1);
			}
		}
		// Reached only when nothing could be reused; ffmpeg writes the new file here.
		videoFile.getParentFile().mkdirs();
		
		int origNImageFrames = frames.length; 
		
		// The count sent is twice the original frame count, while the percentages sent afterwards
		// are on a 0 to 100 scale.
		handler.sendMessage(handler.obtainMessage(GET_NUMBER_OF_FRAME_TO_CONVERT, origNImageFrames*2));

		// pad to be a multiple of frameRate
		int addToPad = 0;
		// Padding first brings the count up to a multiple of frameRate. If that needed 6 or fewer
		// frames it adds one more second, then it adds three more seconds, so 37 to 46 frames are
		// appended. Example: 47 frames gives rema 7, hence 3, raised to 13, plus 30 makes 43, for
		// 90 frames or 9 seconds. 42 frames gives 8 plus 30, for 80.
		int rema = origNImageFrames%frameRate;
		if (rema != 0) {
			addToPad += (frameRate-rema);
		}
		if (addToPad <= 2*3) {
			addToPad += frameRate;
		}
		addToPad += 3*frameRate;
		
		List<BitmapProxy> noPadding = Arrays.asList(frames);
		List<BitmapProxy> padding = new ArrayList<BitmapProxy>(noPadding);
		for (int i = 0; i < addToPad; ++i) {
			// Each padding frame is its own proxy for the same image, so it goes through the same
			// per-frame path but gets no sounds or aux animations, which apply only below
			// origNImageFrames.
			padding.add(new BitmapProxy("animations/padding/padding.jpg"));
		}
		frames = padding.toArray(new BitmapProxy[0]);
		
		final int frameCount = frames.length;

		// Scratch directory for the numbered JPEGs and the raw audio. Files left in it are deleted
		// first, so ffmpeg's %04d pattern reads only this render's frames.
		File arDir = new File(TalkingFriendsApplication.getSdCardAssetsDir(), ".AR");
        if (arDir.exists()) {
            if (arDir.isDirectory()) {
                File[] imgs = arDir.listFiles();
                for (File img : imgs) {
                    img.delete();
                }
            }
        } else {
            arDir.mkdirs();
        }
		
		// Raw mono signed 16-bit little-endian PCM, matching ffmpeg's -f s16le -ac 1 input options
		// below.
		File fRaw = new File(arDir, "AR.raw");
		OutputStream rw = new FileOutputStream(fRaw);

		Map<Object, String> jpgImagesCache = new HashMap<Object, String>();

		List<Sound> soundPlaying = new LinkedList<Sound>();
		
		// Mutable holder, so the local Converter class, which can only capture effectively final
		// locals, can bump a counter shared by all converter threads.
		class Cnt {
			int nDone;
		}; Cnt cnt = new Cnt();
		
		try {
			final long t1 = System.currentTimeMillis();
			{
				// With more than one core, the pool is twice the core count.
				int nCores = com.ixtenix.funnetworks.util.Util.getNumCores();
				if (nCores > 1) nCores = nCores*2;
				Thread [] threads = new Thread[nCores];
				for (int c = 0; c < nCores; ++c) {
					// Each thread gets a contiguous slice [a1, a2), and these slices tile the
					// whole frame range. Example: 90 frames on 8 threads gives 0 to 11, 11 to 22,
					// 22 to 33 and so on, ending at 78 to 90.
					int a1 = c*frameCount/nCores;
					int a2 = (c+1)*frameCount/nCores;
					class Converter implements Runnable {
						int start, end, nImageFrames;
						BitmapProxy[] imageFrames;
						Effect effect;
						Bitmap bm;
						Converter(int a1, int a2) { start = a1; this.end = a2; 
							// Each converter owns one RGB_565 bitmap at the main activity's image
							// size. It is passed to convertPngToJpg for reuse and recycled in the
							// finally block when the thread ends.
							bm = Bitmap.createBitmap((int)TalkingFriendsApplication.getMainActivity().imgWidth, (int)TalkingFriendsApplication.getMainActivity().imgHeight, Bitmap.Config.RGB_565); 
						}
						@Override
						public void run() {
							try {
						    	for (int i = start; i < end; ++i) {
						            // Cancellation ends this thread's slice before its next frame.
						            if (quit) return;

									if (!soundOnly) {
										// An effect is picked up at the first frame of this slice
										// that has a non-null entry, and it is reset there. It
										// then advances one step per frame and stays active for
										// the rest of the slice, since nothing clears it.
										if (effect == null && effects != null && i < effects.length) {
											effect = effects[i];
											if (effect != null) {
												effect.reset();
											}									
										}
										if (effect != null) {
											effect.nextEffectFrame();
										}

										// The name matches the %04d.jpg input pattern given to
										// ffmpeg, so frame i becomes the i-th picture of the
										// video.
										File f = new File(arDir, String.format(Locale.US, "%04d.jpg", i));
										
										boolean disabled = false;
										if (i < disableMarkers.length) {
											if (disableMarkers[i] == 1) {
												disabled = true;
											}
										}
										
										boolean usingBitmap = false;										
										// A null frame is always drawn onto a bitmap rather than
										// copied. When only aux animations are used, so is every
										// original frame; padding frames are not affected by that
										// setting.
										if (imageFrames[i] == null || useOnlyAuxAnims && i < origNImageFrames) {
											usingBitmap = true;
										}
										
										// Compositing is needed when the frame has aux animations,
										// must be drawn, has an active effect or is marked not
										// recyclable. Otherwise its stored image bytes are copied
										// to the file unchanged. The null case short-circuits
										// before canRecycle is read.
										if ((i < auxAnimations.length && i < origNImageFrames && auxAnimations[i] != null) || usingBitmap || effect != null || !imageFrames[i].canRecycle) {
											try {
												// Aux animations are passed only for original frames
												// that the array covers.
												InputStream is = convertPngToJpg(app, imageFrames[i], (i < auxAnimations.length && i < origNImageFrames) ? auxAnimations[i] : null, effect, bm);
												try {
													Util.copyFile(is, f);
												} finally {
													is.close();
												}
											} catch (Exception e) {
												// A failed frame is logged and skipped, leaving no
												// file for that index.
												Logger.warning(TAG, e.getMessage(), e);
											}
											
										} else {
											String oldF = jpgImagesCache.get(imageFrames[i].getFilename());
											try {
												Util.copyFile(imageFrames[i].readBitmap(app), f);
											} catch (IOException e) {
												// A read failure ends this thread's slice early, and
												// the remaining frames of the slice get no file.
												break;
											}
										}
										
									}
									
									// first half of the progress bar covers the JPEG conversion
									if (++cnt.nDone%10 == 0) {
										// Counts frames finished by all threads together against
										// the padded total. Example: 40 of 80 done sends 25.0.
										handler.sendMessage(handler.obtainMessage(CONVERTING, Double.valueOf(50.0*cnt.nDone/nImageFrames)));
									}
								}
							} finally {
								bm.recycle();
							}
						}
					}
					Converter converter = new Converter(a1, a2); converter.nImageFrames = frameCount;
					converter.effect = null; converter.imageFrames = frames;
					threads[c] = new Thread(converter); 
					threads[c].start();
				}
				// Every JPEG must exist before ffmpeg reads the directory, so render waits for all
				// threads.
				for (Thread t : threads) {
					t.join();
				}
			}
			
			final long t2 = System.currentTimeMillis();

			// Audio is generated one frame at a time in frame order, because starting, stopping
			// and fading depend on which sounds were active after the previous frame.
			for (int i = 0; i < frameCount; ++i) {
				if (quit) {
					if (arDir.exists()) {
						if (arDir.isDirectory()) {
							File[] imgs = arDir.listFiles();
							for (File img : imgs) {
								img.delete();
							}
						}
						arDir.delete();
					}
					return null;
				}
				
				// Sound changes apply only to original frames. Padding, and frames past
				// sounds.length, get silence of the same length, so the audio stays aligned with
				// the video.
				if (i < sounds.length && i < origNImageFrames) {
	    			// first add
	            	if (sounds[i] != null) {
	            		for (Sound sound : sounds[i]) {
	            			if (sound != null) {
	            				// A starting sound is rewound and its fade-out and looping state
	            				// are reset, so a sound reused from an earlier frame plays from
	            				// the beginning.
	            				soundPlaying.add(sound);
	            				sound.resetSoundPosition();
	            				sound.resetFadeOut();
	            				sound.resetLooping();
	            			}
	            		}
	            	}
	            	// then remove
	            	if (stopSounds[i] != null) {
	            		for (Sound sound : stopSounds[i]) {
	            			if (sound != null) {
	            				// Matches by identity and removes every occurrence of the sound
	            				// from the playing list.
	            				for (Iterator<Sound> soundsIterator = soundPlaying.iterator(); soundsIterator.hasNext(); ) {
	            					Sound sound2 = soundsIterator.next();
	            					if (sound2 == sound) {
	            						soundsIterator.remove();
	            					}
	            				}
	            			}
	            		}
	            	}
	            	// stop looping
	            	if (stopLoop[i] != null) {
	            		for (Sound sound : stopLoop[i]) {
	                        // Stop-loop and fade-out requests affect only sounds that are
	                        // currently in the playing list.
	                        if (!soundPlaying.contains(sound)) {
	                            continue;
	                        }
	            			sound.stopLooping();
	            		}
	            	}
	            	// fade out
	            	if (fadeOutSounds[i] != null) {
	            		for (Sound sound : fadeOutSounds[i]) {
	                        if (!soundPlaying.contains(sound)) {
	                            continue;
	                        }
	            			sound.startFadeOut();
	            		}
	            	}
	            	// apply fade out
	            	for (Sound sound : soundPlaying) {
	       				sound.fadeOut();
	            	}
	            	// set volumes
	            	if (volume[i] != null) {
	        			for (Recorder.VolumeData volumeData : volume[i]) {
	        				// Volume changes for this frame are applied after the start, stop and
	        				// fade steps and before the samples are read.
	        				volumeData.setVolume();
	        			}
	        		}
	            	
					// One frame of audio is sRate/frameRate samples. Example: 16000 Hz gives 1600
					// samples, or 3200 bytes.
					short buffer2[] = new short[TalkingFriendsApplication.sRate/frameRate];
					Arrays.fill(buffer2, (short)0);
					for (Sound sound : soundPlaying) {
						if (sound != null) {
							short buffer1[] = sound.getSound();
							for (int j = 0; buffer1 != null && j < buffer1.length; ++j) {
								// Each sample is scaled by (0.2n + 0.8)/n for n playing sounds:
								// 1.0 for one, 0.6 each for two, 0.36 each for five, so the mix
								// grows more slowly than the plain sum. Each sound's chunk must be
								// no longer than buffer2.
								buffer2[j] += (int)((buffer1[j]*(soundPlaying.size()*2/10.0f+0.8f)/soundPlaying.size())); 
							}
						}
					}
					byte[] buffer = new byte[TalkingFriendsApplication.sRate/frameRate*2];
					
					// 16-bit little-endian samples
					for (int j = 0; j < buffer2.length; ++j) {
	                    // Example: 0x1234 is written as 0x34 then 0x12, and -2 is written as 0xFE
	                    // then 0xFF.
	                    buffer[2*j+1] = (byte)(0 | ((buffer2[j]&0xff00) >> 8));
	                    buffer[2*j] = (byte)(0 | (buffer2[j]&0x00ff));
	                }
					rw.write(buffer);
				} else {
					byte[] buffer = new byte[TalkingFriendsApplication.sRate/frameRate*2];
					Arrays.fill(buffer, (byte)0);
					rw.write(buffer);
				}
			}
			
			rw.close();
			
			// The audio loop checks quit only before each frame, so a cancellation during the last
			// frame is caught here, before ffmpeg starts.
			if (quit) {
				if (arDir.exists()) {
					if (arDir.isDirectory()) {
						File[] imgs = arDir.listFiles();
						for (File img : imgs) {
							img.delete();
						}
					}
					arDir.delete();
				}
				return null;
			}

			// create video;
			String[] args;
			// Sound-only output is the raw PCM encoded as MP3 at 44.1 kHz.
			if (soundOnly) {
				args = new String[] {
					"ffmpeg", 
					"-f", "s16le", 
					"-ar", new Integer(TalkingFriendsApplication.sRate).toString(), 
					"-ac", "1", 
					"-i", fRaw.getAbsolutePath(), 
					"-ar", "44100", 
					"-acodec", "libmp3lame", 
					"-y", videoFile.getAbsolutePath()
				};
			} else {
				// 3GP output uses AMR-NB mono audio at 8 kHz and H.263 video. The video is scaled
				// to the MMS size, then padded with black to the full MMS frame at the given
				// offsets. The image input rate is frameRate, so each JPEG lasts as long as one
				// audio chunk.
				if (is3gp) {
					args = new String[] {
						"ffmpeg",
						"-f", "s16le",
						"-ar", new Integer(TalkingFriendsApplication.sRate).toString(), 
						"-ac", "1", 
						"-i", fRaw.getAbsolutePath(),
						"-f", "image2",
						"-r", Integer.toString(frameRate),
						"-i", arDir.getAbsolutePath() + "/%04d.jpg",
						"-acodec", "libopencore_amrnb",
						"-ab", "4.75k",
						"-b", "22k",
						"-vcodec", "h263",
						"-ac", "1",
						"-ar", "8000", 
						"-r", Integer.toString(frameRate),
						"-s", String.format(Locale.US, "%d:%d", MainProxy.MMSParams.vw, MainProxy.MMSParams.vh),
						"-vf", String.format(Locale.US, "pad=%d:%d:%d:%d:black", MainProxy.MMSParams.mmsw, MainProxy.MMSParams.mmsh, MainProxy.MMSParams.padLeft, MainProxy.MMSParams.padTop),
						"-y", videoFile.getAbsolutePath()
					};
				} else {
					// Default output is MPEG-4 video at the app's geometry and aspect ratio, with
					// AAC audio at 16 kHz.
					args = new String[] {
						"ffmpeg",
						"-f", "s16le",
						"-ar", new Integer(TalkingFriendsApplication.sRate).toString(), 
						"-ac", "1", 
						"-i", fRaw.getAbsolutePath(),
						"-f", "image2",
						"-r", Integer.toString(frameRate),
						"-i", arDir.getAbsolutePath() + "/%04d.jpg",
						"-vcodec", "mpeg4",
						"-acodec", "aac",
						"-ab", "64k",
						"-r", Integer.toString(frameRate),
						"-s", TalkingFriendsApplication.aviGeom,
						"-aspect", String.format(Locale.US, "%d:%d", TalkingFriendsApplication.aviGeomX, TalkingFriendsApplication.aviGeomY),
						"-ar", "16000",
						"-strict", "experimental",
						"-y", videoFile.getAbsolutePath()
					};
				}
			}
			
			// Holder for the watcher thread's stop flag, which render sets once ffmpeg returns.
			class RenderProgressState {
	            public boolean quitLoop;
	            public int numOfImageFrames;
	        }
	        final RenderProgressState state = new RenderProgressState();
	        state.numOfImageFrames = frameCount;
	        
	        // second half of the progress bar follows the frames written by ffmpeg
	        Thread t = new Thread() {
				@Override
				public void run() {
					int oldFrameNumber = 0;
					
					while (!state.quitLoop) {
						try {
							Thread.sleep(FFMPEG_WATCHER_TIMEOUT);
						} catch (InterruptedException e) {
							// ignore
						}
						
						int frameNumber = JFFMPEG.getFrameNumber();
						// Readings lower than the last one are skipped, so the bar does not move
						// back.
						if (frameNumber < oldFrameNumber) {
						    continue;
						}
                        
						// Example: ffmpeg at frame 45 of 90 sends 75.0.
						handler.sendMessage(handler.obtainMessage(CONVERTING, 50.0*frameNumber/state.numOfImageFrames + 50.0));
						
						oldFrameNumber = frameNumber;
					}
				}
			};
			
			t.start();

			// Runs ffmpeg on this thread and returns when it ends; the watcher stops at its next
			// poll after the flag is set.
			JFFMPEG.main_ffmpeg(args.length, args);
			state.quitLoop = true;
				
            // On cancellation the output file is removed, so a later render does not reuse it
            // through the exists checks above.
            if (quit) {
            	if (videoFile.exists()) {
            		videoFile.delete();
            	}
				if (arDir.exists()) {
					if (arDir.isDirectory()) {
						File[] imgs = arDir.listFiles();
						for (File img : imgs) {
							img.delete();
						}
					}
					arDir.delete();
				}
				return null;
            }
			
			if (arDir.exists()) {
				if (arDir.isDirectory()) {
					File[] imgs = arDir.listFiles();
					for (File img : imgs) {
						img.delete();
					}
				}
				arDir.delete();
			}
			
			// The duration counts padding. Example: 90 frames at 10 per second gives 9.
			int nSecs = Math.round(1.0f*frameCount/frameRate);

			return new AviData(videoFile.getAbsolutePath(), nSecs, videoFile.length());
		} finally {
			// Runs on every exit, including exceptions, so the scratch JPEGs and AR.raw are
			// removed whatever happened above.
			if (arDir.exists()) {
				if (arDir.isDirectory()) {
					File[] imgs = arDir.listFiles();
					for (File img : imgs) {
						img.delete();
					}
				}
				arDir.delete();
			}
		}
	}

	/**
	 * Composes one frame and returns it as an in-memory JPEG at quality 50: the base image first,
	 * then the aux animations in list order, then the effect on top. When only aux animations are
	 * used or there is no base image, it draws on the caller's bitmap if that is still usable,
	 * otherwise on a new blank one. That bitmap is not cleared here, so each drawing lands on
	 * whatever earlier frames of the same thread left in it.
	 */
	private static InputStream convertPngToJpg(Context context, final BitmapProxy pngBitmap, List<BitmapProxy> ars, Effect effect, Bitmap bmp) throws IOException {

		Bitmap bitmap = null;
		if (useOnlyAuxAnims || pngBitmap == null) {
			if (bmp != null && !bmp.isRecycled()) {
				bitmap = bmp;
			} else {
				bitmap = Bitmap.createBitmap((int)TalkingFriendsApplication.getMainActivity().imgWidth, (int)TalkingFriendsApplication.getMainActivity().imgHeight, Bitmap.Config.RGB_565);
			}
		} else {
			Bitmap bitmap1 = null;
			bitmap1 = pngBitmap.loadBitmap(context);
			// The base image is scaled with filtering by the main activity's matrix, then copied
			// to a mutable RGB_565 bitmap, which Canvas requires.
			bitmap = Bitmap.createBitmap(bitmap1, 0, 0, bitmap1.getWidth(), bitmap1.getHeight(), TalkingFriendsApplication.getMainActivity().origScalingMatrix, true);
			bitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
			if (pngBitmap.canRecycle) {
				bitmap1.recycle();
			}
		}
		
		final Canvas canvas = new Canvas(bitmap);

		if (ars != null) {
			for (BitmapProxy proxy : ars) {
				final Bitmap r = proxy.loadBitmap(TalkingFriendsApplication.getInstance());
				final float x = proxy.x;
				final float y = proxy.y;
				final Matrix matrix = new Matrix();
				// Both steps are translations, so the overlay is drawn at (xPre + x, yPre + y).
				matrix.preTranslate(proxy.xPre, proxy.yPre);
				matrix.postTranslate(x, y);
				canvas.drawBitmap(r, matrix, null);
				if (proxy.canRecycle) {
					Engine.recycle(r);
				}
			}
		}
		
		if (effect != null) {
			effect.draw(canvas);
		}

		long t2 = System.currentTimeMillis();
		ByteArrayOutputStream jpegOutputStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, jpegOutputStream);
		jpegOutputStream.close();
		t2 = System.currentTimeMillis();
		
		// Only the copy made from a base image is recycled; the caller's bitmap is left for its
		// next frame.
		if (!useOnlyAuxAnims && pngBitmap != null) {
			Engine.recycle(bitmap);
		}
		
		return new ByteArrayInputStream(jpegOutputStream.toByteArray());
	}

	
	/**
	 * Message codes understood by the Handlers in Progress and renderAvi1; QUIT is declared near
	 * the top of the class.
	 */
	private static final int CONVERTING = 1;
	private static final int CONVERTING_COMPLETED = 3;
	private static final int GET_NUMBER_OF_FRAME_TO_CONVERT = 14;
	private static final int ERROR_WHILE_CONVERTING = 15;

	
	/**
	 * Defaults to non-3GP output.
	 */
	public static void renderAvi(boolean toSdcard, AviCreatorListener listener) {
		
		renderAvi(toSdcard, listener, false);
	}
	
	/**
	 * Defaults to full video rather than sound only.
	 */
	public static void renderAvi(boolean toSdcard, AviCreatorListener listener, boolean is3gp) {
		
		renderAvi(toSdcard, listener, is3gp, false);
	}
	
	/**
	 * Renders the app's current frames, sounds and effects on a background thread and reports
	 * through a Handler built here, so callbacks run on the calling thread's Looper. The worker
	 * takes renderLock again, so it cannot start rendering until this method has released the
	 * lock. A later call also blocks at its first lock while an earlier worker is still rendering.
	 * Every message, QUIT included, is dropped once quit is set.
	 */
	public static void renderAvi1(final boolean sdcard, final AviCreatorListener aviCreatorListener, final boolean is3gp, final boolean soundOnly) {

		
		renderLock.lock();
		try {
			quit = false;

	        handler = new Handler() {
	            public void handleMessage(Message msg) {
	            	if (quit) return;

	            	switch (msg.what) {
	            	
	                    case GET_NUMBER_OF_FRAME_TO_CONVERT:
	                        aviCreatorListener.onProgressInit((Integer)msg.obj);
	                        break;
	            		case CONVERTING:
							aviCreatorListener.onProgressUpdate((Double)msg.obj);
							break;
						case CONVERTING_COMPLETED:
							// render can return null, for example when there are no frames, and
							// that null is passed on to onComplete.
							aviCreatorListener.onComplete((AviData)msg.obj);
							break;
						case ERROR_WHILE_CONVERTING:
							aviCreatorListener.onError((Throwable)msg.obj);
							break;
						case QUIT:
							aviCreatorListener.onQuit();
							break;
	            	}
	            }
	        };

			new Thread() {
				
				@Override
				public void run() {
					renderLock.lock();
					try {
						final TalkingFriendsApplication app = (TalkingFriendsApplication)TalkingFriendsApplication.getMainActivity().getApplicationContext();
						AviData avi = render(sdcard, app, TalkingFriendsApplication.getFrames(), TalkingFriendsApplication.getSounds(), handler, TalkingFriendsApplication.getStopSounds(), TalkingFriendsApplication.getAuxAnimations(), TalkingFriendsApplication.getEffects(), is3gp, TalkingFriendsApplication.getFadeOuts(), soundOnly);
						if (quit) {
							handler.sendMessage(handler.obtainMessage(QUIT));
						} else {
							handler.sendMessage(handler.obtainMessage(CONVERTING_COMPLETED, avi));
						}
					} catch (Exception e) {
						Logger.debug("==010==", "avi error", e);
						// Any exception thrown by render reaches the listener through onError, and
						// the finally block still releases the lock.
						handler.sendMessage(handler.obtainMessage(ERROR_WHILE_CONVERTING, e));
					} finally {
						renderLock.unlock();
					}
				}
			}.start();
			
		} finally {
			renderLock.unlock();
		}
	}
	
	/**
	 * Clears quit and starts a Progress watcher that reports the Recorder's own conversion to this
	 * listener.
	 */
	public static void renderAvi(boolean toSdcard, AviCreatorListener listener, boolean is3gp, boolean soundOnly) {

		quit = false;
		
		new Progress(listener).start();
	}
	
	/**
	 * Does nothing if a cancel is already pending. Otherwise it sets the flag that render and
	 * Progress poll, then calls onQuit at once on the listener stored by Progress. render stops at
	 * its next check, and once encoding has begun that check comes only after ffmpeg returns.
	 */
	public static void quitConverting() {
		if (quit) return;
		
		quit = true;
		
		if (aviCreatorListener != null) {
			aviCreatorListener.onQuit();
		}
	}
	
}
