/*
 * Immutable pair of toothpaste counts, after and before one change; a listener gets the change as
 * number minus oldNumber, e.g. 4 - 5 = -1 for one brushing.
 */
package com.ixtenix.talkingginger.toothpaste;

/**
 * Carried by event 1 after every change of the toothpaste number.
 */
public class ToothPasteNumberChangeEvent {

	private final int number;
	private final int oldNumber;

	public ToothPasteNumberChangeEvent(int number, int oldNumber) {
		this.number = number;
		this.oldNumber = oldNumber;
	}

	public int getNumber() {
		return number;
	}

	public int getOldNumber() {
		return oldNumber;
	}

	@Override
	public String toString() {
		return "ToothPasteNumberChangeEvent [number=" + number + ", oldNumber=" + oldNumber + "]";
	}
}
