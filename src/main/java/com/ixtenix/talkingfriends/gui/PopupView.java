/*
 * Reward popup that shows or hides its free text, app icon, amount, watch-another button, close
 * button and progress bar according to the flags passed to showRewardView and the amount set
 * earlier. A tap on the whole popup fires a close UiAction through a UiStateManager. The close
 * button calls a separate OnCloseListener, and the watch-another button asks the main activity to
 * start a clip. The popup can also hold one Runnable and post it after a delay once the view is
 * both shown and focused, retrying on attach and on focus changes. Setters such as setRewardAmount
 * and setCloseListener need to run before showRewardView or before the taps they serve.
 */
package com.ixtenix.talkingfriends.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;
import com.ixtenix.util.Util;

public class PopupView extends RelativeLayout {

    private ImageView rewardIcon;
    private RelativeLayout popupBubbleLayout;
    private TextView popupFreeText;
    private TextView amount;
    private ImageView popupAppIcon;
    private TextView foodText;
    private LinearLayout amountTextWrapper;
    private LinearLayout popupFreeTextLayout;
    private Button buttonWatchAnother;
    private ImageView closeButton;

    private Typeface customFont;
    private UiStateManager stateManager;
    private UiAction uiActionClose;
    private SearchView.OnCloseListener onCloseListener;
    private ProgressBar progressBar;

    /**
     * Needs to be set via {@code setHasAmount}
     */
    private boolean hasAmount;

    /**
     * Delayed executions are only posted while the view is shown and has window focus
     */
    private boolean canRunDelayedCode;
    /**
     * The single pending runnable; it is cleared once posted, so each scheduleWhenVisible call
     * runs its code at most once.
     */
    private Runnable delayedCode;
    /**
     * Pending delay in ms; zero means nothing is waiting, so a request with delay 0 is never
     * posted.
     */
    private long delayInterval;


    public boolean isHasAmount() {
        return hasAmount;
    }

    public void setHasAmount(boolean hasAmount) {
        this.hasAmount = hasAmount;
    }

    public PopupView(Context context) {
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

        init();
    }

