package com.ixtenix.talkingfriends.animations;

/**
 * Aux animation variant that attaches no add-ons; setupAddOns is left empty.
 */
public abstract class AddOnLessAuxAnimation extends AuxAnimation {

    @Override
    protected void setupAddOns() {
        // nothing to do here
    }

}
