/*
 * Plays Ginger's pointing animation in the toilet paper game. When changeToTransparent and
 * showGinger are both set, entry makes the engine surface transparent, starts drawing and calls
 * blockEngineFirstRender. At frame 1 it calls setCanStartGLFirstRender, which pairs with that
 * blocking call. On exit after a transparent run, it marks the intro as played and posts
 * pointFirstRunner if the toilet state is still current.
 */
package com.ixtenix.talkingginger.animation.toilet;

import android.graphics.PixelFormat;
import android.os.Build;

import com.ixtenix.engine.Engine;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.gamelogic.ToiletPaperState;

public class ToiletPointAnimation extends ToiletAnimation {


    protected static final int FINAL_FRAME = 21;
    private boolean changeToTransparent;
    private ToiletPaperState toiletPaperState;
    private Main main;

    /**
     * This constructor leaves main and toiletPaperState null and changeToTransparent false. The
     * frame-1 handling in onCycle and the exit handling therefore do nothing.
     */
    public ToiletPointAnimation(boolean showGinger) {
        super(showGinger);
    }

    public ToiletPointAnimation(Main main, boolean showGinger) {
        this(showGinger);
        this.toiletPaperState = main.getToiletPaperState();
        this.main = main;
    }

    public ToiletPointAnimation(Main main, boolean changeToTransparent, boolean showGinger) {
        this(main, showGinger);
        this.changeToTransparent = changeToTransparent;
        if(changeToTransparent) {
            // The transparent intro starts with the highest possible priority. At frame 1, onCycle
            // lowers it to 50.
            setActionPriority(Integer.MAX_VALUE);
        }
    }

    public void onEntry() {
        super.onEntry();
        // This is set before loadImageDir, so the loading call already sees it.
        dontUseCache = true;
        loadImageDir("gingerToiletPaperPoint");
        addAllImages();
        // make the surface transparent, start drawing and wait for the first render
        if (Engine.getEngine().getSurfaceHolder() != null && changeToTransparent && showGinger) {
            // Version code 26 is Android 8.0. On that version and later, the format change runs
            // through main.postAndWait before drawing starts.
            if (Build.VERSION.SDK_INT >= 26) {
                main.postAndWait(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug("==020==", "setFormat transparent 010 ToiletPointAnimation");
                        Engine.getEngine().getSurfaceHolder().setFormat(PixelFormat.TRANSPARENT);
                        Logger.debug("==020==", "setFormat transparent 020 ToiletPointAnimation");
                    }
                });
            }
            // Canvas clearing and drawing are started before blockEngineFirstRender. The matching
            // release is the frame-1 setCanStartGLFirstRender call in onCycle.
            Engine.getEngine().setClearCanvas(true);
            Engine.getEngine().startDrawing(TalkingFriendsApplication.getSurface());
            Logger.debug("FIRSTPOINT", "blocking engine first render");
            toiletPaperState.blockEngineFirstRender();
            Logger.debug("FIRSTPOINT", "unblocking engine first render");
        }
    }

    public void onCycle(int frame) {
        super.onCycle(frame);
        // on the second frame allow the GL first render to start
        if (toiletPaperState != null) {
            // Frames are counted from zero, so frame 1 is the second frame.
            if (frame == 1) {
                toiletPaperState.setCanStartGLFirstRender();
                setActionPriority(50);
                // When the toilet state is resuming, onResumeAfterFirstFrame runs on the UI thread
                // once the first frame has played.
                if (toiletPaperState.isResuming()) {
                    postOnUi(() -> toiletPaperState.onResumeAfterFirstFrame());
                }
            }
        }
    }

    public void onExit() {
        super.onExit();
        if(changeToTransparent) {
            postOnUi(() -> {
                // The check runs inside the posted runnable, so pointFirstRunner is skipped if the
                // state changed before the runnable ran.
                if (main.getStateManager().getCurrentState() == toiletPaperState) {
                    main.getToiletPaperState().pointFirstRunner();
                }
            });
            // This runs right away, before the posted pointFirstRunner, and does not depend on
            // which state is current.
            main.getToiletPaperState().setGingerIntroPlayed();
        }
    }

}
