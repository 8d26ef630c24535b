/*
 * Runs the toothbrush scene. Entering starts a ToothbrushAnimation, and actions fired through the
 * state manager freeze or unfreeze the brush, start or stop automatic brushing, or move it; other
 * actions return to the main state unless all progress is done. Brushing time is counted in
 * UserProgress only between the first defrost and the matching last freeze. A 100 ms timer polls
 * the progress and reports it to the base scene. Once enough time is counted, the spit animation
 * plays, and afterSpitOut changes to the main state.
 */
package com.ixtenix.talkingginger.gamelogic;

import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.gamelogic.State;
import com.ixtenix.talkingfriends.animations.ListenAnimationFactory;
import com.ixtenix.talkingfriends.animations.SpeechAnimation;
import com.ixtenix.talkingfriends.animations.TalkAnimationFactory;
import com.ixtenix.talkingfriends.task.TimerTask;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.animation.toothbrush.ToothbrushAnimation;
import com.ixtenix.talkingginger.animation.toothbrush.ToothbrushSpitAnimation;
import com.ixtenix.talkingginger.toothbrush.AutoToothbrushHelper;

import org.springframework.util.Assert;

public class ToothbrushState extends State {

	private final Main main;

	/**
	 * Polls brushing progress every 100 ms. It is started only by the first defrost when spitOut
	 * is set, and it is stopped by the last freeze or once brushing is enough.
	 */
	private final TimerTask teethbrushingTimer;
	private final AutoToothbrushHelper autoToothbrushHelper;
	/**
	 * Automatic brushing, started by action 102 and stopped by 101 or 103. Each run fires the
	 * helper's next move action, then uses the helper's next duration as its own delay.
	 */
	private final TimerTask autoToothbrushTimer;

	private ToothbrushAnimation toothbrushAnimation;
	/**
	 * True when brushing was still short of enough on a full entry. It gates the progress timer
	 * and the one spit animation, and it is cleared once the spit plays so the spit cannot replay.
	 */
	private boolean spitOut;

	/**
	 * Depth of nested defrost and freeze calls. Only the change from 0 to 1 starts timing and only
	 * the change from 1 to 0 stops it, so overlapping calls count the same time once.
	 */
	private int toothbrushCounter = 0;

