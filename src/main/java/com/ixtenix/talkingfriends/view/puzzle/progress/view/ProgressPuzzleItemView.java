/*
 * Displays one puzzle in the gallery and turns taps into actions on the UI state manager. Child
 * views are bound after inflation, and init must then run before anything else: it stores the
 * status, manager and buy interface, wires the piece view and the three buttons, registers for two
 * bus events, enables input and draws. updateView chooses the picture and the single visible
 * button from the unlock state. runUnlockPuzzlePieceAnimation disables input and plays a sound and
 * an animation, then one second after the animation ends it reports the end and re-enables input.
 * destroyView removes the registrations and drops the references.
 */
package com.ixtenix.talkingfriends.view.puzzle.progress.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.ui.event.ActivateListener;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.UnscaledBitmapLoader;
import com.ixtenix.superstars.SuperstarsSoundGenerator;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;
import com.ixtenix.talkingfriends.view.puzzle.R;
import com.ixtenix.talkingfriends.view.puzzle.progress.ProgressPuzzleAction;
import com.ixtenix.talkingfriends.view.puzzle.progress.ProgressPuzzleViewHelper;
import com.ixtenix.talkingfriends.view.puzzle.progress.model.ProgressPuzzlePiece;
import com.ixtenix.talkingfriends.view.puzzle.progress.model.ProgressPuzzleShareData;
import com.ixtenix.talkingfriends.view.puzzle.progress.model.ProgressPuzzleStatus;

import java.io.IOException;

/**
 * The ProgressPuzzleItemView class.
 * Controls all GFX for the puzzle gallery elements for each individual puzzle item.
 */
public class ProgressPuzzleItemView extends RelativeLayout implements ActivateListener, EventListener {
    /**
     * Draws the pieces or the whole picture and reports a tapped piece by column and row; its
     * enabled flag gates those taps.
     */
    private ProgressPuzzlePieceView puzzleImage;
    /**
     * Shows a captured bitmap only while the unlock animation runs; destroyView sets it to null,
     * and the delayed end step checks for that.
     */
    private ImageView puzzleImageAnimationBackground;

    private TextView puzzleCaption;
    private TextView puzzleDebugStatus;

    private TextView buttonPlay;
    private TextView buttonUnlock;
    private TextView buttonUnlockAll;

    private ProgressPuzzleStatus puzzleStatus;
    private UiStateManager uiStateManager;
    private ProgressPuzzleViewHelper.BuyInterface buyInterface;

    /**
     * Non-null only from the start of an unlock animation until its sound completes or the view is
     * destroyed.
     */
    private MediaPlayer mediaPlayer;

    public ProgressPuzzleItemView(Context context) {
        super(context);
    }

    public ProgressPuzzleItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressPuzzleItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Looks up the children once the layout has inflated them. In the layout editor init never
     * runs, so the view shows the grid placeholder and hides the buttons instead.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        puzzleImageAnimationBackground = (ImageView)findViewById(R.id.puzzleImageAnimationBackground);

        puzzleImage = (ProgressPuzzlePieceView)findViewById(R.id.puzzleImage);

        puzzleCaption = (TextView)findViewById(R.id.puzzleCaption);
        puzzleDebugStatus = (TextView)findViewById(R.id.puzzleDebugStatus);

        buttonPlay = (TextView)findViewById(R.id.progressPuzzleButtonPlay);
        buttonUnlock = (TextView)findViewById(R.id.progressPuzzleButtonUnlock);
        buttonUnlockAll = (TextView)findViewById(R.id.progressPuzzleButtonUnlockAll);

