/*
 * Routes UI actions for a puzzle screen that holds a progress view and a drag view. Its own
 * actions either close the screen or flip to the drag view. A close or back from either child is
 * first checked against the calling state, then re-fired as this state's own CLOSE. The progress
 * play button is re-fired as FLIP_TO_DRAG_PUZZLE carrying the same data. Any other child action is
 * forwarded to that child helper's main state. Actions of any other type match no branch and are
 * ignored.
 */
package com.ixtenix.talkingfriends.view.puzzle.main.control;

import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiState;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;
import com.ixtenix.talkingfriends.view.puzzle.drag.DragPuzzleAction;
import com.ixtenix.talkingfriends.view.puzzle.drag.control.DragPuzzleState;
import com.ixtenix.talkingfriends.view.puzzle.main.PuzzleMainAction;
import com.ixtenix.talkingfriends.view.puzzle.main.PuzzleMainViewHelper;
import com.ixtenix.talkingfriends.view.puzzle.progress.ProgressPuzzleAction;
import com.ixtenix.talkingfriends.view.puzzle.progress.control.ProgressPuzzleState;

public class PuzzleMainState extends UiState {

    private PuzzleMainViewHelper puzzleMainViewHelper;
    private UiStateManager stateManager;

    public PuzzleMainState(PuzzleMainViewHelper puzzleMainViewHelper) {
        super();
        this.puzzleMainViewHelper = puzzleMainViewHelper;
        // The manager is read from the helper once, at construction, and every action this state
        // re-fires goes through it.
        this.stateManager = puzzleMainViewHelper.getUiStateManager();
    }

    @Override
    public void onAction(UiAction action, Object data, UiState callerState) {

        if (action instanceof PuzzleMainAction) {

            switch ((PuzzleMainAction)action) {
                // START is accepted but does nothing here.
                case START:
                    break;
                case CLOSE:
                case BACK:
                    puzzleMainViewHelper.close();
                    break;
                case FLIP_TO_DRAG_PUZZLE:
                    // The data must be a String puzzle id, because any other type throws
                    // ClassCastException. It arrives unchanged from the BUTTON_PUZZLE_PLAY case
                    // below.
                    String puzzleId = (String)data;
                    puzzleMainViewHelper.flipToDragPuzzleView(puzzleId);
                    break;
                default:
                    throwOnUnknownAction(action, callerState);
                    break;
            }

        } else if (action instanceof ProgressPuzzleAction) {

            switch ((ProgressPuzzleAction)action) {
                case BACK:
                case CLOSE:
                    // checkState throws IllegalStateException unless the caller is the progress
                    // state. The action is then re-fired as this state's CLOSE, so it ends in the
                    // close() call above.
                    Preconditions.checkState(callerState instanceof ProgressPuzzleState, "Illegal callerState: "+callerState);
                    stateManager.fireAction(this, PuzzleMainAction.CLOSE);
                    break;
                case BUTTON_PUZZLE_PLAY:
                    Preconditions.checkState(callerState instanceof ProgressPuzzleState, "Illegal callerState: "+callerState);
                    // The data is passed through untouched and becomes the puzzle id used when
                    // flipping to the drag view.
                    stateManager.fireAction(this, PuzzleMainAction.FLIP_TO_DRAG_PUZZLE, data);
                    break;
                default:
                    // Actions this state does not handle itself, such as NEXT or SHARE, go to the
                    // progress view helper's main state.
                    stateManager.fireAction(
                            puzzleMainViewHelper
                                    .getProgressPuzzleViewHelper()
                                    .getMainState(),
                            action, data
                    );
                    break;
            }

        } else if (action instanceof DragPuzzleAction) {

            switch ((DragPuzzleAction)action) {
                case CLOSE:
                case BACK:
                    // Only the drag state may close the whole screen this way. Any other caller
                    // throws IllegalStateException before CLOSE is fired.
                    Preconditions.checkState(callerState instanceof DragPuzzleState, "Illegal callerState: "+callerState);
                    stateManager.fireAction(this, PuzzleMainAction.CLOSE);
                    break;
                default:
                    stateManager.fireAction(
                            puzzleMainViewHelper
                                    .getDragPuzzleViewHelper()
                                    .getMainState(),
                            action, data
                    );
                    break;
            }
        }
    }
}
