/*
 * Hosts the drag puzzle as a soft view, fed by a play list of puzzle statuses from shared data.
 * init takes that list and the first picture path, and a placeholder must be set, before show.
 * showInternal then inflates the puzzle view, builds the popup overlay and starts the state
 * machine with START. Each playNextPuzzle moves the head of the play list to the completed list,
 * and an empty list fires ALL_PUZZLES_SOLVED. Event bus messages pause or resume the view, and
 * hideInternal unsubscribes, resets state and drops the views.
 */
package com.ixtenix.talkingfriends.view.puzzle.drag;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.ui.state.UiState;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;
import com.ixtenix.talkingfriends.view.puzzle.R;
import com.ixtenix.talkingfriends.view.puzzle.drag.control.DragPuzzleState;
import com.ixtenix.talkingfriends.view.puzzle.drag.view.DragPuzzleView;
import com.ixtenix.talkingfriends.view.puzzle.popup.view.PopupGeneralView;
import com.ixtenix.talkingfriends.view.puzzle.progress.ProgressPuzzleViewHelper;
import com.ixtenix.talkingfriends.view.puzzle.progress.model.ProgressPuzzleShareData;
import com.ixtenix.talkingfriends.view.puzzle.progress.model.ProgressPuzzleStatus;

import java.util.LinkedList;

public class DragPuzzleViewHelper extends AbstractSoftViewHelper implements EventListener{
	
	/**
	 * close() uses this id to have mainProxy close this soft view.
	 */
	public final static int SOFT_VIEW_ID = 84920583;
	
	private MainProxy mainProxy;

	// Puzzle data
	private String pathToPuzzleBitmap;
	/**
	 * These defaults are always replaced by the constructor arguments.
	 */
	private int puzzleColumns = 3;
	private int puzzleRows = 3;
	private int puzzleFrameImageRID = R.drawable.puzzle_grid_frame;

	private ProgressPuzzleShareData shareData;
	private LinkedList<ProgressPuzzleStatus> puzzleStatusPlayList;
	/**
	 * Records, in play order, each status taken from puzzleStatusPlayList.
	 */
	private LinkedList<ProgressPuzzleStatus> puzzleStatusCompletedPlayList;

	// Layout
	private ViewGroup softViewPlaceholder;
	private DragPuzzleView dragPuzzleView;
	private LinearLayout dragPuzzleLayout;
	private PopupGeneralView generalPopupView;

	// StateManager
	private UiStateManager uiStateManager;
	private DragPuzzleState mainState;

	private ProgressPuzzleViewHelper progressPuzzleViewHelper;

	public DragPuzzleViewHelper(MainProxy mainProxy, int puzzleColumns, int puzzleRows) {
		this.mainProxy = mainProxy;
		this.puzzleColumns = puzzleColumns;
		this.puzzleRows = puzzleRows;

		uiStateManager = new UiStateManager();
		mainState = new DragPuzzleState(this);
		
	}

	@Override
	protected boolean canShowInternal() {
	 	// The view can show with either a non-empty picture path or a non-empty play list.
	 	return ((this.pathToPuzzleBitmap != null && !this.pathToPuzzleBitmap.equals("")) ||	
	 			(this.puzzleStatusPlayList != null && !this.puzzleStatusPlayList.isEmpty()));
	}

