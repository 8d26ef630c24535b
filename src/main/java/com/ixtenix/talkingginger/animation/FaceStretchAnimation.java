/*
 * Plays a left or right face stretch whose frame flow is steered from outside by three modes.
 * START holds on frame 2, BACK steps back one frame per cycle until it rests on frame 0, and STOP
 * quits once frame 0 comes round. The mode setters and onCycle synchronize on the same instance,
 * so a mode change never lands mid-cycle.
 */
package com.ixtenix.talkingginger.animation;

import com.ixtenix.engine.animation.SimpleAnimation;

public class FaceStretchAnimation extends SimpleAnimation {

    private static final int POP_START = 3;
    private final boolean left;
    private Mode mode = Mode.START;

    private enum Mode {
        START,
        BACK,
        STOP
    }

    public FaceStretchAnimation(boolean left) {
        this.left = left;
    }

    public void onEntry() {
        super.onEntry();
        loadImageDir(this.left ? "gingerFaceStretchLeftD" : "gingerFaceStretchRightD");
        addAllImages();
        // Frame 3 carries the slap sound. START never passes frame 2, so the slap plays only after
        // another mode lets frames advance.
        getAnimationElt(POP_START).setSound("slap2");
    }

    public synchronized void onCycle(int frameNo) {
        super.onCycle(frameNo);
        switch (this.mode) {
            case START:
                if (frameNo == 0) {
                    playSound("stretch_2");
                    return;
                } else if (frameNo == 2) {
                    jumpToFrame(2);
                    return;
                } else {
                    return;
                }
            case BACK:
                if (frameNo == 0) {
                    jumpToFrame(0);
                    return;
                } else if (frameNo < POP_START) {
                    jumpToFrame(frameNo - 1);
                    return;
                } else {
                    return;
                }
            case STOP:
                // Quits only when frame 0 is reached, so a stretch in progress finishes or wraps
                // first.
                if (frameNo == 0) {
                    quit();
                    return;
                }
                return;
            default:
                return;
        }
    }

    public synchronized void startMode() {
        this.mode = Mode.START;
    }

    public synchronized void backMode() {
        this.mode = Mode.BACK;
    }

    public synchronized void stopMode() {
        this.mode = Mode.STOP;
    }

    public boolean isLeft() {
        return this.left;
    }
}
