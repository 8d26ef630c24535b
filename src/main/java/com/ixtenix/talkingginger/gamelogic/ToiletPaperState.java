/*
 * Runs the toilet-paper minigame as a State. onAction maps GingerActions codes to handlers that
 * play point, follow and end-of-roll animations. Two Runnables posted on the UI handler poll the
 * scene's GL surface view: one every 50 ms for the timer and meters, and one every 6 s to play an
 * idle pointing hint. When the roll time runs out, the player may watch a rewarded video to
 * continue; otherwise the roll ends with no fart. getFartType ranks the position stored by
 * addNewScore or endGameAfterTimeout against the scoreboard size. Two synchronized gates hold
 * render threads until their flags are set: onEnter closes both gates, while onExit and
 * afterStateOnEnter open them.
 */
package com.ixtenix.talkingginger.gamelogic;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.engine.animation.SimpleAnimation;
import com.ixtenix.gamelogic.State;
import com.ixtenix.superstars.SuperstarsSoundGenerator;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.animations.IdleAnimation;
import com.ixtenix.talkingfriends.animations.ListenAnimationFactory;
import com.ixtenix.talkingfriends.animations.SpeechAnimation;
import com.ixtenix.talkingfriends.animations.TalkAnimationFactory;
import com.ixtenix.talkingfriends.gui.dialog.SimpleOkDialogCallback;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.animation.toilet.ToiletFartAnimation;
import com.ixtenix.talkingginger.animation.toilet.ToiletFollowAnimation;
import com.ixtenix.talkingginger.animation.toilet.ToiletPointAnimation;
import com.ixtenix.talkingginger.animation.toilet.ToiletSadAnimation;
import com.ixtenix.talkingginger.scene.ToiletPaperScene;
import com.ixtenix.talkingginger.toilet.dialog.WatchRewardedToContinueRollDialog;
import com.ixtenix.talkingginger.toilet.music.MusicBox;
import com.ixtenix.talkingginger.toilet.scoreboard.Score;
import com.ixtenix.talkingginger.toilet.scoreboard.ScoreBoard;
import com.ixtenix.talkingginger.toilet.scoreboard.ScoreBoardVAO;
import com.ixtenix.util.Util;

import java.sql.Date;
import java.util.TreeSet;

public class ToiletPaperState extends State {

    /**
     * Outcome of a finished roll, chosen by getFartType. In finishRoll, NO_FART selects the sad
     * animation and every other value selects the fart animation.
     */
    public enum FartType {
        SHORT_FART,
        MEDIUM_FART,
        LONG_FART,
        NO_FART
    }

    private ToiletPaperScene scene;
    private MusicBox mb;
    private final Main main;
    /**
     * Gate flags read by blockStartingGLFirstRender and blockEngineFirstRender; the synchronized
     * setters open a gate and wake any waiting threads.
     */
    private boolean canStartGLRender = false;
    private boolean canStartEngineRender;
    private boolean introPlayed;
    /**
     * Makes finishRoll act only once per roll; refresh and a non-resume onEnter clear it.
     */
    private boolean currentRollFinished = false;
    private ToiletFollowAnimation toiletFollowAnimation;
    private SimpleAnimation toiletEndAnimation;
    private ToiletPointAnimation toiletPointAnimation;
    private PointAnimationRunner pointAnimationRunner;
    /**
     * Passed to every new animation. onEnter resets it to true, and hideGinger turns it off for
     * the rest of the visit.
     */
    private boolean showGinger = true;
    private boolean gingerShowDecisionMade = false;
    private TimerAndMeterRunner timerAndMeterRunner;
    private boolean waitingForRefresh;
    private boolean haveReward = false;
    private ScoreBoardVAO latestScoreboard;
    /**
     * Scoreboard rank of the last roll, read by getFartType. After a timeout, Integer.MAX_VALUE
     * puts it past every rank.
     */
    private int latestScoreboardPosition;

