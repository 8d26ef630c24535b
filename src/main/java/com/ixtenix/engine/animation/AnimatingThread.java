/*
 * Plays a frame-by-frame animation as an ActionThread. Image names come from an animation
 * directory, or from pixel-buffer frame names, and are turned into a frame list. execute() walks
 * that list and, for each frame, builds a draw queue: the main bitmap, add-on overlays and
 * z-sorted auxiliary animations. It also starts sounds and effects, then hands the queue to the
 * engine's recorder and drawBitmap. Add-on animations mirror every image load and frame addition,
 * so their frames stay index-aligned with the main frames. Other threads steer playback through
 * jumpToFrame, freeze/thaw, replaceSound and addAuxAnimation, whose state the loop reads inside
 * synchronized blocks.
 */
package com.ixtenix.engine.animation;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Vibrator;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.JEngine;
import com.ixtenix.engine.sound.Sound;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.addon.AddOn;
import com.ixtenix.talkingfriends.addon.AddOnManager;
import com.ixtenix.util.MultiLineDebugText;
import com.ixtenix.util.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public abstract class AnimatingThread extends ActionThread {
	private static final java.lang.String TAG = "com.ixtenix.engine.animation.AnimatingThread";
	public static final String PATH_TO_ANIMATIONS = "animations/";
	
	/**
	 * xPre, yPre, rPre and rPost are copied onto the bitmap proxy when this runs as an aux
	 * animation. z orders it among its siblings, and lower z is queued first.
	 */
	public int xPre = 0, yPre = 0, z = 0;
	/**
	 * When dontInheritAuxAnimations is set, takeOver quits every aux animation of the predecessor.
	 * cantInherit makes this animation be quit when its owner is taken over.
	 */
	public boolean dontStartIdle, dontInheritAuxAnimations, cantInherit = false;

	/**
	 * Both cycle bounds are -1 by default, and currIndex starts at 0 and only grows, so no cycling
	 * happens until they are set. loopStartFrame is copied to sounds in playSound only when it is
	 * not -1.
	 */
	protected int cycleBegin = -1, cycleEnd = -1,loopStartFrame = -1,loopEndFrame=-1;
	protected static final ImageFilter IMAGE_FILTER = new ImageFilter();
	public boolean isRecordable = true, overrideRecordDisable;

	/**
	 * Incremented under the class lock in the constructor, so each instance gets a distinct
	 * timestamp in creation order.
	 */
	private static long cnt = 0;
	
	/**
	 * Guarded by synchronizing on the list itself, both here and in execute and takeOver.
	 */
	private List<AnimatingThread> auxAnimations = new O7ArrayList<AnimatingThread>();
	
	class O7ArrayList<T> extends ArrayList<T> {
		@Override
		public boolean add(T object) {
			return super.add(object);
		}
	}
	
	
	public int x = 0,y = 0;
	protected boolean dontUseCache;
	
	public int currAnimationEltIndex;
	private int jumpToIndex = -1;
	private boolean muteOnJump = true;
	private boolean isAnimationExecuting = false;
	public int currRecPos = -1;
	public float rPre = 1,rPost = 1;	//scaling ratio
	public Paint paint;
	protected boolean isSkip;
	/**
	 * While frozen, execute keeps redrawing the frame that was current when freezing began.
	 */
	private boolean frozen,replaceSound;
	protected boolean haveFinishedNormally;
	protected Matrix customMatrix;
	protected boolean isEngineRunning = true;
	private String newSound;
	private Vibrator vibrator;
	private boolean useFixedScalingRatio;
	public int	actualHeight;
	public volatile float	referenceImageHeight = TalkingFriendsApplication.getMainActivity().imgHeight;
	public String runq;

	/**
	 * Holds one entry per enabled add-on. It is filled before loadImageDir runs so that the
	 * constructor's image load reaches every add-on.
	 */
	protected List<AuxAddOnAnimation> addOnAnims = new LinkedList<AuxAddOnAnimation>();

	public void onExit() {
		Engine.getEngine().recorder.animFinished(this);
	}

	protected List<AnimationElt> elts;
	public long timestamp;
	protected List<String> images;
	

	public AnimatingThread() {
		this(null);
	}
	
	/**
	 * A null animName leaves the image and frame lists empty. setupAddOns must come before
	 * loadImageDir, because the load propagates to addOnAnims.
	 */
	public AnimatingThread(String animName) {
		
		setupAddOns();
		
		synchronized (AnimatingThread.class) {
			timestamp = cnt;
			cnt++;
		}
		
		type = animName;
		
		// Can be null, in which case vibrate and cancelVibration do nothing.
		vibrator = (Vibrator) TalkingFriendsApplication.getMainActivity().getSystemService(Context.VIBRATOR_SERVICE);
		
		elts = new ArrayList<AnimationElt>();
		images = new ArrayList<String>();
		loadImageDir(animName);
	}

	/**
	 * Returns early without add-ons when there is no manager or no enabled add-on.
	 */
	protected void setupAddOns() {
		AddOnManager addManager = TalkingFriendsApplication.getMainActivity().getAddOnManager();
		if (addManager == null) {
			return;
		}

		List<AddOn> enabledAddOns = addManager.getEnabledAddOns();
		
		if (enabledAddOns == null || enabledAddOns.isEmpty()) return;
		
		for (AddOn extension : enabledAddOns) {
			AuxAddOnAnimation add = createAddOnAnimation(extension);
			addOnAnims.add(add);
		}

	}

	/**
	 * Override point for subclasses that need a different add-on animation type.
	 */
	protected AuxAddOnAnimation createAddOnAnimation(AddOn extension) {
		return new AuxAddOnAnimation(extension);
	}

	/**
	 * onEntry runs before the animation joins the list, so its hook has already fired when the
	 * owner's loop first advances it.
	 */
	public void addAuxAnimation(AnimatingThread anim) {
		synchronized (auxAnimations) {
			anim.onEntry();
			auxAnimations.add(anim);
		}
	}

	public void addAuxAnimations(List<AnimatingThread> anims) {
		synchronized (auxAnimations) {
			for (AnimatingThread animatingThread : anims) {
				animatingThread.onEntry();
				auxAnimations.add(animatingThread);
			}
		}
	}

	/**
	 * Moves the predecessor's aux animations to this one. Any aux that is past its last frame,
	 * marked cantInherit, or refused because of dontInheritAuxAnimations is quit and gets onExit.
	 * The predecessor's lock is taken before this one's. A predecessor that is not an
	 * AnimatingThread is ignored.
	 */
	@Override
	public void takeOver(ActionThread at) {
		if (!(at instanceof AnimatingThread)) return;
		AnimatingThread at2 = (AnimatingThread) at;
		synchronized (at2.auxAnimations) {
			for (AnimatingThread anim : at2.auxAnimations) {
				if (anim.currAnimationEltIndex >= anim.elts.size() || dontInheritAuxAnimations || anim.cantInherit) {
					anim.quit();
					anim.onExit();
				} else {
					// finished or non-inheritable aux animations are dropped, the rest are inherited
					if (! dontInheritAuxAnimations) {
						synchronized (auxAnimations) {
							auxAnimations.add(anim);
						}
					}
				}
			}
		}
	}
	
	public AnimatingThread loadImageDir(String dirName) {
		return loadImageDir(dirName, IMAGE_FILTER);		
	}
	
	/**
	 * On a cache miss, the frame names "dir:i" are built for each frame JEngine reports when a
	 * pixel buffer exists; for example, 3 frames in "blink" give "blink:0" to "blink:2". If that
	 * yields nothing, the asset files under animations/dir that pass the filter are listed
	 * instead. A listing failure leaves the list empty. The names are appended to this animation's
	 * images.
	 */
	public AnimatingThread loadImageDir(String dirName, FilenameFilter fileFilter) {
		if (null == dirName) {
			return this;
		}
		
		int nImages = images.size();
		// The lookup and the fill happen under the shared cache lock, so only one thread at a time
		// can build a cache entry.
		synchronized (Engine.getEngine().imageCache) {
			

			List<String> images = Engine.getEngine().imageCache.get(dirName);

			if (images == null) {
				images = new ArrayList<String>();
				if (Engine.pixelBuffer != null) {
					int frames = JEngine.getNumFrames(dirName);
					for (int i = 0; i < frames; i++) {
						images.add(dirName + ":" + i);
					}
				}
				if (images.isEmpty()) {
					try {
						for (String assetName : Util.getAssetsList(TalkingFriendsApplication.getSdCardAssetsDir(),
								TalkingFriendsApplication.getAppAssets(), 
								PATH_TO_ANIMATIONS + dirName, fileFilter)) {
							images.add(PATH_TO_ANIMATIONS + dirName + "/" + assetName);
						}
					} catch (Exception e) {
						// do nothing
					}
				}
				// With dontUseCache set, the list is not stored and the next load of the same
				// directory rebuilds it.
				if (!dontUseCache) {
					Engine.getEngine().imageCache.put(dirName, images);
				}
			}
			this.images.addAll(images);
		}

		// Here images is the field again, so each add-on learns how many names were just appended;
		// for example, with 4 before and 10 after, that is 6.
		for(AuxAddOnAnimation anim:addOnAnims){
			anim.referenceImageHeight = referenceImageHeight;
			anim.nImagesToLoad = images.size() - nImages;
			anim.loadImageDir(dirName);
		}
		
		return this;
	}

	public AnimatingThread addImage(int imgIdx) {
		return addImages(imgIdx, imgIdx);
	}
	
	/**
	 * A repeat of zero or less adds nothing.
	 */
	public AnimatingThread addImageNTimes(int imgIdx, int repeat) {
		for (int i = 0; i < repeat; i++) {
			addImages(imgIdx,imgIdx);
		}
		return this;
	}
	
	public void addLastImageNTimes(int repeat) {
		addImageNTimes(images.size() - 1, repeat);
	}
	
	/**
	 * Adds one frame per image index over an inclusive range, walking backwards when lastIdx <
	 * firstIdx. lastIdx is clamped to the last image. For example, with 5 images, (3,1) adds
	 * frames 3,2,1 and (2,9) adds 2,3,4. An empty image list adds nothing.
	 */
	protected AnimatingThread addImages(int firstIdx, int lastIdx) {
		try {
			if(images.size() == 0)
				return this;
			
			if (lastIdx > images.size()-1) lastIdx = images.size()-1;
			int incr = lastIdx < firstIdx ? -1 : 1;
			
			for (int i = firstIdx; incr == -1 ? i >= lastIdx : i <= lastIdx; i+=incr) {
				elts.add(new AnimationElt(this).setImage(i));
				addCoords(i);
			}
			
			// add for addOns
			for(AuxAddOnAnimation anim:addOnAnims){
				// Add-ons receive the same clamped range, which keeps their frame indices aligned
				// with the main frames.
				anim.addImages(firstIdx, lastIdx);
			}
					
			return this;
		}catch (RuntimeException e) {
			throw e;
		}
	}

	/**
	 * Hook called once per added frame with its image index.
	 */
	protected void addCoords(int imageIndex) {
	}

	public AnimatingThread addImagesFrom(int firstIdx) {
		return addImages(firstIdx, images.size()-1);
	}
	
	public AnimatingThread addAllImages() {
		return addImages(0, images.size()-1);
	}
	
	public AnimationElt getAnimationElt(int frameIdx) {
		return elts.get(frameIdx);
	}

	public List<AnimationElt> getAnimationElts() {
		return elts;		
	}

	public List<AuxAddOnAnimation> getAddOnAnimations() {
		return addOnAnims;
	}
	
	/**
	 * A frame index past the end is ignored.
	 */
	public void setEltImage(int frameIdx, int imgIdx) {
		if (elts.size() <= frameIdx) return;

		elts.get(frameIdx).setImage(imgIdx);
	}
	
	/**
	 * Returns the current frame and advances. Past the end it still advances and then quits, so
	 * after any call the index points one beyond the frame just returned.
	 */
	@Override
	public AnimationElt getNextAnimationElt() {
		if (currAnimationEltIndex < elts.size()) {
			return elts.get(currAnimationEltIndex++);
		}
		
		currAnimationEltIndex++;
		quit();
		return null;
	}
	
	public AnimationElt getNextAnimationElt(boolean isSkip) {
		this.isSkip = isSkip;
		return getNextAnimationElt();
	}
	
	public void onEntry() {
		
	}
		
	public void onFinished() {
	
	}
	
	/**
	 * When false, aux animations still advance and get their cycle hooks, but their images are not
	 * queued.
	 */
	protected boolean canDisplayAuxAnims() {
		return true;
	}
	
	/**
	 * Each iteration applies freeze, cycle wrap and pending jump in that order, then ends normally
	 * if it has run past the last frame. It then builds the draw queue, advances the aux
	 * animations and plays the frame's sound. The queue is recorded only while this is still the
	 * current task, and then drawn. onExit runs on every exit path through finally.
	 */
	@Override
	public void execute() {
		isAnimationExecuting = true;
		List<AnimatingThread> removeList = null;
		onEntry();

		try {
			nFrame = 0;
			frameIndex = 0;
			FrameMarker fm = new FrameMarker();

			int indexBeforeFrozen = -1;
			// index of the current frame of this animation
			int currIndex = 0;

			for (; ;) {

				// The first frozen pass records the index; later passes reset to it. For example,
				// freezing at frame 7 draws 7, increments to 8, and then the next pass resets to
				// 7.
				if (frozen) {
					if (indexBeforeFrozen == -1) {
						indexBeforeFrozen = currIndex;
					} else {

						nFrame = indexBeforeFrozen;
						currIndex = indexBeforeFrozen;
					}
				} else {
					indexBeforeFrozen = -1;
				}
				// For example, with cycleBegin 2 and cycleEnd 5, frames 2,3,4 repeat until quit or
				// a jump; frame 5 itself is not reached.
				if (currIndex == cycleEnd && !frozen) {
					nFrame = currIndex = cycleBegin;
				}

				synchronized (this) {
					// The flag is cleared even when frozen, so a jump requested during a freeze is
					// dropped.
					if(jump && !frozen){
						nFrame = currIndex = jumpToIndex;
						if (muteOnJump) {
							if(currSound != null){
								currSound.stopPlaying();
								currSound = null;
							}
						}
					}
					jump = false;
				}

				// Only this path sets haveFinishedNormally and calls onFinished; the quit breaks
				// skip both.
				AnimationElt elt = (currIndex < elts.size() ? elts.get(currIndex) : null);
				if (null == elt) {
					haveFinishedNormally = true;
					onFinished();
					break;
				}

				if (quit) break;

				onPreCycle(nFrame);
				if (quit) break;


				// send frame elements to be drawn
				List<BitmapProxy> drawQueue = new ArrayList<BitmapProxy>();

				// render image of this animation
				BitmapProxy bmProxy;

				// considering that all threads can use the same cache
				bmProxy = (!elt.canCache() || elt.bmProxy == null? null : elt.bmProxy);
				// A proxy is reused only when the frame allows caching and one was stored. A name
				// containing ':' under a pixel buffer is split back into the directory and frame
				// number produced by loadImageDir.
				if (bmProxy == null) {
					if (Engine.pixelBuffer != null && elt.image.indexOf(':') >= 0) {
						String[] nameIndex = elt.image.split(":");

						bmProxy = new BitmapProxy(nameIndex[0], Integer.parseInt(nameIndex[1]));
					} else {
						bmProxy = new BitmapProxy(elt.image);										
					}
					if (elt.canCache()) {
						elt.bmProxy = bmProxy;
						bmProxy.canCache = true;

					}
				}

				// These fields are reassigned each frame, so a cached proxy always carries the
				// current settings.
				bmProxy.isRecordable = isRecordable;
				bmProxy.timestamp = timestamp;
				bmProxy.customMatrix = customMatrix;
				bmProxy.actualHeight = actualHeight;

				bmProxy.animation = this;
				bmProxy.canDisplayAuxAnims = canDisplayAuxAnims();

				drawQueue.add(bmProxy);

				// Add-on overlays for the same frame index follow the main image, in ascending z.
				for (BitmapProxy proxy : layoutAddOns(currIndex)) {
					drawQueue.add(proxy);
				}

				List<AnimatingThread> addOnElts = new LinkedList<AnimatingThread>();

				AnimationElt auxElt;
				// Under the aux lock, each aux animation applies its own pending jump without
				// muting, gets its pre-cycle hook and schedules jobs. It then advances one frame.
				// One that yields no frame or has quit is collected for removal after iteration,
				// because iteration runs over a sorted copy.
				synchronized (auxAnimations) {
					removeList = null;
					LinkedList<Runnable> jobs = new LinkedList<Runnable>();
					for (AnimatingThread anim : sortByZOrder(auxAnimations)) {
						if (anim.jump) {
							anim.currAnimationEltIndex = anim.jumpToIndex;
							anim.jump = false;
						}
						anim.onPreCycle(anim.currAnimationEltIndex);
						anim.schedule(jobs);
						auxElt = anim.getNextAnimationElt(false);
						if (auxElt == null || anim.quit) {
							if(removeList == null){
								removeList = new ArrayList<AnimatingThread>();
							}
							removeList.add(anim);
                        } else {
                        	addOnElts.add(anim);
                            if (auxElt.image != null && canDisplayAuxAnims()) {
                                BitmapProxy auxBmProxy = new BitmapProxy(auxElt.image);
                                auxBmProxy.customMatrix = anim.customMatrix;
                                auxBmProxy.isRecordable = anim.isRecordable;
                                auxBmProxy.timestamp = anim.timestamp;
                                auxBmProxy.x = anim.x;
                                auxBmProxy.y = anim.y;
                                auxBmProxy.xPre = anim.xPre;
                                auxBmProxy.yPre = anim.yPre;
                                auxBmProxy.rPre = anim.rPre;
                                auxBmProxy.rPost = anim.rPost;
                                auxBmProxy.animation = anim;
                                drawQueue.add(auxBmProxy);
                            }

							// Minus one because getNextAnimationElt has already moved past the
							// frame being drawn.
							for (BitmapProxy proxy : anim.layoutAddOns(anim.currAnimationEltIndex - 1)) {
								drawQueue.add(proxy);
							}
						}
					}
					// Jobs run only after every aux animation has advanced, while the lock is
					// still held.
					for (Runnable runnable : jobs) {
						runnable.run();
					}

                    if(removeList != null){
                        for(AnimatingThread anim: removeList){
                            auxAnimations.remove(anim);
                        }
                    }

					if (removeList != null) {
						for (AnimatingThread anim : removeList) {

							// Animations that ran out get onFinished, while those that quit do
							// not; all removed ones get onExit.
							if (!anim.quit) anim.onFinished();
							anim.onExit();
						}

					}
				}


				// cycles are executed outside the synchronized auxAnimations block
				for (AnimatingThread anim : addOnElts) {
					// The index here is one past the drawn frame, so onCycle's end check fires
					// right after an aux animation draws its last frame.
					anim.onCycle(anim.currAnimationEltIndex);
				}

				if (quit) break;

				onCycle(nFrame);

				nFrame++;
				if (quit) {
					break;
				}

				// A pending replaceSound wins over the frame's own sound. frameIndex keeps nFrame
				// at the time the sound starts; for example, a start at 10 reports 0, and two
				// frames later 12 - 10 = 2.
				if (!frozen) {
					if (elt.sound != null || elt.wavSound != null || replaceSound) {
						if (currSound != null) {
							currSound.stopPlaying(); 

						}
						if (replaceSound) {
							currSound = Engine.getEngine().wavSounds.getSound(newSound);
							replaceSound = false;
						} else if (elt.wavSound != null) {
							currSound = elt.wavSound;
						} else {
							currSound = Engine.getEngine().wavSounds.getSound(elt.sound); // sound
							currSound.setStopDelay(elt.stopDelayMillis);
							currSound.setKillMic(elt.getKillMic());
						}

						// A nonzero sndSkipFrames makes the sound adjust its samples by that many
						// frames.
						if (elt.sndSkipFrames != 0) { // snd delay in frames
							currSound.adjustSamples(elt.sndSkipFrames);
						}
						currSound.isRecordable = this.isRecordable;


						Engine.getEngine().recorder.addLastSpeech(currSound);
						currSound.play();
						frameIndex = nFrame;
					}
					if (currSound != null) {
						currSound.setLastFrameIndex(nFrame - frameIndex);
					}
				}


				// Under the task handler lock, the loop ends if this is no longer the current
				// task. The recorder gets every frame, including those that are not drawn.
				synchronized (taskMsgHandler) {
					if (!taskMsgHandler.isCurrentTask(this)) break;
					Engine.getEngine().recorder.updateCurrBitmap(drawQueue, fm.getCurrPos(), this);
				}

				if (!fm.skip() || currIndex == 0) {
					// the first frame is always drawn
					Engine.getEngine().drawBitmap(drawQueue, this, elt.imgIdx);
				}

				if (null != elt.effect) {
					Engine.getEngine().recorder.recordEffect(elt.effect);
					// The effect is recorded first, then run on a separate thread so executeLive
					// does not stall frame pacing.
					new Thread() {
						@Override
						public void run() {
							elt.effect.activity(TalkingFriendsApplication.getMainActivity()).executeLive();
						};
					}.start();
				}

				if (quit) {
					break;
				}

				fm.sleep();

				currIndex++;
			}
		} finally {
			// Runs on quit, normal end and exceptions alike.
			onExit();
			isAnimationExecuting = false;
		}
	}
	
	/**
	 * Builds proxies for each add-on's frame at eltIndex and sorts them by ascending z. Add-ons
	 * with fewer frames, or a null image at that index, are skipped.
	 */
	public List<BitmapProxy> layoutAddOns(int eltIndex) {
		List<BitmapProxy> ret = new LinkedList<BitmapProxy>();
		
		for(AuxAddOnAnimation anim:addOnAnims){
			if(eltIndex < anim.elts.size()){
				AnimationElt auxElt = anim.getElt(eltIndex);
				if(auxElt.image != null){
					BitmapProxy bmProxy = new BitmapProxy(auxElt.image);
					bmProxy.actualHeight = anim.actualHeight;
					bmProxy.customMatrix = anim.customMatrix;
					bmProxy.isRecordable = isRecordable;
					bmProxy.timestamp = anim.timestamp;
					bmProxy.x = anim.x;
					bmProxy.y = anim.y;
					bmProxy.xPre = anim.xPre;
					bmProxy.yPre = anim.yPre;
					bmProxy.rPre = anim.rPre;
					bmProxy.rPost = anim.rPost;
					bmProxy.z = auxElt.z;
					bmProxy.animation = anim;
					bmProxy.shouldSyncWithMain = true;
					ret.add(bmProxy);
				}
			}
		}
		
		Collections.sort(ret, new Comparator<BitmapProxy>(){
			@Override
			public int compare(BitmapProxy bp1, BitmapProxy bp2) {
				return bp1.z - bp2.z;
			}
		});
		
		return ret;
	}
	
	/**
	 * Sorts a copy, so the shared list's insertion order is untouched. Collections.sort is stable,
	 * so equal z keeps insertion order.
	 */
	private List<AnimatingThread> sortByZOrder(List<AnimatingThread> list) {
		List<AnimatingThread> ret = new ArrayList<AnimatingThread>(list);
		Collections.sort(ret, new Comparator<ActionThread>() {

			@Override
			public int compare(ActionThread first, ActionThread second) {
				
				int f = first instanceof AnimatingThread ? ((AnimatingThread) first).z : 0;
				int s = second instanceof AnimatingThread ? ((AnimatingThread) second).z : 0;
				
				return (f - s);
			}

		});
		
		
		return ret;
	}

	public void onPreCycle(int currAnimationEltIndex) { }
	
	/**
	 * At the index one past the last frame, or when there is no frame list, the listener is reset
	 * and priority drops to Integer.MIN_VALUE.
	 */
	public void onCycle(int currAnimationEltIndex) {
		if (elts == null || currAnimationEltIndex == elts.size()) {
			resetListener();
			priority = Integer.MIN_VALUE;
		}
	}

	

	/**
	 * The vibration is logged with the recorder before the device vibrates.
	 */
	public void vibrate(int millis) {
		if (vibrator == null) return;
		
		Engine.getEngine().recorder.addVibration(millis);
		vibrator.vibrate(millis);
	}
	
	public void cancelVibration() {
		if (vibrator == null) return;
		
		Engine.getEngine().recorder.cancelVibration();
		vibrator.cancel();
	}

	
	@Override
	public void onRefuse() {
		
	}
	
	public void setIsEngineRunning(boolean isEngineRunning) {
		this.isEngineRunning = isEngineRunning;
	}
	
	public void playAnimation(){
		if(TalkingFriendsApplication.isInDebugMode()){
			MultiLineDebugText.setDebugText(getName());
		}
		Engine.getEngine().playAnimation(this);
	}
	
	public void playAuxAnimation(){
		Engine.getEngine().playAuxAnimation(this);
	}
	
	public void jumpToFrame(int index){
		jumpToFrame(index, true);
	}
	
	/**
	 * Takes the same lock that execute uses to read and clear the request, which is applied at the
	 * start of the next loop pass. muteSound stops the current sound when the jump is taken.
	 */
	public synchronized void jumpToFrame(int index, boolean muteSound){
		jump = true;
		jumpToIndex = index;
		muteOnJump = muteSound;
	}

	public void setSound(String soundFile) {
		elts.get(soundOffset).setSound(soundFile);
	}
	
	/**
	 * Takes effect on the next unfrozen frame, replacing whatever sound that frame carries.
	 */
	public void replaceSound(String soundFile) {
		replaceSound = true;
		newSound = soundFile;
	}
	
	/**
	 * While frozen, nothing plays and null is returned.
	 */
	public Sound playSound(String soundFile) {
		if(frozen){
			return null;
		}
		Sound s = Engine.getEngine().wavSounds.getSound(soundFile);
		playSound(s);
		return s;
	}

	/**
	 * The new sound starts before the previous one is stopped, and then becomes currSound.
	 */
	public void playSound(Sound s) {
		s.isRecordable = isRecordable;
		if(loopStartFrame!=-1){
			s.loopStartFrame = loopStartFrame;
			s.loopEndFrame = loopEndFrame;
		}
		Engine.getEngine().getRecorder().addLastSpeech(s);
		s.play();
		synchronized (this) {
			
			if(currSound != null){
				currSound.stopPlaying();
				currSound = null;
			}
			
		}
		
		currSound = s;
	}
	
	public void stopSoundLoop(){
		if(currSound!=null){
			currSound.stopLooping();
		}
	}
	
	public int getnFrame() {
		return nFrame;
	}

	/**
	 * The coordinate is scaled by fixedRatio and truncated; for example, a ratio of 1.5 with 101
	 * gives 151.
	 */
	public void setX(int x) {
		this.x = (int) (x * TalkingFriendsApplication.getMainActivity().fixedRatio);
	}

	public void setX(float x) {
		this.x = (int) (x * TalkingFriendsApplication.getMainActivity().fixedRatio);
	}
	
	public void setY(int y) {
		this.y = (int) (y * TalkingFriendsApplication.getMainActivity().fixedRatio);
	}

	public void setY(float y) {
		this.y = (int) (y * TalkingFriendsApplication.getMainActivity().fixedRatio);
	}
	
	/**
	 * nFrame counts the frames processed in the current run; frameIndex is nFrame when the last
	 * sound started.
	 */
	private int nFrame, frameIndex;

	public List<String> getImages() {
		return images;
	}
	
	public List<AnimatingThread> getAuxAnimations() {
		return auxAnimations;
	}
	
	/**
	 * The match is case-insensitive and accepts .jpg or .png, with or without a trailing .sd.
	 */
	private static class ImageFilter implements FilenameFilter {
	
		@Override
		public boolean accept(File file, String name) {
			if (name.toLowerCase().endsWith(".jpg.sd")) {
				return true;
			}
			if (name.toLowerCase().endsWith(".jpg")) {
				return true;
			}
			if (name.toLowerCase().endsWith(".png.sd")) {
				return true;
			}
			if (name.toLowerCase().endsWith(".png")) {
				return true;
			}
			return false;
		}
	
	}

	/**
	 * Set by jumpToFrame. For aux animations it is read and cleared by the owner's loop instead of
	 * their own.
	 */
	private boolean jump;

	public AnimatingThread getIdle() {
		return null;
	}

	/**
	 * The sound is stopped but kept as currSound, and playSound refuses while frozen.
	 */
	public synchronized void freeze() {
		frozen = true; 
		if(currSound != null){
			currSound.stopPlaying();
		}
	}

	/**
	 * The loop resumes from the frozen frame on its next pass.
	 */
	public synchronized void thaw() {
		frozen = false;		

	}

	/**
	 * True from the start of execute until its finally block runs.
	 */
	public boolean isAnimationExecuting() {
		return isAnimationExecuting;
	}

	/**
	 * Hook for aux animations to queue work that the owner runs once all aux animations have
	 * advanced for the frame.
	 */
	public void schedule(LinkedList<Runnable> jobs) {
		
	}

	
}
