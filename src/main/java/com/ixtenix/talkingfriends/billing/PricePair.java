/*
 * Immutable price value that Jackson builds through the annotated constructor from the JSON keys
 * "amount" and "currency"; equals and hashCode let it take part in PurchaseInfo's value equality.
 */
package com.ixtenix.talkingfriends.billing;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A price as amount and currency, e.g. 6.0 "rmb".
 */
public class PricePair {

    private final float amount;
    private final String currency;

    @JsonCreator
    public PricePair(@JsonProperty("amount") float amount, @JsonProperty("currency") String currency) {
        this.amount = amount;
        this.currency = currency;
    }

    public float getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PricePair)) {
            return false;
        }
        PricePair other = (PricePair) o;
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, and a null
        // currency matches only a null currency.
        return Float.compare(amount, other.amount) == 0
                && (currency == null ? other.currency == null : currency.equals(other.currency));
    }

    @Override
    public int hashCode() {
        // Built from floatToIntBits so it agrees with Float.compare in equals; an amount of 0.0
        // with a null currency hashes to 0.
        return 31 * Float.floatToIntBits(amount) + (currency != null ? currency.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "PricePair [amount=" + amount + ", currency=" + currency + "]";
    }
}
