/*
 * Creates a new DefaultListenAnimation on each call; every one shares the single non-null
 * SpeechAnimation given at construction.
 */
package com.ixtenix.talkingfriends.animations;

import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;

public class DefaultListenAnimationFactory implements ListenAnimationFactory {

    private final SpeechAnimation speechAnimation;

    public DefaultListenAnimationFactory(SpeechAnimation speechAnimation) {
        // Throws NullPointerException here rather than later inside the animation's constructor.
        Preconditions.checkNotNull(speechAnimation, "speechAnimation must not be null");

        this.speechAnimation = speechAnimation;
    }

    @Override
    public ListenAnimation newListenAnimation() {
        return new DefaultListenAnimation(this.speechAnimation);
    }
}
