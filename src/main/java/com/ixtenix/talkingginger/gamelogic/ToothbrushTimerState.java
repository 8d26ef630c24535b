/*
 * Runs a timed, automatic brushing session. A full entry builds the animation, resets and starts a
 * ToothbrushProgressTimer tied to the on-screen progress bar, and starts a timer that fires move
 * actions. Action 300 ends the session: it marks it completed, tears down both timers, hides the
 * bar and plays the spit animation. afterSpitOut then chains to the finish animation, whose end
 * fires 301, and 301 returns to the main state. Leaving always tears down both timers and requests
 * an interstitial. Actions not listed in onAction throw.
 */
package com.ixtenix.talkingginger.gamelogic;

import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.gamelogic.State;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.animations.ListenAnimationFactory;
import com.ixtenix.talkingfriends.animations.SpeechAnimation;
import com.ixtenix.talkingfriends.animations.TalkAnimationFactory;
import com.ixtenix.talkingfriends.task.TimerTask;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.animation.toothbrush.ToothbrushTimerAnimation;
import com.ixtenix.talkingginger.animation.toothbrush.ToothbrushTimerFinishAnimation;
import com.ixtenix.talkingginger.animation.toothbrush.ToothbrushTimerSpitAnimation;
import com.ixtenix.talkingginger.toothbrush.AutoToothbrushHelper;
import com.ixtenix.talkingginger.toothbrush.ToothbrushProgressTimer;
import com.ixtenix.talkingginger.toothbrush.ToothbrushTimerProgressBar;

public class ToothbrushTimerState extends State {

	private final Main main;

	private final AutoToothbrushHelper autoToothbrushHelper;

	private ToothbrushTimerAnimation toothbrushTimerAnimation;

	/**
	 * Set by action 300 and reset on each full entry. Action 301 reads it.
	 */
	private boolean completed = false;

	/**
	 * Built once per state instance, re-initialised on every full entry, and destroyed both by
	 * action 300 and on exit.
	 */
	private final ToothbrushProgressTimer progressTimer;

	/**
	 * Each run fires the helper's next move action back through the state manager, where cases 104
	 * to 107 handle it, then takes the helper's next duration as its own delay.
	 */
	private final TimerTask animationTimer;

	public ToothbrushTimerState(final Main main) {
		this.main = main;
		ToothbrushTimerProgressBar timerBar = (ToothbrushTimerProgressBar) main
				.findViewById(R.id.toothbrush_timer_progress_bar);
		progressTimer = new ToothbrushProgressTimer(main,
				main.getStateManager(), timerBar);
		autoToothbrushHelper = new AutoToothbrushHelper();
		animationTimer = new TimerTask() {

			@Override
			protected void runTask() {
				if (!ToothbrushTimerState.this.isEntered()) {
					return;
				}

				if (isCompleted()) {
					return;
				}

				int moveAction = autoToothbrushHelper
						.createNextToothbrushMoveAction();
				main.getStateManager().fireAction(moveAction);

				setDelayMs(autoToothbrushHelper
						.createNextAutoToothbrushDurationMs());
			}

		};
	}

	@Override
	public void onEnter(Integer enterAction, State prevState) {
		super.onEnter(enterAction, prevState);
		main.getSceneManager().onToothbrushTimerStateEnter(prevState);
		// The banner height is passed on before the -2 check, so the layout also adjusts on a
		// re-entry that skips setup.
		main.getSceneManager()
				.getToothbrushTimerScene()
				.onBannerHeightChange(
						main.mO7adsManager.getBannerHeightInPx(main));

		// Re-entry with -2 skips the animation, the timers and the progress bar.
		if (enterAction != null
				&& enterAction.intValue() == -2) {
			return;
		}

		completed = false;

		toothbrushTimerAnimation = new ToothbrushTimerAnimation(main);
		toothbrushTimerAnimation.playAnimation();

		// init runs before start on every full entry, after the previous exit has destroyed the
		// timer.
		progressTimer.init();
		progressTimer.start();
		animationTimer.start();

		main.getSceneManager().getToothbrushTimerScene()
				.setProgressBarVisible(true);
	}

	@Override
	public void onExit(Integer exitAction, State nextState) {
		super.onExit(exitAction, nextState);
		main.getSceneManager().onToothbrushTimerStateExit(nextState);

		if (toothbrushTimerAnimation != null) {
			toothbrushTimerAnimation.quit();
			toothbrushTimerAnimation = null;
		}

		// These run on every exit, even when action 300 has already destroyed and stopped them.
		progressTimer.destroy();
		animationTimer.stop();

		TalkingFriendsApplication.getMainActivity().showInterstitial("GingerToothbrush", "Home");
	}

	@Override
	public State onAction(int action) {

		// Every action that can reach this state must be listed. Any other action throws
		// IllegalStateException.
		switch (action) {

		// These actions are ignored while the timer runs
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 100:
		case 101:
		case 102:
		case 103:
			break;

		case 104:
		case 105:
		case 106:
		case 107:
			AutoToothbrushHelper.ToothbrushPosition pos = autoToothbrushHelper
					.changePosition(action);
			runAutoToothbrush(pos);
			break;

		// Ends the session but stays in this state until the finish animation fires 301.
		case 300:
			stopAutoToothbrush();
			break;

		// Leaves for the main state whether or not the session completed.
		case 301:
			if (!completed) {
				progressTimer.getTimeSpentBrushingS();
			}
			return main.getMainState();

		case -2:
			return main.getMainState();

		default:
			throw new IllegalStateException("Unkown action " + action);
		}

		return this;
	}

	private void stopAutoToothbrush() {

		completed = true;
		progressTimer.destroy();
		animationTimer.stop();

		main.getSceneManager().getToothbrushTimerScene()
				.setProgressBarVisible(false);

		new ToothbrushTimerSpitAnimation(this).playAnimation();
	}

	public void afterSpitOut() {
		if (!isEntered()) {
			return;
		}

		new ToothbrushTimerFinishAnimation(this).playAnimation();
	}

	public void onTimerFinishAnimationFinish() {
		if (!isEntered()) {
			return;
		}
		// Fired through the state manager so that onAction case 301 makes the transition. It is
		// skipped if the state was already left.
		main.getStateManager().fireAction(301);
	}

	private void runAutoToothbrush(AutoToothbrushHelper.ToothbrushPosition pos) {
		switch (pos) {
		case LEFT:
			toothbrushTimerAnimation.left();
			break;

		case RIGHT:
			toothbrushTimerAnimation.right();
			break;

		case ABOVE:
			toothbrushTimerAnimation.up();
			break;

		case BELOW:
			toothbrushTimerAnimation.down();
			break;

		case MIDDLE:
			toothbrushTimerAnimation.middle();
			break;
		}
	}

	@Override
	public boolean shouldListen() {
		return false;
	}

	@Override
	public ListenAnimationFactory getListenAnimationFactory() {
		return null;
	}

	@Override
	public SpeechAnimation getSpeechAnimation() {
		return null;
	}

	@Override
	public TalkAnimationFactory getTalkAnimationFactory() {
		return null;
	}

	@Override
	public AnimatingThread newIdleAnimation() {
		return null;
	}

}
