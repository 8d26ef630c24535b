package com.ixtenix.engine.touchzone;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.ui.event.DefaultOnActionTouchListener;
import com.ixtenix.gamelogic.StateManager;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.util.Bounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Manager to which touch zones can be added to process touch events. Touch
 * events are processed upon corresponding gestures.
 */
public class TouchZoneManager {

	private final StateManager stateManager;
	private final ViewGroup viewGroup;
	private final ArrayList<TouchZone> touchZones = new ArrayList<TouchZone>();
	private DefaultTouchZoneListener tzListener;
	private final LinkedList<View> buttonViews = new LinkedList<View>();
	private int debugBackgroundColor = 0x80FFFFFF;

	/**
	 * Both arguments are required; a null state manager or view group fails here rather than on
	 * the first touch. The view group's touch listener is replaced by one that reads this
	 * manager's live zone list.
	 */
	public TouchZoneManager(StateManager stateManager, ViewGroup viewGroup) {
		Preconditions.checkNotNull(stateManager);
		Preconditions.checkNotNull(viewGroup);
		this.stateManager = stateManager;
		this.viewGroup = viewGroup;

		// The listener holds the same list instance, so zones added or removed later are seen
		// without re-registering.
		this.tzListener = new DefaultTouchZoneListener(touchZones);
		viewGroup.setOnTouchListener(tzListener);
	}

	public void setUseMultiTouchButtons(boolean useMultiTouchButtons) {
		tzListener.setUseMultiTouchButtons(useMultiTouchButtons);
	}

	/**
	 * Adds touch zone defined by bounds, to manager.
	 * 
	 * @param tz
	 * @param bounds
	 */
	public void addTouchZone(TouchZone tz, Bounds bounds) {
		// The zone is attached to the view group before its bounds are set, so setGeom runs on a
		// view that already has a parent.
		viewGroup.addView(tz);
		touchZones.add(tz);
		tz.setGeom(bounds);
	}

	/**
	 * Removes touch zone from manager.
	 * 
	 * @param tz
	 */
	public void removeTouchZone(TouchZone tz) {
		viewGroup.removeView(tz);
		touchZones.remove(tz);
	}

	/**
	 * Removes all touch zones from manager.
	 */
	public void removeAllTouchZones() {
		// iterate over a copy, removeTouchZone modifies the list
		Iterator<TouchZone> it = new ArrayList<TouchZone>(touchZones).iterator();
		while (it.hasNext()) {
			TouchZone tz = it.next();
			this.removeTouchZone(tz);
		}
	}

	/**
	 * Adds "Click" gesture on Tough Zone. This touch zone also have associated
	 * action on trigger.
	 * 
	 * @param tz
	 * @param action
	 */
	public void addClickZone(TouchZone tz, final int action) {
		// -4 means no action: release fires nothing for zones added this way.
		addClickZone(tz, action, -4);
	}

	/**
	 * Adds "Click" gesture on Tough Zone. This touch zone also have associated
	 * action on trigger.
	 * 
	 * @param tz
	 * @param action
	 * @param releaseAction
	 */
	public void addClickZone(TouchZone tz, final int action,
			final int releaseAction) {
		ClickGesture cg = new ClickGesture(tz);
		cg.setListener(new ClickGestureListener() {

			@Override
			public void click() {
				stateManager.fireAction(action);
			}

			@Override
			public void release() {
				// Release only fires an action when one was given; -4 leaves release silent.
				if (releaseAction != -4) {
					stateManager.fireAction(releaseAction);
				}
			}

		});
		tz.newGesture(cg);
	}

	/**
	 * Adds "Slide" gesture on Tough Zone. This touch zone also have associated
	 * actions on trigger.
	 * 
	 * @param tz
	 * @param leftAction
	 * @param rightAction
	 */
	public void addHorizontalOnlySlideZone(TouchZone tz, final int leftAction,
			final int rightAction) {
		// No vertical array is passed, so only an X listener is installed and vertical slides fire
		// nothing.
		addHorizontalAndVerticalSlideZone(tz, new int[] { leftAction,
				rightAction }, null);
	}

