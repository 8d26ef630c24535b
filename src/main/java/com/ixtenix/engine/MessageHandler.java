package com.ixtenix.engine;

import android.os.Handler;
import android.os.Message;

import com.ixtenix.engine.animation.ActionThread;
import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.gamelogic.State;
import com.ixtenix.gamelogic.StateManager;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.util.ArrayList;
import java.util.List;

public class MessageHandler extends Handler {
    private final static String TAG = "com.ixtenix.engine.MessageHandler";

    /**
     * Callback interface for classes which want to be notified when an
     * animation is started. Register it by calling setCallback(callback).
     */
    public interface Callback {
        /**
         * Fired when an animation is started.
         * @param obj The animation which is started.
         */
        public void onAnimationStarted(Object obj);
    }

    /**
     * Message which is not an action. If a message whose object is a
     * RunnableMessage is handled, its run() method is called directly
     * instead of treating it as a task.
     */
    public interface RunnableMessage {
        public void run();
    }

    /** Pending auxiliary animation. */
    private List<AnimatingThread> pendingAuxAnims = new ArrayList<AnimatingThread>();

    /** Currently running task. */
    private ActionThread currTask;

    /** Callback reference - for more on this see Callback interface documentation. */
    private MessageHandler.Callback callback;

    /**
     * While set, tasks with idle priority or lower are refused. Once it is no
     * longer the current task, it is cleared and the incoming task goes on.
     */
    private ActionThread allowedTaskToRunAfter;

    /**
     *  Return reference to a currently running task.
     *  @return Reference to a currently running task.
     */
    public synchronized ActionThread getCurrTask() {
        return currTask;
    }

    /**
     * Handles the next task.
     */
    @Override
    public synchronized void handleMessage(Message msg) {
        // Runnable messages are run directly and are not treated as tasks.
        if (msg.obj != null && msg.obj instanceof RunnableMessage) {
            ((RunnableMessage)msg.obj).run();
            return;
        }

        // Any non-null object that is neither a RunnableMessage nor an ActionThread fails this
        // cast with ClassCastException.
        ActionThread taskThread = (ActionThread) msg.obj;
        if (taskThread == null) {
            return;
        }
        // Re-sending the running task must not restart it, since a Thread can only be started
        // once.
        if (currTask == taskThread) {
            // Already running.
            return;
        }
        if (!taskThread.shouldRun()) {
            return;
        }

        // Set before the gate checks below, so even a task that ends up dropped keeps a reference
        // to this handler.
        taskThread.taskMsgHandler = this;

        // While the gate is set, idle-or-lower tasks are always dropped; a higher task clears the
        // gate once the gated task is no longer current, and then runs as usual.
        if (allowedTaskToRunAfter != null) {
            if (taskThread.getActionPriority() <= ActionThread.PRIORITY_IDLE){
                return;
            }
            if (allowedTaskToRunAfter != currTask) {
                allowedTaskToRunAfter = null; //ignore the previous one
            }
        }

        // If there's a currently running task.
        if (currTask != null) {
            // Check its priority - if it's bigger (higher) than taskThread's -
            // we do not play taskThread! Send an onRefuse message, notify
            // taskThread and return.
            if (currTask.getActionPriority() > taskThread.getActionPriority()) {
                taskThread.onRefuse();
                // Wakes any thread waiting on the refused task's monitor, as run() does when a
                // task finishes.
                synchronized(taskThread) {
                    taskThread.notify();
                }
                return;
            } else { // Otherwise: stop the currTask and play in its stead.
                // quit() only sets a flag; the old thread may still be running when the new one
                // starts.
                currTask.quit();
                taskThread.takeOver(currTask);
            }
        }

        currTask = taskThread;
        // Pending aux animations go only to an AnimatingThread; any other task leaves them queued.
        if (currTask instanceof AnimatingThread) {
            // If we have any pending auxiliary animations, add them to the new motion.
            if (!pendingAuxAnims.isEmpty()) {
                for (AnimatingThread pAnim : pendingAuxAnims)
                    ((AnimatingThread)currTask).addAuxAnimation(pAnim);
                pendingAuxAnims.clear();
            }
        }

        taskThread.setupListener();
        taskThread.setInitialPriority();
        if (TalkingFriendsApplication.isInDebugMode()) {
            taskThread.setName(taskThread.getClass().getSimpleName());
        }

        // A task that asks not to be started is passed through remove() at once, so an animation
        // still triggers an idle request.
        if (taskThread.dontStart()) {
            this.remove(taskThread);
        } else {
            taskThread.start();
            if (callback != null) {
                callback.onAnimationStarted(msg.obj);
            }
        }

    }

