/*
 * Pairs an add-on with its state before a change; the add-on is kept by reference, so getState
 * gives the current state to compare against.
 */
package com.ixtenix.talkingfriends.addon;

public class AddOnChangeEvent {

	private final AddOn addOn;
	private final AddOn.State previousState;

	public AddOnChangeEvent(AddOn addOn, AddOn.State previousState) {
		super();
		this.addOn = addOn;
		this.previousState = previousState;
	}

	public AddOn getAddOn() {
		return addOn;
	}

	public AddOn.State getPreviousState() {
		return previousState;
	}
}
