package com.ixtenix.talkingfriends.vca;

/**
 * Carried by event -400 after every change of the gold coins balance.
 */
public class VcaBalanceChangeEvent {

	private final int newBalance;
	private final int oldBalance;

	/**
	 * New balance comes first; swapping the arguments flips the sign of the change.
	 */
	public VcaBalanceChangeEvent(int newBalance, int oldBalance) {
		this.newBalance = newBalance;
		this.oldBalance = oldBalance;
	}

	public int getNewBalance() {
		return newBalance;
	}

	public int getOldBalance() {
		return oldBalance;
	}

	@Override
	public String toString() {
		return "VcaBalanceChangeEvent [newBalance=" + newBalance + ", oldBalance=" + oldBalance + "]";
	}
}
