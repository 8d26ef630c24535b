package com.ixtenix.talkingfriends.view.roulette.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.UnscaledBitmapLoader;
import com.ixtenix.talkingfriends.view.roulette.RouletteConfig;
import com.ixtenix.talkingfriends.view.roulette.slice.RouletteSlice;
import com.ixtenix.talkingfriends.view.roulette.slice.RouletteSliceEmpty;

import java.util.ArrayList;
import java.util.List;

/**
 * The wheel, drawn on a surface: the background, then the bottom layer, the slices and the top
 * layer turned by the wheel's rotation. Slice i lies centred at i * (360 / n) degrees clockwise from
 * the top when the rotation is 0. The player turns the wheel with a finger; a fast enough release
 * spins it, slowing evenly to a stop within the maximum spinning time. The slice that stops under
 * the pointer (the middle image, pointing the config's middle orientation) is the result.
 */
public class O7RouletteView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * How the result slice is marked once the wheel stops: CUSTOM_SLICE draws the config's slice
	 * highlight image over it, NONE marks nothing.
	 */
	public enum HighlightType {
		NONE, CUSTOM_SLICE
	}

	public interface OnSpinStarted {
		void onSpinStarted();
	}

	public interface OnSpinStopped {
		void onSpinStopped(RouletteSlice rouletteSlice);
	}

	// Slowest release, in degrees per second, that still spins the wheel
	private static final float MIN_SPIN_VELOCITY = 360f;
	// Deceleration of a spin that the maximum time does not cut short, in degrees per second^2
	private static final float DEFAULT_DECELERATION = 540f;
	// Shortest spin, so a weak release still turns the wheel visibly
	private static final long MIN_SPINNING_TIME = 2000;
	// Frame interval while spinning
	private static final long FRAME_TIME = 16;
	// Share of the shorter side the wheel's radius takes
	private static final float WHEEL_RADIUS_RATIO = 0.5f;

	private RouletteConfig config;
	private List<RouletteSlice> slices = new ArrayList<RouletteSlice>();

	private OnSpinStarted onSpinStarted;
	private OnSpinStopped onSpinStopped;
	/**
	 * Milliseconds. At DEFAULT_DECELERATION 540, only releases faster than 8100 degrees per second
	 * reach the 15 s default.
	 */
	private long maxSpinningTime = 15000;
	/**
	 * A raw resource id; 0 keeps the wheel silent.
	 */
	private int playSoundOnSliceChange;
	private MediaPlayer clickPlayer;

	private Bitmap surfaceBackground;
	private Bitmap layerBottom;
	private Bitmap layerTop;
	private Bitmap sliceHighlight;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	// Wheel rotation in degrees, clockwise
	private float rotation = 0f;

	// Finger tracking
	private boolean touching = false;
	private float lastTouchAngle;
	private long lastTouchTime;
	private float touchVelocity;

	// Spin
	private boolean spinning = false;
	/**
	 * Stays true after the spin, so a wheel spins once until the next init.
	 */
	private boolean spun = false;
	private long spinStartTime;
	private long spinDuration;
	private float spinStartRotation;
	private float spinVelocity;
	private float spinDeceleration;
	/**
	 * -1 while there is no slice.
	 */
	private int lastSliceIndex = -1;
	private RouletteSlice resultSlice;

	private boolean wheelHidden = false;
	private boolean destroyed = false;
	private boolean surfaceReady = false;

	/**
	 * One Runnable for every frame, so removeCallbacks in destroy cancels whichever frame is
	 * pending.
	 */
	private final Runnable frameRunnable = new Runnable() {
		@Override
		public void run() {
			onSpinFrame();
		}
	};

	public O7RouletteView(Context context) {
		super(context);
		initSurface();
	}

	public O7RouletteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSurface();
	}

	public O7RouletteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSurface();
	}

	private void initSurface() {
		// The parts of the surface outside the wheel stay see-through
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		getHolder().addCallback(this);
	}

	/**
	 * Takes the slice list in use (push or normal, as the config says) in its current order, and
	 * the layer images, then draws the wheel.
	 */
	public void init(RouletteConfig config) {
		this.config = config;
		// All spin state is cleared, so a wheel that has spun can spin again.
		destroyed = false;
		wheelHidden = false;
		spinning = false;
		spun = false;
		resultSlice = null;
		rotation = 0f;

		// A copy, so later changes to the config's list do not move slices on the wheel.
		slices = new ArrayList<RouletteSlice>(config.isUsingPushPermutation()
				? config.getRewardPermutationPush() : config.getRewardPermutationNormal());

		layerBottom = decode(config.getRouletteLayerBottomRID());
		layerTop = decode(config.getRouletteLayerTopRID());
		sliceHighlight = decode(config.getSliceHighlightRID());
		// The starting slice is recorded so the first move does not click.
		lastSliceIndex = getSliceIndexAt(rotation);

		drawWheel();
	}

	private Bitmap decode(int rid) {
		if (rid == 0) {
			return null;
		}
		BitmapFactory.Options options = UnscaledBitmapLoader.getStandardOptions();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeResource(getResources(), rid, options);
	}

	// ************************* Result *************************

	/**
	 * Index of the slice under the pointer when the wheel is turned by the given rotation: the one
	 * whose centre is nearest the pointer, halfway cases going to the higher index. With 8 slices
	 * and the pointer to the right (90), rotation 0 gives slice 2 and rotation 30 gives slice 1.
	 */
	int getSliceIndexAt(float wheelRotation) {
		int n = slices.size();
		if (n == 0) {
			return -1;
		}
		float sliceAngle = 360f / n;
		// Without a config the pointer is at the top.
		float pointer = config == null ? 0f : config.getMiddleOrientation().getDeg();
		// Angle on the wheel (from its slice 0) that is under the pointer
		float onWheel = normalize(pointer - wheelRotation);
		// With 8 slices, 45 degrees each, onWheel 22.5 is halfway and gives (22.5 + 22.5) / 45 =
		// 1; onWheel 350 gives 8.
		int index = (int) Math.floor((onWheel + sliceAngle / 2f) / sliceAngle);
		// The last half slice before 360 wraps back to slice 0.
		return index % n;
	}

	private static float normalize(float degrees) {
		// Java's % keeps the sign: -30 stays -30 and becomes 330.
		float d = degrees % 360f;
		return d < 0 ? d + 360f : d;
	}

	// ************************* Touch and spin *************************

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Ignored while spinning, after the one spin, after destroy, and without slices.
		if (!isEnabled() || spinning || spun || destroyed || slices.isEmpty()) {
			return false;
		}
		float angle = touchAngle(event.getX(), event.getY());
		// Event time, not the clock now, so the speed follows when the touches happened.
		long time = event.getEventTime();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				touching = true;
				touchVelocity = 0;
				lastTouchAngle = angle;
				lastTouchTime = time;
				return true;
			case MotionEvent.ACTION_MOVE: {
				if (!touching) {
					return false;
				}
				// The shorter way round: from 350 to 10 is +20, not -340.
				float delta = shortestDelta(angle - lastTouchAngle);
				long dt = time - lastTouchTime;
				if (dt > 0) {
					// Degrees per second: 15 degrees in 20 ms gives 750. With dt 0 the last speed
					// is kept.
					touchVelocity = delta * 1000f / dt;
				}
				rotation = normalize(rotation + delta);
				lastTouchAngle = angle;
				lastTouchTime = time;
				checkSliceChange();
				drawWheel();
				return true;
			}
			case MotionEvent.ACTION_UP: {
				if (!touching) {
					return false;
				}
				touching = false;
				float delta = shortestDelta(angle - lastTouchAngle);
				long dt = time - lastTouchTime;
				// A release without movement keeps the last move's speed, so a flick ending on a
				// still finger still spins.
				if (dt > 0 && delta != 0) {
					touchVelocity = delta * 1000f / dt;
				}
				rotation = normalize(rotation + delta);
				// Only the size counts against the threshold; the sign gives the direction.
				if (Math.abs(touchVelocity) >= MIN_SPIN_VELOCITY) {
					startSpin(touchVelocity);
				} else {
					drawWheel();
				}
				return true;
			}
			case MotionEvent.ACTION_CANCEL:
				// A cancelled touch leaves the wheel where it is and starts no spin.
				touching = false;
				return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Angle of the touch point around the wheel centre, clockwise from the top.
	 */
	private float touchAngle(float x, float y) {
		double dx = x - getWidth() / 2f;
		double dy = y - getHeight() / 2f;
		// atan2(dx, -dy) gives 0 at the top and grows clockwise because screen y grows downward; a
		// touch right of the centre gives 90.
		return normalize((float) Math.toDegrees(Math.atan2(dx, -dy)));
	}

	private static float shortestDelta(float delta) {
		float d = normalize(delta);
		return d > 180f ? d - 360f : d;
	}

	/**
	 * Spins at the given speed (degrees per second, positive clockwise), slowing evenly so that the
	 * spin ends after |v| / deceleration seconds, kept between the minimum and the maximum spinning
	 * time. One spin per wheel.
	 */
	private void startSpin(float velocity) {
		// 1080 degrees per second gives 2000 ms; 720 gives 1333, raised to 2000.
		long duration = (long) (Math.abs(velocity) / DEFAULT_DECELERATION * 1000f);
		duration = Math.max(MIN_SPINNING_TIME, Math.min(maxSpinningTime, duration));

		spinning = true;
		spun = true;
		spinVelocity = velocity;
		spinDuration = duration;
		// Even deceleration reaching speed 0 exactly at the end
		spinDeceleration = velocity / (duration / 1000f);
		spinStartRotation = rotation;
		// uptimeMillis is the clock post and postDelayed run on, so frames and elapsed time agree.
		spinStartTime = SystemClock.uptimeMillis();

		Logger.verbose("Roulette spin: velocity = " + velocity + ", duration = " + duration);
		if (onSpinStarted != null) {
			onSpinStarted.onSpinStarted();
		}
		post(frameRunnable);
	}

	/**
	 * Rotation the spin has reached after t seconds: start + v*t - a*t^2/2.
	 */
	private float spinRotationAt(float t) {
		// Computed from the start each frame, not added up, so late frames cannot shift where the
		// wheel stops.
		return normalize(spinStartRotation + spinVelocity * t - spinDeceleration * t * t / 2f);
	}

	private void onSpinFrame() {
		if (!spinning || destroyed) {
			return;
		}
		long elapsed = SystemClock.uptimeMillis() - spinStartTime;
		if (elapsed >= spinDuration) {
			// The last frame uses the exact duration, so the stop lies where the motion ends,
			// whatever the frame timing.
			rotation = spinRotationAt(spinDuration / 1000f);
			spinning = false;
			// Checked before the result is taken, so the last slice change still clicks.
			checkSliceChange();
			// The index is not -1: a spin starts only with slices, and destroy stops the frames
			// before clearing them.
			resultSlice = slices.get(getSliceIndexAt(rotation));
			drawWheel();
			Logger.verbose("Roulette stopped on " + resultSlice);
			if (onSpinStopped != null) {
				onSpinStopped.onSpinStopped(resultSlice);
			}
			return;
		}
		rotation = spinRotationAt(elapsed / 1000f);
		checkSliceChange();
		drawWheel();
		// 16 ms is about 60 frames a second.
		postDelayed(frameRunnable, FRAME_TIME);
	}

	private void checkSliceChange() {
		int index = getSliceIndexAt(rotation);
		if (index != lastSliceIndex) {
			lastSliceIndex = index;
			playClick();
		}
	}

	private void playClick() {
		if (playSoundOnSliceChange == 0) {
			return;
		}
		// Created at the first slice change and kept until destroy.
		if (clickPlayer == null) {
			clickPlayer = MediaPlayer.create(getContext(), playSoundOnSliceChange);
			// create returns null when the sound cannot be played; the wheel then stays silent
			if (clickPlayer == null) {
				playSoundOnSliceChange = 0;
				return;
			}
		}
		// When slices pass faster than the sound lasts, the click starts over instead of
		// overlapping.
		if (clickPlayer.isPlaying()) {
			clickPlayer.seekTo(0);
		} else {
			clickPlayer.start();
		}
	}

	// ************************* Drawing *************************

	/**
	 * Wheel centre, along the pointer's axis, as a share of the view's size on that axis; the
	 * middle image is moved by it. The wheel is drawn in the middle, so this is 0.5 once laid out.
	 */
	public float getRouletteMiddleOffsetRatio() {
		boolean vertical = config != null && (config.getMiddleOrientation() == RouletteConfig.RouletteMiddleOrientation.UP
				|| config.getMiddleOrientation() == RouletteConfig.RouletteMiddleOrientation.DOWN);
		int size = vertical ? getHeight() : getWidth();
		// Before layout the size is 0, so the centre is given as the half.
		if (size <= 0) {
			return 0.5f;
		}
		float center = vertical ? getHeight() / 2f : getWidth() / 2f;
		return center / size;
	}

	private void drawWheel() {
		if (!surfaceReady || destroyed) {
			return;
		}
		SurfaceHolder holder = getHolder();
		// Null while the surface cannot be drawn on; the frame is skipped.
		Canvas canvas = holder.lockCanvas();
		if (canvas == null) {
			return;
		}
		try {
			// Cleared to transparent every time, because the translucent surface keeps the
			// previous frame.
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);
			if (wheelHidden) {
				// The finally block still posts the cleared canvas, which leaves the surface
				// empty.
				return;
			}
			float cx = canvas.getWidth() / 2f;
			float cy = canvas.getHeight() / 2f;
			// Half the shorter side, so the whole wheel fits the view.
			float radius = Math.min(canvas.getWidth(), canvas.getHeight()) * WHEEL_RADIUS_RATIO;

			if (surfaceBackground != null) {
				// The background does not turn with the wheel.
				drawFitted(canvas, surfaceBackground, cx, cy, radius, 0f);
			}
			if (layerBottom != null) {
				drawFitted(canvas, layerBottom, cx, cy, radius, rotation);
			}
			int n = slices.size();
			for (int i = 0; i < n; i++) {
				RouletteSlice slice = slices.get(i);
				// Slice i sits at rotation + i * 360 / n; with 8 slices, slice 3 is at rotation +
				// 135.
				float angle = rotation + i * 360f / n;
				drawSlice(canvas, slice.getSliceBitmap(), cx, cy, radius, angle);
				// Drawn right after its slice with the same placement, so later slices paint over
				// its edges.
				if (sliceHighlight != null && isHighlighted(slice)) {
					drawSlice(canvas, sliceHighlight, cx, cy, radius, angle);
				}
			}
			if (layerTop != null) {
				drawFitted(canvas, layerTop, cx, cy, radius, rotation);
			}
		} finally {
			holder.unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * Before the spin the non-empty slices are marked when the config asks so; after it, only the
	 * result, unless it is empty and only non-empty slices may be marked.
	 */
	private boolean isHighlighted(RouletteSlice slice) {
		// Reached only with slices, which only init fills, so config is set here.
		if (config.getHighlightType() != HighlightType.CUSTOM_SLICE) {
			return false;
		}
		if (resultSlice != null) {
			return slice == resultSlice
					&& !(config.isHighlightOnlyNonEmptySlices() && slice instanceof RouletteSliceEmpty);
		}
		// During the spin nothing is marked.
		return !spinning && config.isHighlightNonEmptySlices() && !(slice instanceof RouletteSliceEmpty);
	}

	/**
	 * Draws a bitmap scaled to the wheel's diameter, centred on the wheel and turned by the angle.
	 */
	private void drawFitted(Canvas canvas, Bitmap bitmap, float cx, float cy, float radius, float angle) {
		// The longer side becomes the diameter: 600 by 500 on radius 300 gives scale 1.
		float scale = 2 * radius / Math.max(bitmap.getWidth(), bitmap.getHeight());
		Matrix matrix = new Matrix();
		// Centred on the origin first, so scaling and rotation happen about the bitmap's middle
		// before it is moved to the wheel centre.
		matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
		matrix.postScale(scale, scale);
		matrix.postRotate(angle);
		matrix.postTranslate(cx, cy);
		canvas.drawBitmap(bitmap, matrix, paint);
	}

	/**
	 * Draws a slice picture standing on the wheel centre (its bottom middle there, its top at the
	 * rim), turned clockwise by the angle.
	 */
	private void drawSlice(Canvas canvas, Bitmap bitmap, float cx, float cy, float radius, float angle) {
		if (bitmap == null) {
			return;
		}
		// The height becomes the radius: 200 tall on radius 300 gives scale 1.5.
		float scale = radius / bitmap.getHeight();
		Matrix matrix = new Matrix();
		// The bottom middle goes to the origin, so the rotation turns the slice about the wheel
		// centre.
		matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight());
		matrix.postScale(scale, scale);
		matrix.postRotate(angle);
		matrix.postTranslate(cx, cy);
		canvas.drawBitmap(bitmap, matrix, paint);
	}

	/**
	 * Leaves the surface empty; the wheel is not drawn again until the next init.
	 */
	public void hideRouletteWheel() {
		// Stays hidden until init clears the flag.
		wheelHidden = true;
		drawWheel();
	}

	public void destroy() {
		destroyed = true;
		spinning = false;
		// The pending frame is removed; onSpinFrame also checks destroyed for one already running.
		removeCallbacks(frameRunnable);
		if (clickPlayer != null) {
			clickPlayer.release();
			clickPlayer = null;
		}
		// An empty list makes touches ignored and draws no slices.
		slices = new ArrayList<RouletteSlice>();
		surfaceBackground = null;
		layerBottom = null;
		layerTop = null;
		sliceHighlight = null;
		onSpinStarted = null;
		onSpinStopped = null;
	}

	// ************************* Surface *************************

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		drawWheel();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		drawWheel();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Drawing stops until surfaceCreated, which draws again.
		surfaceReady = false;
	}

	// ************************* Setters *************************

	public void setOnSpinStarted(OnSpinStarted onSpinStarted) {
		this.onSpinStarted = onSpinStarted;
	}

	public void setOnSpinStopped(OnSpinStopped onSpinStopped) {
		this.onSpinStopped = onSpinStopped;
	}

	public void setMaxSpinningTime(long maxSpinningTime) {
		// Milliseconds; read when the next spin starts.
		this.maxSpinningTime = maxSpinningTime;
	}

	/**
	 * Raw sound played each time another slice comes under the pointer; 0 for none.
	 */
	public void setPlaySoundOnSliceChange(int rawRID) {
		this.playSoundOnSliceChange = rawRID;
	}

	public void setSurfaceBackground(Bitmap surfaceBackground) {
		this.surfaceBackground = surfaceBackground;
		// Shown at once when the surface is ready.
		drawWheel();
	}
}
