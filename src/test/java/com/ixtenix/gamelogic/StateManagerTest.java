/*
 * Checks how StateManager drives states through start, fired actions, block and stop, using Step
 * states that log each enter, exit and action into the shared calls list. Each state's onAction
 * returns the state to move to, and the manager runs the old state's exit before the new state's
 * enter. The expected logs pin down both the order and the arguments of those calls.
 */
package com.ixtenix.gamelogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StateManagerTest {

	/**
	 * Shared by every Step, because Step is an inner class, so one list records the calls of both
	 * states in the order they interleave.
	 */
	private final List<String> calls = new ArrayList<String>();

	/** Moves to the state mapped to an action, else stays. */
	private class Step extends SilentState {
		final String name;
		/**
		 * Maps an action to the state to move to; actions without an entry leave the state where
		 * it is.
		 */
		final Map<Integer, State> next = new HashMap<Integer, State>();

		Step(String name) {
			this.name = name;
		}

		@Override
		public void onEnter(Integer action, State oldState) {
			// The super call keeps State's own enter handling, and the isEntered check later in
			// the test relies on it.
			super.onEnter(action, oldState);
			calls.add(name + ".enter " + action + " from " + oldState);
		}

		@Override
		public void onExit(Integer action, State newState) {
			super.onExit(action, newState);
			calls.add(name + ".exit " + action + " to " + newState);
		}

		@Override
		public State onAction(int action) {
			calls.add(name + ".action " + action);
			State to = next.get(action);
			// For example, main with only 11 mapped returns itself for action 5, so the log gains
			// "main.action 5" and no exit or enter.
			return to == null ? this : to;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	@Test
	public void aFiredActionMovesToTheStateOnActionReturnsAndBlockedDropsActions() {
		StateManager manager = new StateManager();
		Step main = new Step("main");
		Step brush = new Step("brush");
		main.next.put(11, brush);
		brush.next.put(12, main);
		manager.setCurrentState(main);
		// Start enters main with action -1 from null and then passes it action -1, as the first
		// two logged entries show.
		manager.start();
		manager.fireAction(5);
		manager.fireAction(11);
		assertEquals(Arrays.asList("main.enter -1 from null", "main.action -1", "main.action 5", "main.action 11",
				"main.exit 11 to brush", "brush.enter 11 from main"), calls);
		assertSame(brush, manager.getCurrentState());
		assertFalse(main.isEntered());

		calls.clear();
		manager.block();
		manager.fireAction(12);
		// While blocked, onAction is not called at all, so nothing is logged.
		assertEquals("a blocked machine drops the action", 0, calls.size());
		manager.unblock();
		manager.fireAction(12);
		assertEquals(Arrays.asList("brush.action 12", "brush.exit 12 to main", "main.enter 12 from brush"), calls);

		// stop exits the current state once and keeps it
		calls.clear();
		manager.stop();
		manager.stop();
		// The exit that stop causes passes null for both the action and the new state.
		assertEquals(Arrays.asList("main.exit null to null"), calls);
		assertSame(main, manager.getCurrentState());
	}
}