	/**
	 * @see #addHorizontalOnlySlideZone(TouchZone, int, int)
	 * @param tz
	 * @param leftAction
	 * @param rightAction
	 * @param resetTouch
	 */
    public void addHorizontalOnlySlideZone(TouchZone tz, final int leftAction,
                                           final int rightAction, boolean resetTouch) {
        addHorizontalAndVerticalSlideZone(tz, new int[]{leftAction,
                rightAction}, null, resetTouch);
    }

	/**
	 * Adds "Slide" gesture on Tough Zone. This touch zone also have associated
	 * actions on trigger.
	 * 
	 * @param tz
	 * @param downAction
	 * @param upAction
	 */
	public void addVerticalOnlySlideZone(TouchZone tz, final int downAction,
			final int upAction) {
		// No horizontal array is passed, so only a Y listener is installed.
		addHorizontalAndVerticalSlideZone(tz, null, new int[] { downAction,
				upAction });
	}

	/**
	 * @see #addVerticalOnlySlideZone(TouchZone, int, int)
	 * @param tz
	 * @param downAction
	 * @param upAction
	 * @param resetTouch
	 */
	public void addVerticalOnlySlideZone(TouchZone tz, final int downAction,
			final int upAction, boolean resetTouch) {
		addHorizontalAndVerticalSlideZone(tz, null, new int[] { downAction,
				upAction }, resetTouch);
	}

	/**
	 * Adds "Slide" gesture on Tough Zone. This touch zone also have same
	 * associated actions on trigger.
	 * 
	 * @param tz
	 *            touch zone to listen to
	 * @param action
	 *            action
	 */
	public void addHorizontalAndVerticalSlideZone(TouchZone tz, final int action) {
		addHorizontalAndVerticalSlideZone(tz, new int[] { action, action },
				new int[] { action, action });
	}

	/**
	 * Adds "Slide" gesture on Tough Zone. This touch zone also have same
	 * associated actions on trigger.
	 * 
	 * @see #addHorizontalAndVerticalSlideZone(TouchZone, int)
	 * @param tz
	 *            touch zone to listen to
	 * @param action
	 *            action
	 */
	public void addHorizontalAndVerticalSlideZone(TouchZone tz,
			final int action, boolean resetTouch) {
		addHorizontalAndVerticalSlideZone(tz, new int[] { action, action },
				new int[] { action, action }, resetTouch);
	}

	/**
	 * Adds "Slide" gesture on Tough Zone. This touch zone also have actions on
	 * trigger.
	 * 
	 * @param tz
	 *            touch zone to listen to
	 * @param leftAction
	 *            action for swipe left
	 * @param rightAction
	 *            action for swipe right
	 * @param upAction
	 *            action for swipe up
	 * @param downAction
	 *            action for swipe down
	 */
	public void addHorizontalAndVerticalSlideZone(TouchZone tz,
			final int leftAction, final int rightAction, final int upAction,
			final int downAction) {
		addHorizontalAndVerticalSlideZone(tz, new int[] { leftAction,
				rightAction }, new int[] { downAction, upAction });
	}

	/**
	 * Adds "Slide" gesture on Tough Zone. This touch zone also have actions on
	 * trigger.
	 * 
	 * @see #addHorizontalAndVerticalSlideZone(TouchZone, int, int, int, int)
	 * @param tz
	 *            touch zone to listen to
	 * @param leftAction
	 *            action for swipe left
	 * @param rightAction
	 *            action for swipe right
	 * @param upAction
	 *            action for swipe up
	 * @param downAction
	 *            action for swipe down
	 */
	public void addHorizontalAndVerticalSlideZone(TouchZone tz,
			final int leftAction, final int rightAction, final int upAction,
			final int downAction, boolean resetTouch) {
		addHorizontalAndVerticalSlideZone(tz, new int[] { leftAction,
				rightAction }, new int[] { downAction, upAction }, resetTouch);
	}

