/*
 * Wraps an AgeGateView inflated from a layout in an O7Dialog. On the first show, it builds a fresh
 * UiStateManager and AgeGateState, hands the manager to the view and fires START. show runs init
 * only while the view reports itself uninitialised, and the view sets that flag at the end of its
 * own init, so later shows skip setup. The dialog also stores result and sharing-button listeners
 * for callers; this code only keeps and returns them.
 */
package com.ixtenix.talkingfriends.gui.view.agegate;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.ixtenix.funnetworks.ui.dialog.O7Dialog;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

/**
 * Dialog wrapping an AgeGateView; the state machine is only built on first show.
 */
public class AgeGateDialog extends O7Dialog{
	private AgeGateView ageGateView;
	
	private OnResultListener onResultListener;
	private OnSharingButtonPressedListener onSharingButtonPressedListener;
	
	private UiStateManager uiStateManager;
	private AgeGateState state;
	
	public static interface OnResultListener {
		void onResultListener(com.ixtenix.funnetworks.agegate.AgeGateState result, AgeGateDialog dialog);
	}
	
	public static interface OnSharingButtonPressedListener {
		void onSharingButtonPressedListener(AgeGateAction buttonPressed, AgeGateDialog dialog);
	}
    
	/**
	 * The layout's root must be an AgeGateView, or the cast throws ClassCastException; the field
	 * is then read back through the dialog interface, whose getDialogView returns that same view.
	 */
	public AgeGateDialog(Context context) {
		super((AgeGateView) View.inflate(context, R.layout.sharing_age_screening, null));
		ageGateView = (AgeGateView) getDialogInterface().getDialogView();
		setCanceledOnTouchOutside(true);
  	}
	
	/**
	 * The filter colour is set after inflation, so the view's onFinishInflate has already dimmed
	 * the OK text using the default colour 0; only later picker changes read this value.
	 */
	public AgeGateDialog(Context context, int filterColour) {
		super((AgeGateView) View.inflate(context, R.layout.sharing_age_screening, null));
		ageGateView = (AgeGateView) getDialogInterface().getDialogView();
		ageGateView.setFilterColour(filterColour);
		setCanceledOnTouchOutside(true);
  	}
	
	@Override
	public void show() {
		// init only runs while the view is uninitialised.
		if (!ageGateView.isInitialised()) {
			init();
		}
		super.show();
	}
	
	public void init() {
	    Log.d("AgeGateDialog","是否应该展示年龄选择" + MainProxy.ishadFocus);
		// The state machine is created before the dialog is shown, so the view has its
		// UiStateManager, button touch listeners and picker values from the start.
		uiStateManager = new UiStateManager();
		state = new AgeGateState(this);
		state.setContext(getContext());
		ageGateView.init(uiStateManager);
		// START is fired last, after view.init has filled the picker and attached the button
		// listeners that fire into this same manager.
		uiStateManager.fireAction(state, AgeGateAction.START);


	}

	

	
	public AgeGateView getAgeGateView() {
		return ageGateView;
	}

	public OnResultListener getOnResultListener() {
		return onResultListener;
	}
	
	public void setOnResultListener(OnResultListener onResultListener) {
		this.onResultListener = onResultListener;
	}

	public OnSharingButtonPressedListener getOnSharingButtonPressedListener() {
		return onSharingButtonPressedListener;
	}

	public void setOnSharingButtonPressedListener(
			OnSharingButtonPressedListener onSharingButtonPressedListener) {
		this.onSharingButtonPressedListener = onSharingButtonPressedListener;
	}
}