    /**
     * Delay in milliseconds before the idle point hint first runs, and between its repeats.
     */
    private static final long POINT_ANIMATION_DELAY_TIME = 6000l;
    /**
     * Becomes false after a roll that earned a fart, until refresh, onEnter or onExit sets it back
     * to true.
     */
    private boolean refreshPressedOnSuccessfulGameEnd;

    /**
     * True from an app resume until onResumeAfterFirstFrame runs.
     */
    private boolean resuming;

    public ToiletPaperState(Main main) {
        this.main = main;
        scene = main.getSceneManager().getToiletPaperScene();
    }

    /**
     * Returns this for every handled code except CLOSE_TOILET, which hands control to the main
     * state; any code not listed throws IllegalArgumentException.
     */
    public State onAction(int action) {
        switch (action) {
            case GingerActions.CLOSE_TOILET:
                return close();
            case GingerActions.REFRESH_TOILET:
                refresh();
                break;
            case GingerActions.TOILET_POINT:
                point();
                break;
            case GingerActions.TOILET_FINISH_ROLL:
                finishRoll();
                break;
            case GingerActions.TOILET_FOLLOW:
                follow();
                break;
            case GingerActions.TOILET_SHOW_SCOREBOARD:
                scene.showScoreboard();
                break;
            case GingerActions.TOILET_START_ROLL:
                startTimerAndMeter(true);
                break;
            case GingerActions.TOILET_FOLLOW_PAUSE:
                pauseFollow();
                break;
            case GingerActions.FIRST_TOILET_POINT:
                firstPoint();
                break;
            case GingerActions.TOOTHBRUSH_START:
            case GingerActions.TOOTHBRUSH_STOP:
            case GingerActions.TOOTHBRUSH_BUTTON_START:
            case GingerActions.TOOTHBRUSH_BUTTON_STOP:
            case GingerActions.TOOTHBRUSH_MOVE_LEFT:
            case GingerActions.TOOTHBRUSH_MOVE_RIGHT:
            case GingerActions.TOOTHBRUSH_MOVE_UP:
            case GingerActions.TOOTHBRUSH_MOVE_DOWN:
            case GingerActions.POKE_HEAD:
            case GingerActions.POKE_BODY:
            case GingerActions.POKE_LEFT_FOOT:
            case GingerActions.POKE_RIGHT_FOOT:
            case GingerActions.FACE_STRETCH_LEFT:
            case GingerActions.FACE_STRETCH_RIGHT:
            case GingerActions.FACE_STRETCH_BACK:
            case GingerActions.FACE_STRETCH_STOP:
            case GingerActions.SWIPE:
            case GingerActions.PUZZLE:
            case GingerActions.TOILET_PAPER:
            case GingerActions.SHOWER_START:
            case GingerActions.SHOWER_END:
            case GingerActions.HAIR_DRYER_START:
            case GingerActions.HAIR_DRYER_END:
            case GingerActions.TOOTH_PASTE_BUTTON:
            case GingerActions.STOPWATCH:
                // ignore
                break;
            // -2 is the same app-resume code that onEnter checks; here it rebuilds the scene
            // without resetting the roll.
            case -2: // app resume
                onResume();
                break;
            case -3:
                // ignore
                break;
            default:
                throw new IllegalArgumentException(
                    "Unspecified action called on" + ToiletPaperState.class.getName() + " Action: " + action
                );
        }

        return this;
    }

    private State close() {
        return main.getMainState();
    }

