/*
 * Routes drag-puzzle actions to the view helper as one state in a UI state machine. Opening loads
 * share data and shows the board only if the helper allows it, resetting the piece counter and
 * timestamp at that moment. A finished puzzle plays the win animation, and that animation's end
 * action moves on to the next puzzle. When all puzzles are solved, the first started puzzle is
 * offered for unlock in a popup, or play restarts from the start if there is none.
 */
package com.ixtenix.talkingfriends.view.puzzle.drag.control;

import com.google.common.base.Preconditions;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiState;
import com.ixtenix.talkingfriends.view.puzzle.R;
import com.ixtenix.talkingfriends.view.puzzle.drag.DragPuzzleAction;
import com.ixtenix.talkingfriends.view.puzzle.drag.DragPuzzleViewHelper;
import com.ixtenix.talkingfriends.view.puzzle.main.control.PuzzleMainState;
import com.ixtenix.talkingfriends.view.puzzle.popup.view.PopupGeneralView;
import com.ixtenix.talkingfriends.view.puzzle.progress.ProgressPuzzleViewHelper;
import com.ixtenix.talkingfriends.view.puzzle.progress.control.ProgressPuzzleState;
import com.ixtenix.talkingfriends.view.puzzle.progress.model.ProgressPuzzleShareData;
import com.ixtenix.talkingfriends.view.puzzle.progress.model.ProgressPuzzleStatus;

public class DragPuzzleState extends UiState {

    private DragPuzzleViewHelper dragPuzzleViewHelper;
    /**
     * Set by resetAnalytics to the wall-clock time in milliseconds at which the board was last
     * shown.
     */
    private long analyticsTimestamp;

    public DragPuzzleState(DragPuzzleViewHelper dragPuzzleViewHelper) {
        this.dragPuzzleViewHelper = dragPuzzleViewHelper;
    }

    @Override
    public void onAction(UiAction action, Object data, UiState callerState) {
        // Only a null caller, this state, the main state or the progress state may fire actions
        // here; any other caller makes checkState throw IllegalStateException.
        Preconditions.checkState(callerState == null ||
                callerState == this ||
                callerState instanceof PuzzleMainState ||
                callerState instanceof ProgressPuzzleState, "Illegal callerState: "+callerState);

        // The cast throws ClassCastException for any UiAction that is not a DragPuzzleAction,
        // before the default branch is reached.
        switch ((DragPuzzleAction)action) {

            case START:
                break;

            case BACK:
            case CLOSE:
                // With a previous state, CLOSE is forwarded to it so that state handles leaving;
                // only without one does the helper close the view itself.
                if (previousState != null) {
                    dragPuzzleViewHelper.getUiStateManager().fireAction(previousState, DragPuzzleAction.CLOSE);
                } else {
                    dragPuzzleViewHelper.close();
                }
                break;

            case OPEN_PUZZLE:

                dragPuzzleViewHelper.init((ProgressPuzzleShareData) data);

                if (dragPuzzleViewHelper.canShow()) {
                    dragPuzzleViewHelper.show();
                    // Analytics restart only when the board is actually shown, not on every open
                    // request.
                    resetAnalytics();
                }

                break;

            case PUZZLE_COMPLETED:

                dragPuzzleViewHelper.playPuzzleCompletedAnimation();

                break;

            case ANIMATION_WIN_END:

                dragPuzzleViewHelper.playNextPuzzle();

                break;

            case ALL_PUZZLES_SOLVED:

                ProgressPuzzleStatus puzzleStatus =
                        dragPuzzleViewHelper.getProgressPuzzleViewHelper().getFirstStartedPuzzle();

                // showUnlockPopupDialog returns true once it shows the popup, so the restart
                // branch runs only when no started puzzle is found.
                if (puzzleStatus != null && showUnlockPopupDialog(puzzleStatus)) {

                    // Show Unlock dialog

                } else {

                    dragPuzzleViewHelper.restartPuzzleFromStart();
                    dragPuzzleViewHelper.playNextPuzzle();

                }

                break;

            default:
                throwOnUnknownAction(action, callerState);
        }
    }

    private boolean showUnlockPopupDialog(final ProgressPuzzleStatus puzzleStatus) {

        final ProgressPuzzleViewHelper.BuyInterface buyInterface =
                dragPuzzleViewHelper.getProgressPuzzleViewHelper().getBuyInterface();

        final int price = ProgressPuzzleState.getUnlockPrice(puzzleStatus,
                buyInterface.getUnlockedPiecePrice());

        dragPuzzleViewHelper.getProgressPuzzleViewHelper().setAnalyticsWhereParam("game");

        // The locked puzzle's image is loaded and its board restarted before the popup appears
        // over it.
        dragPuzzleViewHelper.loadPuzzleImage(puzzleStatus);
        dragPuzzleViewHelper.restartPuzzle();

        // An unlimited buy interface uses the text without a price; String.format still gets the
        // price, and Java ignores a surplus argument when the format has no placeholder.
        final String unlockPopupTextFormat = dragPuzzleViewHelper.getSoftViewPlaceholder().getContext().
                getString(buyInterface.isUnlimited()
                        ? R.string.unlock_this
                        : R.string.unlock_this_for);

        PopupGeneralView popupView = dragPuzzleViewHelper.getGeneralPopupView();

        popupView.setPopupText(String.format(unlockPopupTextFormat, price));
        popupView.setUseCustomFont(false);
        popupView.setOnButtonYesPressed(new PopupGeneralView.OnButtonYesPressed() {
            @Override
            public void onButtonYesPressed() {

                dragPuzzleViewHelper.getGeneralPopupView().hideView();

                // Unlimited access or debug mode unlocks without charging; otherwise unlock(price)
                // must return true, and false opens the purchase screen for this puzzle instead.
                if (buyInterface.isUnlimited() || TalkingFriendsApplication.isInDebugMode()) {

                    dragPuzzleViewHelper.getProgressPuzzleViewHelper().unlockPuzzle(puzzleStatus);

                } else {
                    if (buyInterface.unlock(price)) {

                        dragPuzzleViewHelper.getProgressPuzzleViewHelper().unlockPuzzle(puzzleStatus);

                    } else {
                        buyInterface.openPurchaseScreen(puzzleStatus);
                    }
                }

                if (dragPuzzleViewHelper.getDragPuzzleView() != null) {
                    dragPuzzleViewHelper.getDragPuzzleView().removeView(dragPuzzleViewHelper.getGeneralPopupView());
                }
            }
        });

        // addView runs only when the popup has no parent, since Android rejects adding a child
        // that is already attached.
        if (popupView.getParent() == null)
            dragPuzzleViewHelper.getDragPuzzleView().addView(popupView);

        popupView.showView();

        return true;
    }

    private void resetAnalytics() {

        analyticsTimestamp = System.currentTimeMillis();
        dragPuzzleViewHelper.getDragPuzzleView().setNumOfPuzzlePiecesCompleted(0);

    }
}
