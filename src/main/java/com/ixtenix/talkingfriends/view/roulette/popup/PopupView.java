/*
 * Base for the roulette popups: a RelativeLayout around one text view that subclasses assign to
 * popupText. Callers configure it through the setters, then call showView, which may play a sound
 * and an entry animation before making it visible, and hideView, which frees the sound player and
 * takes the popup out of layout. A tap fires the close action on the state manager, but only once
 * both are set; subclasses wire that listener by calling init.
 */
package com.ixtenix.talkingfriends.view.roulette.popup;

import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

public class PopupView extends RelativeLayout
{

	protected TextView popupText;

	/**
	 * -1 means none; otherwise a raw sound resource id and an animation resource id used by
	 * showView.
	 */
	private int playSoundOnShowView = -1;
	private int animateWindowOnShowView = -1;

	/**
	 * Created lazily on the first showView and released in hideView, so each show after a hide
	 * builds a fresh player.
	 */
	private MediaPlayer mediaPlayer;

	private Animation onShowAnimation;

	private UiStateManager stateManager;

	private UiAction uiActionClose;

	public PopupView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public PopupView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PopupView(Context context)
	{
		super(context);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		if (isInEditMode())
			return;

	}

	protected void init()
	{
		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (stateManager != null && uiActionClose != null)
					stateManager.fireAction(uiActionClose);
			}
		});
	}

	public void showView()
	{
		if (playSoundOnShowView != -1) {
			if (this.mediaPlayer == null) {
				// MediaPlayer.create returns null when the resource cannot be prepared, hence the
				// check below.
				this.mediaPlayer = MediaPlayer.create(this.getContext(), playSoundOnShowView);
			}
			if (mediaPlayer != null)
				mediaPlayer.start();
		}

		if (animateWindowOnShowView != -1) {
			onShowAnimation = AnimationUtils.loadAnimation(getContext(), animateWindowOnShowView);
			// not clickable while the show animation runs
			onShowAnimation.setAnimationListener(new Animation.AnimationListener()
			{

				@Override
				public void onAnimationStart(Animation animation)
				{
					setClickable(false);
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					// Restores the clickability that the listener set in init gave, so a tap
					// closes the popup again.
					setClickable(true);
				}
			});
			setAnimation(onShowAnimation);
		}
		setVisibility(View.VISIBLE);
	}

	public void hideView()
	{
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// GONE, unlike INVISIBLE, also frees the popup's space in the parent's layout.
		setVisibility(View.GONE);
	}

	public void setDimBackground()
	{
		// ARGB value: alpha 0xAA (170 of 255, about two thirds opaque) over black.
		setBackgroundColor(0xAA000000);
	}

	public void setCenterInParrent()
	{
		// The cast needs a RelativeLayout parent's params; with none yet, full-size params are
		// made so the centring rule has something to hold.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
		if (params == null) {
			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		setLayoutParams(params);
	}

	public void setPopupText(int rid)
	{
		popupText.setText(rid);
	}

	public void setPopupText(String text)
	{
		popupText.setText(text);
	}

	public void setPopupTextTypeface(Typeface t)
	{
		if (t != null)
			popupText.setTypeface(t);
	}

	public void setPopupTextColor(int color)
	{
		// -1 leaves the color unchanged; as an ARGB int it is 0xFFFFFFFF, opaque white.
		if (color != -1)
			popupText.setTextColor(color);
	}

	public int getPlaySoundOnShowView()
	{
		return playSoundOnShowView;
	}

	public void setPlaySoundOnShowView(int playSoundOnShowView)
	{
		this.playSoundOnShowView = playSoundOnShowView;
	}

	public int getAnimateWindowOnShowView()
	{
		return animateWindowOnShowView;
	}

	public void setAnimateWindowOnShowView(int animateWindowOnShowView)
	{
		this.animateWindowOnShowView = animateWindowOnShowView;
	}

	public UiStateManager getStateManager()
	{
		return stateManager;
	}

	public void setStateManager(UiStateManager stateManager)
	{
		this.stateManager = stateManager;
	}

	public UiAction getUiActionClose()
	{
		return uiActionClose;
	}

	public void setUiActionClose(UiAction uiActionClose)
	{
		this.uiActionClose = uiActionClose;
	}

	public TextView getPopupText()
	{
		return popupText;
	}


}