    /**
     * Restarts a roll. The scene is reset, and any end animation's sound and close-delay timer are
     * stopped. The scoreboard is then hidden, a point animation plays, and the idle hint is
     * rescheduled for 6 s later.
     */
    private void refresh() {
        main.getSceneManager().getToiletPaperScene().resetTheGame();
        if (toiletEndAnimation != null) {
            if (toiletEndAnimation instanceof ToiletFartAnimation) {
                ((ToiletFartAnimation) toiletEndAnimation).stopSound();
                ((ToiletFartAnimation) toiletEndAnimation).stopCloseDelayTimer();
            } else if (toiletEndAnimation instanceof ToiletSadAnimation) {
                ((ToiletSadAnimation) toiletEndAnimation).stopCloseDelayTimer();
            }
        }
        scene.hideScoreboard();
        if (pointAnimationRunner != null)
            pointAnimationRunner.stop();
        // Overrides onEntry so this point animation loads the gingerToiletPaperPoint image
        // directory.
        toiletPointAnimation = new ToiletPointAnimation(showGinger) {
            @Override
            public void onEntry() {
                loadImageDir("gingerToiletPaperPoint");
                addImage(21);
            }
        };
        toiletPointAnimation.playAnimation();
        pointAnimationRunner = new PointAnimationRunner();
        main.getUiHandler().postDelayed(pointAnimationRunner, POINT_ANIMATION_DELAY_TIME);
        // Clears the end-of-roll flags, so finishRoll can act again and the state no longer waits
        // for refresh.
        refreshPressedOnSuccessfulGameEnd = true;
        waitingForRefresh = false;
        currentRollFinished = false;

        SuperstarsSoundGenerator.getInstance().playSoundOR(102, 103);
    }

    /**
     * Music starts on every entry, including an app resume (-2), which returns before the flags,
     * gates and scene are reset.
     */
    public void onEnter(Integer action, State prevState) {
        super.onEnter(action, prevState);

        if (!main.mO7adsManager.haveRewarded()) {
            main.mO7adsManager.fetchRewarded(main);
        }

        mb = new MusicBox(main);
        mb.setTempo(Integer.MAX_VALUE);
        mb.play();

        // app resume
        if (action == -2)
            return;
        
        gingerShowDecisionMade = false;
        showGinger = true;
        // With Ginger hidden, the engine is stopped. With Ginger shown, the engine keeps running
        // and only the microphone listener is paused, provided the permission is granted.
        if (!isGingerShown()) {
            main.stopEngine();
        } else if (Engine.getEngine().listener != null && Util.isMicrophonePermissionGranted(main)) {
            Engine.getEngine().listener.dontListen();
        }

        // Both render gates close, so render threads that call the block methods wait until this
        // state opens them.
        canStartGLRender = false;
        canStartEngineRender = false;
        waitingForRefresh = false;
        currentRollFinished = false;
        refreshPressedOnSuccessfulGameEnd = true;

        // Scene setup receives the previous state and the current banner height in pixels.
        main.getSceneManager().onToiletPaperStateEnter(prevState);
        main.getSceneManager().getToiletPaperScene().onBannerHeightChange(main.mO7adsManager.getBannerHeightInPx(main));
        afterStateOnEnter();
    }

    /**
     * Shared by onEnter and onResume. With Ginger shown, the first point animation plays;
     * otherwise the GL gate opens at once.
     */
    private void afterStateOnEnter() {
        if (isGingerShown()) {
            firstPoint();
        } else {
            setCanStartGLFirstRender();
        }
    }

    /**
     * Both gates open first, so no render thread stays blocked once the state is left. Then the
     * animations, the hint runner and the music box are dropped.
     */
    public void onExit(Integer action, State nextState) {
        super.onExit(action, nextState);

        main.getToiletPaperState().setCanStartEngineFirstRender();
        main.getToiletPaperState().setCanStartGLFirstRender();

        toiletFollowAnimation = null;
        if (toiletEndAnimation != null && toiletEndAnimation instanceof ToiletFartAnimation)
            ((ToiletFartAnimation) toiletEndAnimation).stopSound();
        toiletEndAnimation = null;
        toiletPointAnimation = null;
        if(pointAnimationRunner != null){
            pointAnimationRunner.stop();
            pointAnimationRunner = null;
        }
        if (mb != null) {
            mb.stop();
            mb = null;
        }

        // Mirrors onEnter: a stopped engine is restarted. Otherwise, canvas clearing is turned off
        // and listening resumes if the microphone permission is granted.
        if (!main.getToiletPaperState().isGingerShown()) {
            main.startEngine();
        } else {
            Engine.getEngine().setClearCanvas(false);
            if (Engine.getEngine().listener != null && Util.isMicrophonePermissionGranted(main)) {
                Engine.getEngine().listener.listen();
            }
        }
        
        // The idle animation name follows the main state's fur; gingerTalkD is used for any fur
        // other than WET or FLUFFY.
        String animName = "gingerTalkD";
        switch (main.getMainState().getFur()) {
        case WET:  animName = "gingerTalkW";
        break;
        case FLUFFY:  animName = "gingerTalkF";
        break;
        }
        IdleAnimation idle = new IdleAnimation(main.getStateManager(), null, animName, 0)
        {
            
            @Override
            public void setInitialPriority()
            {
                setActionPriority(50);
            }
            
        };

        // Sets the priority to Integer.MAX_VALUE just before playing; the override above supplies
        // 50 wherever setInitialPriority is used.
        idle.setActionPriority(Integer.MAX_VALUE);

        idle.playAnimation();

        // When the app is paused, the scene exit and the interstitial are both skipped.
        if (main.isPaused())
            return;

        refreshPressedOnSuccessfulGameEnd = true;
        main.getSceneManager().onToiletPaperStateExit(nextState);
        TalkingFriendsApplication.getMainActivity().showInterstitial("GingerToilet", "Home");
    }