    /**
     * Removes a currently running task if it's the same as param taskThread. If
     * it is an AnimatingThread, an idle animation is requested on the UI thread.
     * @param taskThread Currently running ActionThread.
     */
    public synchronized void remove(final ActionThread taskThread) {
        // Is the passed one not the current one? stop...
        if (currTask != taskThread) return;

        // Clean up if the passed one is not derived from AnimatingThread.
        if (!(taskThread instanceof AnimatingThread)) {
            currTask = null;
            pendingAuxAnims.clear();
            return;
        }

        // Start an idle task after we (AnimatingThread) are done.

        // Set the priority to minimum, so that any new task can replace it.
        currTask.setActionPriority(Integer.MIN_VALUE);

        final ActionThread lastAnimation = currTask;

        Engine.getEngine().guiHandler.post(new Runnable() {
            public void run() {
                synchronized (MessageHandler.this) {
                    // Skips the idle request if another task became current between posting and
                    // running.
                    if (lastAnimation != MessageHandler.this.currTask) {
                        // Another task started after we were posted
                        // in guiHandler msg queue.
                        return;
                    }

                    State currentState =  StateManager.getInstance().getCurrentState();
                    // Without a state no idle animation can be made, so the handler is cleared to
                    // idle.
                    if (currentState == null) {
                        MessageHandler.this.pendingAuxAnims.clear();
                        MessageHandler.this.currTask = null;
                        return;
                    }

                    if (lastAnimation.shouldRequestIdleAnimation()) {
                        Logger.debug("==2011==", "Requesting idle animation.");

                        AnimatingThread idleAnimationThread = currentState.newIdleAnimation();
                        // Goes through the message queue, so the idle animation passes the same
                        // priority and gate checks as any task.
                        playAnimation(idleAnimationThread);
                    } else {
                    	Logger.debug("==2011==", "Suppressing idle animation.");

                    }
                }
            }
        });
    }

    /**
     * Get current priority.
     * @return Returns the priority of the current task, or MIN_VALUE if it's null.
     */
    public synchronized int currentPriority() {
        if (currTask == null) return Integer.MIN_VALUE;
        return currTask.getActionPriority();
    }

    /**
     * Check whether task is currently running.
     * @param taskThread Running task.
     * @return True iff it that task is currently running.
     */
    public synchronized boolean isCurrentTask(ActionThread taskThread) {
        return taskThread == currTask;
    }

    /**
     * Queues an animation to be played.
     * @param anim Animation to be played.
     */
    protected void playAnimation(AnimatingThread anim) {
        sendMessage(obtainMessage(0, anim));
    }


    /**
     * If an animation is already playing it adds the anim as aux animation to it.
     * If no task is running, the anim is kept pending for the next animation.
     * @param anim Auxiliary animation to add.
     * @return True if the anim was added to the currently playing animation.
     */
    protected synchronized boolean addAuxAnimation(AnimatingThread anim) {
        // With nothing running, the animation waits and is attached to the next AnimatingThread
        // that starts.
        if (currTask == null) {
            pendingAuxAnims.add(anim);
            return false;
        }
        // Dropped, not kept pending, when the current task is not an animation.
        if (!(currTask instanceof AnimatingThread)) {
            return false;
        }

        ((AnimatingThread)currTask).addAuxAnimation(anim);
        return true;
    }

    /**
     * Not synchronized, unlike the other accessors of the shared task state.
     */
    public ActionThread getAllowedTaskToRunAfter() {
        return allowedTaskToRunAfter;
    }

    /**
     * Set a reference to a task (in allowedTaskToRunAfter).
     * @param allowedTaskToRunAfter Allowed ActionThread.
     */
    public void setAllowedTaskToRunAfter(ActionThread allowedTaskToRunAfter) {
        this.allowedTaskToRunAfter = allowedTaskToRunAfter;
    }

    /**
     * Set callback reference to listen for motion play events.
     * @param callback new callback
     */
    public void setCallback(MessageHandler.Callback callback) {
        this.callback = callback;
    }

}
