package com.ixtenix.engine.animation;

import android.app.Activity;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.MessageHandler;
import com.ixtenix.engine.sound.Listener;
import com.ixtenix.engine.sound.Sound;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base class for actions executed in an action queue.
 */
public abstract class ActionThread extends Thread {
    public static final String TAG = "com.ixtenix.engine.animation.ActionThread";

    /** No priority. */
    public static final int PRIORITY_NONE = Integer.MIN_VALUE;
    /** Zero priority. */
    public static final int PRIORITY_ZERO = 0;
    /** Idle animation priority. */
    public static final int PRIORITY_IDLE = 10;
    /** Lower priority. */
    public static final int PRIORITY_LOWER = 20;
    /** Low priority. */
    public static final int PRIORITY_LOW = 30;
    /** Normal low priority. */
    public static final int PRIORITY_NORMAL_LOW = 40;
    /** Normal priority. */
    public static final int PRIORITY_NORMAL = 50;
    /** Normal high priority. */
    public static final int PRIORITY_NORMAL_HIGH = 60;
    /** High priority. */
    public static final int PRIORITY_HIGH = 70;
    /** Higher priority. */
    public static final int PRIORITY_HIGHER = 80;
    /** Highest priority. */
    public static final int PRIORITY_HIGHEST = 90;
    /** Maximum priority. */
    public static final int PRIORITY_CHUCK_NORRIS = Integer.MAX_VALUE;

    public Throwable creatingSpot;

    /** The preloaded sound object currently being played. */
    public Sound currSound;

    /** The activity from which this motion event was fired. */
    public Activity invokerActivity;

    /** Listener configured for this action. */
    protected Listener listener;

    /** The time difference between sound and this event. */
    protected int soundOffset;

    /** The lock, used with condition variables. */
    protected Lock lock = new ReentrantLock();

    /** Condition for starting/stopping animations. */
    protected Condition loopWaitCond = lock.newCondition(), startedCond = lock.newCondition();

    /** Message handler which runs this task. */
    public MessageHandler taskMsgHandler;

    /** Should the listener be killed after finished? Default: true. */
    public boolean killListener = true;

    /** Task type. */
    public String type;

    /** Set by quit() to ask this action to stop. */
    public boolean quit;

    /** Action priority. Higher means more important. */
    protected int priority = PRIORITY_NORMAL;
    
    // some tasks can disable idle request on quit
    protected boolean requestIdleAnimation = true;

    /**
     * Uses the concrete subclass name so threads are identifiable.
     */
    public ActionThread() {
        setName(getClass().getSimpleName());
    }

    /**
     * Sets killListener to true.
     * @return This action.
     */
    public ActionThread killListener() {
        killListener = true;
        return this;
    }

    /**
     * Stops and releases the current sound.
     */
    public void cleanUp() {
        synchronized (this) {
            if (currSound != null) {
                currSound.stopPlaying();
                currSound = null;
            }
        }
    }

    /**
     * Takes over another ActionThread: if it is an AnimatingThread, all its
     * auxiliary animations are told not to start idle and are quit.
     * @param actionThread ActionThread
     */
    public void takeOver(ActionThread actionThread) {
        // Only AnimatingThreads have aux animations to stop; other tasks are taken over without
        // cleanup.
        if (!(actionThread instanceof AnimatingThread)) return;
        if (((AnimatingThread) actionThread).getAuxAnimations() == null) return;
        // Iterates under the list's lock so no aux animation is added while they are being quit.
        synchronized(((AnimatingThread)actionThread).getAuxAnimations()){
            for (AnimatingThread anim : ((AnimatingThread)actionThread).getAuxAnimations()) {
                // Set before quit() so a quitting aux animation does not start an idle one.
                anim.dontStartIdle = true;
                anim.quit();
            }
        }
    }

    public void setupListener() {
        // Read when the task is handled, so each task picks up the engine's current listener.
        listener = Engine.getEngine().listener;
        if (listener == null) return;
        if (!killListener) {
            listener.listen();
        }
    }

    private int nResetListener;

    /**
     * Stops the listener from listening. Only the first call has an effect,
     * and only if a listener is set and killListener is false.
     */
    protected void resetListener() {
        // The counter grows on every call, so later calls never reach dontListen().
        if(nResetListener++ > 0)
            return;
        if (listener == null) return;
        if (killListener) {
            return;
        }
        listener.dontListen();
    }

    /**
     * Runs execute() and always cleans up afterwards, even if it quits early
     * or throws.
     */
    @Override
    public final void run() {
        try {
            execute();
        } finally {
            // remove() runs first so the handler frees the slot and can request an idle animation
            // before waiters are woken.
            Engine.getEngine().msgLooper.getMsgHandler().remove(this);
            cleanUp();

            // Wakes threads waiting on this task, including those woken on refusal in
            // MessageHandler.
            synchronized (this) {
                notify();
            }

            resetListener();
        }
    }

    /**
     * Hook called just before start(); subclasses may adjust priority here.
     */
    public void setInitialPriority() {
    }

    /**
     * Set quit property to true.
     */
    public void quit() {
        // Not volatile; execute() must poll the flag, and nothing here interrupts the thread.
        quit = true;
    }

    /**
     * Encapsulates Handler.post in case a custom handler is needed at some
     * point.
     * @param runnable Runnable to post.
     * @return The result of Handler.post()
     */
    public boolean postOnUi(Runnable runnable) {
        return Engine.getEngine().guiHandler.post(runnable);
    }

    /**
     * Same as {@link #postOnUi(Runnable)} but with delay.
     * 
     * @param runnable to post.
     * @param delay Delay in ms.
     * @return The result of Handler.postDelayed()
     */
    public boolean postOnUiDelayed(Runnable runnable, long delay) {
        return Engine.getEngine().guiHandler.postDelayed(runnable, delay);
    }

    /**
     * Set a new priority for this ActionThread.
     * @param priority The new internal priority to set.
     */
    public ActionThread setActionPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * Getter for the current priority. Higher means more important.
     * @return Returns the current priority.
     */
    public int getActionPriority() {
        return priority;
    }

    /**
     * @return Offset in ms. between sounds and animations.
     */
    public int getSoundOffset() {
        return soundOffset;
    }

    public boolean shouldRequestIdleAnimation() {
        return requestIdleAnimation;
    }

    /** Do the actual work. Overwritten by derived classes. */
    protected abstract void execute();

    /**
     * Get next animation element.
     * @return Returns the next animation element, or null by default.
     */
    public AnimationElt getNextAnimationElt() {
        return null;
    }

    /**
     * Tells the MessageHandler whether it should not start this ActionThread.
     * @return True if the MessageHandler should remove this task instead of
     * starting it.
     */
    public boolean dontStart() {
        return false;
    }

    /**
     * Called when the MessageHandler refuses to run this action because a
     * task with higher priority is running.
     */
    public void onRefuse() {}

    /**
     * Checks whether this ActionThread should run or not.
     * @return True iff should run.
     */
    public boolean shouldRun() {
        return true;
    }
}
