/*
 * Sets the talk and listen image directory names used by the inherited speech animation according
 * to Ginger's fur state.
 */
package com.ixtenix.talkingginger.animation;

import com.ixtenix.talkingfriends.animations.DefaultSpeechAnimation;
import com.ixtenix.talkingginger.gamelogic.MainState;

public class GingerSpeechAnimation extends DefaultSpeechAnimation {
    public GingerSpeechAnimation(MainState.GingerFur fur) {
        switch (fur) {
            case NORMAL:
                this.talk = "gingerTalkD";
                this.listen = "gingerListenD";
                return;
            case WET:
                this.talk = "gingerTalkW";
                this.listen = "gingerListenW";
                return;
            case FLUFFY:
                this.talk = "gingerTalkF";
                this.listen = "gingerListenF";
                return;
            // Leaves talk and listen with whatever the superclass assigned.
            default:
                return;
        }
    }
}
