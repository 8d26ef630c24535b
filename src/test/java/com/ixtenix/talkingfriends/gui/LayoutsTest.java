/*
 * Inflates each layout into the activity that a game-start helper returns, then asserts the root's
 * class and that each listed id resolves to a view of the expected class. The check method handles
 * a layout id and returns the inflated root. The has method walks an alternating id/class list
 * over a view that already exists, so fresh layouts and views built at run time (a stub's page, a
 * checkbox built in code) pass the same assertions. Both helpers read resources through the
 * activity field, so the test must set it before either is called. Shared id lists are reused to
 * hold an included layout and its standalone file to the same ids.
 */
package com.ixtenix.talkingfriends.gui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.VideoView;
import android.view.SurfaceView;
import android.view.ViewGroup;

import android.support.v4.view.ViewPager;

import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateView;
import com.ixtenix.talkingfriends.gui.view.consent.GdprCheckbox;
import com.ixtenix.talkingfriends.gui.view.infowebview.InfoWebMainView;
import com.ixtenix.talkingfriends.gui.view.infowebview.InfoWebView;
import com.ixtenix.talkingfriends.gui.view.infowebview.InfoWebWebView;
import com.ixtenix.talkingfriends.gui.view.sharinglist.SharingIconsItemView;
import com.ixtenix.talkingfriends.gui.view.sharinglist.SharingIconsView;
import com.ixtenix.talkingfriends.gui.view.sharinglist.SharingListStatusView;
import com.ixtenix.talkingfriends.gui.view.sharinglist.SharingListView;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.view.WardrobeHeaderView;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.view.WardrobeOffersView;
import com.ixtenix.talkingfriends.view.puzzle.drag.view.DragPuzzleView;
import com.ixtenix.talkingfriends.view.puzzle.main.view.PuzzleMainView;
import com.ixtenix.talkingfriends.view.puzzle.popup.view.PopupGeneralView;
import com.ixtenix.talkingfriends.view.puzzle.progress.view.ProgressPuzzleItemView;
import com.ixtenix.talkingfriends.view.puzzle.progress.view.ProgressPuzzlePieceView;
import com.ixtenix.talkingfriends.view.puzzle.progress.view.ProgressPuzzleView;
import com.ixtenix.talkingfriends.view.roulette.popup.PopupLoseView;
import com.ixtenix.talkingfriends.view.roulette.popup.PopupWinView;
import com.ixtenix.talkingfriends.view.roulette.slice.RouletteSliceCurrency;
import com.ixtenix.talkingfriends.view.roulette.slice.RouletteSliceEmpty;
import com.ixtenix.talkingfriends.view.roulette.slice.RouletteValueSlice;
import com.ixtenix.talkingfriends.view.roulette.view.O7CustomNumbersView;
import com.ixtenix.talkingfriends.view.roulette.view.O7RouletteView;
import com.ixtenix.talkingfriends.view.roulette.view.RouletteView;
import com.ixtenix.talkingginger.StartGameTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Every layout this area's screens inflate inflates, with each view the code looks up by id present
 * and of the class the code casts it to.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutsTest {

	/**
	 * Set once at the start of the test; used to inflate each layout and to turn ids into resource
	 * entry names for failure messages.
	 */
	private Activity activity;

	/** Inflates the layout, checks its root class and each (id, class) pair; returns the root. */
	private View check(int layout, Class<?> rootClass, Object... idsAndClasses) {
		// With a null parent the inflated root is returned on its own rather than attached to
		// another view, so the class check below sees the layout's own top element.
		View root = View.inflate(activity, layout, null);
		// The message names the layout by its entry name and the actual root class, so a failure
		// shows which file and what it produced.
		assertTrue(activity.getResources().getResourceEntryName(layout) + " root is " + root.getClass(),
				rootClass.isInstance(root));
		// With an empty list only the root class is checked, as for puzzle_main or the empty
		// roulette slice.
		return has(root, idsAndClasses);
	}

	/**
	 * The varargs must alternate an Integer id and a Class. An odd length throws
	 * ArrayIndexOutOfBoundsException at i + 1, and a swapped order throws ClassCastException
	 * before any assertion runs.
	 */
	private View has(View root, Object... idsAndClasses) {
		// Steps by two so each pass takes one pair; six entries give three checks.
		for (int i = 0; i < idsAndClasses.length; i += 2) {
			int id = (Integer) idsAndClasses[i];
			Class<?> type = (Class<?>) idsAndClasses[i + 1];
			// Resolved before the lookup so that both messages below can name the id rather than
			// print a number.
			String name = activity.getResources().getResourceEntryName(id);
			// findViewById searches the root and all its descendants, so ids inside included
			// layouts are found from the outer root.
			View view = root.findViewById(id);
			assertNotNull(name + " is in the layout", view);
			// isInstance also accepts subclasses, so View.class asserts only presence, while a
			// narrower class asserts what a cast in the screen code needs.
			assertTrue(name + " is a " + type.getSimpleName() + ", not " + view.getClass(), type.isInstance(view));
		}
		return root;
	}

	/**
	 * Every layout is checked in this one method, so the first failing assertion stops the checks
	 * after it.
	 */
	@Test
	public void everyLayoutHasTheViewsItsCodeLooksUp() throws Exception {
		// in the game's activity, as the screens build them
		activity = StartGameTest.startGame();

		// info screen, with its web page stub inflated as the how-to-play button does
		View info = check(R.layout.info_web, InfoWebView.class,
				R.id.infoWebMainView, InfoWebMainView.class, R.id.infoWebButtonClose, View.class,
				R.id.infoWebButtonMoreSettings, TextView.class,
				R.id.infoWebButtonUrlShop, AutoResizeSingleLineTextView.class,
				R.id.infoWebButtonUrlWebsite, AutoResizeSingleLineTextView.class,
				R.id.infoWebButtonHowToPlay, AutoResizeSingleLineTextView.class,
				R.id.infoWebButtonAchievements, AutoResizeSingleLineTextView.class,
				R.id.infoWebButtonNoAds, AutoResizeSingleLineTextView.class,
				R.id.infoWebLinkUID, TextView.class, R.id.infoWebLinkLink, TextView.class,
				R.id.infoWebLinkEulaAndContact, TextView.class, R.id.infoWebLinkPrivacyPolicy, TextView.class,
				R.id.infoWebWebViewStub, ViewStub.class);
		// The stub's layout is not in the tree until inflate replaces the stub with it; inflate
		// returns the new view, which is checked on its own.
		View page = ((ViewStub) info.findViewById(R.id.infoWebWebViewStub)).inflate();
		assertTrue(page instanceof InfoWebWebView);
		// Kept in one array so the page built through the stub and the page inflated from its own
		// file are held to the same ids.
		Object[] webPage = {R.id.infoWebButtonClose, ImageView.class, R.id.infoWebHeaderTitle, TextView.class,
				R.id.infoWebWebViewLoadingProgresBar, View.class, R.id.infoWebWebView, WebView.class,
				R.id.infoWebButtonMoreSettingsWebState, View.class};
		// Searched from the page, not the info screen, so infoWebButtonClose here is the page's
		// own ImageView. The info screen's button with that id was checked only as a View.
		has(page, webPage);
		// The same page inflated directly from its file must have the same root class and ids as
		// the copy inflated from the stub.
		check(R.layout.info_web_web_view, InfoWebWebView.class, webPage);

		// age gate, GDPR consent, permission explanation
		check(R.layout.sharing_age_screening, AgeGateView.class,
				R.id.sharingAgeScreeningButtonClose, View.class, R.id.sharingAgeGateLayout, View.class,
				R.id.sharingAgeScreeningAgeScreen, ViewGroup.class, R.id.sharingAgeScreeningPicker, NumberPicker.class,
				R.id.sharingAgeScreeningButtonOk, Button.class, R.id.agegateWebLinkPrivacyPolicy, TextView.class,
				R.id.O7DialogAgeGateDialogTitle, TextView.class, R.id.sharingAgeScreeningNotAvailable, ViewGroup.class,
				R.id.sharingAgeScreeningNotAvailableText, TextView.class,
				R.id.sharingAgeScreeningNotAvailableButtonGallery, View.class,
				R.id.sharingAgeScreeningNotAvailableButtonRingtone, View.class);
		// A View root passes for any layout, so only the listed ids constrain this screen.
		check(R.layout.consent_initial_screen, View.class,
				R.id.txbGdprFirstScreenExplanation, TextView.class, R.id.txvPrivacyPolicyLink, TextView.class,
				R.id.btnNo, Button.class, R.id.btnYes, Button.class);
		check(R.layout.consent_screen, View.class,
				R.id.consentsScreenTitleTextView, TextView.class, R.id.consentsScreenExplanationTextView, TextView.class,
				R.id.tblIbaConsentss, TableLayout.class, R.id.btnSelectAll, Button.class,
				R.id.btnDeselectAll, Button.class, R.id.btnSubmit, Button.class,
				R.id.consentDialogCloseButton, ImageButton.class);
		// The checkbox is built in code rather than inflated here, so its constructor must already
		// have created both child views for this to pass.
		has(new GdprCheckbox(activity), R.id.chkBox, ImageButton.class, R.id.textBox, TextView.class);
		check(R.layout.permission_dialog, View.class,
				R.id.imageview_explanation_dialog_image, ImageView.class,
				R.id.o7_permission_cancel_button, TextView.class, R.id.o7_permission_confirmation_button, Button.class);

		// puzzle
		check(R.layout.puzzle_main, PuzzleMainView.class);
		// Listed once because the popup is checked both as its own layout and as an include inside
		// the progress puzzle screen.
		Object[] popupGeneral = {R.id.popupGeneralText, TextView.class, R.id.popupGeneralYesNoLayout, View.class,
				R.id.popupGeneralButtonYes, TextView.class, R.id.popupGeneralButtonNo, TextView.class};
		check(R.layout.puzzle_popup_general, PopupGeneralView.class, popupGeneral);
		// The root is kept so the popup's children can be looked up through the include
		// afterwards.
		View puzzle = check(R.layout.progress_puzzle, ProgressPuzzleView.class,
				R.id.puzzleTopButtonsLayout, LinearLayout.class, R.id.puzzleMainLayout, View.class,
				R.id.puzzleButtonClose, View.class, R.id.puzzleButtonShare, View.class,
				R.id.puzzleButtonPrevious, View.class, R.id.puzzleButtonNext, View.class,
				R.id.puzzleViewPager, ViewPager.class, R.id.puzzleVideoTutorialLayout, View.class,
				R.id.puzzleVideoTutorial, VideoView.class, R.id.puzzleTextCurrentPuzzleIndex, TextView.class,
				R.id.puzzleTextAllPuzzles, TextView.class, R.id.jigtyButton, View.class, R.id.jigtyButtonIcon, View.class,
				R.id.progressPuzzleDebugStub, ViewStub.class, R.id.puzzlePopupGeneralInclude, PopupGeneralView.class);
		// Confirms the included popup brings its text and yes/no buttons into the puzzle screen's
		// tree, not only the include's root.
		has(puzzle, popupGeneral);
		// The picture must be the puzzle piece view class, since code casts it to that class.
		check(R.layout.progress_puzzle_item, ProgressPuzzleItemView.class,
				R.id.puzzleImageAnimationBackground, ImageView.class, R.id.puzzleImage, ProgressPuzzlePieceView.class,
				R.id.puzzleCaption, TextView.class, R.id.puzzleDebugStatus, TextView.class,
				R.id.progressPuzzleButtonPlay, TextView.class, R.id.progressPuzzleButtonUnlock, TextView.class,
				R.id.progressPuzzleButtonUnlockAll, TextView.class);
		check(R.layout.drag_puzzle, DragPuzzleView.class,
				R.id.dragPuzzleLayout, LinearLayout.class, R.id.dragPuzzleBoard, FrameLayout.class,
				R.id.dragPuzzleButtonClose, View.class);

		// prize wheel
		check(R.layout.roulette, RouletteView.class,
				R.id.rouletteSlicesContainer, ViewGroup.class, R.id.rouletteMiddleImage, ImageView.class,
				R.id.rouletteMiddleShineImage, ImageView.class, R.id.rouletteOverlayImage, ImageView.class,
				R.id.rouletteSurfaceView, O7RouletteView.class, R.id.rouletteButtonClose, ImageView.class);
		check(R.layout.roulette_popup_win, PopupWinView.class,
				R.id.roulettePopupWinLayout, View.class, R.id.roulettePopupWinText, TextView.class,
				R.id.roulettePopupWinCustomIcon, ImageView.class, R.id.roulettePopupWinCurrencyText, TextView.class);
		check(R.layout.roulette_popup_lose, PopupLoseView.class, R.id.roulettePopupLoseText, TextView.class);
		// The value shown on a currency slice must be the custom numbers view.
		check(R.layout.roulette_slice_currency, RouletteSliceCurrency.class,
				R.id.sliceCurrencyValue, O7CustomNumbersView.class);
		// Both slice layouts are checked only for their root class; no child is looked up in them.
		check(R.layout.roulette_slice_empty, RouletteSliceEmpty.class);
		check(R.layout.roulette_value_slice, RouletteValueSlice.class);

		// recorder menu and sharing
		check(R.layout.recorder_menu, View.class,
				R.id.recorderMenuMainMenu, View.class, R.id.recorderMenuButtonsScrollView, ScrollView.class,
				R.id.recorderMenuButtonsLinearLayout, LinearLayout.class,
				R.id.recorderMenuButtonsLinearLayoutLeft, LinearLayout.class,
				R.id.recorderMenuButtonsLinearLayoutRight, LinearLayout.class,
				R.id.recorderMenuShareToTextView, TextView.class, R.id.recorderMenuButtonPlay, TextView.class,
				R.id.recorderMenuButtonClose, ImageView.class, R.id.recorderMenuProgressInclude, View.class,
				R.id.recorderMenuProgressTitleTextView, TextView.class, R.id.o7ProgressBarText, TextView.class,
				R.id.recorderMenuProgressProgressBar, O7ProgressBar.class, R.id.recorderMenuProgressIcon, ImageView.class,
				R.id.o7ProgressBarImage, ImageView.class, R.id.o7ProgressBarIndeterminateProgressBar, ProgressBar.class,
				R.id.recorderMenuSDCardInclude, View.class, R.id.recorderSDCardConvertingTextView, TextView.class);
		// Only the root class matters for this layout.
		check(R.layout.o7_image_button, O7ImageButton.class);
		// The status include must itself be the status view class, and its icon, text, progress
		// bar and invite views are looked up from the list root through it.
		check(R.layout.sharing_list, SharingListView.class,
				R.id.sharingListStatusViewInclude, SharingListStatusView.class, R.id.sharingListMainView, View.class,
				R.id.sharingListButtonsList, LinearLayout.class, R.id.sharingListScrollView, ScrollView.class,
				R.id.sharingListButtonClose, View.class, R.id.sharingListStatusIcon, ImageView.class,
				R.id.sharingListStatusText, TextView.class,
				R.id.sharingListStatusIndeterminateProgressBar, ProgressBar.class,
				R.id.sharingListStatusInvite, LinearLayout.class, R.id.sharingListStatusInviteButton, TextView.class);
		check(R.layout.sharing_icons, SharingIconsView.class);
		// Each sharing item layout needs a text and an icon.
		check(R.layout.sharing_icons_item, SharingIconsItemView.class,
				R.id.sharingIconsItemTextView, TextView.class, R.id.sharingIconsItemIcon, ImageView.class);
		// Three separate ListViews, one each for the top, new and own video lists.
		check(R.layout.video_sharing_gallery, View.class,
				R.id.videoGalleryTopButtonText, TextView.class, R.id.videoGalleryNewButtonText, TextView.class,
				R.id.videoGalleryThumbsUpImageButton, ImageView.class, R.id.videoGalleryCloseButton, ImageView.class,
				R.id.topVideoList, ListView.class, R.id.newVideoList, ListView.class, R.id.myVideoList, ListView.class);
		check(R.layout.video_sharing_gallery_object, View.class,
				R.id.videoGalleryObjectThumbnail, ImageView.class, R.id.videoGalleryThumbnailProgressBar, View.class,
				R.id.videoGalleryObjectTitle, TextView.class, R.id.videoGalleryObjectDescription, TextView.class,
				R.id.videoGalleryObjectThumbUpCount, TextView.class, R.id.videoGalleryObjectThumbUpIcon, View.class,
				R.id.videoGalleryObjectViewsCount, TextView.class, R.id.videoGalleryObjectAuthor, TextView.class,
				R.id.videoGalleryObjectDuration, TextView.class, R.id.videoGalleryObjectButtonRateUp, ImageView.class,
				R.id.videoGalleryObjectButtonRateDown, ImageView.class, R.id.videoGalleryObjectButtonReport, View.class,
				R.id.videoGalleryObjectRateVideoLayout, View.class);

		// promo, reward popup, offers, download notification, video player
		check(R.layout.promo, View.class,
				R.id.promoPaidBtn, TextView.class, R.id.promotextview, TextView.class, R.id.slide, ImageView.class,
				R.id.promoMenuButtonClose, ImageView.class, R.id.noadsSashText, TextView.class);
		// Rooted in PopupView, with the reward amount, icons, close button, progress bar and
		// watch-another button found inside it.
		check(R.layout.popup_notification, PopupView.class,
				R.id.popupBubbleLayout, RelativeLayout.class, R.id.popupFreeText, TextView.class,
				R.id.popupFreeTextLayout, LinearLayout.class, R.id.popupAmount, TextView.class,
				R.id.rewardIcon, ImageView.class, R.id.popupAmountWrapper, LinearLayout.class,
				R.id.popupAppIcon, ImageView.class, R.id.foodTextView, TextView.class,
				R.id.popupDialogButtonClose, ImageView.class, R.id.popupDialogProgressBar, ProgressBar.class,
				R.id.buttonWatchAnother, Button.class);
		// The header include must be the header view class, and its back, close, price and balance
		// views are found through it from the offers root.
		check(R.layout.wardrobe_offers, WardrobeOffersView.class,
				R.id.wardrobeOffersHeaderInclude, WardrobeHeaderView.class, R.id.wardrobeOffersList, ListView.class,
				R.id.wardrobeOffersLoading, View.class, R.id.wardrobeOffersEmpty, View.class,
				R.id.wardrobeHeaderButtonBack, View.class, R.id.wardrobeHeaderButtonClose, View.class,
				R.id.wardrobeHeaderPriceLine, View.class, R.id.wardrobeHeaderBalanceText, TextView.class);
		// The item layout's root must itself be a TextView; nothing inside it is looked up.
		check(R.layout.wardrobe_offers_item, TextView.class);
		check(R.layout.download_progress, View.class,
				R.id.progress_text, TextView.class, R.id.status_icon, ImageView.class,
				R.id.status_progress, ProgressBar.class, R.id.status_text, TextView.class);
		// The player layout needs only its SurfaceView.
		check(R.layout.animation_player, View.class, R.id.animationPlayerSurface, SurfaceView.class);
	}
}
