/*
 * Contract for listen animations: listener setup, stopping, quitting and playback.
 */
package com.ixtenix.talkingfriends.animations;

import com.ixtenix.engine.sound.Listener;

public interface ListenAnimation {

    public void setListener(Listener listener);


    public void stopListening();

    
    public void quit();

    public void playAnimation();
}
