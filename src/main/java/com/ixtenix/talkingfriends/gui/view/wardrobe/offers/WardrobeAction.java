package com.ixtenix.talkingfriends.gui.view.wardrobe.offers;

import com.ixtenix.talkingfriends.ui.state.UiAction;

/**
 * Actions of the buy and offers pages: FORWARD enters a page, FORWARD_DIRECT enters the offers page
 * straight from outside, BUY_GC_ITEM comes with the item and OFFER_CLICK with the offer tapped.
 */
public enum WardrobeAction implements UiAction {
	/**
	 * BACK and CLOSE come from the header buttons, OPEN_OFFERS from the header's balance line.
	 */
	FORWARD, FORWARD_DIRECT, BACK, CLOSE, BUY_GC_ITEM, OPEN_OFFERS, OFFER_CLICK
}