	/**
	 * Adds "Slide" gesture on Tough Zone. This touch zone also have associated
	 * actions on trigger.
	 * 
	 * @param tz
	 *            touch zone to listen to
	 * @param horizontalAction
	 *            action for swipe right and left
	 * @param verticalAction
	 *            action for swipe up and down
	 */
	public void addHorizontalAndVerticalSlideZone(TouchZone tz,
			final int[] horizontalAction, final int[] verticalAction) {
		// Without the flag, resetTouch defaults to true.
		addHorizontalAndVerticalSlideZone(tz, horizontalAction, verticalAction,
				true);
	}

	/**
	 * Adds "Slide" gesture on Tough Zone. This touch zone also have associated
	 * actions on trigger.
	 * 
	 * @see #addHorizontalAndVerticalSlideZone(TouchZone, int[], int[])
	 * @param tz
	 *            touch zone to listen to
	 * @param horizontalAction
	 *            action for swipe right and left
	 * @param verticalAction
	 *            action for swipe up and down
	 */
	public void addHorizontalAndVerticalSlideZone(TouchZone tz,
			final int[] horizontalAction, final int[] verticalAction,
			boolean resetTouch) {
		SlideGesture slideGesture = new SlideGesture(tz, resetTouch);
		// An axis gets a listener only when its array has at least two entries; null or shorter
		// arrays leave that axis without one. A third entry, if present, fires on a zero diff.
		if (horizontalAction != null && horizontalAction.length >= 2) {
			slideGesture.setListenerX(new SlideGestureListener() {

				@Override
				public void slide(int diff) {
					// Horizontal: negative diff fires index 0, positive fires index 1. With {left,
					// right}, a diff of -5 fires left.
					if (diff < 0) {
						stateManager.fireAction(horizontalAction[0]);
					} else if (diff > 0) {
						stateManager.fireAction(horizontalAction[1]);
					} else if (horizontalAction.length == 3) {
						stateManager.fireAction(horizontalAction[2]);
					}
				}

			});
		}
		if (verticalAction != null && verticalAction.length >= 2) {
			slideGesture.setListenerY(new SlideGestureListener() {

				@Override
				public void slide(int diff) {
					// Vertical mapping is the reverse of horizontal: negative diff fires index 1
					// and positive fires index 0. Callers pass {down, up}, so a diff of -5 (finger
					// moved up) fires up.
					if (diff < 0) {
						stateManager.fireAction(verticalAction[1]);
					} else if (diff > 0) {
						stateManager.fireAction(verticalAction[0]);
					} else if (verticalAction.length == 3) {
						stateManager.fireAction(verticalAction[2]);
					}
				}

			});
		}
		tz.newGesture(slideGesture);
	}

	/**
	 * Adds "Track" gesture on Tough Zone. This touch zone also have associated
	 * actions on trigger.
	 * 
	 * @see TrackGesture#setListener(TrackGestureListener)
	 * @param tz
	 *            touch zone to listen to
	 * @param listener
	 *            the listener
	 */
	public void addTrackZone(TouchZone tz, TrackGestureListener listener) {
		TrackGesture trackGesture = new TrackGesture(tz);
		trackGesture.setListener(listener);
		tz.newGesture(trackGesture);
	}

	public void setTouchZonesVisible(boolean visibilty) {
		Iterator<TouchZone> it = touchZones.iterator();
		while (it.hasNext()) {
			TouchZone tz = it.next();
			// Hidden zones use GONE, not INVISIBLE, so they take no layout space.
			tz.setVisibility((visibilty) ? View.VISIBLE : View.GONE);
		}
	}

	public void setDebugBackgroundToAllTouchZones() {
		Iterator<TouchZone> it = touchZones.iterator();
		while (it.hasNext()) {
			TouchZone tz = it.next();
			// The debug flag is read again for every zone; outside debug mode the background
			// becomes fully transparent.
			if (TalkingFriendsApplication.isInDebugMode()) {
				tz.setBackgroundColor(debugBackgroundColor);
			} else {
				tz.setBackgroundColor(0x00000000);
			}
		}

	}

