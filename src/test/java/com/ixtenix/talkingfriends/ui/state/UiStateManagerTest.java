/*
 * Checks the order of UiStateManager's transitions with a recording state subclass. Each hook
 * appends "name.event" to one shared list, so the list shows how the calls interleave across
 * states. Firing an action at a new state runs the old state's exit, then the new state's enter,
 * then the action with the old state as caller. Firing at the current state, or with no state
 * given, runs only the action.
 */
package com.ixtenix.talkingfriends.ui.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UiStateManagerTest {

	enum Action implements UiAction { OPEN, CLOSE }

	/**
	 * Shared by every state so the order of calls between states is kept in one list.
	 */
	private final List<String> calls = new ArrayList<String>();

	private class Named extends UiState {
		final String name;
		/**
		 * Records the callerState of the last action, so the test can check who the manager passed
		 * as caller.
		 */
		UiState caller;

		Named(String name) {
			this.name = name;
		}

		@Override
		public void onAction(UiAction action, Object data, UiState callerState) {
			caller = callerState;
			calls.add(name + ".action " + action + " " + data);
		}

		@Override
		public void onEnter(UiState previousState) {
			// The super calls keep the base class's bookkeeping, which the test reads back through
			// isEntered and getPreviousState.
			super.onEnter(previousState);
			calls.add(name + ".enter");
		}

		@Override
		public void onExit(UiState nextState) {
			super.onExit(nextState);
			calls.add(name + ".exit");
		}

		@Override
		public String toString() {
			return name;
		}
	}

	@Test
	public void oldStateExitsNewStateEntersThenTheActionWithTheOldStateAsCaller() {
		UiStateManager manager = new UiStateManager();
		Named main = new Named("main");
		Named web = new Named("web");

		// There is no current state yet, so no exit comes before main.enter.
		manager.fireAction(main, Action.OPEN);
		manager.fireAction(web, Action.OPEN, "url");
		assertEquals(Arrays.asList("main.enter", "main.action OPEN null", "main.exit", "web.enter",
				"web.action OPEN url"), calls);
		assertSame(main, web.caller);
		assertSame(main, web.getPreviousState());
		assertFalse(main.isEntered());
		assertTrue(web.isEntered());

		// The same state again, or an action to the current one: no exit/enter, the state is its own caller.
		calls.clear();
		manager.fireAction(web, Action.CLOSE);
		// The overload without a state sends the action to the current state, here web.
		manager.fireAction(Action.CLOSE, 3);
		assertEquals(Arrays.asList("web.action CLOSE null", "web.action CLOSE 3"), calls);
		assertSame(web, web.caller);
		assertSame(web, manager.getCurrentState());
	}
}
