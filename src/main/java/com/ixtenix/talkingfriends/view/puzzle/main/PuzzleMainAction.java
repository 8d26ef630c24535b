/*
 * Actions that the puzzle screen's UI state machine can fire.
 */
package com.ixtenix.talkingfriends.view.puzzle.main;

import com.ixtenix.talkingfriends.ui.state.UiAction;

public enum PuzzleMainAction implements UiAction {
	START, BACK, CLOSE, FLIP_TO_PROGRESS_PUZZLE, FLIP_TO_DRAG_PUZZLE
}
