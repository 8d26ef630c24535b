/*
 * Header shared by the buy and offers pages. onFinishInflate looks up the children, then init sets
 * release listeners that fire BACK, CLOSE or OPEN_OFFERS into the state manager, so init must come
 * after inflation. onActivate and onDeactivate enable or disable all three controls together, and
 * a disabled control fires nothing on release. priceLineClickable lets a page keep the balance
 * line visible but make it fire nothing.
 */
package com.ixtenix.talkingfriends.gui.view.wardrobe.offers.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.ui.event.ActivateListener;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.WardrobeAction;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

/**
 * Header of the buy and offers pages: back and close buttons and the gold coin balance line. When
 * the balance line is clickable it opens the offers.
 */
public class WardrobeHeaderView extends RelativeLayout implements ActivateListener {

	private View buttonBack;
	private View buttonClose;
	private View priceLine;
	private TextView balanceText;
	private UiStateManager stateManager;
	/**
	 * Only the price line's release handler reads this, so setting it false leaves the line
	 * visible and enabled but silent.
	 */
	private boolean priceLineClickable = true;

	public WardrobeHeaderView(Context context) {
		super(context);
	}

	public WardrobeHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WardrobeHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The ids must exist in the inflated layout; init calls methods on these fields without a
		// null check.
		buttonBack = findViewById(R.id.wardrobeHeaderButtonBack);
		buttonClose = findViewById(R.id.wardrobeHeaderButtonClose);
		priceLine = findViewById(R.id.wardrobeHeaderPriceLine);
		balanceText = (TextView) findViewById(R.id.wardrobeHeaderBalanceText);
	}

	/**
	 * The buttons fire into the given manager; the action goes to whichever page's state is
	 * current.
	 */
	public void init(UiStateManager stateManager) {
		this.stateManager = stateManager;

		buttonBack.setOnTouchListener(new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				// Runs after super.onRelease so the base listener still sees the release; a button
				// disabled by onDeactivate fires no action.
				if (!v.isEnabled()) {
					return;
				}
				WardrobeHeaderView.this.stateManager.fireAction(WardrobeAction.BACK);
			}
		});

		buttonClose.setOnTouchListener(new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				if (!v.isEnabled()) {
					return;
				}
				WardrobeHeaderView.this.stateManager.fireAction(WardrobeAction.CLOSE);
			}
		});

		priceLine.setOnTouchListener(new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				// Two ways to go silent: disabled by onDeactivate, or turned off by
				// setPriceLineClickable(false), as the offers page does.
				if (!v.isEnabled() || !priceLineClickable) {
					return;
				}
				WardrobeHeaderView.this.stateManager.fireAction(WardrobeAction.OPEN_OFFERS);
			}
		});
	}

	public void showCurrentGoldCoinsBalance(boolean show) {
		// GONE rather than INVISIBLE, so the line also gives up its space in the layout.
		priceLine.setVisibility(show ? VISIBLE : GONE);
	}

	public void setPriceLineClickable(boolean clickable) {
		priceLineClickable = clickable;
	}

	public void setCurrentGoldCoinsBalance(int balance) {
		// Passes a String, because TextView.setText(int) would read the number as a string
		// resource id.
		balanceText.setText(Integer.toString(balance));
	}

	@Override
	public void onActivate() {
		buttonBack.setEnabled(true);
		buttonClose.setEnabled(true);
		priceLine.setEnabled(true);
	}

	@Override
	public void onDeactivate() {
		buttonBack.setEnabled(false);
		buttonClose.setEnabled(false);
		priceLine.setEnabled(false);
	}
}