    @SuppressLint("ClickableViewAccessibility")
    protected void init() {

        // Clicks on the popup itself fire the close action only when both a state manager and an
        // action have been set; otherwise they do nothing.
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (stateManager != null) {
                    if (uiActionClose != null) {
                        stateManager.fireAction(uiActionClose);
                    }
                }
            }
        });

        popupBubbleLayout = findViewById(R.id.popupBubbleLayout);
        popupFreeText = findViewById(R.id.popupFreeText);
        popupFreeTextLayout = findViewById(R.id.popupFreeTextLayout);
        amount = findViewById(R.id.popupAmount);
        rewardIcon = findViewById(R.id.rewardIcon);
        amountTextWrapper = findViewById(R.id.popupAmountWrapper);
        popupAppIcon = findViewById(R.id.popupAppIcon);
        foodText = findViewById(R.id.foodTextView);
        closeButton = findViewById(R.id.popupDialogButtonClose);
        progressBar = findViewById(R.id.popupDialogProgressBar);
        buttonWatchAnother = findViewById(R.id.buttonWatchAnother);

        // The button background switches to its ad-labelled drawable only when GridManager reports
        // that the label should be shown.
        if (GridManager.shouldShowAdLabel(getContext())) {
            buttonWatchAnother.setBackgroundResource(R.drawable.gray_btn_ad);
        }
        
        buttonWatchAnother.setOnTouchListener(new ButtonOnActionTouchListener() {
            @Override
            public void onRelease(View view, MotionEvent motionEvent) {
                super.onRelease(view, motionEvent);
                TalkingFriendsApplication.getMainActivity().startClip();
            }
        });

        closeButton.setOnTouchListener(new ButtonOnActionTouchListener() {
            @Override
            public void onRelease(View view, MotionEvent motionEvent) {
                super.onRelease(view, motionEvent);
                // Requires setCloseListener to have been called before the close button is
                // released.
                onCloseListener.onClose();
            }
        });
    }

    /**
     * Support method to show reward popup
     */
    public void showRewardView(boolean free, Bitmap icon) {
        showRewardView(free, icon, false);
    }

    public void showRewardView(boolean free, Bitmap icon, boolean showClose) {

        // Example traces: free=false with icon=null hides both the free-text row and the icon; any
        // non-null icon shows the icon and hides the free text even when free is true; free=true
        // with no icon shows the free text alone.
        if (!free && icon == null) {
            popupFreeTextLayout.setVisibility(GONE);
            popupAppIcon.setVisibility(GONE);

        } else if (icon != null) {
            popupFreeTextLayout.setVisibility(VISIBLE);
            popupAppIcon.setVisibility(VISIBLE);
            popupAppIcon.setImageBitmap(icon);
            popupFreeText.setVisibility(GONE);

        } else {
            popupAppIcon.setVisibility(GONE);
            popupFreeTextLayout.setVisibility(VISIBLE);
            popupFreeText.setVisibility(VISIBLE);
        }

        // The amount wrapper is hidden when no amount is set and shown otherwise.
        if (!isHasAmount()) {
            amountTextWrapper.setVisibility(GONE);
        } else {
            amountTextWrapper.setVisibility(VISIBLE);
        }

        popupBubbleLayout.setVisibility(VISIBLE);
        // With showClose, the watch-another button is INVISIBLE rather than GONE, so it keeps its
        // space while the progress bar shows; setButtonWatchAnotherVisible later swaps the two.
        if(showClose){
            closeButton.setVisibility(VISIBLE);
            buttonWatchAnother.setVisibility(INVISIBLE);
            progressBar.setVisibility(VISIBLE);
        } else {
            closeButton.setVisibility(GONE);
            buttonWatchAnother.setVisibility(GONE);
            progressBar.setVisibility(GONE);
        }
    }

    public void hideView() {
        setVisibility(GONE);
    }

    public void setCustomFont(String assetName) {
        // Loads the font from the main activity's assets, so that activity must exist; foodText
        // keeps its typeface here.
        customFont = Typeface.createFromAsset(TalkingFriendsApplication.getMainActivity().getAssets(), assetName);
        popupFreeText.setTypeface(customFont);
        amount.setTypeface(customFont);
    }

    public void setCustomTypeface(Typeface customTypeface) {
        popupFreeText.setTypeface(customTypeface);
        amount.setTypeface(customTypeface);
    }

    public void setCustomFont(String amountFontName, String textFontName) {
        Typeface amountFont = Util.getFont(amountFontName, getContext().getAssets());
        Typeface textFont = Util.getFont(textFontName, getContext().getAssets());

        // Nothing changes when the amount font is null, even if the text font was found.
        if (amountFont != null) {
            amount.setTypeface(amountFont);
            popupFreeText.setTypeface(textFont);
            foodText.setTypeface(textFont);
        }
    }

    public void setFreeText(String text) {
        popupFreeText.setText(text);
    }

    public void setRewardAmount(String amountText) {
        // A null amount hides the amount row on the next showRewardView; the text is set either
        // way.
        if (amountText == null) {
            setHasAmount(false);
        } else {
            setHasAmount(true);
        }
        amount.setText(amountText);
    }

    public void setRewardIcon(int drawable) {
        rewardIcon.setImageDrawable(TalkingFriendsApplication.getMainActivity().getResources().getDrawable(drawable));
    }

    public void setButtonWatchAnotherVisible() {
        buttonWatchAnother.setVisibility(VISIBLE);
        progressBar.setVisibility(INVISIBLE);
    }

    public UiStateManager getStateManager() {
        return stateManager;
    }

    public void setStateManager(UiStateManager stateManager) {
        this.stateManager = stateManager;
    }

    public UiAction getUiActionClose() {
        return uiActionClose;
    }

    public void setUiActionClose(UiAction uiActionClose) {
        this.uiActionClose = uiActionClose;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Each focus change is logged and stored, then any pending delayed code is retried.
        Logger.debug("==1220==", "onWindowFocusChanged = %s", hasFocus);
        this.canRunDelayedCode = hasFocus;
        scheduleDelayedExecution();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        Logger.debug("==1220==", "onAttachedToWindow = %s", hasWindowFocus());
        // Attaching takes the current window focus as the starting state, so code scheduled before
        // attach can post as soon as the view is attached and focused.
        this.canRunDelayedCode = hasWindowFocus();
        scheduleDelayedExecution();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }

    /**
     * Posts only when a delay and code are pending, the view and all its ancestors are visible,
     * and the window is focused; if any check fails, the request stays stored for the next focus
     * change or attach. Example: scheduleWhenVisible(r, 2000) while hidden keeps r; a later focus
     * gain with the view shown posts r to run 2 s later and clears both fields.
     */
    private synchronized void scheduleDelayedExecution() {
        if (delayInterval == 0) {
            return;
        }

        if (delayedCode == null) {
            return;
        }

        if (!isShown()) {
            return;
        }

        if (!canRunDelayedCode) {
            return;
        }

        postDelayed(delayedCode, delayInterval);

        // Clearing after posting stops later focus events from posting the same code again.
        delayInterval = 0;
        delayedCode = null;
    }

    /**
     * A new call replaces any request still waiting; calling setVisibility alone does not retry
     * posting.
     */
    public void scheduleWhenVisible(Runnable code, long delay) {
        delayedCode = code;
        delayInterval = delay;
        scheduleDelayedExecution();
    }

    public void setSmallerTextForUnlimited() {
        // Sizes are read as pixel dimensions, so COMPLEX_UNIT_PX applies them without further
        // scaling.
        amount.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.style_big_text_size));
        foodText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.style_big_text_size));
        popupFreeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.style_medium_text));
    }

    public void setCloseListener(SearchView.OnCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }
}
