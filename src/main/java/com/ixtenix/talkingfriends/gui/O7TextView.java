/*
 * Draws outlined text by replacing TextView drawing with two StaticLayouts over the same text: a
 * stroke pass in the outline color, then a fill pass in the text color on top. The outline width
 * and color come from setShadowLayer. Every setter that changes size, color, typeface or text
 * rebuilds both paints through initPaint, so the drawing, measuring and baseline code stay in
 * step. The paints first exist after onFinishInflate, so measuring and drawing rely on the view
 * having been inflated.
 */
package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class O7TextView extends TextView
{
	private float		spacingMult	= 1;

	private float		spacingAdd	= 0;

	private boolean		includePadding	= true;

	private TextPaint textPaint;
	/**
	 * Stroke paint, also used for all measuring, so the computed size covers the outline's extra
	 * width.
	 */
	private TextPaint textPaintOutline;

	private Join		strokeJoin	= Join.ROUND;

	private float		strokeWidth;

	private int		strokeColor;

	private int color;

	/**
	 * Null until initPaint finds an existing layout, then copied from it for every StaticLayout
	 * built here.
	 */
	private Alignment	alignment	= null;

	public O7TextView(Context context)
	{
		super(context);
	}

	public O7TextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public O7TextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// Captures the inflated text color before the paints are built, because the fill paint
		// reads this field rather than the view's current color.
		color = getCurrentTextColor();
		initPaint();
	}

	private void initPaint()
	{
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(getTextSize());
		textPaint.setColor(color);
		textPaint.setStyle(Style.FILL);
		textPaint.setTypeface(getTypeface());

		textPaintOutline = new TextPaint();
		textPaintOutline.setAntiAlias(true);
		textPaintOutline.setTextSize(getTextSize());
		textPaintOutline.setColor(strokeColor);
		textPaintOutline.setStyle(Style.STROKE);
		textPaintOutline.setTypeface(getTypeface());
		textPaintOutline.setStrokeWidth(strokeWidth);

		if (strokeJoin == null)
		{
			strokeJoin = Join.ROUND;
		}
		textPaintOutline.setStrokeJoin(strokeJoin);

		// The TextView layout can be absent before the first layout pass, in which case the
		// previous alignment is kept.
		if (getLayout() != null)
		{
			alignment = getLayout().getAlignment();
		}
	}

	public void setTextString(String text)
	{
		super.setText(text);
		initPaint();
		
		requestLayout();
		invalidate();
		
		forceLayout();
		postInvalidate();
	}

	@Override
	public void setTextSize(float size)
	{
		super.setTextSize(size);
		requestLayout();
		invalidate();
		initPaint();
	}

	@Override
	public void setTextColor(int color)
	{
		// keep the fill color separate from the outline color set via setShadowLayer
		super.setTextColor(color);
		this.color = color;
		invalidate();
		initPaint();
	}

	@Override
	public void setShadowLayer(float radius, float dx, float dy, int color)
	{
		super.setShadowLayer(radius, dx, dy, color);
		// shadow radius and color are used as the outline stroke
		strokeWidth = radius;
		strokeColor = color;
		requestLayout();
		invalidate();
		initPaint();
	}

	@Override
	public void setTypeface(Typeface tf, int style)
	{
		super.setTypeface(tf, style);
		requestLayout();
		invalidate();
		initPaint();
	}

	@Override
	public void setTypeface(Typeface tf)
	{
		super.setTypeface(tf);
		requestLayout();
		invalidate();
		initPaint();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// The outline is drawn first at full view width, so the fill drawn after it covers the
		// inner half of the stroke; super.onDraw is not called, so TextView's own text rendering
		// is not drawn.
		StaticLayout staticLayout = new StaticLayout(getText(), textPaintOutline, getWidth(), alignment, spacingMult, spacingAdd,
				includePadding);
		staticLayout.draw(canvas);

		StaticLayout staticLayout2 = new StaticLayout(getText(), textPaint, getWidth(), alignment, spacingMult, spacingAdd,
				includePadding);
		staticLayout2.draw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int measuredWidth = measureWidth(widthMeasureSpec);

		StaticLayout staticLayout = new StaticLayout(getText(), textPaintOutline, measuredWidth, alignment, spacingMult, spacingAdd,
				includePadding);
		int desired = staticLayout.getHeight();

		// Height is the outline layout height plus half the stroke width; for example, a 40 px
		// layout with a 6 px stroke measures 43.
		setMeasuredDimension(measuredWidth, (int) (desired + strokeWidth / 2));
	}
	
	@Override
	public int getBaseline()
	{
        StaticLayout sl = new StaticLayout(getText(), textPaintOutline, getWidth(), alignment, spacingMult, spacingAdd,
                includePadding);
		// Baseline of the first line, measured with the outline paint at the current width so that
		// parents aligning baselines match what onDraw produces.
		return sl.getLineBaseline(0);
	}

	private int measureWidth(int measureSpec)
	{
		int result;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// EXACTLY takes the spec size as is; otherwise the width is text width plus compound
		// padding on both sides plus one stroke width, e.g. 100 px text, 8 px padding each side
		// and a 4 px stroke give 120, which an AT_MOST limit of 110 cuts to 110.
		if (specMode == MeasureSpec.EXACTLY)
		{
			// We were told exactly how big to be
			result = specSize;
		}
		else
		{
			// Measure the text
			result = (int) (textPaintOutline.measureText(getText().toString()) + getCompoundPaddingLeft() + getCompoundPaddingRight() + strokeWidth);
			if (specMode == MeasureSpec.AT_MOST)
			{
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	@SuppressWarnings("unused")
	private int measureHeight(int measureSpec)
	{
		int result;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY)
		{
			// We were told exactly how big to be
			result = specSize;
		}
		else
		{
			// Measure the text
			result = (int) (-textPaintOutline.ascent() + textPaintOutline.descent() + getPaddingTop() + getPaddingBottom() + (strokeWidth * 2 + 1));
			if (specMode == MeasureSpec.AT_MOST)
			{
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(result, specSize);
			}
		}
		return result;
	}
}
