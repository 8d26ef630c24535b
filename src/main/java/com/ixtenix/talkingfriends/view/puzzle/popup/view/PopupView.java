/*
 * The base popup is a RelativeLayout with one text view, an optional sound and an optional entry
 * animation on show. Tapping the popup fires a configured close action through a UiStateManager.
 * The font is loaded once after inflation. A subclass must assign popupText and call init, because
 * this class does neither. The sound and animation ids must be set before showView, and hideView
 * releases the sound player.
 */
package com.ixtenix.talkingfriends.view.puzzle.popup.view;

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

public class PopupView extends RelativeLayout {

    /**
     * This asset path is loaded once, in onFinishInflate.
     */
    private static final String PATH_TO_FONT_GROBOLD = "fonts/Grobold.ttf";

    private UiStateManager stateManager;
    private UiAction uiActionClose;

    protected TextView popupText;
    private Typeface customFont;

    private MediaPlayer mediaPlayer;
    /**
     * -1 means no sound. Any other value is a raw resource id passed to MediaPlayer.create.
     */
    private int playSoundOnShowView = -1;
    /**
     * -1 means no entry animation. Any other value is an animation resource id.
     */
    private int animateWindowOnShowView = -1;
    private Animation onShowAnimation;

    private boolean useCustomFont = true;

    public PopupView(Context context){
        super(context);
    }

    public PopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor the font is not loaded, so customFont stays null there.
        if (isInEditMode()) {
            return;
        }

        // createFromAsset throws a RuntimeException if the asset is missing.
        customFont = Typeface.createFromAsset(getContext().getAssets(), PATH_TO_FONT_GROBOLD);
    }

    /**
     * Both the manager and the action must be set. If either is null, a tap on the popup does
     * nothing.
     */
    protected void init() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stateManager != null && uiActionClose != null) {
                    stateManager.fireAction(uiActionClose);
                }
            }
        });
    }

    public void showView() {
        if(useCustomFont){
            popupText.setTypeface(customFont);
        }
        if (playSoundOnShowView != -1) {
            // The player is created lazily and reused across shows until hideView releases it.
            // MediaPlayer.create returns null on failure, hence the second check.
            if (mediaPlayer == null)
                mediaPlayer = MediaPlayer.create(getContext(), playSoundOnShowView);
            if (mediaPlayer != null)
                mediaPlayer.start();
        }
        if (animateWindowOnShowView != -1) {
            // The animation is reloaded on every show. The listener blocks taps while it runs, so
            // the popup cannot be closed mid-entry, and makes the view clickable again when it
            // ends.
            onShowAnimation = AnimationUtils.loadAnimation(getContext(), animateWindowOnShowView);
            onShowAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setClickable(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // setAnimation starts the animation on the view's next draw, which the VISIBLE call
            // below triggers.
            setAnimation(onShowAnimation);
        }
        setVisibility(View.VISIBLE);

    }

    public void hideView() {
        if (mediaPlayer != null) {
            // After release the player cannot be reused. Nulling it makes the next showView create
            // a fresh one.
            mediaPlayer.release();
            mediaPlayer = null;
        }

        setVisibility(View.GONE);
    }

    public void setDimBackground(){
        // Alpha 0xaa is 170 of 255, about 67% opaque black.
        setBackgroundColor(0xaa000000);
    }

    public void setCenterInParrent(){
        // The cast assumes the parent gave RelativeLayout params; any other params type throws
        // ClassCastException. With no params yet, MATCH_PARENT params are created before the
        // centering rule is added.
        RelativeLayout.LayoutParams layoutParams = (LayoutParams)getLayoutParams();
        if(layoutParams == null){
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        }
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(layoutParams);
    }

    public void setPopupText(int resId){
        popupText.setText(resId);
    }

    public void setPopupText(String text){
        popupText.setText(text);
    }

    public int getPlaySoundOnShowView() {
        return playSoundOnShowView;
    }

    public void setPlaySoundOnShowView(int playSoundOnShowView) {
        this.playSoundOnShowView = playSoundOnShowView;
    }

    public int getAnimateWindowOnShowView() {
        return animateWindowOnShowView;
    }

    public void setAnimateWindowOnShowView(int animateWindowOnShowView) {
        this.animateWindowOnShowView = animateWindowOnShowView;
    }

    public UiStateManager getStateManager() {
        return stateManager;
    }

    public void setStateManager(UiStateManager stateManager) {
        this.stateManager = stateManager;
    }

    public Typeface getCustomFont() {
        return customFont;
    }

    public UiAction getUiActionClose() {
        return uiActionClose;
    }

    public void setUiActionClose(UiAction uiActionClose) {
        this.uiActionClose = uiActionClose;
    }

    public TextView getPopupText() {
        return popupText;
    }

    public boolean isUseCustomFont() {
        return useCustomFont;
    }

    public void setUseCustomFont(boolean useCustomFont) {
        this.useCustomFont = useCustomFont;
    }
}
