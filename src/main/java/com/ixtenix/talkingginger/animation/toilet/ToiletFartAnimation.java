/*
 * Plays the fart result of the toilet paper game. The fart type picks a frame sequence and a
 * sound, and a MediaPlayer plays a win or lose popup sound. On exit the animation fires action
 * 205. It then schedules action 200 for later, which is skipped if the toilet state is no longer
 * current, if refresh was pressed on a successful game end, or if stopCloseDelayTimer was called.
 * NO_FART makes onEntry set quit without adding any frames.
 */
package com.ixtenix.talkingginger.animation.toilet;

import android.media.MediaPlayer;

import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.superstars.SuperstarsSoundGenerator;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.gamelogic.ToiletPaperState;

public class ToiletFartAnimation extends ToiletSuperstarAnimation {

    /**
     * This is the delay passed to postOnUiDelayed between firing action 205 and the later attempt
     * to fire action 200.
     */
    private static final long CLOSE_TOILET_ON_SUCCESS_DELAY = 5000;

    /**
     * Frames 4 to 6 form the loop. It plays once in the short sequence, twice in the medium one
     * and five times in the long one. The three sequences have 12, 15 and 24 frames, and frames 7
     * to 12 are never used.
     */
    private int[] shortFartFrames = {0, 1, 2, 3, 4, 5, 6, 13, 14, 15, 16, 17};
    private int[] mediumFartFrames = {0, 1, 2, 3, 4, 5, 6, 4, 5, 6, 13, 14, 15, 16, 17};
    private int[] longFartFrames = {0, 1, 2, 3, 4, 5, 6, 4, 5, 6, 4, 5, 6, 4, 5, 6, 4, 5, 6, 13, 14, 15, 16, 17};
    private final ToiletPaperState.FartType fartType;
    private final Main main;
    /**
     * Set by stopCloseDelayTimer(). It is read only when the delayed close runnable runs, so
     * setting it cancels action 200 but not action 205.
     */
    private boolean stopCloseDelayTimer;
    private MediaPlayer mediaPlayer;

    public ToiletFartAnimation(ToiletPaperState.FartType fartType, Main main, boolean showGinger) {
        super(showGinger);
        this.fartType = fartType;
        this.main = main;

        // Every real fart type gets the win popup. Only NO_FART gets the lose popup.
        if(fartType != ToiletPaperState.FartType.NO_FART)
            mediaPlayer = MediaPlayer.create(main, R.raw.popup_win);
        else
            mediaPlayer = MediaPlayer.create(main, R.raw.popup_lose);

        // log(60)/log(100) ≈ 4.094/4.605 ≈ 0.889. This maps a level of 60 out of 100 onto a
        // logarithmic volume, applied to both channels.
        float audioLevel = (float) (Math.log(60) / Math.log(100));
        // MediaPlayer.create returns null when it cannot create the player, so every use of
        // mediaPlayer checks for null.
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(audioLevel, audioLevel);
        }

        // Replaces the beep that the superclass would play. It is played once, at frame 0 in
        // onPreCycle.
        TOILET_ANIM_BEEP = new int[]{21, 6};

    }


    @Override
    public synchronized void onPreCycle(int frame)
    {
        super.onCycle(frame);
        if(frame == 0)
            SuperstarsSoundGenerator.getInstance().playSoundORArray(TOILET_ANIM_BEEP);
    }

    @Override
    public void onEntry() {
        super.onEntry();

        int[] frames = null;

        switch(fartType) {
            case SHORT_FART:
                frames = shortFartFrames;
                break;
            case MEDIUM_FART:
                frames = mediumFartFrames;
                break;
            case LONG_FART:
                frames = longFartFrames;
                break;
        }

        // NO_FART leaves frames null. The animation quits with no images and no sound, and the
        // popup is not started here.
        if(frames == null) {
            quit = true;
            return;
        }

        loadImageDir("gingerToiletPaperFart");

        for (int i = 0; i < frames.length; i++) {
            addImage(frames[i]);
        }

        soundOffset = 3;

        switch(fartType) {
            case SHORT_FART:
                setSound("fart01");
                break;
            case MEDIUM_FART:
                setSound("fart02");
                break;
            case LONG_FART:
                setSound("fart03");
                break;
        }

        // The popup is started on the UI thread. The null check inside runs at that point, so a
        // stopSound() call made before it runs prevents the start.
        main.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                }
            }
        });
    }

    @Override
    public void onExit() {
        super.onExit();
        if(mediaPlayer != null) {
            // This starts the popup only if it is not playing and Ginger is not shown. One case is
            // NO_FART, because onEntry returned before starting it.
            if(!mediaPlayer.isPlaying() && !main.getToiletPaperState().isGingerShown()) {
                main.getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (mediaPlayer != null) {
                            mediaPlayer.start();
                        }
                    }
                });
            }
        }

        postOnUi(new Runnable() {
            @Override
            public void run() {
                // The runnable runs later. If the state manager has left the toilet state by then,
                // neither action is fired.
                if(main.getStateManager().getCurrentState()
                        != main.getToiletPaperState()) {
                    return;
                }
                if(!main.getToiletPaperState().isRefreshPressedOnSuccessfulGameEnd()) {
                    main.getStateManager().fireAction(205);

                    // close toilet in UI_THREAD
                    postOnUiDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Every condition is checked again when the delay ends, because the
                            // state, the refresh flag or stopCloseDelayTimer may have changed
                            // during the wait.
                            if(main.getStateManager().getCurrentState()
                                    == main.getToiletPaperState()
                                    && !main.getToiletPaperState()
                                            .isRefreshPressedOnSuccessfulGameEnd()
                                    && !stopCloseDelayTimer) {
                                main.getStateManager().fireAction(200);
                            }
                        }
                    }, CLOSE_TOILET_ON_SUCCESS_DELAY);
                }
            }
        });
    }

    /**
     * After release the field is set to null, so any posted start runnable that runs later does
     * nothing.
     */
    public void stopSound() {
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        mediaPlayer = null;
    }

    public void stopCloseDelayTimer() {
        this.stopCloseDelayTimer = true;
    }

}