	@Override
	protected void showInternal() {
		if (this.puzzleStatusPlayList != null) {
			// On first show dragPuzzleView is still null, so this only moves the head entry to the
			// completed list. The view below is then built from the path that init took from that
			// same entry.
			playNextPuzzle();
		}

		// Inflate drag puzzle
		dragPuzzleView = (DragPuzzleView) View.inflate(this.mainProxy, R.layout.drag_puzzle, null);
		dragPuzzleView.init(this.pathToPuzzleBitmap, puzzleColumns, puzzleRows, uiStateManager);
		
		softViewPlaceholder.addView(dragPuzzleView);

		// Setup overlay for pause, win, completed
		generalPopupView = (PopupGeneralView) View.inflate(softViewPlaceholder.getContext(), R.layout.puzzle_popup_general, null);
		generalPopupView.setStateManager(uiStateManager);
		generalPopupView.setUiActionClose(DragPuzzleAction.BACK);
		// ARGB colour: black at alpha 0x66, about 40% opaque.
		generalPopupView.setBackgroundColor(0x66000000);
		generalPopupView.setOnButtonNoPressed(new PopupGeneralView.OnButtonNoPressed() {
			
			@Override
			public void onButtonNoPressed() {
				// The "no" button leaves the screen with CLOSE, while the popup's close control
				// fires BACK.
				uiStateManager.fireAction(DragPuzzleAction.CLOSE);
			}
		});
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				   FrameLayout.LayoutParams.MATCH_PARENT, 
				   FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		generalPopupView.setLayoutParams(params);

		// Start puzzle
		if (uiStateManager.getCurrentState() == null) {
			uiStateManager.fireAction(mainState, DragPuzzleAction.START);
		} else {
			uiStateManager.fireAction(DragPuzzleAction.START);
		}

		// Set main listener
		mainProxy.getEventBus().addListener(-2, this);
		mainProxy.getEventBus().addListener(-7, this);
		mainProxy.getEventBus().addListener(-1, this);
		
		// Adjust layout to the banner height
		onBannerHeightChange(mainProxy.mO7adsManager.getBannerHeightInPx(mainProxy));
	}

	@Override
	protected void hideInternal() {
		mainProxy.getEventBus().removeListener(-2, this);
		mainProxy.getEventBus().removeListener(-7, this);
		mainProxy.getEventBus().removeListener(-1, this);
		
		// Clearing the manager when mainState has no previous state means the next show finds no
		// current state and enters mainState again.
		if (mainState.getPreviousState() == null) {
			uiStateManager.fireAction((UiState) null, null);
		}

		/*
		 * Remove views 
		 */
		dragPuzzleView.removeView(generalPopupView);
		generalPopupView = null;
		softViewPlaceholder.removeView(dragPuzzleView);
		
		shareData = null;
		// Clears whatever list object getPermutationList returned to init.
		puzzleStatusPlayList.clear();
		puzzleStatusPlayList = null;
		
		dragPuzzleView.destroyView();
		dragPuzzleView = null;
		dragPuzzleLayout = null;
	}

	@Override
	protected void cancelInternal() {
		uiStateManager.fireAction(DragPuzzleAction.CLOSE);
	}

	@Override
	protected boolean onBackPressedInternal() {
		// Returning true consumes the back press; the state machine decides what BACK does.
		uiStateManager.fireAction(DragPuzzleAction.BACK);
		return true;
	}
	
	public void close() {
		mainProxy.checkAndCloseSoftView(SOFT_VIEW_ID);
	}
	
	

	@Override
	public void onEvent(int messageId, Object data) {
		
		// Events that arrive while no puzzle view exists are ignored.
		if(dragPuzzleView == null){
			return;
		}
		
		// -7 and -2 pause the puzzle, -1 resumes it
		switch(messageId){
		case -7:
		case -2:
			dragPuzzleView.setAppPaused(true);
			break;
		case -1:
			dragPuzzleView.setAppPaused(false);
			break;
		default:
			break;
		}
	}

	/*
	 * Setters
	 */
	public void init(ProgressPuzzleShareData shareData) {
		this.shareData = shareData;

		// Prepare play list
		this.puzzleStatusPlayList = shareData.getPermutationList();
		this.puzzleStatusCompletedPlayList = new LinkedList<ProgressPuzzleStatus>();
		// getFirst throws NoSuchElementException on an empty list, so the permutation list must
		// hold at least one status.
		this.pathToPuzzleBitmap = this.shareData.getPermutationList().getFirst().getPathToPuzzlePicture();
	}

