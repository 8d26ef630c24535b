/*
 * Renders a toilet-paper-roll scene with OpenGL ES 1.0 and runs the roll's physics, once per frame
 * on the GL thread. Each onDrawFrame updates the frame count and measured fps, then calls
 * calculateToiletPaperPhysics to derive this frame's movement dy and the shrinking rollScale. It
 * then draws the background, the roll, strip and side meshes with depth testing, and a handle
 * overlay. The physics takes one of three paths: a presentation decay, a slow-down decay after
 * release, or summing drag deltas from paperRollDxQue, which is only touched under its own lock.
 * When rollScale drops below the minimum, the interpolated crossing time becomes the score and is
 * posted to the GUI thread. onSurfaceCreated must run before any frame, since it builds data,
 * textureData and imageRenderer.
 */
package com.ixtenix.talkingginger.opengl.renderer;

import android.content.Context;
import android.opengl.GLU;

import com.ixtenix.engine.Engine;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.superstars.SuperstarsSoundGenerator;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.gamelogic.ToiletPaperState;
import com.ixtenix.talkingginger.opengl.data.Texture;
import com.ixtenix.talkingginger.opengl.data.ToiletPaperTextureData;
import com.ixtenix.talkingginger.opengl.data.ToiletPaperVertexData;
import com.ixtenix.talkingginger.toilet.music.ToiletPaperMusicBoxController;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ToiletPaperOpenGLES10Renderer extends ToiletPaperOpenGLRenderer {

    private final static String TAG = ToiletPaperOpenGLES10Renderer.class.getName();

    /**
     * Start timestamp of the current ten-frame window used to compute fps.
     */
    private long fpsCurrentTime = 0;
    /**
     * Counts frames within the fps window; it is reset to 0 on the tenth frame.
     */
    private int numOfTimeMeasurements = 0;

    /**
     * Milliseconds between this physics step and the previous one; drawToiletPaper also reads it
     * to slide the strip after release.
     */
    private long timeDiff = 0;
    /**
     * A value of 0 means no frame has been timed yet, so the next physics step only records the
     * time.
     */
    long previousTime = 0;
    /**
     * This frame's roll movement, set by the physics step and read by the UV animation; it is
     * zeroed at the start of each timed step.
     */
    float dy = 0;

    private int width;
    private int height;

    /**
     * Consumed by the next physics step, which turns it into the startRollTime stamp.
     */
    private boolean startRolling = false;

    private ToiletPaperState toiletPaperState;
    /**
     * Frame counter that saturates at Integer.MAX_VALUE, so it never wraps and the one-time check
     * for frame 2 cannot fire again.
     */
    private int frame1Drawn;

    /**
     * Velocity captured on the first frame of a decay; the slow-down formula uses it as both base
     * and multiplier.
     */
    private float initialSlowDownVelocity;
    /**
     * rollScale at the end of the last step; it is used to interpolate when the minimum was
     * crossed.
     */
    private float previousRollScale;
    /**
     * 0 means no decay is running. It is stamped on a decay's first frame and cleared when the
     * presentation ends, on every drag step, and on reset.
     */
    private long slowDownStartTime;


    /*
     * Renderer fields
     */
    private ImageRenderer imageRenderer;

    /**
     * Model translation and Y/Z scale applied by setToiletPaperModelMatrix before each mesh is
     * drawn.
     */
    float modelScale = .87f;
    float modelX = -13.301f;
    float modelY = 12.470f;
    float modelZ = -382.751f;

    /**
     * Receives the current velocity each physics step to set the music tempo.
     */
    private ToiletPaperMusicBoxController toiletPaperMusicBoxController;

    /**
     * Frames drawn with a full background before the partial modes begin; onSurfaceCreated raises
     * it from 2 to 5.
     */
    private int numOfFrameBuffers = 2;
    /**
     * Counts frames that have drawn background mode 3; doReset sets it back to 0 so those frames
     * repeat after each reset.
     */
    private int refreshLeftEdgeOptimizationFrame = 0;

    /**
     * The context must be a Main, because it is cast to reach the state object and to build the
     * music controller.
     */
    public ToiletPaperOpenGLES10Renderer(final Context context, final float volume) {
        super(context, volume);

        toiletPaperMusicBoxController = new ToiletPaperMusicBoxController((Main) context, .02f);
        toiletPaperState = ((Main) context).getToiletPaperState();
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void resetGame() {
        // Only sets a flag; the reset runs at the end of the next onDrawFrame on the GL thread,
        // because doReset reloads textures through gl.
        resetGame = true;
    }

    @Override
    public void startRolling() {
        // The timestamp is taken inside the physics step rather than here, so startRollTime uses
        // the same clock reading as that frame.
        startRolling = true;
    }

    /**
     * Returns the ginger-shown flag from the state, and that flag decides blending, lighting and
     * the perspective hint.
     */
    private boolean fastDevice() {
        return toiletPaperState.isGingerShown();
    }

    /**
     * Makes sure hideGinger is posted at most once.
     */
    private boolean hidingGinger;

    @Override
    public void onDrawFrame(final GL10 gl) {

        if (frame1Drawn < Integer.MAX_VALUE) {
            frame1Drawn++;
        }

        // The counter reaches 2 on the second call, so this runs once, after one full frame has
        // been rendered.
        if (frame1Drawn == 2) {
            // on first frame drawn
            SuperstarsSoundGenerator.getInstance().playSoundOR(102, 103);

            setFirstFrameDrawn(true);

            // The state check runs on the GUI thread when the runnable executes, so the scene is
            // shown only if the toilet state is still current.
            Engine.getEngine().guiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (((Main)context).getStateManager().getCurrentState() == toiletPaperState) {
                        ((Main)context).getSceneManager().getToiletPaperScene().showToiletScene();
                    }
                }
            });
        }

        // Physics runs before drawing so the meshes use this frame's dy and rollScale.
        calculateToiletPaperPhysics();

        // This is a one-time decision taken after 20 frames, so fps comes from a full ten-frame
        // window with a recorded start. The decision flag is set whether or not the ginger gets
        // hidden.
        if (!toiletPaperState.isGingerShowDecisionMade() && frame1Drawn > 20f
                && toiletPaperState.isGingerIntroPlayed() && toiletPaperState.isGingerShown() && !hidingGinger) {
            if (fps < 15.0f) {
                hidingGinger = true;
                Engine.getEngine().guiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        toiletPaperState.hideGinger();
                    }
                });
            }
            toiletPaperState.setGingerShowDecisionMade(true);
        }

        final Texture background = textureData.getTexture("toiletScenesrc.jpg");
        // For the first numOfFrameBuffers frames, or when the extensions disabled the
        // optimisation, the background is drawn with a null mode. Afterwards mode 1 is used once
        // released; otherwise modes 0 and 4 are used, plus mode 3 for numOfFrameBuffers frames
        // after each reset.
        if (frame1Drawn > numOfFrameBuffers && !cantUseBGRenderingOptimisation) {
            if (releaseTheKraken) {
                imageRenderer.draw2DImage(gl, background, width, height, 1);
            } else {
                imageRenderer.draw2DImage(gl, background, width, height, 0);

                if (refreshLeftEdgeOptimizationFrame < numOfFrameBuffers) {
                    imageRenderer.draw2DImage(gl, background, width, height, 3);
                    refreshLeftEdgeOptimizationFrame++;
                }

                imageRenderer.draw2DImage(gl, background, width, height, 4);
            }
        } else {
            imageRenderer.draw2DImage(gl, background, width, height, null);
        }

        gl.glViewport(0, 0, width, height);
        // The background leaves the colour buffer filled, so only depth is cleared. Depth testing
        // is then disabled before the handle, so the overlay draws over the meshes.
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);

        drawToiletPaper(gl);

        gl.glDisable(GL10.GL_DEPTH_TEST);

        imageRenderer.draw2DImage(gl, textureData.getTexture("handlesrc.png"), width, height, 2);

        RenderUtil.checkError(gl);

        // On the first render with the ginger shown, this signals and then blocks the GL thread
        // until the state releases it. firstRenderDone makes this happen only once.
        if (!firstRenderDone) {
            if (toiletPaperState.isGingerShown()) {
                // blocking on first render
                toiletPaperState.setCanStartEngineFirstRender();

                Logger.debug("FIRSTPOINT", "blocking on first render %s", Thread.currentThread().getName());
                Logger.debug("FIRSTPOINT", "blocking on first render true");
                toiletPaperState.blockStartingGLFirstRender();

                Logger.debug("FIRSTPOINT", "unblocking on first render");
            }
            firstRenderDone = true;
        }

        if (resetGame) {
            doReset(gl);
            resetGame = false;
        }

        // Strip V coordinates grow by dy every frame, so once they pass 100000 or turn NaN, both
        // UV sets are restored from the originals.
        if (data.paperUVs[1] > 100_000f || Float.isNaN(data.paperUVs[1])) {
            Logger.debug("FIRSTPOINT", "dy was: %s", dy);
            reloadPaperUVs();
        }
    }

    /**
     * Order matters here: start stamp, fps window, first-frame guard, one of three velocity
     * branches, tempo, score time, rollScale update and clamping, 25-second limit, and finally
     * storing the previous values.
     */
    private void calculateToiletPaperPhysics() {
        if (startRolling) {
            startRolling = false;
            startRollTime = System.currentTimeMillis();
        }

        long currentTime = System.currentTimeMillis();

        numOfTimeMeasurements++;
        if (numOfTimeMeasurements == 10) {
            numOfTimeMeasurements = 0;

            // The window covers ten frames, so fps is 10000 over elapsed milliseconds; for
            // example, 500 ms gives 20 fps.
            fps = 10000.0f / (System.currentTimeMillis() - fpsCurrentTime);
        }

        // The count is 0 only right after the tenth frame, so the new window starts on the same
        // frame that fps was computed.
        if (numOfTimeMeasurements == 0) {
            fpsCurrentTime = currentTime;
        }

        /*
         * First frame
         */
        if (previousTime == 0) {
            previousTime = currentTime;
            return;
        }

        timeDiff = currentTime - previousTime;
        dy = 0f;

        // Computed before the branches because the presentation branch returns early with its own
        // tempo call.
        boolean tempo = releaseTheKraken || timeElapsed;

        // Cleared every step and set again only when rollScale is clamped at the maximum.
        blockRollingBack = false;

        if (startRollPresentationAnimation) {

            if (slowDownStartTime == 0) {
                slowDownStartTime = currentTime;
                initialSlowDownVelocity = currentVelocity;
            }

            float eTime = (currentTime - slowDownStartTime);

            // Decays from the start of the presentation: at 0 ms this gives 0.0015, and it drops
            // below 0.00001 after about 771 ms, which ends the presentation.
            currentVelocity = (float) Math.pow(0.0015f, eTime / 1000) * 0.0015f;

            if (currentVelocity < 0.00001) {
                currentVelocity = 0;
                startRollPresentationAnimation = false;
                toiletPaperMusicBoxController.reset();
                slowDownStartTime = 0;
            }

            if (Float.isNaN(currentVelocity)) {
                throw new IllegalArgumentException("Fail" + "currentVelocity: " + currentVelocity);
            }

            // dy here is velocity times the elapsed time since the decay began, not the frame
            // time. The early return skips clamping, scoring and the previousTime update.
            dy = currentVelocity * eTime;

            rollScale -= dy / ROLL_SCALE_FACTOR;

            if (Float.isNaN(rollScale)) {
                throw new IllegalArgumentException("Fail: " + rollScale + " " + dy + " " + ROLL_SCALE_FACTOR);
            }

            toiletPaperMusicBoxController.setMusicTempo(currentVelocity, tempo);
            return;
        } else if (startToSlowDown) {

            // On the first slow-down frame, releaseDy, the dy of the crossing frame, is divided by
            // that frame's timeDiff to get a velocity.
            if (slowDownStartTime == 0) {
                slowDownStartTime = currentTime;
                if (this.timeDiff > 0) {
                    currentVelocity = releaseDy / this.timeDiff;
                }
                initialSlowDownVelocity = currentVelocity;
            }

            if (currentVelocity != 0) {

                float eTime = (currentTime - slowDownStartTime);

                // Computes v0^(t/1000)·v0, which decays only when v0 is between 0 and 1; for
                // example, v0 = 0.5 gives 0.5 at 0 ms and 0.25 at 1000 ms. A negative v0 makes
                // Math.pow return NaN, which reaches the throw below.
                currentVelocity = (float) Math.pow(initialSlowDownVelocity, eTime / 1000) * initialSlowDownVelocity;

                // After velocity reaches 0, this branch is skipped on later frames, so the action
                // is posted once per slow-down.
                if (currentVelocity < 0.00001) {
                    currentVelocity = 0;
                    Engine.getEngine().guiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (((Main)context).getStateManager().getCurrentState() == toiletPaperState) {
                                ((Main)context).getStateManager().fireAction(207);
                            }
                        }
                    });
                }

                if (Float.isNaN(currentVelocity)) {
                    throw new IllegalArgumentException("Fail" + "currentVelocity: " + currentVelocity);
                }
            }

            dy = currentVelocity * this.timeDiff;
        } else {
            // Drains every queued drag delta under the queue lock and scales the sum by 5. An
            // empty queue gives dy 0, and a zero timeDiff keeps the previous velocity rather than
            // dividing by zero.
            slowDownStartTime = 0;

            float xt = 0;
            synchronized (paperRollDxQue) {
                while (true) {
                    Float value = paperRollDxQue.poll();
                    if (value == null) {
                        break;
                    }

                    xt += value;
                }
            }

            if (Float.isNaN(xt)) {
                throw new IllegalArgumentException("Fail " + "assert d x y" + xt + " ");
            }

            dy = 5 * xt;
            if (this.timeDiff != 0) {
                currentVelocity = dy / this.timeDiff;
            }

        }

        toiletPaperMusicBoxController.setMusicTempo(currentVelocity, releaseTheKraken || timeElapsed);

        // Time from the roll start to the previous frame; it stays 0 until rolling has started.
        long scoreTime = previousTime - startRollTime;
        if (startRollTime == 0) {
            scoreTime = 0;
        }

        if (!hasReleasedTheKraken()) {

            rollScale -= dy / ROLL_SCALE_FACTOR;

            if (Float.isNaN(rollScale)) {
                throw new IllegalArgumentException("Fail" + "XC: " + rollScale + " " + dy + " " + ROLL_SCALE_FACTOR);
            }
        } else {
            rollScale = MIN_SCALE_FACTOR;
        }

        // At the maximum, blockRollingBack stops both UV animations, so pushing past a full roll
        // does not scroll the textures.
        if (rollScale > MAX_SCALE_FACTOR) {
            rollScale = MAX_SCALE_FACTOR;
            blockRollingBack = true;
        } else if (rollScale < MIN_SCALE_FACTOR && !timeElapsed) {
            final float unclampedRollScale = rollScale;
            rollScale = MIN_SCALE_FACTOR;
            releaseTheKraken = true;

            long duration = previousTime - startRollTime;

            // Interpolates the exact moment rollScale crossed MIN_SCALE_FACTOR within this frame.
            // Example: previous 0.5, minimum 0.4, unclamped new 0.3, frame 20 ms gives 20*0.1/0.2
            // = 10 ms. rollScale has already been clamped to the minimum by this point, so the
            // denominator uses the unclamped new scale saved before the clamp.
            long scoreAdd = (long) ((double)(currentTime - previousTime) * (double)(previousRollScale - MIN_SCALE_FACTOR) / (double)(previousRollScale - unclampedRollScale));

            scoreTime = duration + scoreAdd;

            startToSlowDown = true;
            releaseDy = dy;


            showScore(scoreTime);
        }

        // After 25 s without release, timeElapsed stops later crossings from scoring; showScore
        // also rejects times above 25000 ms.
        if (!releaseTheKraken && scoreTime > 25000L) {
            timeElapsed = true;

            Logger.debug("MOVE", "timeElapsed at: %s %s %s", scoreTime, previousTime, startRollTime);
        }

        previousRollScale = rollScale;

        previousTime = currentTime;

    }

    /**
     * Draws three meshes that share the vertex, UV and normal client arrays. Each one sits between
     * push and pop, with the model matrix reloaded. Lighting is on only while fastDevice() holds,
     * and it is switched off again at the end.
     */
    private void drawToiletPaper(final GL10 gl) {

        if (fastDevice()) {
            gl.glEnable(GL10.GL_BLEND); // Enable Alpha
        }

        if (fastDevice()) {
            gl.glEnable(GL10.GL_LIGHTING);
        }
        gl.glShadeModel(GL10.GL_SMOOTH);
        // The projection is rebuilt every frame before switching to the modelview matrix for the
        // meshes.
        setPerspectiveProjection(gl, width, height);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);

        /*
         * Roll
         */
        Texture tpTexture = textureData.getTexture("ToiletPaper_xxx.png");
        gl.glBindTexture(GL10.GL_TEXTURE_2D, tpTexture.textureBindId);

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, data.getRollVertexBuffer());
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, data.getRollUVBuffer());
        gl.glNormalPointer(GL10.GL_FLOAT, 0, data.getRollNormalBuffer());

        gl.glPushMatrix();
        setToiletPaperModelMatrix(gl);

        // UVs are updated before the draw so this frame's movement is visible.
        animateToiletPaperRoll(dy, rollScale);

        gl.glScalef(1.0f, rollScale, rollScale);

        // Indices are unsigned bytes, so each mesh can address at most 256 vertices; the index
        // count comes from the buffer capacity.
        gl.glDrawElements(GL10.GL_TRIANGLES, data.getRollIndexBuffer().capacity(), GL10.GL_UNSIGNED_BYTE, data.getRollIndexBuffer());
        gl.glPopMatrix();

        /*
         * Strip
         */
        tpTexture = textureData.getTexture("ToiletPaper_xxx.png");
        gl.glBindTexture(GL10.GL_TEXTURE_2D, tpTexture.textureBindId);

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, data.getPaperVertexBuffer());
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, data.getPaperUVBuffer());
        gl.glNormalPointer(GL10.GL_FLOAT, 0, data.getPaperNormalBuffer());

        gl.glPushMatrix();
        setToiletPaperModelMatrix(gl);

        animateToiletPaperStrip(dy);

        gl.glScalef(1.0f, 1.0f, rollScale);

        // After release, the strip slides along negative Y by 0.3 units per millisecond, stopping
        // at -200; for example, a 16 ms frame moves it 4.8.
        if (hasReleasedTheKraken()) {
            paperTranslate -= timeDiff * 0.3f;

            if (paperTranslate < -200) {
                paperTranslate = -200;
            }

            gl.glTranslatef(0f, paperTranslate, 0f);
        }

        gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, data.getPaperIndexBuffer().capacity(), GL10.GL_UNSIGNED_BYTE, data.getPaperIndexBuffer());
        gl.glPopMatrix();

        /*
         * RollSide
         */
        Texture rollSideTexture = textureData.getTexture("rola_vrh.jpg");
        gl.glBindTexture(GL10.GL_TEXTURE_2D, rollSideTexture.textureBindId);
        // Point to our vertex buffer
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, data.getRollSideVertexBuffer());
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, data.getRollSideUVBuffer());
        gl.glNormalPointer(GL10.GL_FLOAT, 0, data.getRollSideNormalBuffer());

        gl.glPushMatrix();
        setToiletPaperModelMatrix(gl);

        // The side UVs are rescaled, and then the side is rotated about X by rollDy·90 degrees so
        // it turns with the roll.
        animateToiletPaperSide(gl);

        gl.glRotatef(rollDy * 90, 1.0f, 0.0f, 0.0f);

        gl.glScalef(1.0f, rollScale, rollScale);

        gl.glDrawElements(GL10.GL_TRIANGLES, data.getRollSideIndexBuffer().capacity(), GL10.GL_UNSIGNED_BYTE, data.getRollSideIndexBuffer());
        gl.glPopMatrix();

        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);

        if (fastDevice()) {
            gl.glDisable(GL10.GL_LIGHTING);
        }
    }

    /**
     * The score is posted only for times up to 25000 ms, and 25000 is added per restart; for
     * example, 12000 ms with 2 restarts gives 62000.
     */
    private void showScore(final long milliSeconds) {
        if (milliSeconds <= 25000L) {
            Engine.getEngine().guiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (((Main)context).getStateManager().getCurrentState() == toiletPaperState) {
                        final long totalScore = milliSeconds + noOfRestarts * 25000L;

                        toiletPaperState.addNewScore(totalScore);

                        ((Main)context).getStateManager().fireAction(203);
                    }
                }
            });
        }
    }

    /**
     * Scales every side UV around the centre 0.5; for example, 0 with rollScale 0.5 becomes 0.25.
     * The buffer is rewound before and after put so GL reads from position 0.
     */
    private void animateToiletPaperSide(GL10 gl) {

        for(int i = 0; i < data.rollSideUVs.length; i++) {
            data.rollSideUVs[i] = (data.rollSideUVsOrig[i] - 0.5f)
                    * rollScale + 0.5f;
        }
        data.getRollSideUVBuffer().rewind();
        data.getRollSideUVBuffer().put(data.rollSideUVs);
        data.getRollSideUVBuffer().rewind();
    }

    /**
     * Only odd entries (V) change: V becomes original·rollScale plus the accumulated rollDy.
     * Nothing changes when dy is 0 or rolling back is blocked.
     */
    private void animateToiletPaperRoll(float dy, float rollScale) {

        if (dy != 0 && !blockRollingBack) {

            rollDy += dy;

            for(int i = 1; i < data.rollUVs.length; i+=2) {
                data.rollUVs[i] = data.rollUVsOrig[i] * rollScale + rollDy;
            }
            data.getRollUVBuffer().rewind();
            data.getRollUVBuffer().put(data.rollUVs);
            data.getRollUVBuffer().rewind();
        }
    }

    /**
     * Adds dy to each strip V coordinate; this freezes after release or at the maximum. The values
     * grow without bound, which the guard in onDrawFrame handles.
     */
    private void animateToiletPaperStrip(float dy) {

        if (dy != 0 && !hasReleasedTheKraken() && !blockRollingBack) {

            for(int i = 1; i < data.paperUVs.length; i+=2) {
                data.paperUVs[i] += dy;
            }
            data.getPaperUVBuffer().rewind();
            data.getPaperUVBuffer().put(data.paperUVs);
            data.getPaperUVBuffer().rewind();
        }
    }

    @Override
    public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
        // The stored size is used by every background and overlay draw call.
        this.width = width;
        this.height = height;

        gl.glViewport(0, 0, width, height);

        setRollScaleFactor();
    }

    private void setPerspectiveProjection(final GL10 gl, final float width, final float height) {
        // The aspect ratio comes from the background image rather than the surface, with a fixed
        // 16.996-degree field of view.
        float ratio = (float) textureData.backgroundImageWidth / textureData.backgroundImageHeight;
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        GLU.gluPerspective(gl, 16.996f, ratio, NEAR_VIEW_PLANE, FAR_VIEW_PLANE);
    }

    @Override
    public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

        gl.glEnable(GL10.GL_TEXTURE_2D);

        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);

        if (fastDevice()) {
            gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        } else {
            gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        }

        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glFrontFace(GL10.GL_CCW);
        gl.glCullFace(GL10.GL_BACK);

        setStaticCameraAndView(gl);

        // Vertex data is kept if it already exists, while textureData and imageRenderer are
        // rebuilt on every call with the new gl.
        if (data == null) {
            data = new ToiletPaperVertexData();
        }

        textureData = new ToiletPaperTextureData(data, context, gl);
        this.imageRenderer = new ImageRenderer(data, gl);

        if (fastDevice()) {
            setLightsAndMaterial(gl);
        }

        RenderUtil.checkError(gl);

        numOfFrameBuffers = 5;

        // the background drawing optimisation is unsafe on these framebuffer implementations
        String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
        // If any of these extensions is reported, every frame draws the full background.
        if (extensions.contains(GL_QCOM_tiled_rendering)
                || extensions.contains("GL_EXT_discard_framebuffer")
                || extensions.contains("GL_OES_framebuffer_object")) {

            cantUseBGRenderingOptimisation = true;
        }
    }

    private void setStaticCameraAndView(final GL10 gl) {

        // Camera at the origin, looking down negative Z with Y up.
        GLU.gluLookAt(gl,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                0.0f,
                -1.0f,
                0.0f,
                1.0f,
                0.0f);
    }

    private void setToiletPaperModelMatrix(final GL10 gl) {
        // Each mesh starts from identity, translated to the model position, rotated 17.351 degrees
        // about Y, and scaled on Y and Z by modelScale.
        gl.glLoadIdentity();
        gl.glTranslatef(modelX, modelY, modelZ);
        gl.glRotatef(17.351f, 0.0f,
                1.0f, 0.0f);
        /**
         * percentage the scale coeficent
         */
        gl.glScalef(1.0f, modelScale, modelScale);
    }

    /**
     * Sets up a two-sided positioned light with a white material. Lighting is left disabled, so
     * drawToiletPaper turns it on per frame.
     */
    private void setLightsAndMaterial(final GL10 gl) {

        float[] light0Position = {82.45f,
                -23.811f,
                347.85f,
                1.0f};

        float[] light0Diffuse = {1.0f, 0.47f, 0.19f, 1.0f};
        float[] light0Ambient = {0.4f, 0.4f, 0.4f, 1.0f};

        gl.glEnable(GL10.GL_LIGHTING);
        gl.glEnable(GL10.GL_LIGHT0);

        gl.glLightModelf(GL10.GL_LIGHT_MODEL_TWO_SIDE, 1.0f);

        float[] simpleDiffuse = {1.0f, 1.0f, 1.0f, 1.0f};
        float[] simpleAmbient = {1.0f, 1.0f, 1.0f, 1.0f};
        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, simpleDiffuse, 0);
        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, simpleAmbient, 0);

        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, light0Position, 0);
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, light0Diffuse, 0);
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, light0Ambient, 0);

        gl.glDisable(GL10.GL_LIGHTING);
        RenderUtil.checkError(gl);
    }

    /**
     * Returns the roll to its full, unreleased state; previousTime 0 makes the next physics step
     * only record the time. The presentation flag is cleared only once the first frame has been
     * drawn.
     */
    private boolean doReset(GL10 gl) {
        textureData.reLoadToiletPaperTextures(gl);
        synchronized (paperRollDxQue) {
            paperRollDxQue.clear();
        }

        paperTranslate = 0;
        rollScale = MAX_SCALE_FACTOR;
        rollDy = 0f;
        releaseTheKraken = false;
        blockRollingBack = false;
        previousTime = 0;

        currentVelocity = 0;
        releaseDy = 0f;
        dy = 0f;
        slowDownStartTime = 0;

        reloadPaperUVs();

        refreshLeftEdgeOptimizationFrame = 0;

        startRollTime = 0;
        timeElapsed = false;

        if (isFirstFrameDrawn()) {
            startRollPresentationAnimation = false;
        }

        return true;
    }

    /**
     * Restores only the V coordinates of the strip and roll, since the animations never change the
     * U coordinates.
     */
    private void reloadPaperUVs() {
        for(int i = 1; i < data.paperUVs.length; i+=2) {
            data.paperUVs[i] = data.paperUVsOrig[i];
        }
        data.getPaperUVBuffer().rewind();
        data.getPaperUVBuffer().put(data.paperUVs);
        data.getPaperUVBuffer().rewind();

        for(int i = 1; i < data.rollUVs.length; i+=2) {
            data.rollUVs[i] = data.rollUVsOrig[i];
        }
        data.getRollUVBuffer().rewind();
        data.getRollUVBuffer().put(data.rollUVs);
        data.getRollUVBuffer().rewind();
    }
}
