/*
 * Handles the offers page of the toothpaste panel as a UI state. It is entered from the buy state,
 * then refreshes the coin balance and flips to the offers page. Back, close and some offer clicks
 * send control back to the buy state, either to return to the buy page or to close the panel,
 * depending on closeOnBack. While entered, it keeps the displayed balance in step with change
 * events.
 */
package com.ixtenix.talkingginger.toothpaste.buy;

import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.WardrobeAction;
import com.ixtenix.talkingfriends.offers.OfferProvider;
import com.ixtenix.talkingfriends.offers.Offers;
import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiState;
import com.ixtenix.talkingginger.toothpaste.ToothPasteNumberChangeEvent;

import org.springframework.util.Assert;

public class ToothPasteOffersState extends UiState implements EventListener {

	/**
	 * Set by the helper's constructor; every action and event path goes through it.
	 */
	private ToothPasteBuyViewHelper viewHelper;
	/**
	 * true makes leaving this page close the whole panel; false returns to the buy page.
	 */
	private boolean closeOnBack = false;

	@Override
	public void onAction(UiAction action, Object parameter, UiState caller) {
		switch ((WardrobeAction) action) {
		// Entry from the buy state. The direct variant makes a later back close the panel. Both
		// entry variants fall through to the balance refresh and flip below.
		case FORWARD_DIRECT:
			Assert.state(caller == viewHelper.getBuyState(),
					"Invalid caller state " + caller);
			closeOnBack = true;
			break;
		case FORWARD:
			Assert.state(caller == viewHelper.getBuyState(),
					"Invalid caller state " + caller);
			closeOnBack = false;
			break;

		case BACK:
		case CLOSE:
			// Only valid when this state fires on itself. Control goes to the buy state, and the
			// early return skips the refresh below.
			Assert.state(caller == this, "Invalid caller state " + caller);
			if (closeOnBack) {
				viewHelper.getStateManager().fireAction(
						viewHelper.getBuyState(), WardrobeAction.CLOSE);
			} else
				viewHelper.getStateManager().fireAction(
						viewHelper.getBuyState(), WardrobeAction.BACK);
			return;

		case OFFER_CLICK:
			// Errors from starting an offer are printed and swallowed, so the check that may leave
			// the page still runs.
			Offers.setCurrActionIsGC();
			try {
				Offers.provider.startOffer((OfferProvider.Offer) parameter);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (Offers.provider.shouldCloseOffers()) {
				if (closeOnBack) {
					viewHelper.getStateManager().fireAction(
							viewHelper.getBuyState(), WardrobeAction.CLOSE);
				} else
					viewHelper.getStateManager().fireAction(
							viewHelper.getBuyState(), WardrobeAction.BACK);
			}
			return;
		default:
			throwOnUnknownAction(action, caller);
		}

		// Reached after FORWARD_DIRECT or FORWARD, because the other handled cases return first.
		int balance = viewHelper.getToothPasteManager().getNumber();
		viewHelper.getOffersView().updateGoldCoinBalance(balance);
		viewHelper.showOffersView();
	}

	@Override
	public void onEvent(int id, Object data) {
		// Events are ignored while this state is not entered.
		if (!isEntered()) {
			return;
		}
		switch (id) {
		case 1:
			// Id 1 carries a ToothPasteNumberChangeEvent, and its count replaces the balance shown
			// on the offers page.
			ToothPasteNumberChangeEvent toothPasteData = (ToothPasteNumberChangeEvent) data;
			viewHelper.getOffersView()
					.updateGoldCoinBalance(toothPasteData.getNumber());
			break;
		}
	}

	public ToothPasteBuyViewHelper getViewHelper() {
		return viewHelper;
	}

	public void setViewHelper(ToothPasteBuyViewHelper viewHelper) {
		this.viewHelper = viewHelper;
	}

	public boolean isCloseOnBack() {
		return closeOnBack;
	}
	
	public void setCloseOnBack(boolean closeOnBack) {
		this.closeOnBack = closeOnBack;
	}

}
