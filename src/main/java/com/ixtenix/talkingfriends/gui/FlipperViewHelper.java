/*
 * Base helper around a ViewFlipper, which subclasses must assign, that switches screens with
 * horizontal push animations chosen by direction. flipToView compares the requested child with the
 * displayed one. A higher index slides right-to-left, a lower one left-to-right, and the same
 * index does nothing. When animationOutListener is set, it is attached to each newly loaded out
 * animation so callers can follow each transition.
 */
package com.ixtenix.talkingfriends.gui;

import android.app.Activity;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.talkingfriends.R;

public abstract class FlipperViewHelper extends AbstractSoftViewHelper {

	protected Activity main;
	
	protected ViewFlipper viewFlipper;
	
	private boolean blockAnimationChangeIfAnimating = false;
	
	private Animation.AnimationListener animationOutListener;

	public FlipperViewHelper(Activity main) {
		this.main = main;
	}

	public boolean setAnimationSlideRightToLeft() {
		// Animations are replaced unless blocking is on and an in animation is still running; the
		// boolean tells the caller whether the swap happened.
		if (!blockAnimationChangeIfAnimating || !isTransitionAnimating()) {
			viewFlipper.setOutAnimation(main, R.anim.push_left_out);
			viewFlipper.setInAnimation(main, R.anim.push_left_in);
			// The listener goes on the out animation just loaded, because setOutAnimation replaces
			// the previous Animation object.
			if (animationOutListener != null) {
				viewFlipper.getOutAnimation().setAnimationListener(
						animationOutListener);
			}
			return true;
		} else{
			return false;
		}
	}
	
	public boolean setAnimationSlideLeftToRight() {
		if (!blockAnimationChangeIfAnimating || !isTransitionAnimating()) {
		viewFlipper.setOutAnimation(main, R.anim.push_right_out);
		viewFlipper.setInAnimation(main, R.anim.push_right_in);
		if (animationOutListener != null) {
			viewFlipper.getOutAnimation().setAnimationListener(
					animationOutListener);
		}
		return true;
		} else {
			return false;
		}
	}
	
	public boolean isTransitionAnimating(){
		if(viewFlipper.getInAnimation() != null){
			// Only the in animation is checked; a transition counts as running from its start
			// until its end.
			if(viewFlipper.getInAnimation().hasStarted() && !viewFlipper.getInAnimation().hasEnded()){
				return true;
			}
		}
		return false;
	}
	
	public void flipToView (int requestedChild) {
		if(viewFlipper.getDisplayedChild() < requestedChild){
			// The setter's result is ignored, so if the swap is refused the flip still runs with
			// the previous animations.
			setAnimationSlideRightToLeft();
		} else if (viewFlipper.getDisplayedChild() > requestedChild){
			setAnimationSlideLeftToRight();
		} else {
			return;
		}
		
		viewFlipper.setDisplayedChild(requestedChild);
	}
	
	/**
	 * Uses the given animations as they are, without attaching animationOutListener and without
	 * skipping when the child is already shown.
	 */
	public void flipToView (int requestedChild, Animation inAnimation, Animation outAnimation){
		viewFlipper.setInAnimation(inAnimation);
		viewFlipper.setOutAnimation(outAnimation);
		viewFlipper.setDisplayedChild(requestedChild);
	}

	public ViewFlipper getViewFlipper() {
		return viewFlipper;
	}

	public Activity getMain() {
		return main;
	}


	/**
	 * @return the animationOutListener
	 */
	public Animation.AnimationListener getAnimationOutListener() {
		return animationOutListener;
	}

	/**
	 * @param animationOutListener
	 *            the animationOutListener to set
	 */
	public void setAnimationOutListener(
			Animation.AnimationListener animationOutListener) {
		this.animationOutListener = animationOutListener;
	}

}
