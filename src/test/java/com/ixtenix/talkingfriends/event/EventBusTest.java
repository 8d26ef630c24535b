/*
 * Checks EventBus delivery. fireEvent calls listeners at once on the calling thread, while
 * postEvent delivers later on the main looper even when posted from another thread. It also checks
 * that a removal stops delivery, both during a dispatch and between a post and its delivery.
 */
package com.ixtenix.talkingfriends.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

	private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

	private EventListener listener(final String name) {
		// Tags each record with the delivering thread, so the tests can check that posted events
		// reach the main thread.
		return (id, data) -> heard.add(name + ":" + id + ":" + data
				+ (Looper.myLooper() == Looper.getMainLooper() ? "@main" : "@other"));
	}

	@Test
	public void fireDeliversAtOncePostDeliversLaterOnTheMainThread() throws Exception {
		EventBus bus = new EventBus();
		bus.addListener(7, listener("a"));
		bus.addListener(8, listener("b"));

		bus.fireEvent(7, "x");
		assertEquals(Collections.singletonList("a:7:x@main"), heard);

		heard.clear();
		Thread poster = new Thread(() -> bus.postEvent(7, "y"));
		poster.start();
		// Joining ensures the post has returned before checking that nothing was delivered yet.
		poster.join();
		assertEquals("nothing before the main thread runs", 0, heard.size());
		// Running the main looper's queue performs the posted delivery.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList("a:7:y@main"), heard);
	}

	@Test
	public void removedListenersHearNothing() {
		EventBus bus = new EventBus();
		final EventListener second = listener("second");
		// The first listener removes the second during the dispatch.
		bus.addListener(5, (id, data) -> {
			heard.add("first");
			bus.removeListener(5, second);
		});
		bus.addListener(5, second);
		bus.fireEvent(5);
		// The second listener is removed by the first in the same dispatch and is not called.
		assertEquals(Collections.singletonList("first"), heard);

		heard.clear();
		EventListener later = listener("later");
		bus.addListener(6, later);
		bus.postEvent(6);
		// Removed after the post but before the looper runs, so the queued delivery finds no
		// listener.
		bus.removeListener(6, later);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("removed between post and delivery", 0, heard.size());
	}
}
