/*
 * Hosts the puzzle soft view, a PuzzleMainView holding a progress puzzle and a drag puzzle. The
 * constructor builds one UiStateManager and shares it with the main state and both child helpers,
 * so actions and back presses go to whichever state is current. Showing fires START, gives the
 * progress helper the main view as its placeholder and attaches the main view to the proxy's
 * placeholder. flipToDragPuzzleView later shows the drag helper and flips the view. Hiding clears
 * the state, detaches the view, hides any child still shown and destroys the view.
 */
package com.ixtenix.talkingfriends.view.puzzle.main;

import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.ui.state.UiState;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;
import com.ixtenix.talkingfriends.view.puzzle.R;
import com.ixtenix.talkingfriends.view.puzzle.drag.DragPuzzleAction;
import com.ixtenix.talkingfriends.view.puzzle.drag.DragPuzzleViewHelper;
import com.ixtenix.talkingfriends.view.puzzle.drag.control.DragPuzzleState;
import com.ixtenix.talkingfriends.view.puzzle.main.control.PuzzleMainState;
import com.ixtenix.talkingfriends.view.puzzle.main.view.PuzzleMainView;
import com.ixtenix.talkingfriends.view.puzzle.progress.ProgressPuzzleAction;
import com.ixtenix.talkingfriends.view.puzzle.progress.ProgressPuzzleViewHelper;
import com.ixtenix.talkingfriends.view.puzzle.progress.control.ProgressPuzzleState;

public class PuzzleMainViewHelper extends AbstractSoftViewHelper {

	/**
	 * Id passed to checkAndCloseSoftView by close() to close this view.
	 */
	public static final int SOFT_VIEW_ID = 202354245;

	/**
	 * Grid size given to the drag helper when it is built: 4 rows by 4 columns.
	 */
	public static final int PUZZLE_ROWS = 4;
	public static final int PUZZLE_COLUMNS = 4;

	private MainProxy mainProxy;
	private ViewGroup softViewPlaceholder;

	private UiStateManager uiStateManager;

	private PuzzleMainState mainState;
	private PuzzleMainView puzzleMainView;

	private ProgressPuzzleViewHelper progressPuzzleViewHelper;
	private DragPuzzleViewHelper dragPuzzleViewHelper;

	public PuzzleMainViewHelper(MainProxy mainProxy) {
		this.mainProxy = mainProxy;
		softViewPlaceholder = mainProxy.getSoftViewPlaceholder();

		uiStateManager = new UiStateManager();

		mainState = new PuzzleMainState(this);

		puzzleMainView = (PuzzleMainView) View.inflate(mainProxy,
				R.layout.puzzle_main, null);

		// No placeholder yet; showInternal sets it to the main view before showing.
		progressPuzzleViewHelper = new ProgressPuzzleViewHelper(mainProxy, null);
		progressPuzzleViewHelper.setUiStateManager(uiStateManager);

		dragPuzzleViewHelper = new DragPuzzleViewHelper(mainProxy, PUZZLE_ROWS,
				PUZZLE_COLUMNS);
		dragPuzzleViewHelper.setUiStateManager(uiStateManager);
	}

	@Override
	protected boolean canShowInternal() {
		// Whether the puzzle can be shown rests only on the progress helper.
		return progressPuzzleViewHelper.canShow();
	}

	@Override
	protected void showInternal() {
		// START is fired before any child is shown, so the main state is current first.
		uiStateManager.fireAction(mainState, PuzzleMainAction.START);

		// The placeholder is given to the progress view as it will first be
		// showed.
		progressPuzzleViewHelper.setSoftViewPlaceholder(puzzleMainView);
		progressPuzzleViewHelper.show();

		// The placeholder still needs to be set for the drag view, as it will
		// be
		// showed and hidden during the game flow
		dragPuzzleViewHelper.setSoftViewPlaceholder(puzzleMainView);

		// When the puzzle is shown, we have to add the PuzzleMainView, not the
		// progress by itself.
		softViewPlaceholder.addView(puzzleMainView);
	}

	@Override
	protected void hideInternal() {
		// Passing null clears the current state, so no puzzle state handles actions while hidden;
		// the cast picks which overload takes the null.
		uiStateManager.fireAction((UiState) null, null);

		softViewPlaceholder.removeView(puzzleMainView);

		// Only a helper that is still shown is hidden, since the game flow may have hidden either
		// one already.
		if (progressPuzzleViewHelper.isShown()) {
			progressPuzzleViewHelper.hide();
		}
		if (dragPuzzleViewHelper.isShown()) {
			dragPuzzleViewHelper.hide();
		}

		puzzleMainView.destroyView();
	}

	@Override
	protected void cancelInternal() {
		// Cancelling does not hide the view itself; it fires CLOSE and leaves the reaction to the
		// state machine.
		uiStateManager.fireAction(PuzzleMainAction.CLOSE);
	}

	@Override
	public void onBannerHeightChange(int bannerHeight) {
		// Nothing to do
	}

	public void close() {
		mainProxy.checkAndCloseSoftView(SOFT_VIEW_ID);
	}

	@Override
	protected boolean onBackPressedInternal() {
		// Back is sent as the action type of the current state: progress, drag, or otherwise the
		// main one.
		if (uiStateManager.getCurrentState() instanceof ProgressPuzzleState) {
			uiStateManager.fireAction(ProgressPuzzleAction.BACK);
		} else if (uiStateManager.getCurrentState() instanceof DragPuzzleState) {
			uiStateManager.fireAction(DragPuzzleAction.BACK);
		} else {
			uiStateManager.fireAction(PuzzleMainAction.BACK);
		}

		// Always reports the back press as handled.
		return true;
	}

	public void flipToDragPuzzleView(String pathToPuzzleBitmap) {
		// The path is set before show() so the drag helper has the bitmap path when it is shown.
		dragPuzzleViewHelper.setPathToPuzzleBitmap(pathToPuzzleBitmap);
		dragPuzzleViewHelper.show();

		// The view flips only after the drag helper has been shown.
		puzzleMainView.flipToDragPuzzle();
	}

	public ProgressPuzzleViewHelper getProgressPuzzleViewHelper() {
		return progressPuzzleViewHelper;
	}

	public UiStateManager getUiStateManager() {
		return uiStateManager;
	}

	public PuzzleMainState getMainState() {
		return mainState;
	}

	public DragPuzzleViewHelper getDragPuzzleViewHelper() {
		return dragPuzzleViewHelper;
	}

	public MainProxy getMainProxy() {
		return mainProxy;
	}
}
