/*
 * Lists the actions fired into the UI state manager that drive the drag puzzle screen's states.
 */
package com.ixtenix.talkingfriends.view.puzzle.drag;

import com.ixtenix.talkingfriends.ui.state.UiAction;

public enum DragPuzzleAction implements UiAction {
	START, BACK, CLOSE, OPEN_PUZZLE, PUZZLE_COMPLETED, ANIMATION_WIN_END, ALL_PUZZLES_SOLVED
}
