/*
 * A UI state for the puzzle progress gallery that the UiStateManager drives through onEnter,
 * onAction and onExit. onAction handles ProgressPuzzleAction values itself and turns drag-view
 * BACK and CLOSE back into progress actions. It pages through puzzles in a ViewPager that wraps at
 * both ends, copies the current puzzle picture to a JPEG file for sharing, and prompts to unlock a
 * puzzle at a price based on its locked pieces. It hands a puzzle to the drag puzzle state. The
 * tutorial flags and the SD card dialog carry state between actions, and onExit dismisses that
 * dialog.
 */
package com.ixtenix.talkingfriends.view.puzzle.progress.control;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import com.google.common.base.Preconditions;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.gui.view.sharinglist.ImageSharingListViewHelper;
import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiState;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;
import com.ixtenix.talkingfriends.view.puzzle.R;
import com.ixtenix.talkingfriends.view.puzzle.drag.DragPuzzleAction;
import com.ixtenix.talkingfriends.view.puzzle.drag.control.DragPuzzleState;
import com.ixtenix.talkingfriends.view.puzzle.main.control.PuzzleMainState;
import com.ixtenix.talkingfriends.view.puzzle.popup.view.PopupGeneralView;
import com.ixtenix.talkingfriends.view.puzzle.progress.ProgressPuzzleAction;
import com.ixtenix.talkingfriends.view.puzzle.progress.ProgressPuzzleViewHelper;
import com.ixtenix.talkingfriends.view.puzzle.progress.model.ProgressPuzzleShareData;
import com.ixtenix.talkingfriends.view.puzzle.progress.model.ProgressPuzzleStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.util.FileCopyUtils;

public class ProgressPuzzleState extends UiState {
	
	private ProgressPuzzleViewHelper puzzleViewHelper;
	private UiStateManager uiStateManager;
	/**
	 * Set back to true by START and PAGE_FLIPPED and cleared once the tutorial plays, so the
	 * tutorial runs at most once per start or page flip.
	 */
	private boolean playPuzzleTutorial = true;
	
	/**
	 * Chooses whether PUZZLE_TUTORIAL_VIDEO_END closes the whole view; the two tutorial actions
	 * set it just before the tutorial plays.
	 */
	private boolean closeViewOnTutorialEnd = false;
	
	public ProgressPuzzleState(ProgressPuzzleViewHelper puzzleViewHelper) {
		this.puzzleViewHelper = puzzleViewHelper;
		// The state manager is read once here and used later to re-fire actions, such as CLOSE
		// after the tutorial video.
		uiStateManager = puzzleViewHelper.getUiStateManager();
	}
	
	/** 
	 * @see com.ixtenix.talkingfriends.ui.state.UiState#onEnter(com.ixtenix.talkingfriends.ui.state.UiState)
	 */
	public void onEnter(UiState callerState) {
		super.onEnter(callerState);
		if(puzzleViewHelper.getPuzzleView() != null) {
			puzzleViewHelper.getPuzzleView().onActivate();
		}
	}




	/** 
	 * @see com.ixtenix.talkingfriends.ui.state.UiState#onExit(com.ixtenix.talkingfriends.ui.state.UiState)
	 */
	public void onExit(UiState callerState) {
		super.onExit(callerState);
		// Dismisses an SD card dialog left open from a failed share, so it does not outlive this
		// state.
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		if(puzzleViewHelper.getPuzzleView() != null) {
			puzzleViewHelper.getPuzzleView().onDeactivate();
		}
		
	}