	/**
	 * NOTE: when button zones on top of touch zones, this action
	 * is forced if the touch zones cant get the event e.g. position of the
	 * button is being touched
	 * 
	 * @param buttonResId
	 * @param actionPress
	 */
	public void addButtonZone(int buttonResId, final int actionPress) {
		this.addButtonZone(buttonResId, actionPress, -4,
				-4);
	}

	public void addButtonZone(int buttonResId, final int actionPress,
			final int actionRelease) {
		this.addButtonZone(buttonResId, actionPress, actionRelease,
				-4);
	}

	public void addButtonZone(int buttonResId, final int actionPress,
			final int actionRelease, final int actionCancel) {
		DefaultOnActionTouchListener onTouchListener = new ButtonOnActionTouchListener(
				true) {

			@Override
			public void onPress(View v, MotionEvent event) {
				super.onPress(v, event);
				// Press with -4 still runs the base handling but fires nothing.
				if (actionPress == -4)
					return;
				stateManager.fireAction(actionPress);
			}

			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				if (actionRelease == -4)
					return;
				stateManager.fireAction(actionRelease);
			}

			@Override
			public void onCancel(View v, MotionEvent event) {
				super.onCancel(v, event);
				// An explicit cancel action wins; otherwise a given press action is cancelled
				// through the state manager, and with neither nothing happens.
				if (actionCancel != -4) {
					stateManager.fireAction(actionCancel);
				} else if (actionPress != -4) {
					stateManager.cancelAction(actionPress);
				}
			}
		};
		this.addButtonZone(buttonResId, onTouchListener);
	}

	public void addButtonZone(int buttonResId,
			DefaultOnActionTouchListener onTouchListener) {
		// The view is looked up in the main activity, not in this manager's view group, and must
		// exist there or setOnTouchListener throws.
		View buttonView = TalkingFriendsApplication.getMainActivity()
				.findViewById(buttonResId);
		buttonView.setOnTouchListener(onTouchListener);
		buttonViews.add(buttonView);
		// The touch-zone listener gets a fresh copy, so later changes to buttonViews reach it only
		// through the next setButtons call.
		tzListener.setButtons(new LinkedList<View>(buttonViews));
	}

	public void removeButtonZone(int buttonResId) {
		View buttonView = TalkingFriendsApplication.getMainActivity()
				.findViewById(buttonResId);
		buttonView.setOnTouchListener(null);
		// Only the first matching entry is removed, so a button added twice stays in the list
		// once.
		buttonViews.remove(buttonView);
		tzListener.setButtons(new LinkedList<View>(buttonViews));
	}

	public void removeAllButtonZones() {
		// iterate over a copy, removeButtonZone modifies the list
		Iterator<View> it = new ArrayList<View>(buttonViews).iterator();
		while (it.hasNext()) {
			View buttonView = it.next();
			// Removal goes by view id; views with the same id all map to the first one the
			// activity finds.
			this.removeButtonZone(buttonView.getId());
		}
		// Passes the now-empty list so the listener holds no stale buttons even when there were
		// none to remove.
		tzListener.setButtons(new LinkedList<View>(buttonViews));
	}

	public void setButtonsVisible(boolean visible) {
		Iterator<View> it = buttonViews.iterator();
		while (it.hasNext()) {
			View v = it.next();
			v.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	public void setDebugBackgroundToAllButtons() {
		Iterator<View> it = buttonViews.iterator();
		while (it.hasNext()) {
			View v = it.next();
			if (TalkingFriendsApplication.isInDebugMode()) {
				v.setBackgroundColor(debugBackgroundColor);
			} else {
				v.setBackgroundColor(0x00000000);
			}
		}
	}

	public int getDebugBackgroundColor() {
		return debugBackgroundColor;
	}

	public void setDebugBackgroundColor(int debugBackgroundColor) {
		this.debugBackgroundColor = debugBackgroundColor;
	}

	public StateManager getStateManager() {
		return stateManager;
	}

	public ViewGroup getViewGroup() {
		return viewGroup;
	}

	public void layoutTouchZones() {
		// Layout every touch zone
		for (TouchZone tz : touchZones) {
			tz.layout();
		}
	}
}
