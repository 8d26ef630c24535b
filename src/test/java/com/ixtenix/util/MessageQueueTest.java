package com.ixtenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtenix.talkingfriends.MsgElt;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.gui.PopupView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageQueueTest {

	private ViewGroup content;

	/** The amount of the one bubble on screen, null when none is shown. */
	private String shownBubble() {
		// Runs what the queue posted, so the count sees the bubbles as they now stand.
		shadowOf(Looper.getMainLooper()).idle();
		String shown = null;
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof PopupView) {
				// A second bubble on screen fails here.
				assertNull("one bubble at a time", shown);
				shown = ((TextView) content.getChildAt(i).findViewById(R.id.popupAmount)).getText().toString();
			}
		}
		return shown;
	}

	@Test
	public void bubblesShowOneAtATimeAndAStoppedQueueKeepsTheShownOne() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		content = activity.findViewById(android.R.id.content);
		MessageQueue queue = new MessageQueue();
		queue.startProcessing(activity);
		// Bubbles without an image (MsgElt.hasImage false), as a reward bubble may be.
		queue.addMessage(new NotifyMessage(activity, false).addMsg(MsgElt.MessageType.REWARD_BUBBLE, "+5"));
		queue.addMessage(new NotifyMessage(activity, false).addMsg(MsgElt.MessageType.REWARD_BUBBLE, "+7"));
		assertEquals("+5", shownBubble());

		// The player touches the bubble: it leaves and the next one shows.
		PopupView bubble = (PopupView) content.getChildAt(content.getChildCount() - 1);
		long now = SystemClock.uptimeMillis();
		// A down alone is enough to dismiss it.
		bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals("+7", shownBubble());

		// A scene change stops the queue: the bubble is taken down but stays queued.
		queue.stopProcessing();
		// Stopping takes the bubble off screen at once.
		assertNull(shownBubble());
		queue.startProcessing(activity);
		// The same +7 is back: stopping kept it queued rather than dropping it.
		assertEquals("+7", shownBubble());
	}
}
