/*
 * Plays the brushing loop from gingerToothbrushD, holding playback inside a short frame window
 * chosen by left, right, up, down or middle, and parks on the window's last frame while freeze is
 * set. Changes between frozen and running are reported to ToothbrushState on the UI thread, and
 * each defrost also plays a loop sound. While running, onCycle may spawn a BubbleAuxAnimation at
 * logical point (160, 255). After a spawn, at least eleven more running cycles must pass before
 * the next one, and each chance after that succeeds half the time.
 */
package com.ixtenix.talkingginger.animation.toothbrush;

import com.ixtenix.superstars.SuperstarAnimation;
import com.ixtenix.superstars.SuperstarsSoundGenerator;
import com.ixtenix.talkingginger.gamelogic.ToothbrushState;

import java.util.Random;

public class ToothbrushAnimation extends SuperstarAnimation {

    private static final int LAST_FRAME = 20;

    /**
     * After a spawn, onCycle counts up from 0 to this value before it tries again.
     */
    private static final int BUBBLE_INTERVAL = 10;
    
    private final ToothbrushState state;

    private int jumpFrom;
    private int jumpTo;

    private BubbleAuxAnimation bubble;

    /**
     * freeze is the requested state and frozen is the current one; froze and defrost compare them
     * so each change notifies ToothbrushState once.
     */
    private boolean freeze;
    private boolean frozen;

    private int bubbleGeneratingCounter;

    private Random random;

    public ToothbrushAnimation(ToothbrushState state) {
        this.state = state;
        this.setActionPriority(90);
        this.middle();
        // middle() clears freeze, so it is set again here; the animation starts frozen on the
        // middle window, and the first defrost triggers a callback.
        freeze = true;
        frozen = true;
    }

    public void setInitialPriority() {
        super.setInitialPriority();
        this.setActionPriority(50);
    }

    public void onEntry() {
        super.onEntry();

        loadImageDir("gingerToothbrushD");

        addImages(0, LAST_FRAME);

        loopStartFrame = 0;
        loopEndFrame = Integer.MAX_VALUE;

        // Starting at the interval allows a bubble on the first running cycle.
        bubbleGeneratingCounter = BUBBLE_INTERVAL;

        random = new Random();
    }

    public synchronized void onPreCycle(int eltIndex) {
        super.onCycle(eltIndex);

        if (eltIndex == 0) {
            // Sound 105 plays each time the loop passes element 0.
            SuperstarsSoundGenerator.getInstance().playSound(105);
        }
    }

    public synchronized void onCycle(int eltIndex) {
        super.onCycle(eltIndex);

        // Bubbles spawn only while running, and frozen cycles do not advance the counter.
        if (!frozen) {
            if (bubbleGeneratingCounter >= BUBBLE_INTERVAL) {
                if (random.nextBoolean()) {
                    bubble = new BubbleAuxAnimation(160, 255);
                    addAuxAnimation(bubble);
                    bubbleGeneratingCounter = 0;
                }
            } else {
                bubbleGeneratingCounter++;
            }
        }

        // Example with left(), where jumpFrom is 11 and jumpTo is 8: frames 8, 9 and 10 play and
        // frame 11 jumps back to 8. With freeze set, reaching 11 holds there and reports the
        // freeze.
        if (freeze && eltIndex >= jumpFrom) {
            jumpToFrame(jumpFrom);
            froze();
            return;

        } else if (eltIndex >= jumpTo && eltIndex < jumpFrom) {
            defrost();
        } else {
            // Any frame below jumpTo, or at jumpFrom while not freezing, goes back to the start of
            // the window.
            jumpToFrame(jumpTo, false);
            defrost();
        }
    }

    public void onExit() {
        super.onExit();
        // Reports a freeze on exit if the animation was still running.
        froze();
    }

    private void froze() {
        if (frozen) {
            return;
        }

        frozen = true;

        postOnUi(new Runnable() {
            public void run() {
                state.onTeethBrushingFreeze();
            }
        });
    }

    private void defrost() {
        if (!frozen) {
            return;
        }

        frozen = false;

        playSound("toothbrush_loop3");

        postOnUi(new Runnable() {
            public void run() {
                state.onTeethBrushingDefrost();
            }
        });
    }

    /**
     * Each window plays frames jumpTo to jumpFrom - 1, with jumpFrom as the freeze frame. These
     * methods synchronize with onCycle so the pair changes together.
     */
    public synchronized void left() {
        freeze = false;
        jumpFrom = 11;
        jumpTo = 8;
    }

    public synchronized void right() {
        freeze = false;
        jumpFrom = 7;
        jumpTo = 4;
    }

    public synchronized void up() {
        freeze = false;
        jumpFrom = 15;
        jumpTo = 12;
    }

    public synchronized void down() {
        freeze = false;
        jumpFrom = 19;
        jumpTo = 16;
    }

    public synchronized void middle() {
        freeze = false;
        jumpFrom = 3;
        jumpTo = 0;
    }

    public synchronized void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    public boolean isFrozen() {
        return frozen;
    }

    /**
     * The most recently spawned bubble, or null before the first spawn.
     */
    public BubbleAuxAnimation getBubble() {
        return bubble;
    }

}
