/*
 * Draws a brushing countdown meter over a background image. The meter has a progress strip that
 * widens as time passes, a minutes:seconds readout and a seconds spinner that turns a quarter
 * circle each second. init loads the background and paints at once and posts the other bitmaps to
 * the UI handler; that task also sets a fade image in the timer scene to this view's height.
 * updateProgress stores the times and triggers a redraw. destroy drops the bitmaps and paints, and
 * the posted task checks the destroyed flag first.
 */
package com.ixtenix.talkingginger.toothbrush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingginger.Main;

import java.util.Locale;

public class ToothbrushTimerProgressBar extends ImageView {

	private Rect src;
	private Rect dst;
	private long currentBrushingTimeRemainingMs;
	private long totalBrushingTimeMs;
	private Bitmap meterBackgroundBitmap;
	private Bitmap meterProgressBitmap;
	private Bitmap meterSecondsSpinnerBitmap;
	// clock indentation between background and progress images
	private Bitmap indentBitmap;
	private Paint tickerPaint;
	private Paint textPaint;
	private float textSize;
	private Typeface clockTypeface;
	/**
	 * Set by destroy and cleared by init, so a load posted by init but run after destroy leaves
	 * the view empty.
	 */
	private boolean destroyed;

	public ToothbrushTimerProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ToothbrushTimerProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ToothbrushTimerProgressBar(Context context) {
		super(context);
	}

	public void init() {
		final ImageView fadeBottomImageView = (ImageView) ((Main) TalkingFriendsApplication.getMainActivity())
				.getSceneManager().getToothbrushTimerScene().getScene().findViewById(R.id.fadeBottomImageView);

		destroyed = false;

		// The progress, spinner and indent bitmaps load only inside this task, so until it runs,
		// onDraw sees a null progress bitmap and draws just the background.
		TalkingFriendsApplication.getMainActivity().getUiHandler().post(new Runnable() {

			@Override
			public void run() {
				if (destroyed) {
					return;
				}

				ViewGroup.LayoutParams params = fadeBottomImageView.getLayoutParams();
				params.height = getHeight();
				fadeBottomImageView.setLayoutParams(params);

				meterProgressBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.meter_progress);
				meterSecondsSpinnerBitmap = BitmapFactory.decodeResource(getContext().getResources(),
						R.drawable.meter_seconds_spinner);
				indentBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.meter_indent);
			}
		});

		meterBackgroundBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.meter_bg);
		setImageBitmap(meterBackgroundBitmap);

		tickerPaint = new Paint();
		tickerPaint.setFilterBitmap(true);

		try {
			clockTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/DS-DIGIB.ttf");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Text size scales with the background: a 210 px tall meter gives 60 px text.
		textSize = meterBackgroundBitmap.getHeight() / 3.5f;
		textPaint = new Paint();
		if (clockTypeface != null) {
			textPaint.setTypeface(clockTypeface);
		}
		textPaint.setTextSize(textSize);

		textPaint.setColor(0xff118800);

		src = new Rect();
		dst = new Rect();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// This null check alone guards the custom drawing. It covers both the wait for the posted
		// load and a destroyed view.
		if (meterProgressBitmap == null) {
			return;
		}

		// Example: a 90000 ms total with 59500 ms left gives 30500/90000, about 0.339, so about a
		// third of the progress image is shown.
		float percentageProgress = (float) (totalBrushingTimeMs - currentBrushingTimeRemainingMs) / totalBrushingTimeMs;

		src.left = 0;
		src.right = (int) (meterProgressBitmap.getWidth() * percentageProgress);
		src.bottom = meterProgressBitmap.getHeight();
		src.top = 0;

		// Any view width beyond the background bitmap shifts the strip right, and the indent width
		// keeps the strip clear of the clock indentation.
		float xOffset = getWidth() - meterBackgroundBitmap.getWidth();
		float indentWidth = indentBitmap.getWidth();
		dst.left = (int) (indentWidth + xOffset);
		// dst.left already holds the offset, so the strip keeps the source width.
		dst.right = dst.left + src.right;
		dst.bottom = src.bottom;
		dst.top = 0;

		canvas.drawBitmap(meterProgressBitmap, src, dst, null);

		// Adding a second makes the readout round up, so 59500 ms left shows 1:00 rather than
		// 0:59. The cap keeps a full session at 1:30 instead of 1:31.
		long remainingTimeMs = currentBrushingTimeRemainingMs + 1000;
		if (remainingTimeMs > totalBrushingTimeMs) {
			remainingTimeMs = totalBrushingTimeMs;
		}

		canvas.drawText(convertMsToString(remainingTimeMs), meterSecondsSpinnerBitmap.getWidth() / 4.8f,
				meterSecondsSpinnerBitmap.getHeight() / 2 + (textSize / 4), textPaint);

		// every second moves timer 1/4 of a circle
		int rotation = ((int) (currentBrushingTimeRemainingMs / 1000)) % 4;
		Matrix matrix = new Matrix();
		// Example: 59500 ms left gives 59 % 4 = 3, so the spinner turns -292.5 degrees about its
		// centre; the -22.5 degree offset applies at every step.
		matrix.postRotate(-90 * rotation - 22.5f, meterSecondsSpinnerBitmap.getWidth() / 2,
				meterSecondsSpinnerBitmap.getHeight() / 2);
		canvas.drawBitmap(meterSecondsSpinnerBitmap, matrix, tickerPaint);
	}

	private String convertMsToString(long timeMs) {
		// Example: 90000 ms splits into 1 minute and 30 seconds and prints as 1:30.
		long minutes = timeMs / 60000;
		long seconds = (timeMs % 60000) / 1000;

		// use US locale for always printing out first value before colon as integer
		return String.format(Locale.US, "%1d:%02d", minutes, seconds);
	}

	/**
	 * Called by the timer on each tick with the session total and the time left; invalidate
	 * schedules onDraw with the new values.
	 */
	public void updateProgress(long totalBrushingTimeMs, long currentBrushingTimeRemainingMs) {
		this.totalBrushingTimeMs = totalBrushingTimeMs;
		this.currentBrushingTimeRemainingMs = currentBrushingTimeRemainingMs;

		invalidate();
	}

	/**
	 * After this, onDraw stops at its null check until init runs again and its posted load
	 * completes.
	 */
	public void destroy() {
		destroyed = true;

		setImageBitmap(null);

		meterBackgroundBitmap = null;
		meterProgressBitmap = null;
		meterSecondsSpinnerBitmap = null;

		indentBitmap = null;
		clockTypeface = null;

		tickerPaint = null;
		textPaint = null;
		src = null;
		dst = null;
	}
}