    /**
     * Does nothing while a point animation is still playing. Otherwise it plays one and restarts
     * the 6 s hint timer, stopping the old runner first so that only one hint loop is live.
     */
    private void point() {
        if (!isPointAnimationExecuting()) {
            toiletPointAnimation = new ToiletPointAnimation(showGinger);
            toiletPointAnimation.playAnimation();
            if (pointAnimationRunner != null)
                pointAnimationRunner.stop();
            pointAnimationRunner = new PointAnimationRunner();
            main.getUiHandler().postDelayed(pointAnimationRunner, POINT_ANIMATION_DELAY_TIME);
        }
    }

    /**
     * Entry variant of the point animation, built with main and true; unlike point(), it schedules
     * no PointAnimationRunner.
     */
    private void firstPoint() {
        toiletPointAnimation = new ToiletPointAnimation(main, true, showGinger);
        toiletPointAnimation.playAnimation();
    }

    /**
     * Ends a roll once. A roll that earned any fart counts as completed in the main state and
     * hides the HUD, while NO_FART only plays the sad animation.
     */
    private void finishRoll() {
        if (currentRollFinished)
            return;
        currentRollFinished = true;
        FartType fartType = getFartType();
        if (fartType == FartType.NO_FART) {
            toiletEndAnimation = new ToiletSadAnimation(main, showGinger);
            toiletEndAnimation.playAnimation();
        } else {
            main.getMainState().onToiletPaperCompleted();
            refreshPressedOnSuccessfulGameEnd = false;
            toiletEndAnimation = new ToiletFartAnimation(fartType, main, showGinger);
            toiletEndAnimation.playAnimation();
            scene.hideHUD();
        }
    }

    /**
     * Starts a follow animation when neither a follow nor an end animation is playing. If a follow
     * animation is playing, it is unpaused. While only the end animation plays, nothing happens.
     */
    private void follow() {

        if (!isFollowAnimationExecuting() && !isEndRollAnimationExecuting()) {
            toiletFollowAnimation = new ToiletFollowAnimation(showGinger);
            toiletFollowAnimation.playAnimation();
        } else {
            if (isFollowAnimationExecuting()) {
                toiletFollowAnimation.setPause(false);
            }
        }
    }

    /**
     * Does nothing when Ginger is hidden. Otherwise it pauses a running follow animation and
     * restarts the 6 s idle hint countdown.
     */
    private void pauseFollow() {
        if (!showGinger)
            return;
        if (isFollowAnimationExecuting()) {
            toiletFollowAnimation.setPause(true);
        }

        // restart the delayed point animation
        if (pointAnimationRunner != null)
            pointAnimationRunner.stop();
        pointAnimationRunner = new PointAnimationRunner();
        main.getUiHandler().postDelayed(pointAnimationRunner, POINT_ANIMATION_DELAY_TIME);
    }

