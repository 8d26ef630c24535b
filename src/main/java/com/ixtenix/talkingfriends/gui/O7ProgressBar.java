package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtenix.talkingfriends.R;

/**
 * When <code>updateEveryMs</code> is -1 that means that method {@link setPercentage()} will be called manually by
 * other class when update of progress bar is wanted, in this case call {@link setPercentage()} method to
 * perform progress bar update or you might just update progress bar by calling {@link updateProgress()} method. <br>
 * When <code>updateEveryMs</code> is bigger than 0, that means that {@link setPercentage()} method will be called
 * very often by other class that we don't know, in this case it is this class responsibility to
 * decide how often should progress bar be updated basing on implementation of property <code>updateEveryMs</code>
 * at method {@link setPercentage()}
 */
public class O7ProgressBar extends LinearLayout
{
	private static final int START_AT_THE_MIDDLE_CONST_FALSE = 1;
	private static final int START_AT_THE_MIDDLE_CONST_TRUE = 2;

	private ImageView progressBarImage;
	private ProgressBar indeterminateProgressBar;
	private TextView progressText;

	private Bitmap progressBarBitmap;

	private Bitmap progressBarTopLayerBitmap;

	private Bitmap  progressBarMaskBitmap;

	private int rIdProgressBarTopLayer;

	private int rIdProgressBar;
	private int rIdProgressBarMask;

	private Resources resources;

	private double percentage = 0;
	private boolean startAtTheMiddle = false;

	/**
	 * Limit how often is progress bar being update by other class in ms
	 * --------------------------------------------------------------------
	 * when this value is -1 it doesn't affect <code>setPercentage()</code>, this means that other class
	 * wants to decide how often will progress bar be update, for example other class am
	 * be downloading big file that takes 10min to finish and wants progress for that to
	 * be updated every second, in that case other class (that has knowledge of how long download
	 * might take) should decide how often is progress updated by checking when was last update
	 * and do it before max update limit is reached - that part should be implemented inside other class <code>setPercentage()</code>
	 * --------------------------------------------------------------------
	 * when this value is 0 or higher this value will count as how often (in ms) is
	 * progress bar being updated, for example if value is 1000, that means that
	 * progress bar will be updated at most once per second
	 */
	private int updateEveryMs = -1;

	/**
	 * Time stamp when update of progress bar was done, in ms
	 */
	private long lastUpdateTime;

	public O7ProgressBar(Context context)
	{
		super(context);
	}

