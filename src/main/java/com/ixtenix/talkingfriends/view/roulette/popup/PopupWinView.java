/*
 * Shows the winning popup: a text, a currency amount and an optional custom icon inside a
 * background layout. On inflation it finds its views, runs the shared click setup, and waits for
 * the first layout pass to match the layout's width to its background before appearing. The show
 * methods switch between the currency text, with or without a trailing drawable, and an icon built
 * by masking and framing a bitmap. Detaching clears the backgrounds and drops the view references.
 */
package com.ixtenix.talkingfriends.view.roulette.popup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtenix.talkingfriendslib.roulette.R;

public class PopupWinView extends PopupView {
	
	private View mainLayout;

	private TextView popupCurrencyText;
	private ImageView popupCustomIcon;

	public PopupWinView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PopupWinView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PopupWinView(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		mainLayout = findViewById(R.id.roulettePopupWinLayout);
		popupText = (TextView) findViewById(R.id.roulettePopupWinText);
		
		// In the layout editor only the first two views are looked up; click setup and layout-time
		// sizing are skipped.
		if(isInEditMode())
			return;
		
		init();
		popupCustomIcon = (ImageView) findViewById(R.id.roulettePopupWinCustomIcon);
		popupCurrencyText = (TextView) findViewById(R.id.roulettePopupWinCurrencyText);
	}

	@Override
	protected void init(){
		super.init();
		
		setVisibility(View.INVISIBLE);
		
		// size the layout to its background once laid out, then show the popup
		post(new Runnable() {			
			@Override
			public void run() {
				// A background must be set on mainLayout by now, by the layout or initResources;
				// requestLayout applies the changed width.
				mainLayout.getLayoutParams().width = mainLayout.getBackground().getIntrinsicWidth();
				mainLayout.requestLayout();
				
				setVisibility(View.VISIBLE);
			}
		});
	}
	
	public void setPopupCurrencyTextTypeface(Typeface t){
		if(t != null)
			popupCurrencyText.setTypeface(t);
	}
	
	public void setPopupCurrencyTextColor(int color){
		if(color != -1)
			popupCurrencyText.setTextColor(color);
	}

	public void initResources(int bgResID) {
		mainLayout.setBackgroundResource(bgResID);

	}

	public void showCurrencyText(int value) {
		setPopupCurrencyValue(value);
		popupCurrencyText.setVisibility(View.VISIBLE);
		popupCustomIcon.setVisibility(View.GONE);
	}
	
	public void showCurrencyTextWithIcon(String text, int drawableRid) {
		popupCurrencyText.setText("" + text);
		popupCurrencyText.setVisibility(View.VISIBLE);
		// The drawable goes in the right slot; 0 leaves the other three sides empty.
		popupCurrencyText.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRid, 0);
		popupCustomIcon.setVisibility(View.GONE);
	}

	public void showCustomIcon(Bitmap bitmap) {
		popupCustomIcon.setImageBitmap(generateCustomIcon(bitmap));
		popupCurrencyText.setVisibility(View.GONE);
		popupCustomIcon.setVisibility(View.VISIBLE);
	}

	public void setPopupCurrencyValue(int value) {
		popupCurrencyText.setText("" + value);
	}

	// masks the bitmap to the addon shape, scaled to fit, and draws the frame over it
	private Bitmap generateCustomIcon(Bitmap bitmap) {
		// Decoded resources are immutable and Canvas needs a mutable bitmap, hence the ARGB_8888
		// copy that is drawn on and returned.
		Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.roulette_popup_addon_mask).copy(Bitmap.Config.ARGB_8888, true);

		Canvas canvas = new Canvas(icon);
		Paint paint = new Paint();
		// SRC_IN keeps the source only where the mask is opaque, so the bitmap takes the mask's
		// shape.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		paint.setFilterBitmap(true);
		Matrix m = new Matrix();
		// Each axis is scaled separately to fill the mask: a 100x50 bitmap on a 200x200 mask gets
		// factors 2.0 and 4.0, so the aspect ratio is not kept.
		m.setScale((float) icon.getWidth() / bitmap.getWidth(), (float) icon.getHeight() / bitmap.getHeight());
		canvas.drawBitmap(bitmap, m, paint);
		// A null paint draws normally, so the frame is layered over the masked image.
		canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.roulette_popup_addon_frame), 0, 0, null);
		return icon;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		destroy();
	}

	public void destroy() {
		// A second call, or one before inflation set mainLayout, returns here. Afterwards the
		// methods that touch these views can no longer be used.
		if (mainLayout == null)
			return;
		popupCurrencyText.setCompoundDrawables(null, null, null, null);
		popupCurrencyText.setBackgroundResource(0);
		mainLayout.setBackgroundResource(0);
		popupCustomIcon.setBackgroundResource(0);
		
		mainLayout = null;
		popupCurrencyText = null;
		popupCustomIcon = null;

	}

}