    /**
     * Same rescheduling as pauseFollow, but without pausing anything; skipped when Ginger is
     * hidden.
     */
    public void pointFirstRunner() {
        if (!showGinger)
            return;
        if (pointAnimationRunner != null)
            pointAnimationRunner.stop();
        pointAnimationRunner = new PointAnimationRunner();
        main.getUiHandler().postDelayed(pointAnimationRunner, POINT_ANIMATION_DELAY_TIME);
    }

    private boolean isEndRollAnimationExecuting() {
        return toiletEndAnimation != null && toiletEndAnimation.isAnimationExecuting();
    }

    private boolean isFollowAnimationExecuting() {
        return toiletFollowAnimation != null && toiletFollowAnimation.isAnimationExecuting();
    }

    private boolean isPointAnimationExecuting() {
        return toiletPointAnimation != null && toiletPointAnimation.isAnimationExecuting();
    }

    public MusicBox getMusicBox() {
        return mb;
    }

    /**
     * notifyAll wakes threads blocked in either block method, since both wait on this same
     * monitor.
     */
    public synchronized void setCanStartGLFirstRender() {
        canStartGLRender = true;
        notifyAll();
    }

    /**
     * Returns at once if the gate is open. Otherwise it waits on this object's monitor until a
     * notify arrives; an interrupt prints the stack trace and returns.
     */
    public synchronized void blockStartingGLFirstRender() {
        try {
            if (!canStartGLRender)
                wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Engine counterpart of blockStartingGLFirstRender, released by setCanStartEngineFirstRender
     * or by any notifyAll on this object.
     */
    public synchronized void blockEngineFirstRender() {
        try {
            if (!canStartEngineRender)
                wait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public synchronized void setCanStartEngineFirstRender() {
        canStartEngineRender = true;
        notifyAll();
    }

    /**
     * Splits the board by size. With 20 scores, longFart = 2, mediumFart = 8 and top = 20, so rank
     * 2 gives LONG_FART, rank 5 MEDIUM_FART, rank 15 SHORT_FART, and rank 21 or Integer.MAX_VALUE
     * NO_FART. With 5 scores, longFart is 0 and mediumFart is 2.
     */
    public FartType getFartType() {
        TreeSet<Score> scores = ScoreBoard.getScoreBoard(main).getScores();
        int longFart = (int) (scores.size() * 0.1f);
        int mediumFart = (int) (scores.size() * 0.4f);
        int top = scores.size();
        int fart = latestScoreboardPosition;

        if (fart <= longFart)
            return FartType.LONG_FART;
        else if (fart <= mediumFart)
            return FartType.MEDIUM_FART;
        else if (fart <= top)
            return FartType.SHORT_FART;

        return FartType.NO_FART;
    }

    /**
     * startRight is forwarded to the GL view's restart counter; it is true for a fresh roll and
     * false when continuing after a reward. Any previous polling runner is stopped so only one
     * runs. The first tick comes after 50 ms, and a rewarded ad is fetched if none is loaded.
     */
    public void startTimerAndMeter(boolean startRight) {
        scene.getGlSurfaceView().resetRestartCounter(startRight);
        if (timerAndMeterRunner != null)
            timerAndMeterRunner.stop();
        timerAndMeterRunner = new TimerAndMeterRunner();
        main.getUiHandler().postDelayed(timerAndMeterRunner, 50l);

        if (!main.mO7adsManager.haveRewarded()) {
            main.mO7adsManager.fetchRewarded(main);
        }
    }

    /**
     * Polls the GL view every 50 ms while a roll is in progress. Once time has elapsed, the roll
     * stops or no view exists, it stops reposting itself.
     */
    private class TimerAndMeterRunner implements Runnable {

        boolean stop = false;

        @Override
        public void run() {
            if (stop)
                return;

            if (scene.getGlSurfaceView() != null) {
                if (scene.getGlSurfaceView().isTimeElapsed()) {
                    // A rewarded video is offered only when the device is online and an ad is
                    // loaded; otherwise the roll ends at once.
                    if (com.ixtenix.funnetworks.util.Util.isOnline(main) && main.mO7adsManager.haveRewarded()) {
                        showRewardedVideoPopup();
                    } else {
                        endGameAfterTimeout();
                    }
                } else if (scene.getGlSurfaceView().isRolling()) {
                    // Converts the roll time from milliseconds to seconds; for example, 2350 ms
                    // shows as 2.35.
                    scene.setTimer(scene.getGlSurfaceView().getCurrentRollTimeInMilliseconds() / 1000f,
                        scene.getGlSurfaceView().getCurrentRollMeters());
                    main.getUiHandler().postDelayed(this, 50l);
                } else if (scene.getGlSurfaceView().hasReleasedTheKraken()) {
                    // Shows -1 seconds and 0 meters, and no further poll is posted.
                    scene.setTimer(-1f, 0f);
                }
            }
        }

        public void stop() {
            stop = true;
        }
    }

    /**
     * The same dialog id 3 is passed to the callback and to checkAndOpenDialog. Ok shows the
     * rewarded ad if it is still loaded; cancel ends the roll unless the app is paused.
     */
    private void showRewardedVideoPopup()
    {
        int dialogId = 3;

        SimpleOkDialogCallback okCallback = new SimpleOkDialogCallback(main, dialogId) {

            public void onOk() {
                super.onOk();

                if (main.mO7adsManager.haveRewarded()) {
                    main.mO7adsManager.showRewarded(main);
                }
            }

            public void onCancel()
            {
                super.onCancel();
                if (!main.isPaused()) {
                    endGameAfterTimeout();
                }
            }
        };
        WatchRewardedToContinueRollDialog dialog = new WatchRewardedToContinueRollDialog(main, okCallback);

        main.checkAndOpenDialog(dialogId, dialog);
    }

    /**
     * Resumes a timed-out roll: the start time is reset and the elapsed flag cleared before
     * polling restarts with startRight false.
     */
    private void continueGameAfterTimeout() {
        scene.getGlSurfaceView().resetStartRollTime();
        scene.getGlSurfaceView().setTimeElapsed(false);
        startTimerAndMeter(false);
    }

    /**
     * Ends a timed-out roll. The refresh button beeps, the hint runner stops, and the rank is set
     * past every scoreboard entry, so the TOILET_FINISH_ROLL fired next yields NO_FART and the sad
     * animation. The timer then shows 0 seconds and -1 meters.
     */
    private void endGameAfterTimeout() {
        scene.startRefreshButtonBeeping();
        if (pointAnimationRunner != null)
            pointAnimationRunner.stop();

        latestScoreboardPosition = Integer.MAX_VALUE;
        main.getStateManager().fireAction(GingerActions.TOILET_FINISH_ROLL);
        scene.setTimer(0f, -1f);
    }

    /**
     * Stores whether the ad granted a reward; onResumeAfterFirstFrame later reads the flag and
     * clears it.
     */
    public void rewardedVideoEnded(boolean haveReward) {
        this.haveReward = haveReward;
    }

    /**
     * App-resume path for action -2: it rebuilds the scene, reruns the entry animation or opens
     * the GL gate, then marks the state as resuming until the first frame.
     */
    private void onResume() {
        scene.onEnter();
        afterStateOnEnter();
        resuming = true;
    }

    /**
     * Settles a timeout left pending across the pause. A stored reward continues the roll and is
     * cleared; otherwise the roll ends. Nothing happens if time has not elapsed or the view is
     * null.
     */
    public void onResumeAfterFirstFrame() {
        resuming = false;

        if (scene.getGlSurfaceView() == null)
            return;

        if (scene.getGlSurfaceView().isTimeElapsed()) {
            if (haveReward) {
                continueGameAfterTimeout();
                haveReward = false;
            } else {
                endGameAfterTimeout();
            }
        }
    }

    public boolean isResuming() {
        return resuming;
    }

    /**
     * Rounds the raw score to the nearest hundred: 1249 becomes 1200 and 1250 becomes 1300. The
     * score is stored with the current date, and the returned rank is kept for getFartType. The
     * old first score is read before the add, so ScoreBoardVAO receives the previous leader; with
     * an empty board it gets 0.
     */
    public void addNewScore(long rawScore) {

        long score = Math.round(rawScore / 100d) * 100l;
        ScoreBoard scoreboard = ScoreBoard.getScoreBoard(main);
        scoreboard.open();
        Score oldFirstScore = scoreboard.getFirstScore();
        latestScoreboardPosition = scoreboard.addScore(score, new java.sql.Date(System.currentTimeMillis()));
        scoreboard.close();

        long oldFirstScoreValue = 0l;
        int oldSize = 0;
        if (oldFirstScore != null) {
            oldFirstScoreValue = oldFirstScore.getScore();
        }
        if (scoreboard.getScores() != null) {
            oldSize = scoreboard.getScores().size();
        }

        latestScoreboard = new ScoreBoardVAO(main, score, latestScoreboardPosition, oldFirstScoreValue, oldSize);
    }

    public ScoreBoardVAO getLatestScoreboard() {
        return latestScoreboard;
    }

    /**
     * This state supplies no listen, idle, speech or talk animation: the four factory methods
     * return null and shouldListen returns false.
     */
    public ListenAnimationFactory getListenAnimationFactory() {
        return null;
    }

    public AnimatingThread newIdleAnimation() {
        return null;
    }

    public SpeechAnimation getSpeechAnimation() {
        return null;
    }

    public TalkAnimationFactory getTalkAnimationFactory() {
        return null;
    }

    public boolean shouldListen() {
        return false;
    }

    /**
     * While this is true, PointAnimationRunner stops instead of playing a hint.
     */
    public boolean isWaitingForRefresh() {
        return waitingForRefresh;
    }

    public void setWaitingForRefresh(boolean waitingForRefresh) {
        this.waitingForRefresh = waitingForRefresh;
    }

    public boolean isGingerShown() {
        return showGinger;
    }

    /**
     * Turns Ginger off for new animations and in the scene; a non-resume onEnter turns Ginger back
     * on.
     */
    public void hideGinger() {
        showGinger = false;
        scene.hideGinger();
    }

    public boolean isGingerIntroPlayed() {
        return introPlayed;
    }

    public void setGingerIntroPlayed() {
        introPlayed = true;
    }

    public boolean isGingerShowDecisionMade() {
        return gingerShowDecisionMade;
    }

    public void setGingerShowDecisionMade(boolean gingerShowDecisionMade) {
        this.gingerShowDecisionMade = gingerShowDecisionMade;
    }

    public boolean isRefreshPressedOnSuccessfulGameEnd() {
        return refreshPressedOnSuccessfulGameEnd;
    }

    public void setRefreshPressedOnSuccessfulGameEnd(boolean refreshPressedOnSuccessfulGameEnd) {
        this.refreshPressedOnSuccessfulGameEnd = refreshPressedOnSuccessfulGameEnd;
    }

    /**
     * Idle hint loop. It plays a point animation and reposts itself every 6 s while all of these
     * hold: this state is current, no end animation plays, the view exists, the last touch is over
     * 5500 ms old, and no refresh is awaited. If any of these fails, the loop stops for good. If a
     * point animation is still running, it neither plays nor reposts.
     */
    private class PointAnimationRunner implements Runnable {
        private boolean executing = true;

        @Override
        public void run() {
            if (!executing)
                return;
            State s = main.getStateManager().getCurrentState();
            // For example, a touch 5000 ms before a tick fails the 5500 ms check and ends the loop
            // until a new runner is posted.
            if (s == ToiletPaperState.this && !(isEndRollAnimationExecuting()) && scene.getGlSurfaceView() != null
                && (System.currentTimeMillis() - scene.getGlSurfaceView().getLastTouchEventTime()) > 5500
                && !isWaitingForRefresh()) {
                if (!Util.isAnimationRunning(toiletPointAnimation)) {
                    toiletPointAnimation = new ToiletPointAnimation(showGinger);
                    toiletPointAnimation.playAnimation();
                    main.getUiHandler().postDelayed(this, POINT_ANIMATION_DELAY_TIME);
                }
            } else {
                executing = false;
                return;
            }

        }

        /**
         * Only sets a flag: a run that is already posted still executes, but returns immediately.
         */
        public void stop() {
            executing = false;
        }
    };
}
