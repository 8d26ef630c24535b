/*
 * Plays the sad result of the toilet paper game, with a synced sound and a beep at frame 0. On
 * exit it marks the toilet state as waiting for a refresh. After FAIL_CLOSE_DELAY_TIME it fires
 * action 200, but only if the toilet state is still current, still waiting for a refresh, and
 * stopCloseDelayTimer has not been called.
 */
package com.ixtenix.talkingginger.animation.toilet;

import com.ixtenix.superstars.SuperstarsSoundGenerator;
import com.ixtenix.talkingginger.Main;

public class ToiletSadAnimation extends ToiletSuperstarAnimation {

    private static final long FAIL_CLOSE_DELAY_TIME = 5000;
    private final Main main;
    private boolean stopCloseDelayTimer;

    public ToiletSadAnimation(Main main, boolean showGinger) {
        super(showGinger);
        this.main = main;
        // This beep array replaces the superclass value and is played once, at frame 0 in
        // onPreCycle.
        TOILET_ANIM_BEEP = new int[] { 104, 7 };
    }

    @Override
    public void onEntry() {
        super.onEntry();

        loadImageDir("gingerToiletPaperSad");

        addAllImages();


        setSound("paper_sad_3_sync");

    }

    @Override
    public synchronized void onPreCycle(int frame)
    {
        super.onCycle(frame);
        if(frame == 0)
            SuperstarsSoundGenerator.getInstance().playSoundORArray(TOILET_ANIM_BEEP);
    }

    public void onExit() {
        super.onExit();
        // The waiting flag is set through a UI post, while the close check is posted with a delay.
        // The check then tests the flag, so clearing the flag within the delay cancels the close.
        postOnUi(new Runnable() {
            @Override
            public void run() {
                main.getToiletPaperState().setWaitingForRefresh(true);
            }
        });
        postOnUiDelayed(new Runnable() {
            @Override
            public void run() {
                if(main.getStateManager().getCurrentState()
                       == main.getToiletPaperState()
                        && main.getToiletPaperState()
                                .isWaitingForRefresh()
                        && !stopCloseDelayTimer) {
                    main.getStateManager().fireAction(200);
                }
            }
        }, FAIL_CLOSE_DELAY_TIME);
    }

    /**
     * Only the delayed close runnable reads this flag. The waiting-for-refresh flag is still set
     * on exit.
     */
    public void stopCloseDelayTimer() {
        this.stopCloseDelayTimer = true;
    }

}