        if(this.isInEditMode()) {
            puzzleImage.setImageResource(R.drawable.puzzle_grid);
            hidePuzzleButtons();
        }
    }

    /**
     * Must be called once after inflation and before updateView, the button handlers or the
     * animation, because those read the status, manager and buy interface stored here. The piece
     * view gets its overlay, frame, pieces and unlocked grid before its own init. The method ends
     * by enabling input and drawing, and drawing a LOCKED puzzle already needs buyInterface.
     */
    public void init(
            ProgressPuzzleStatus puzzleStatus,
            final ProgressPuzzlePiece[][] puzzlePieces,
            int puzzleOverlayPictureID,
            int puzzleFramePictureID,
            UiStateManager uiStateManager,
            ProgressPuzzleViewHelper.BuyInterface buyInterface) {

        // Ids -800 and -801 toggle the Play button in onEvent, and destroyView removes both
        // registrations.
        EventBus.getInstance().addListener(-801, this);
        EventBus.getInstance().addListener(-800, this);

        this.puzzleStatus = puzzleStatus;
        this.uiStateManager = uiStateManager;
        this.buyInterface = buyInterface;

        puzzleImage.setOnPuzzlePieceClick(new ProgressPuzzlePieceView.OnPuzzlePieceClick() {
            @Override
            public void onPuzzlePieceClick(int x, int y, boolean[][] unlockedPieces) {
                // Taps are ignored while the view is deactivated, for example during the unlock
                // animation.
                if(!puzzleImage.isEnabled()) {
                    return;
                }

                // In debug mode, toggle the tapped puzzle piece.
                if(TalkingFriendsApplication.isInDebugMode()) {
                    // The grid is indexed [row][column], so y picks the row; the flip only changes
                    // the array and redraws nothing here.
                    unlockedPieces[y][x] = !unlockedPieces[y][x];
                }
                // Otherwise, if the puzzle is complete, let the view controller start the puzzle;
                // if it is not yet complete, play the puzzle tutorial.
                else {
                    // Both LOCKED and STARTED lead to the tutorial; only a fully unlocked puzzle
                    // starts play.
                    if(ProgressPuzzleItemView.this.puzzleStatus.getUnlockStatus() != ProgressPuzzleStatus.UnlockStatus.UNLOCKED) {
                        ProgressPuzzleItemView.this.uiStateManager.fireAction(ProgressPuzzleAction.PLAY_PUZZLE_TUTORIAL);
                    } else {
                        // Builds the same payload as the Play button: the piece view's mask size
                        // and this status object itself.
                        ProgressPuzzleShareData shareData = new ProgressPuzzleShareData();
                        shareData.setProgressPuzzleMaskWidth(puzzleImage.getPuzzleMaskWidth());
                        shareData.setProgressPuzzleMaskHeight(puzzleImage.getPuzzleMaskHeight());
                        shareData.setProgressPuzzleStatus(ProgressPuzzleItemView.this.puzzleStatus);
                        ProgressPuzzleItemView.this.uiStateManager.fireAction(ProgressPuzzleAction.BUTTON_PUZZLE_PLAY, shareData);
                    }
                }
            }
        });

        puzzleImage.setPuzzleOverlayRID(puzzleOverlayPictureID);
        puzzleImage.setPuzzleFrameRID(puzzleFramePictureID);
        puzzleImage.setPuzzlePieces(puzzlePieces);
        // Passes the status's own grid array, not a copy.
        puzzleImage.setActivePieces(puzzleStatus.getUnlockedPieces());
        puzzleImage.init();

        puzzleCaption.setText(puzzleStatus.getPuzzleCaption());
        puzzleCaption.setVisibility(VISIBLE);

        buttonPlay.setOnTouchListener(new ButtonOnActionTouchListener() {
            @Override
            public void onRelease(View textView, MotionEvent event) {
                // The base handler runs first; after that, a disabled button does nothing.
                super.onRelease(textView, event);
                if(!textView.isEnabled()) {
                    return;
                }
                ProgressPuzzleShareData shareData = new ProgressPuzzleShareData();
                shareData.setProgressPuzzleMaskWidth(puzzleImage.getPuzzleMaskWidth());
                shareData.setProgressPuzzleMaskHeight(puzzleImage.getPuzzleMaskHeight());
                shareData.setProgressPuzzleStatus(ProgressPuzzleItemView.this.puzzleStatus);
                ProgressPuzzleItemView.this.uiStateManager.fireAction(ProgressPuzzleAction.BUTTON_PUZZLE_PLAY, shareData);
            }
        });

        buttonUnlock.setOnTouchListener(new ButtonOnActionTouchListener() {
            @Override
            public void onRelease(View textView, MotionEvent event) {
                super.onRelease(textView, event);
                if(!textView.isEnabled()) {
                    return;
                }
                // The status object goes along as the action parameter.
                ProgressPuzzleItemView.this.uiStateManager.fireAction(ProgressPuzzleAction.BUTTON_PUZZLE_UNLOCK, ProgressPuzzleItemView.this.puzzleStatus);
            }
        });

        buttonUnlockAll.setOnTouchListener(new ButtonOnActionTouchListener() {
            @Override
            public void onRelease(View textView, MotionEvent event) {
                super.onRelease(textView, event);
                if(!textView.isEnabled()) {
                    return;
                }
                // In debug mode this button fires the debug unlock-all action instead of the
                // regular one.
                if(TalkingFriendsApplication.isInDebugMode()) {
                    ProgressPuzzleItemView.this.uiStateManager.fireAction(ProgressPuzzleAction.DEBUG_UNLOCK_ALL_PUZZLES);
                } else {
                    ProgressPuzzleItemView.this.uiStateManager.fireAction(ProgressPuzzleAction.BUTTON_PUZZLE_UNLOCK_ALL);
                }
            }
        });

        onActivate();
        updateView();
    }

    /**
     * A LOCKED puzzle draws only pieces and never loads its picture. For any other state that has
     * a picture path, the asset is decoded with options for an extra-high-density source, then
     * STARTED draws pieces and UNLOCKED draws the whole picture. With no path, it draws pieces. In
     * every case the buttons are then reset to match the state.
     */
    public void updateView() {
        if(puzzleStatus.getUnlockStatus() == ProgressPuzzleStatus.UnlockStatus.LOCKED) {
            puzzleImage.drawPuzzlePieces();
        } else if(puzzleStatus.getPathToPuzzlePicture() != null) {
            try{
                BitmapFactory.Options options = UnscaledBitmapLoader.getStandardOptionsScaledForDPI(UnscaledBitmapLoader.ScreenDPI.DENSITY_XHDPI, getResources());
                puzzleImage.setPuzzlePicture(BitmapFactory.decodeStream(getContext().getAssets().open(puzzleStatus.getPathToPuzzlePicture()), null, options));
            } catch (IOException e) {
                Logger.error(e.getMessage());
                e.printStackTrace();
                // A failed asset read is logged and rethrown unchecked, so it propagates out of
                // updateView and, from there, out of init.
                throw new RuntimeException(e);
            }

            // LOCKED cannot reach this switch because the first branch handles it.
            switch(puzzleStatus.getUnlockStatus()) {
                case STARTED:
                    puzzleImage.drawPuzzlePieces();
                    break;
                case UNLOCKED:
                    puzzleImage.drawWholePuzzle();
                    break;
            }
        } else {
            puzzleImage.drawPuzzlePieces();
        }

        showPuzzleButton(puzzleStatus);
    }

    /**
     * The index appears only in the log line; outside debug mode the label is removed from the
     * layout.
     */
    public void updateDebugText(int i, ProgressPuzzleStatus puzzleStatus) {
        if(TalkingFriendsApplication.isInDebugMode()) {
            Logger.debug("Puzzle index = " + i + ", status: " + puzzleStatus.getUnlockStatus() + ", caption = " + puzzleStatus.getPuzzleCaption() + ", path = " + puzzleStatus.getPathToPuzzlePicture());
            puzzleDebugStatus.setVisibility(VISIBLE);
            puzzleDebugStatus.setText("Status: " + puzzleStatus.getUnlockStatus());
        } else {
            puzzleDebugStatus.setVisibility(GONE);
        }
    }

    /**
     * Destroy this view.
     */
    public void destroyView() {
        // Clears the tap callback before tearing down the piece view, then drops the references.
        // Other methods dereference these fields, so none may be called afterwards. The one
        // exception is the pending animation end step, which checks for the null background.
        puzzleImage.setOnPuzzlePieceClick(null);
        puzzleImage.destroyView();
        puzzleImage = null;

        puzzleImageAnimationBackground.setImageDrawable(null);
        puzzleImageAnimationBackground = null;

        buttonPlay.setOnTouchListener(null);
        buttonPlay = null;

        buttonUnlock.setOnTouchListener(null);
        buttonUnlock = null;

        buttonUnlockAll.setOnTouchListener(null);
        buttonUnlockAll = null;

        puzzleStatus = null;
        uiStateManager = null;

        // Releases a player whose sound has not finished yet.
        if(mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Unregisters the same two ids that init registered.
        EventBus.getInstance().removeListener(-800, this);
        EventBus.getInstance().removeListener(-801, this);
    }

    /**
     * Only enables input; buttons hidden by the animation stay hidden until updateView or event
     * -800 shows them again.
     */
    @Override
    public void onActivate() {
        buttonPlay.setEnabled(true);
        buttonUnlock.setEnabled(true);
        buttonUnlockAll.setEnabled(true);
        puzzleImage.setEnabled(true);
    }

    @Override
    public void onDeactivate() {
        buttonPlay.setEnabled(false);
        buttonUnlock.setEnabled(false);
        buttonUnlockAll.setEnabled(false);
        puzzleImage.setEnabled(false);
    }

    /**
     * Used at animation start: hides all three buttons while keeping their space and disables
     * them, unlike hidePuzzleButtons, which leaves the enabled flags alone.
     */
    private void hideButtons() {
        buttonPlay.setVisibility(View.INVISIBLE);
        buttonPlay.setEnabled(false);
        buttonUnlock.setVisibility(View.INVISIBLE);
        buttonUnlock.setEnabled(false);
        buttonUnlockAll.setVisibility(View.INVISIBLE);
        buttonUnlockAll.setEnabled(false);
    }

    /**
     * Leaves at most one button showing: Unlock for STARTED, Play for UNLOCKED, and Unlock all for
     * LOCKED only when buyInterface.unlockAll(true) returns true.
     */
    private void showPuzzleButton(ProgressPuzzleStatus puzzleStatus) {
        hidePuzzleButtons();
        switch(puzzleStatus.getUnlockStatus()) {
            case LOCKED:
                if (buyInterface.unlockAll(true)) {
                    showButtonUnlockAll();
                }
                break;
            case STARTED:
                showButtonUnlock();
                break;
            case UNLOCKED:
                showButtonPlay();
                break;
        }
    }
    /**
     * Play becomes INVISIBLE and keeps its space in the layout, while the two unlock buttons
     * become GONE and free theirs.
     */
    private void hidePuzzleButtons() {
        buttonPlay.setVisibility(View.INVISIBLE);
        buttonUnlock.setVisibility(View.GONE);
        buttonUnlockAll.setVisibility(View.GONE);
    }

    private void showButtonPlay() {
        buttonPlay.setVisibility(View.VISIBLE);
    }

    private void showButtonUnlock() {
        buttonUnlock.setVisibility(View.VISIBLE);
    }

    private void showButtonUnlockAll() {
        buttonUnlockAll.setVisibility(View.VISIBLE);
    }

    /**
     * Disables input, shows the capture in the background view, picks a sound from the current
     * unlock state and starts the piece view's animation; every later step happens in the
     * animation callbacks. The unlock state is read at this point, so a status already set to
     * UNLOCKED gets the completion sounds.
     */
    public void runUnlockPuzzlePieceAnimation(Bitmap capture) {
        // Deactivate all buttons during the animation.
        Logger.verbose("Disabling view to start animation: view = " + this);
        onDeactivate();

        puzzleImageAnimationBackground.setImageBitmap(capture);
        puzzleImageAnimationBackground.setVisibility(VISIBLE);

        // Pick the sound for the animation
        switch (puzzleStatus.getUnlockStatus()) {
            case UNLOCKED:
                mediaPlayer = MediaPlayer.create(getContext(), R.raw.puzzle_complete);
                break;
            case STARTED:
            // Any state other than UNLOCKED, LOCKED included, uses the single-piece sound.
            default:
                mediaPlayer = MediaPlayer.create(getContext(), R.raw.puzzle_part);
                break;
        }

        // MediaPlayer.create returns null when it cannot create a player, and in that case the
        // sound is skipped.
        if(mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Logger.verbose("Puzzle animation end: mediaPlayer.release()");
                    // Releasing and clearing the field here keeps destroyView from releasing it a
                    // second time.
                    if(mediaPlayer != null) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                }
            });
        }

        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.puzzle_piece);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                Logger.verbose("Puzzle animation started");

                // Announces the start, then hides and disables the buttons for the whole run.
                uiStateManager.fireAction(ProgressPuzzleAction.PUZZLE_ANIMATION_START);

                hideButtons();

                if(puzzleStatus.getUnlockStatus() == ProgressPuzzleStatus.UnlockStatus.UNLOCKED){
                    SuperstarsSoundGenerator.getInstance().playSoundOR(124, 120);
                }

                // The sound starts together with the animation, not when the player is created.
                if(mediaPlayer != null) {
                    mediaPlayer.start();
                }
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                Logger.verbose("Puzzle animation ended");
                // Waits 1000 ms after the animation ends, then removes the capture, fires the end
                // action with the status and re-enables input.
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Logger.verbose("Puzzle animation ended: POST");
                        // destroyView may run during the delay; a null background means the view
                        // is gone, and nothing else is touched.
                        if(puzzleImageAnimationBackground == null) {
                            Logger.verbose("Puzzle animation ended: POST: view already destroyed");
                            return;
                        }
                        puzzleImageAnimationBackground.setVisibility(GONE);
                        puzzleImageAnimationBackground.setImageDrawable(null);

                        uiStateManager.fireAction(ProgressPuzzleAction.PUZZLE_ANIMATION_END, puzzleStatus);

                        // Restore the interaction buttons.
                        onActivate();
                    }
                }, 1000);

                // Detaches this listener once the end is handled, so the animation no longer
                // refers to the view.
                animation.setAnimationListener(null);

            }
        });

        Logger.verbose("Starting animation: view = " + this);
        puzzleImage.startAnimation(anim);
    }

    /**
     * Returns null after destroyView, as do the image and status getters.
     */
    public ImageView getPuzzleImageAnimationBackground() {
        return puzzleImageAnimationBackground;
    }

    public ProgressPuzzlePieceView getPuzzleImage() {
        return puzzleImage;
    }

    public TextView getPuzzleDebugStatus() {
        return puzzleDebugStatus;
    }

    public ProgressPuzzleStatus getPuzzleStatus() {
        return puzzleStatus;
    }

    /**
     * -800 shows and -801 hides the Play button whatever the unlock state. Any other id throws, so
     * this view must be registered only for those two.
     */
    @Override
    public void onEvent(int eventId, Object param) {
        switch(eventId) {
            case -800:
                buttonPlay.setVisibility(VISIBLE);
                break;
            case -801:
                buttonPlay.setVisibility(INVISIBLE);
                break;
            default:
                throw new IllegalArgumentException("Unknown eventId=" + eventId);
        }
    }
}
