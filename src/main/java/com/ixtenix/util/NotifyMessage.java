/*
 * Builds a notification from a list of message elements and shows it as popup bubbles, one in each
 * view container the activity supplies. Callers add elements with the chained addMsg overloads,
 * set any fonts, then call exec. exec posts bubble creation to the UI thread and reports the
 * showing to messageQueue. removeBubbles detaches the bubbles and tells the queue to remove or
 * drop the message. executeTime acts as a token, so bubbles from an older showing cannot close a
 * newer one, and dontRun stops a creation that is still pending.
 */
package com.ixtenix.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.SearchView;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.MsgElt;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.gui.ImageScope;
import com.ixtenix.talkingfriends.gui.PopupView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class NotifyMessage {

	public static final String TAG = NotifyMessage.class.getName();
	
	/**
	 * Holds one bubble per container; it is null before the first creation and again after
	 * removeBubbles.
	 */
	private LinkedList<PopupView> bubbles;
	/**
	 * Set by the last reward element that was processed, and read later by showWatchAgainButton.
	 */
	protected boolean showWatchAnotherLayout;

	/**
	 * Token from the latest exec; the bubbles' listeners and removeBubbles compare against it.
	 */
	public long executeTime;

	protected List<MsgElt> elts;

	public NotifyMessage(Activity activity, boolean isFree) {
		this.isFree = isFree;
		this.activity = activity;
		elts = new ArrayList<MsgElt>();
	}


	public NotifyMessage addMsg(MsgElt.MessageType type, int imageResId, String text, Bitmap icon) {
		elts.add(new MsgElt(type, imageResId, text, icon));
		return this;
	}
	
	public NotifyMessage addMsg(MsgElt.MessageType type, int imageResId, String text, Bitmap icon, boolean showProgress) {
		elts.add(new MsgElt(type, imageResId, text, icon, showProgress));
		return this;
	}


	public NotifyMessage addMsg(MsgElt.MessageType type, int imageResId, String text) {
		elts.add(new MsgElt(type, imageResId, text));
		return this;
	}


	public NotifyMessage addMsg(MsgElt.MessageType type, String str) {
		elts.add(new MsgElt(type, str));
		return this;
	}


	/**
	 * Runs on the UI thread under msgLock. uniqueTime is captured by both listeners so that a
	 * close or touch removes only the showing that created them.
	 */
	private void createBubbles(final long uniqueTime) {		
		bubbles = new LinkedList<PopupView>();
		
		List<ViewGroup> viewContainers = new LinkedList<ViewGroup>();
		
		// A DisplayProvider activity may return several containers, and each one gets its own
		// bubble; any other activity gets a single bubble in its content view.
		if (activity instanceof DisplayProvider) {
			Logger.debug("==1420==", "Using DisplayProvider");
			DisplayProvider displayProvider = (DisplayProvider) activity;
			List<ViewGroup> viewContainersReturned = displayProvider.getViewContainers();
			viewContainers.addAll(viewContainersReturned);
		} else {
			Logger.debug("==1420==", "Not using DisplayProvider");
			viewContainers.add((ViewGroup) activity.findViewById(android.R.id.content));
		}
		
		for (ViewGroup viewContainer : viewContainers) {
			PopupView bubble = (PopupView) View.inflate(activity,
					R.layout.popup_notification, null);
			
			final SearchView.OnCloseListener onCloseListener = new SearchView.OnCloseListener() {
				@Override
				public boolean onClose() {
					NotifyMessage.this.removeBubbles(true, uniqueTime);
					return true;
				}
			};
			bubble.setCloseListener(onCloseListener);
			
			final View.OnTouchListener onCancelTouchListener = (v, event) -> {
				NotifyMessage.this.removeBubbles(true, uniqueTime);
				return true;
			};
			bubble.setOnTouchListener(onCancelTouchListener);

			// A view that already has a parent cannot be passed to addView below, so any parent is
			// detached first.
			ViewParent parentBubble = bubble.getParent();
			if (parentBubble != null) {
				((ViewGroup) parentBubble).removeView(bubble);
			}
			bubbles.add(bubble);
			
			// Every bubble is configured from the same elements, and only REWARD_BUBBLE elements
			// change it.
			for(MsgElt curElt : elts){
				switch (curElt.messageType) {
				case REWARD_BUBBLE:
					bubble.setRewardAmount(curElt.text);
					
					if (curElt.shouldShowProgress()) {
						showWatchAnotherLayout = true;
						if (TalkingFriendsApplication.getMainActivity().mO7adsManager.haveRewarded()) {
							bubble.setButtonWatchAnotherVisible();
						}
					}
					else {
						showWatchAnotherLayout = false;
					}
					
					if (curElt.hasImage())
						bubble.setRewardIcon(curElt.image);
					
					// The three font options are checked in turn and none excludes another, so
					// when several are set the typeface is applied last.
					if (useCustomFont())
						bubble.setCustomFont(pathToFont);
					
					if (useCustomFonts())
						bubble.setCustomFont(pathToFirstFont, pathToSecondFont);
					
					if (useCustomTypeface())
						bubble.setCustomTypeface(typeface);
					
					if (isFree)
						bubble.showRewardView(true, curElt.appIcon, showWatchAnotherLayout);
					else
						bubble.showRewardView(false, curElt.appIcon, showWatchAnotherLayout);
					
					if (shouldHaveSmallerText) {
						bubble.setSmallerTextForUnlimited();
					}
					
					break;

				default:
					break;
				}

			}
			viewContainer.addView(bubble);
		}
	}

	public Activity activity;
	protected Lock msgLock = new ReentrantLock();
	/**
	 * Set under msgLock by removeBubbles, so a creation still queued from exec sees it and builds
	 * nothing.
	 */
	protected boolean dontRun;
	public boolean queueOnStoppedQueue;
	private boolean shown;
	/**
	 * Must be assigned before exec, because both showing and hiding report to it.
	 */
	public MessageQueue messageQueue;
	protected boolean isFree;

	protected String pathToFont;
	protected String pathToFirstFont;
	protected String pathToSecondFont;
	protected Typeface typeface = null;
	protected boolean shouldHaveSmallerText;

	public ImageScope imageScope;

	/**
	 * Returns false only when there are no elements; when bubbles are already shown it returns
	 * true without creating more.
	 */
	public synchronized boolean exec() {
        if(elts.size() == 0)
            return false;

		if (shown) {
            return true;
        }

        dontRun = false;
        // The same value is stored in executeTime and passed to createBubbles, which ties the
        // listeners to this showing.
        final long uniqueTime = System.currentTimeMillis();
        executeTime = uniqueTime;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                msgLock.lock();
                try {
                    if (dontRun) {
                        return;
                    }

                    createBubbles(uniqueTime);
                    shown = true;
                    messageQueue.msgShown();
                } finally {
                    msgLock.unlock();
                }
            }
        });
        return true;
    }


	/**
	 * Passing 0 as uniqueTime skips the token check; any other value must match the latest exec.
	 */
	public synchronized void removeBubbles(boolean removeMessage, long uniqueTime) {
		if (uniqueTime != executeTime && uniqueTime != 0) {
			return;
		}
		
		msgLock.lock();
		try {
			dontRun = true;
		} finally {
			msgLock.unlock();
		}
		
		// If the posted creation has not run yet, bubbles is still null, so the method returns
		// here and the queue hears nothing.
		if (bubbles == null) {
			return;
		}
		for (PopupView bubble : bubbles) {
			if (bubble != null) {
				if (bubble.getParent() != null) {
					((ViewGroup) bubble.getParent()).removeView(bubble);
				}
			}
		}
		bubbles.clear();
		bubbles = null;
		shown = false;
		messageQueue.msgHidden();
		
		long curTime = System.currentTimeMillis();
		// Close and touch pass true, so the message is removed. With false, the message is dropped
		// only after 3000 ms; for example, a call 2500 ms after exec neither removes nor drops it.
		if (removeMessage) {
			messageQueue.removeMessage();
		} else {
			if (curTime - executeTime > 3000L) {
				messageQueue.dropMessage();
			}
		}
		
	}


	/**
	 * These font values are read only while bubbles are created, so they must be set before exec.
	 */
	public void setCustomFont(String pathToFont) {
		this.pathToFont = pathToFont;
	}

	public void setCustomFont(String pathToFirstFont, String pathToSecondFont) {
		this.pathToFirstFont = pathToFirstFont;
		this.pathToSecondFont = pathToSecondFont;
	}

	private boolean useCustomFont() {
		return pathToFont != null;
	}

	private boolean useCustomFonts() {
		return (pathToFirstFont != null && pathToSecondFont != null);
	}

	private boolean useCustomTypeface() {
		return typeface != null;
	}

	public void setCustomTypeface(Typeface tf) {
		typeface = tf;
	}

	public void shouldHaveSmallerText(boolean bool) {
		shouldHaveSmallerText = bool;
	}
	
	public void showWatchAgainButton() {
		if (this.bubbles != null) {
			for (PopupView bubble : bubbles) {
				if (bubble != null && showWatchAnotherLayout) {
					bubble.setButtonWatchAnotherVisible();
				}
			}
		}
	}

	public interface DisplayProvider {
		
		public List<ViewGroup> getViewContainers();
		
	}

}
