/*
 * Shows the losing popup: on inflation it runs the shared click setup, stays hidden until the
 * first layout pass, then stretches its text view to the width of that view's background image and
 * becomes visible.
 */
package com.ixtenix.talkingfriends.view.roulette.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixtenix.talkingfriendslib.roulette.R;

public class PopupLoseView extends PopupView
{

	public PopupLoseView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public PopupLoseView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PopupLoseView(Context context)
	{
		super(context);
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		init();
	}
	
	@Override
	protected void init()
	{
		super.init();
		
		setVisibility(View.INVISIBLE);
		
		popupText = (TextView) findViewById(R.id.roulettePopupLoseText);
		
		// size the text to its background once laid out, then show the popup
		post(new Runnable() {
			
			@Override
			public void run() {
				// Editing the params object does not relayout by itself; requestLayout below
				// applies the new width. A background must be set on popupText by now, by the
				// layout or initResources.
				popupText.getLayoutParams().width = popupText.getBackground().getIntrinsicWidth();
				popupText.requestLayout();
				
				setVisibility(View.VISIBLE);
			}
		});
	}
	
	public void initResources(int bgResID){
		popupText.setBackgroundResource(bgResID);
	}

}