	public O7ProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		progressText = (TextView) findViewById(R.id.o7ProgressBarText);
		progressBarImage = (ImageView)findViewById(R.id.o7ProgressBarImage);
        indeterminateProgressBar = (ProgressBar)findViewById(R.id.o7ProgressBarIndeterminateProgressBar);
		// Gives the layout editor a half-full bar; with no init call, the resource ids are still
		// zero.
		if (isInEditMode()) {
            setPercentage(50d);
        }
	}

	/**
	 * Must run after inflation, since showProgressBar and updateProgress use child views found in
	 * onFinishInflate.
	 */
	public void init(Resources resources,int rIdProgressBarTopLayer, int rIdProgressBar, int rIdProgressBarMask)
	{
		this.resources = resources;
		this.rIdProgressBarTopLayer = rIdProgressBarTopLayer;
		this.rIdProgressBar = rIdProgressBar;
		this.rIdProgressBarMask = rIdProgressBarMask;

        showProgressBar();

		updateProgress();
	}

	/**
	 * Use this method to perform actual progress bar update
	 */
	public void updateProgress()
	{
		// Bitmaps are decoded lazily and cached until hideView clears them; if any one fails to
		// decode, nothing is drawn and the previous image stays.
		if(progressBarTopLayerBitmap == null) {
			progressBarTopLayerBitmap = BitmapFactory.decodeResource(resources, rIdProgressBarTopLayer);
			if(progressBarTopLayerBitmap == null) {
				return;
			}
		}
		if(progressBarBitmap == null) {
			progressBarBitmap = BitmapFactory.decodeResource(resources, rIdProgressBar);
			if(progressBarBitmap == null) {
				return;
			}
		}
		if(progressBarMaskBitmap == null) {
			progressBarMaskBitmap = BitmapFactory.decodeResource(resources, rIdProgressBarMask);
			if(progressBarMaskBitmap == null) {
				return;
			}
		}

		// The result takes the top layer's size, so all three images are expected to share that
		// size; the mask and top layer are drawn at the origin without scaling.
		Bitmap resultBitmap = Bitmap.createBitmap(progressBarTopLayerBitmap.getWidth(), progressBarTopLayerBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(resultBitmap);

		Bitmap progressBarToDrawBitmap = progressBarBitmap;

		// Slides the fill image left by its extra width times the missing fraction. Example: fill
		// 300 wide, canvas 200, 40% gives (300-200)*(0.4-1) = -60, so the fill is drawn from x =
		// -60.
		canvas.drawBitmap(progressBarToDrawBitmap, (float)((double)(progressBarToDrawBitmap.getWidth() - canvas.getWidth()) * ((percentage / 100d) - 1d)), 0, null);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// DST_IN keeps the fill only where the mask has alpha, trimming it to the bar's shape
		// before the top layer goes over it.
		paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));
		canvas.drawBitmap(progressBarMaskBitmap, 0, 0, paint);

		canvas.drawBitmap(progressBarTopLayerBitmap, 0, 0, null);

		progressBarImage.setImageBitmap(resultBitmap);
	}

	public void showView()
	{
	    updateProgress();
        setVisibility(View.VISIBLE);
	}

	public void hideView()
	{
	    setVisibility(View.GONE);
	    // Drops the shown image and the cached bitmaps so they can be freed; the next
	    // updateProgress decodes them again.
	    progressBarImage.setImageDrawable(null);
        progressBarTopLayerBitmap = null;
        progressBarBitmap = null;
        progressBarMaskBitmap = null;
	}

	public void showProgressBar(){
        progressBarImage.setVisibility(VISIBLE);
        indeterminateProgressBar.setVisibility(GONE);
    }

    public void showIndeterminateProgressBar(){
        progressBarImage.setVisibility(GONE);
        indeterminateProgressBar.setVisibility(VISIBLE);
    }

	public void setProgressText(String  text)
	{
	    progressText.setText(text);
	}

	public void setProgressText(int  textId)
	{
	    progressText.setText(textId);
	}

	public void setProgressTextSizeInDp(int  size)
	{
	    progressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
	}

	public void setPercentage(double percentage)
	{
		// An unchanged value returns at once and leaves lastUpdateTime alone.
		if(this.percentage == percentage){
			return;
		}

		//Limit how often the progress bar is redrawn, see updateEveryMs
		boolean show = true;

		//Check how much time ago was last update of progress bar
		long timeNowMs = System.currentTimeMillis();
		long timeDifferenceMs = timeNowMs - lastUpdateTime;

		// With the default of -1, any non-negative difference passes, so every change redraws.
		// Example: at 1000, a call 400 ms after the last redraw is skipped.
		if(timeDifferenceMs >= updateEveryMs){
			//Remember the time when progress bar was last updated
			lastUpdateTime = timeNowMs;
		}
		else{
			// A skipped value is not stored, so getPercentage keeps returning the last drawn
			// value.
			show = false;
		}

		if(show)
		{
			this.percentage = percentage;
			updateProgress();
		}
	}

	public double getPercentage() {
		return percentage;
	}

	public int getUpdateEveryMs() {
		return updateEveryMs;
	}

	public void setUpdateEveryMs(int updateEveryMs) {
		this.updateEveryMs = updateEveryMs;
	}

	public TextView getProgressText()
	{
		return progressText;
	}
}
