/*
 * Supplies fixed feature flags and service objects to the base settings: push, the isChina flag
 * and offers all return true, purchases go through PurchaseManagerImpl, and the game center is a
 * dummy implementation.
 */
package com.ixtenix.talkingginger.settings;

import com.ixtenix.funnetworks.game.DummyGameCenterImpl;
import com.ixtenix.funnetworks.game.GameCenter;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.impl.PurchaseManagerImpl;
import com.ixtenix.talkingfriends.settings.BaseSettings;

public class AppSettings extends BaseSettings {
	
	/**
	 * Filled only by getPurchaseManagerImpl and null until that method runs.
	 */
	public static PurchaseManagerImpl purchasemanagerimpl;
	
	@Override
	public boolean allowPush() {
		return true;
	}
	
	@Override
	public boolean isChina() {
		return true;
	}
	
	@Override
	public boolean useOffers() {
		return true;
	}
	
	@Override
	public PurchaseManager getPurchaseManager(MainProxy main) {
		// Each call builds a new instance, separate from the one kept in the static field.
		return new PurchaseManagerImpl(main, main.getEventBus(), main.getEventTracker().getBQTracker());
	}

	@Override
	public GameCenter getGameCenter(MainProxy main) {
		return new DummyGameCenterImpl();
	}
	
	/**
	 * Returns nothing; each call builds a fresh PurchaseManagerImpl and overwrites the static
	 * field with it.
	 */
	public void getPurchaseManagerImpl(MainProxy main){
		purchasemanagerimpl = new PurchaseManagerImpl(main, main.getEventBus(), main.getEventTracker().getBQTracker());
	}
}