	public void loadPuzzleImage(ProgressPuzzleStatus status) {
		this.setPathToPuzzleBitmap(status.getPathToPuzzlePicture());
	}

	public void restartPuzzle() {
		dragPuzzleView.restartPuzzle();
	}
	
	public void restartPuzzleFromStart() {
		// Only puzzles already taken are replayed, in their original order, and any still pending
		// are dropped. For example, with [A,B,C] after A and B were taken, the play list becomes
		// [A,B] and C is lost.
		this.puzzleStatusPlayList = puzzleStatusCompletedPlayList;
		this.puzzleStatusCompletedPlayList = new LinkedList<ProgressPuzzleStatus>();
	}
	
	public void playNextPuzzle() {
		// With nothing left, ALL_PUZZLES_SOLVED is fired and no picture or restart happens.
		if (puzzleStatusPlayList.isEmpty()) {
			uiStateManager.fireAction(DragPuzzleAction.ALL_PUZZLES_SOLVED);
		} else {
			ProgressPuzzleStatus status = puzzleStatusPlayList.removeFirst();
			puzzleStatusCompletedPlayList.add(status);
			loadPuzzleImage(status);
			// The restart runs only once the view exists; before show, the picture comes from init
			// instead.
			if (dragPuzzleView != null) {
				restartPuzzle();
			}
		}
	}

	/**
	 * Only forwards the path to a live view; the pathToPuzzleBitmap field is left unchanged.
	 */
	public void setPathToPuzzleBitmap(String path) {
		if (dragPuzzleView != null) {
			dragPuzzleView.setPathToPuzzleBitmap(path);
		}
	}

	public void playPuzzleCompletedAnimation() {
		dragPuzzleView.playPuzzleCompletedAnimation();
	}

	/*
	 * Getters
	 */
	public ViewGroup getSoftViewPlaceholder() {
		return softViewPlaceholder;
	}

	public void setSoftViewPlaceholder(ViewGroup softViewPlaceholder) {
		this.softViewPlaceholder = softViewPlaceholder;
	}

	public UiStateManager getUiStateManager() {
		return uiStateManager;
	}

	/**
	 * showInternal hands the view and popup whichever manager is set when it runs.
	 */
	public void setUiStateManager(UiStateManager uiStateManager) {
		this.uiStateManager = uiStateManager;
	}

	public DragPuzzleState getMainState() {
		return mainState;
	}

	public ProgressPuzzleViewHelper getProgressPuzzleViewHelper() {
		return progressPuzzleViewHelper;
	}

	public void setProgressPuzzleViewHelper(
			ProgressPuzzleViewHelper progressPuzzleViewHelper) {
		this.progressPuzzleViewHelper = progressPuzzleViewHelper;
	}

	public DragPuzzleView getDragPuzzleView() {
		return dragPuzzleView;
	}

	public int getPuzzleFrameImageRID() {
		return puzzleFrameImageRID;
	}

	public void setPuzzleFrameImageRID(int puzzleFrameImageRID) {
		this.puzzleFrameImageRID = puzzleFrameImageRID;
	}

	public PopupGeneralView getGeneralPopupView() {
		return generalPopupView;
	}
	
	/*
	 * Advertisements actions
	 */
	@Override
	public void onBannerHeightChange(int height) {
		// The layout is looked up lazily in the activity and cached. If it is not found, the call
		// does nothing and a later call retries.
		if (dragPuzzleLayout == null) {
			dragPuzzleLayout = (LinearLayout) mainProxy.findViewById(R.id.dragPuzzleLayout);
		}
		if (dragPuzzleLayout == null) {
			return;
		}
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The banner height becomes the top margin. For example, a 100 px banner pushes the puzzle
		// layout down by 100 px.
		lp.setMargins(0, height, 0, 0);
		dragPuzzleLayout.setLayoutParams(lp);
	}

}
