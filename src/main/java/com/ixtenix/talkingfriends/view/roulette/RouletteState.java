/*
 * Reacts to roulette actions through a RouletteViewHelper that must be set first: passes a stopped
 * spin to an optional listener, shows a win or lose popup that fires CLOSE later, and closes via
 * the helper on BACK or CLOSE.
 */
package com.ixtenix.talkingfriends.view.roulette;

import android.view.View;

import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiState;
import com.ixtenix.talkingfriends.view.roulette.slice.RouletteSlice;
import com.ixtenix.talkingfriends.view.roulette.slice.RouletteSliceEmpty;

public class RouletteState extends UiState {

	/**
	 * Milliseconds before the popup fires CLOSE, so 5000 is five seconds.
	 */
	private static final int POPUP_AUTO_CLOSE_TIMEOUT = 5000;

	private RouletteViewHelper rouletteViewHelper;

	@Override
	public void onAction(UiAction action, Object params, UiState sender) {
		// Any action not a RouletteAction throws ClassCastException here before reaching default.
		switch ((RouletteAction) action) {

			case START:
				break;
				
			case ROULETTE_STOPPED:
				RouletteSlice prize = (RouletteSlice) params;
				// Without a listener the stopped prize goes nowhere.
				if (rouletteViewHelper.getOnSpinStopped() != null) {
					rouletteViewHelper.getOnSpinStopped().onSpinStopped(prize);
				}
				break;
				
			case SHOW_POPUP:
			
				prize = (RouletteSlice) params;
				if (prize instanceof RouletteSliceEmpty) {
					rouletteViewHelper.getRouletteView().showPopupLose();
				} else {
					rouletteViewHelper.getRouletteView().showPopupWin(prize);
				}
			
				// auto-close the popup unless the state or view changed meanwhile
				final View rouletteView = rouletteViewHelper.getRouletteView();
				rouletteViewHelper.getRouletteView().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if(isEntered() && (rouletteView == rouletteViewHelper.getRouletteView())) {
							rouletteViewHelper.getStateManager().fireAction(RouletteAction.CLOSE);
						}
					}
				}, POPUP_AUTO_CLOSE_TIMEOUT);
				break;
				
			case BACK:
			case CLOSE:
				rouletteViewHelper.close();
				break;

			default:
				throwOnUnknownAction(action, sender);
				break;
		}

	}

	public RouletteViewHelper getRouletteViewHelper() {
		return rouletteViewHelper;
	}

	public void setRouletteViewHelper(RouletteViewHelper rouletteViewHelper) {
		this.rouletteViewHelper = rouletteViewHelper;
	}

	
	
}
