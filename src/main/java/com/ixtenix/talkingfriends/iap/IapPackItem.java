package com.ixtenix.talkingfriends.iap;

/**
 * One item of an IAP pack, e.g. 100 "coins"; amountText, when set, is what the shop shows in
 * place of the number.
 */
public class IapPackItem {

    /**
     * name has no getter; it only shows up in toString.
     */
    private final String name;
    private final int amount;
    private final String amountText;

    public IapPackItem(String name, int amount, String amountText) {
        this.name = name;
        this.amount = amount;
        this.amountText = amountText;
    }

    public int getAmount() {
        return amount;
    }

    /**
     * When this is not set, the shop shows getAmount instead.
     */
    public String getAmountText() {
        return amountText;
    }

    @Override
    public String toString() {
        return "IapPackItem [name=" + name + ", amount=" + amount + ", amountText=" + amountText + "]";
    }
}