	/** 
	 * @see com.ixtenix.talkingfriends.ui.state.UiState#onAction(com.ixtenix.talkingfriends.ui.state.UiAction, java.lang.Object, com.ixtenix.talkingfriends.ui.state.UiState)
	 */
	public void onAction(UiAction action, Object data, UiState callerState) {
		
		// Only a null caller, this state, the puzzle main state or the drag puzzle state may send
		// actions; any other caller makes Guava throw IllegalStateException.
		Preconditions.checkState(callerState == null || callerState == this || callerState instanceof PuzzleMainState || callerState instanceof DragPuzzleState, "Illegal callerState: "+callerState);
		
		if (action instanceof ProgressPuzzleAction) {
			switch ((ProgressPuzzleAction) action) {
		
			case BACK:
				ImageSharingListViewHelper sharingListViewHelper = puzzleViewHelper.getSharingListViewHelper();
				// BACK undoes the topmost layer first: the tutorial video, then the sharing list,
				// then the general popup.
				if(puzzleViewHelper.getPuzzleView().isVideoTutorialPlaying()) {
					puzzleViewHelper.getPuzzleView().stopPuzzleTutorialVideo();
					return;
				}
				// While the sharing list is visible, BACK only hides its status view, if shown,
				// and never closes the list.
				if (sharingListViewHelper != null && sharingListViewHelper.isShown()) {
					if (sharingListViewHelper.getStatusView().isShown()) {
						sharingListViewHelper.getStatusView().hideView();
					}
					return;
				}
				else if(puzzleViewHelper.getPuzzleView().getPopupGeneralView().isShown()) {
					puzzleViewHelper.getPuzzleView().getPopupGeneralView().hideView();
					return;
				}
				
		    // CLOSE is also reached when BACK found nothing to hide, because BACK has no break and
		    // falls through to close the view.
		    case CLOSE:
		    	puzzleViewHelper.getSharingListViewHelper();
				if(puzzleViewHelper.getPuzzleView() != null && 
						puzzleViewHelper.getPuzzleView().getPopupGeneralView().isShown()) {
					puzzleViewHelper.getPuzzleView().getPopupGeneralView().hideView();
				}
				puzzleViewHelper.close();
		    break;
	        case PREVIOUS:
	        	ViewPager viewPager = puzzleViewHelper.getPuzzleView().getViewPager();
	        	// Paging wraps around. With 5 pages, PREVIOUS on page 0 jumps to page 4 without
	        	// animation, and on other pages it scrolls left by one.
	        	if(viewPager.getCurrentItem() == 0) {
        			viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1, false);
	        	}
	        	else {
        			viewPager.arrowScroll(ViewPager.FOCUS_LEFT);	        		
	        	}
	        	break;
	        case NEXT:
	        	viewPager = puzzleViewHelper.getPuzzleView().getViewPager(); 
	        	// NEXT on the last page, for example page 4 of 5, jumps to page 0 without
	        	// animation; otherwise it scrolls right.
	        	if(viewPager.getCurrentItem() >= viewPager.getAdapter().getCount() - 1) {
	        		viewPager.setCurrentItem(0, false);
	        	}
	        	else {
	        		viewPager.arrowScroll(ViewPager.FOCUS_RIGHT);
	        	}
	        	break;
	        case PAGE_FLIPPED:
	        	playPuzzleTutorial = true;
	        	break;
	        case SHARE:
	        	// The puzzle shared is the one at the ViewPager's current index in the helper's
	        	// status list, so the list order must match the page order.
	        	int currentPage = puzzleViewHelper.getPuzzleView().getViewPager().getCurrentItem();
				
				final ProgressPuzzleStatus currentlyOpenedPuzzleStatus = puzzleViewHelper.getPuzzlesStatus().get(currentPage);
				
				File sharingImageFile;
				// The asset is copied to a file so it can be passed as a file Uri; any exception
				// on the way, not only IOException, shows the SD card dialog and stops the share.
				try {
					InputStream puzzleInputStream = puzzleViewHelper.getMainProxy().getAssets().open(currentlyOpenedPuzzleStatus.getPathToPuzzlePicture());
					sharingImageFile = copyPuzzleFile(puzzleInputStream);
				}
				catch (Exception e) {
					e.printStackTrace();
					showNeedSDCardDialog();
					return;
				}
				puzzleViewHelper.getPuzzleView().hideButtons();
				String title = currentlyOpenedPuzzleStatus.getPuzzleCaption();
				
	  			puzzleViewHelper.getSharingListViewHelper().show(TalkingFriendsApplication.getAppName(),
				title, Uri.fromFile(sharingImageFile), 
				"image/jpeg", 
				"SharePostcardClicked",
				getFlurryEventParam(currentlyOpenedPuzzleStatus));
	        	// After the sharing list opens, the layout is updated with the current ad banner
	        	// height in pixels.
	        	puzzleViewHelper.onBannerHeightChange(puzzleViewHelper.getMainProxy().mO7adsManager.getBannerHeightInPx(puzzleViewHelper.getMainProxy()));
	        	break;
	        case PUZZLE_ANIMATION_START:
	        	// The view is deactivated while a puzzle animation runs and activated again on
	        	// PUZZLE_ANIMATION_END.
	        	puzzleViewHelper.getPuzzleView().onDeactivate();
	        	break;
	        case PUZZLE_ANIMATION_END:
	        	// The data must be the ProgressPuzzleStatus of the animated puzzle; its event
	        	// fires only when the puzzle is now UNLOCKED and an event id is set.
	        	ProgressPuzzleStatus puzzleStatus = (ProgressPuzzleStatus) data;
	        	puzzleViewHelper.getPuzzleView().updatePuzzleStatus(puzzleStatus);
	        	if(puzzleStatus.getUnlockStatus() == ProgressPuzzleStatus.UnlockStatus.UNLOCKED) {
					if(puzzleViewHelper.getPuzzleUnlockedAnimationEndEventId() != null) {
						puzzleViewHelper.getMainProxy().getEventBus().fireEvent(puzzleViewHelper.getPuzzleUnlockedAnimationEndEventId());
					}
				}
	        	puzzleViewHelper.getPuzzleView().onActivate();
	        	break;
	        case PLAY_PUZZLE_TUTORIAL_NO_PIECES_UNLOCKED:
	        	closeViewOnTutorialEnd = true;
	        	checkAndPlayPuzzleTutorial();
	        	break;
	        case PLAY_PUZZLE_TUTORIAL:
	        	closeViewOnTutorialEnd = false;
	        	checkAndPlayPuzzleTutorial();
	        	break;
	        case PUZZLE_TUTORIAL_VIDEO_END:
	        	if(closeViewOnTutorialEnd) {
	        		uiStateManager.fireAction(ProgressPuzzleAction.CLOSE);
	        	}
	        	break;
	        case SHOW_DIALOG_NO_NET_CONNECTION:
	        	puzzleViewHelper.getPuzzleView().showNeedNetConnectionForPuzzleDownload();
	        	break;
	        case BUTTON_PUZZLE_UNLOCK:
	        	unlock((ProgressPuzzleStatus) data);
	        	break;
	        case BUTTON_PUZZLE_UNLOCK_ALL:
	        	puzzleViewHelper.getBuyInterface().unlockAll(false);
	        	break;
	        case START:
	        	playPuzzleTutorial = true;
	        	break;
	        	
	        case DEBUG_UNLOCK_ALL_PUZZLES:
	        	puzzleViewHelper.unlockAllPuzzles();
	        	break;
	        case BUTTON_PUZZLE_PLAY:
	        	//Open puzzle in Drag&Drop view
	        	if(puzzleViewHelper.getDragPuzzleViewHelper().getMainState() != null) {
	    			openPuzzle((ProgressPuzzleShareData)data);
	        	}
	        	else {
	        		throwOnUnknownAction(action, callerState);
	        	}
	        	break;
	        default:
	        	throwOnUnknownAction(action, callerState);
	        	break;
	        }
		} else if (action instanceof DragPuzzleAction) {
			switch ((DragPuzzleAction) action) {
				// Drag-view BACK and CLOSE are re-fired through the manager as progress actions,
				// so the handling above applies to them.
				case BACK:
					uiStateManager.fireAction(ProgressPuzzleAction.BACK);
				break;
				case CLOSE:
					uiStateManager.fireAction(ProgressPuzzleAction.CLOSE);
				break;
				default:
					throwOnUnknownAction(action, callerState);
				break;
			}
		}
	}
	
	private void openPuzzle(ProgressPuzzleShareData data) {
		// The permutation list comes from the helper and the chosen puzzle's status, and is stored
		// on the data before the progress views are unloaded and the data is passed to the drag
		// state.
		data.setPermutationList(puzzleViewHelper.permutateUnlockedPuzzles(data.getProgressPuzzleStatus()));

		puzzleViewHelper.unloadProgressPuzzleViews();
		
		uiStateManager.fireAction(puzzleViewHelper.getDragPuzzleViewHelper().getMainState(), DragPuzzleAction.OPEN_PUZZLE, data);
	}

	private void checkAndPlayPuzzleTutorial() {
		if(playPuzzleTutorial) {
			puzzleViewHelper.getPuzzleView().playPuzzleTutorial();
			playPuzzleTutorial = false;
		}
	}
	
	/**
	 * Reuses one JPEG path given by the application. An existing file is deleted and parent
	 * folders are created before writing. Spring's FileCopyUtils.copy closes both streams when it
	 * finishes.
	 */
	private File copyPuzzleFile(InputStream puzzleInputStream) throws IOException {
		File jpegFile = TalkingFriendsApplication.getSdCardJpgFile();
		if (jpegFile.exists()) {
			jpegFile.delete();
		}
		jpegFile.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(jpegFile);
		FileCopyUtils.copy(puzzleInputStream, fos);
		return jpegFile;
	}

	/**
	 * Returns the last two path segments for the analytics event. For example,
	 * "puzzles/cat/picture.jpg" gives "cat/picture.jpg". A path without a '/' makes the index
	 * length-2 negative, which throws ArrayIndexOutOfBoundsException.
	 */
	private String getFlurryEventParam(ProgressPuzzleStatus puzzleStatus) {
		String filePath = puzzleStatus.getPathToPuzzlePicture();
		String[] split = filePath.split("/");
		return split[split.length - 2] + "/" + split[split.length - 1];
	}
	
	private void unlock(final ProgressPuzzleStatus puzzleStatus) {
		// The price is taken when the popup is prepared, so the Yes handler charges that amount
		// even if pieces change before it is pressed.
		final int price = getUnlockPrice(puzzleStatus, puzzleViewHelper.getBuyInterface().getUnlockedPiecePrice());
		
		final PopupGeneralView generalView = puzzleViewHelper.getPuzzleView().getPopupGeneralView();
		
		
		// Both branches set the same analytics parameter; only the string resource differs,
		// unlock_this or unlock_this_for, and the price is formatted into it.
		if (puzzleViewHelper.getBuyInterface().isUnlimited()) {
			puzzleViewHelper.setAnalyticsWhereParam("gallery");
			generalView.setPopupText(String.format(puzzleViewHelper.getMainProxy().getString(R.string.unlock_this), price));
		}
		else {
			puzzleViewHelper.setAnalyticsWhereParam("gallery");
			generalView.setPopupText(String.format(puzzleViewHelper.getMainProxy().getString(R.string.unlock_this_for), price));
		}
		
		generalView.setOnButtonYesPressed(new PopupGeneralView.OnButtonYesPressed() {
			
			@Override
			public void onButtonYesPressed() {
				generalView.hideView();
				// With an unlimited buy interface or debug mode, nothing is charged. Otherwise
				// unlock(price) must return true, or the purchase screen opens for this puzzle.
				if(puzzleViewHelper.getBuyInterface().isUnlimited() || TalkingFriendsApplication.isInDebugMode()) {
					puzzleViewHelper.unlockPuzzle(puzzleStatus);
				}
				else {
					if(puzzleViewHelper.getBuyInterface().unlock(price)) {
						puzzleViewHelper.unlockPuzzle(puzzleStatus);
					}
					else {
						puzzleViewHelper.getBuyInterface().openPurchaseScreen(puzzleStatus);
					}
				}
			}
		});
		
		// The popup is shown only while this state is entered and the view still holds the same
		// popup instance that was set up above.
		if(isEntered() && generalView == puzzleViewHelper.getPuzzleView().getPopupGeneralView()) {
			generalView.showView();				
		}
	}

	/**
	 * Calculates unlock price based on number of locked pieces of puzzle multiplied by price for unlocking one piece.
	 * @param puzzleStatus
	 * @param unlockPrice Price to unlock one puzzle piece.
	 * @return Unlock price.
	 */
	public static int getUnlockPrice(ProgressPuzzleStatus puzzleStatus, int unlockPrice) {
		// Counts the false cells in the unlocked-pieces grid. For example, a 3x3 grid with 4
		// unlocked pieces has 5 locked ones, so a piece price of 10 gives 50; a fully unlocked
		// puzzle costs 0.
		int lockedPieces = 0;
		for (int x = 0; x < puzzleStatus.getUnlockedPieces().length; x++) {
			for (int y = 0; y < puzzleStatus.getUnlockedPieces()[x].length; y++) {
				if (!puzzleStatus.getUnlockedPieces()[x][y]) {
					lockedPieces++;
				}
			}
		}
		return unlockPrice * lockedPieces;
	}
	
	/**
	 * Holds the last SD card dialog shown so that onExit can dismiss it; it is set again on each
	 * failed share.
	 */
	private AlertDialog alertDialog;
	
	private void showNeedSDCardDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(puzzleViewHelper.getMainProxy());
		builder.setMessage(R.string.sd_card_missing);
		builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// builder.show() both creates and displays the dialog; the Ok button only dismisses it.
		alertDialog = builder.show();
	}
}