	public ToothbrushState(final Main main) {
		this.main = main;

		autoToothbrushHelper = new AutoToothbrushHelper();

		teethbrushingTimer = new TimerTask() {

			@Override
			protected void runTask() {
				// The completion check runs before the isEntered check, so completion is still
				// reported and the timer stopped after the state has been left.
				if (main.getUserProgress().isEnoughTeethBrushing()) {
					// Toothpaste is consumed only when isFullVersion(false) returns false.
					if (!main.isFullVersion(false)) {
						main.getToothPasteManager().consumedToothPaste(-1,
								true);
					}
					main.getSceneManager().getBaseScene()
							.onTeethBrushingCompleted();
					stop();
				}

				if (!ToothbrushState.this.isEntered()) {
					return;
				}

				main.getSceneManager().getBaseScene()
						.onTeethBrushingProgressChange();
			}

		};
		teethbrushingTimer.setDelayMs(100);

		autoToothbrushTimer = new TimerTask() {

			@Override
			protected void runTask() {
				if (!ToothbrushState.this.isEntered()) {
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

		main.getSceneManager().onToothbrushStateEnter(prevState);

		// Action -2 skips setup, so no animation is built. onExit leaves toothbrushAnimation null,
		// which is why the actions below check it.
		if (enterAction != null
				&& enterAction.intValue() == -2) {
			return;
		}

		autoToothbrushHelper
				.setPosition(AutoToothbrushHelper.ToothbrushPosition.MIDDLE);

		// For example, a stored 3000 ms of the 8000 ms minimum gives progress 37, so spitOut is
		// true.
		spitOut = !main.getUserProgress().isEnoughTeethBrushing();

		toothbrushAnimation = new ToothbrushAnimation(this);
		toothbrushAnimation.playAnimation();

		// Fires 102 again now that the animation exists, so onAction starts the auto timer and
		// unfreezes the new animation.
		if (enterAction != null && enterAction.intValue() == 102) {
			main.getStateManager().fireAction(102);
		}

	}

	@Override
	public void onExit(Integer exitAction, State nextState) {
		super.onExit(exitAction, nextState);

		main.getSceneManager().onToothbrushStateExit(nextState);

		if (toothbrushAnimation != null) {
			toothbrushAnimation.quit();
			toothbrushAnimation = null;
		}

	}

	@Override
	public State onAction(int action) {
		if (!isEntered()) {
			return null;
		}
		switch (action) {
		case 101:
		case 103:
			// 101 and 103 stop auto brushing and freeze the brush. 100 below only unfreezes and
			// does not restart the auto timer.
			autoToothbrushTimer.stop();
			if (toothbrushAnimation != null) {
				toothbrushAnimation.setFreeze(true);
			}
			break;

		case 100:
			if (toothbrushAnimation != null) {
				toothbrushAnimation.setFreeze(false);
			}
			break;

		case 102:
			autoToothbrushTimer.start();
			toothbrushAnimation.setFreeze(false);
			break;

		case 104:
		case 105:
		case 106:
		case 107:
			// Actions 104 to 107 update the helper's position even when there is no animation.
			// Only the drawing is skipped.
			AutoToothbrushHelper.ToothbrushPosition pos = autoToothbrushHelper
					.changePosition(action);
			if (toothbrushAnimation != null) {
				runToothBrush(pos);
			}
			break;

		default:
			// Any other action clears the speech bubble. It leaves for the main state unless every
			// progress goal is done, in which case it stays here.
			if (toothbrushAnimation != null
					&& toothbrushAnimation.getBubble() != null) {
				toothbrushAnimation.getBubble().clearBubbleAnimations();
			}
			if (!main.getUserProgress().isProgressDone()) {
				return main.getMainState();
			}
		}

		return this;
	}

	private void runToothBrush(AutoToothbrushHelper.ToothbrushPosition pos) {
		switch (pos) {
		case LEFT:
			toothbrushAnimation.left();
			break;

		case RIGHT:
			toothbrushAnimation.right();
			break;

		case ABOVE:
			toothbrushAnimation.up();
			break;

		case BELOW:
			toothbrushAnimation.down();
			break;

		case MIDDLE:
			toothbrushAnimation.middle();
			break;
		}
	}

	public void onTeethBrushingDefrost() {
		toothbrushCounter++;
		Assert.state(toothbrushCounter >= 1);

		if (toothbrushCounter > 1) {
			return;
		}

		// Timing starts even when the state is not entered; only the polling timer is skipped
		// below.
		main.getUserProgress().startTeethBrushing();

		if (!isEntered()) {
			return;
		}

		if (spitOut) {
			teethbrushingTimer.start();
		}
	}

	public void onTeethBrushingFreeze() {
		toothbrushCounter--;
		Assert.state(toothbrushCounter >= 0);

		if (toothbrushCounter > 0) {
			return;
		}

		// The last freeze adds the elapsed interval to the saved total and stops polling before
		// the isEntered check.
		main.getUserProgress().stopTeethBrushing();
		teethbrushingTimer.stop();

		completeTeethBrushing();

		if (!isEntered()) {
			return;
		}

		// For example, 6000 ms stored plus a 2500 ms session gives 8500 ≥ 8000, so the spit plays
		// once.
		if (spitOut && main.getUserProgress().isEnoughTeethBrushing()) {
			new ToothbrushSpitAnimation(this).playAnimation();
			spitOut = false;
		}
	}

	public void afterSpitOut() {
		if (!isEntered()) {
			return;
		}
		// Changing state runs onExit, which quits the animation. The call is ignored if the state
		// was already left.
		main.getStateManager().changeState(main.getMainState());
	}

	private void completeTeethBrushing() {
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
