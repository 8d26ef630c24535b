/*
 * Set of add-on names that keeps insertion order and drops duplicates; the varargs constructor
 * also skips null, empty or blank names, and the copy constructor copies another stock.
 */
package com.ixtenix.talkingfriends.vca;

import java.util.LinkedHashSet;

import org.springframework.util.StringUtils;

public class AddOnStock extends LinkedHashSet<String> {

    public AddOnStock() {
    }

    public AddOnStock(AddOnStock other) {
        super(other);
    }

    /**
     * Arguments without text (null, empty or blank) are ignored.
     */
    public AddOnStock(String... addOns) {
        super(addOns.length);

        for (String addOnToAdd : addOns) {
            if (StringUtils.hasText(addOnToAdd)) {
                add(addOnToAdd);
            }
        }
    }

}
