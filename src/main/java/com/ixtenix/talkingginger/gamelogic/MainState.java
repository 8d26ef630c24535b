/*
 * Runs the main screen of the character game. onAction receives numbered UI actions, turns them
 * into animations chosen by the current fur (normal, wet or fluffy), and returns the next State
 * for the state manager. Showering and drying use nesting counters and two repeating timer tasks
 * that push progress to the base scene. When user progress reports done, progress is reset, the
 * next puzzle piece is unlocked and soft view 478921358 is opened. On entry and resume, a runner
 * queued for the next drawn frame walks a chain of dialogs and stops at the first one that opens.
 * The fur also selects the voice-processing settings and the idle and speech animations.
 */
package com.ixtenix.talkingginger.gamelogic;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.animation.AnimatingThread;
import com.ixtenix.engine.animation.SimpleAnimation;
import com.ixtenix.engine.soundProcessing.SoundProcessingSettings;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.consent.ConsentToolShow;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.gamelogic.State;
import com.ixtenix.superstars.SuperstarsSoundGenerator;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.animations.DefaultListenAnimation;
import com.ixtenix.talkingfriends.animations.DefaultTalkAnimation;
import com.ixtenix.talkingfriends.animations.IdleAnimation;
import com.ixtenix.talkingfriends.animations.ListenAnimation;
import com.ixtenix.talkingfriends.animations.ListenAnimationFactory;
import com.ixtenix.talkingfriends.animations.SpeechAnimation;
import com.ixtenix.talkingfriends.animations.TalkAnimation;
import com.ixtenix.talkingfriends.animations.TalkAnimationFactory;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.task.TimerTask;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.animation.DryingAnimation;
import com.ixtenix.talkingginger.animation.FaceStretchAnimation;
import com.ixtenix.talkingginger.animation.GingerSpeechAnimation;
import com.ixtenix.talkingginger.animation.PokeBodyFluffyAnimation;
import com.ixtenix.talkingginger.animation.PokeBodyNormalAnimation;
import com.ixtenix.talkingginger.animation.PokeBodyWetAnimation;
import com.ixtenix.talkingginger.animation.PokeHeadAnimation;
import com.ixtenix.talkingginger.animation.PokeLeftLegAnimation;
import com.ixtenix.talkingginger.animation.PokeLolAnimation;
import com.ixtenix.talkingginger.animation.PokeRightLegAnimation;
import com.ixtenix.talkingginger.animation.ShowerAnimation;
import com.ixtenix.talkingginger.animation.SwipeAnimation;
import com.ixtenix.talkingginger.animation.idle.BlinkAnimation;
import com.ixtenix.talkingginger.animation.idle.FallingAsleepAnimation;
import com.ixtenix.talkingginger.animation.idle.MovingFeetAnimation;
import com.ixtenix.util.Util;

import org.springframework.util.Assert;

/**
 * Acts as a State and as an EventListener. Only event 12001 is handled; any other id throws.
 */
public class MainState extends State implements EventListener {

    /**
     * Period of both progress timer tasks, so the progress bars refresh every 100 ms while
     * showering or drying runs.
     */
    static final long USER_PROGRESS_BAR_UPDATE_TIME_MS = 100;
    /**
     * Minimum gap between two automatic openings of soft view 478921358 from puzzle() while no
     * puzzle piece has been unlocked. A press sooner than that animates the uncompleted buttons
     * instead.
     */
    private static final int PUZZLE_TUTORIAL_PLAY_TIMEOUT = 30 * 1000; // 30 s

    /**
     * Selects which poke, idle and speech animations play, the idle sound name, and the
     * voice-processing settings applied in setFur.
     */
    public enum GingerFur {
        NORMAL, WET, FLUFFY
    }

    /**
     * Changed only through setFur so that the sound settings follow it. It is reset to NORMAL on
     * start and when a wet or fluffy poke animation ends.
     */
    private GingerFur fur = GingerFur.NORMAL;
    private PokeLolAnimation pokeLolAnimation;
    private FaceStretchAnimation faceStretchAnimation;
    private SwipeAnimation swipeAnimation;
    /**
     * Holds the poke animation that a swipe started while the fur was wet or fluffy, so repeated
     * swipes start no new one until it stops running.
     */
    private SimpleAnimation notNormalSwipeAnimation;
    private DryingAnimation dryingAnimation;
    private ShowerAnimation showerAnimation;
    /**
     * Start of the current 4 s poke window, used by checkAndPlayPokeLaugh together with pokeFootN.
     * Both are reset to 0 on each onEnter.
     */
    private long lastPokeTimeMs;
    /**
     * Set by each wet or fluffy poke. When that animation ends, true sends the user on to the
     * toothbrush state.
     */
    private boolean pokeToToothbrush = false;
    private int pokeFootN = 0;

    private final Main main;

    /**
     * Set by onToiletPaperCompleted and cleared in the delayed runner of
     * animateToiletPaperCompleted. While it is set and the other progress is enough, onEnter
     * blocks the state manager.
     */
    private boolean showToiletPaperProgressCompleted = false;

    /**
     * Nesting counters: each start increments and each end decrements. Only the first start and
     * the last end touch user progress, fur and the timers.
     */
    private int dryingCounter = 0;
    private int showeringCounter = 0;
    /**
     * While the current time is before idleStartTimeMs + idleElapsedTimeMs, idle() only blinks.
     * Starting both at zero makes the first idle call pick a random animation.
     */
    private long idleStartTimeMs = 0;
    private long idleElapsedTimeMs = 0;

    /**
     * True when the toothbrush was requested through action 102, so a move after a wet or fluffy
     * poke fires 102 again. Cleared by action 103 and on exit.
     */
    private boolean continueTeethBrushing;
    private State previousState;
    /**
     * Time of the last automatic opening in puzzle(). Starting at zero lets the first press open
     * at once.
     */
    private long puzzleTutorialPlayTime;

    private final TimerTask dryingTimerTask;
    private final TimerTask showeringTimerTask;

    private final ListenAnimationFactory listenAnimationFactory;
    private final TalkAnimationFactory talkAnimationFactory;
    
    public MainState(Main main) {
        this.main = main;

        // Polls drying progress every 100 ms. On reaching enough, it reports completion and stops
        // itself, yet the same tick still refreshes the bar if the state is entered.
        dryingTimerTask = new TimerTask() {

            @Override
            protected void runTask() {
                if (main.getUserProgress().isEnoughDrying()) {
                    main.getSceneManager().getBaseScene().onDryingCompleted();
                    stop();
                }
                // The completion check runs even while this state is not entered; only the
                // progress-bar refresh is skipped.
                if (!isEntered()) {
                    return;
                }
                main.getSceneManager().getBaseScene().onDryingProgressChange();
            }
        };

        dryingTimerTask.setDelayMs(USER_PROGRESS_BAR_UPDATE_TIME_MS);

        // Same polling as the drying task, applied to showering progress and its scene callbacks.
        showeringTimerTask = new TimerTask() {

            @Override
            protected void runTask() {
                if (main.getUserProgress().isEnoughShowering()) {
                    main.getSceneManager().getBaseScene().onShoweringCompleted();
                    stop();
                }
                if (!isEntered()) {
                    return;
                }
                main.getSceneManager().getBaseScene().onShoweringProgressChange();
            }
        };

        showeringTimerTask.setDelayMs(USER_PROGRESS_BAR_UPDATE_TIME_MS);

        // Both factories wrap a fresh getSpeechAnimation(), so each animation reflects the fur at
        // the moment it is created.
        listenAnimationFactory = new ListenAnimationFactory() {
            public ListenAnimation newListenAnimation() {
                return new DefaultListenAnimation(getSpeechAnimation());
            }
        };

        talkAnimationFactory = new TalkAnimationFactory() {
            public TalkAnimation newTalkAnimation() {
                return new DefaultTalkAnimation(getSpeechAnimation());
            }
        };

    }

    @Override
    public void onEnter(Integer action, State refState) {

        super.onEnter(action, refState);

        previousState = refState;

        // Comparing the Integer with -2 unboxes it, so the null check has to come first. -2 is the
        // id that onAction routes to resume().
        main.getSceneManager().onMainStateEnter(refState, action != null && action == -2);

        main.getEventBus().addListener(12001, (EventListener) this);

        pokeFootN = 0;
        lastPokeTimeMs = 0;
        
        if (checkProgressDoneAndOpenPuzzle()) return;

        // Entering with a null or -1 action fires nothing. -2 is fired only when a previous state
        // exists.
        if (action == null) return;

        if (action == -1) return;

        if (action == -2 && refState == null) return;

        // Hands the action back to the state manager to dispatch.
        main.getStateManager().fireAction(action);

        // When the toilet-paper completion is pending and showering, drying and teeth brushing are
        // all enough, state changes stay blocked. The second delayed runner of
        // animateToiletPaperCompleted lifts the block.
        if (showToiletPaperProgressCompleted && main.getUserProgress().isEnoughShowering() && main.getUserProgress().isEnoughDrying() && main.getUserProgress().isEnoughTeethBrushing()) {
            main.getStateManager().block();
        }
    }

    @Override
    public void onExit(Integer action, State refState) {
        super.onExit(action, refState);
        main.getSceneManager().onMainStateExit(refState);

        main.getEventBus().removeListener(12001, (EventListener) this);

        dryingAnimation = null;
        showerAnimation = null;
        faceStretchAnimation = null;
        swipeAnimation = null;
        notNormalSwipeAnimation = null;
        pokeLolAnimation = null;
        continueTeethBrushing = false;
    }

    @Override
    public void onEvent(int id, Object params) {
        switch (id) {
            case 12001: {
                main.getSceneManager().getBaseScene().showButtonGamewall(
                        main.getGamewallPublisherViewHelper().canShow()
                );
                break;
            }
            default: {
                throw new IllegalStateException("Unknown eventId = " + id);
            }
        }
    }

    @Override
    public State onAction(int actionId) {
        switch (actionId) {
            case -10:
                openInfo();
                break;

            case -11:
                openGrid();
                break;
            case 400: 
                main.startOffers();
                break;
            case -16:
                buttonGamewall();
                break;
            case -13:
                main.openVideoGallery();
                break;
            case -6:
                main.startClip();
                break;
            case -3:
                idle();
                break;
            case -5:
                debug();
                break;
            case 1:
                pokeHead(false);
                break;
            case 2:
                pokeBody();
                break;
            case 3:
                pokeLeftFoot();
                break;
            case 4:
                pokeRightFoot();
                break;
            case 5:
                faceStretchLeft();
                break;
            case 6:
                faceStretchRight();
                break;
            case 7:
                faceStretchBack();
                break;
            case 8:
                faceStretchStop();
                break;
            case 9:
                swipe();
                break;
            case 102:
                // With toothpaste left or the full version, 102 goes to the toothbrush flow.
                // Otherwise it falls through into 16 and opens the purchase view.
                if (main.getToothPasteManager().getNumber() > 0 || main.isFullVersion(false)) {
                    continueTeethBrushing = true;
                    return toothbrushButton();
                }
                // no break
            case 16:
                toothPasteBuy();
                break;
            case 100:
            case 101:
            case 104:
            case 105:
            case 106:
            case 107:
            case 202:
            case 204:
            // These ids are accepted and ignored in this state.
            case 206:
                // noop
                break;
            case 10:
                puzzle();
                break;
            case 11:
                return toiletPaper();
            case 17:
                return stopwatch();
            case 12:
                showerStart();
                break;
            case 13:
                showerEnd();
                break;
            case 14:
                dryingStart();
                break;
            case 15:
                dryingEnd();
                break;
            case 103:
                // Only cancels the request to go on brushing; nothing else changes.
                continueTeethBrushing = false;
                break;
            // -2, 200 and 301 all resume, while -1 is a fresh start.
            case -2:
            case 200:
            case 301:
                resume();
                break;
            case -1:
                start();
                break;
            default:
                throw new IllegalStateException("Unknown action " + actionId);
        }
        return this;
    }

    public void openInfo() {
        main.checkAndOpenSoftView(-1);
    }

    public void openGrid() {
        Logger.debug("MainState", "openGrid");
        // Offline, dialog -8 is shown instead of the news.
        if (!Util.isOnline(main)) {
            main.checkAndOpenDialog(-8);
        } else {
            main.openManualNews();
        }
    }

    /**
     * Resets the fur to NORMAL, reports that gameplay started, and queues the dialog chain for the
     * next drawn frame. It then plays an idle animation at once, with priority 50 and a 5-frame
     * wait.
     */
    private void start() {
        Logger.debug("MainState.start");
        setFur(GingerFur.NORMAL);

        com.ixtenix.funnetworks.util.Util.onGamePlayStart(main);

        Runnable openRunner = new Runnable() {
            public void run() {
                // The runner fires later, so it first checks that the state is still entered.
                if (!isEntered()) return;

                // Each step returns once something is shown, so at most one dialog or view opens.
                // The scene continues only when none did.
                if (main.checkAndOpenDialog(-28) != null) return;
                if (ConsentToolShow.isShow(ConsentTool.getInstance(main).getShowConsentTool())) {
                    main.checkAndOpenDialog(-32);
                    return;
                }

                if (main.askForMicrophonePermission())
                    return;
                
                if (main.getAutoNewsReady()) {
                    main.openAutoNews();
                    return;
                }

                // The wheel counts only if its view actually opened; otherwise the chain goes on.
                if (main.getRouletteViewHelper().shouldShowWheelOnStartupOnPush()
                        && main.checkAndOpenSoftView(95732) != null) {
                    return;
                }

                //this is here because of possible push notification subscription rewarding
                if (!main.alreadyRewardedForPushNotificationSubscription()
                        && main.checkAndOpenDialog(-1) != null)
                    return;

                main.getSceneManager().onMainStateEnteringContinue();
            }
        };

        Engine engine = Engine.getEngine();
        engine.setOnNextDrawRunner(openRunner);

        AnimatingThread anim = createIdleAnimation(true);
        anim.playAnimation();
    }

    /**
     * Works like start but keeps the current fur and has no wheel step. After the chain it plays
     * the toilet-paper completion if that is pending.
     */
    private void resume() {
        Logger.debug("MainState.resume");
        Runnable openRunner = new Runnable() {
            public void run() {
                if (!isEntered()) return;

                boolean allUserProgressDone = main.getUserProgress().isEnoughDrying() && main.getUserProgress().isEnoughShowering()
                        && main.getUserProgress().isEnoughTeethBrushing();
                // Amounts to: no completion is pending, or at least one of drying, showering or
                // teeth brushing is still short. Only a pending completion with all three enough
                // skips the dialogs.
                if (!showToiletPaperProgressCompleted || (showToiletPaperProgressCompleted && !allUserProgressDone)) {

                    if (main.checkAndOpenDialog(-28) != null) return;
                    if (ConsentToolShow.isShow(ConsentTool.getInstance(main).getShowConsentTool())) {
                        main.checkAndOpenDialog(-32);
                        return;
                    }
                    if (main.askForMicrophonePermission())
                        return;

                    if (main.getAutoNewsReady()) {
                        main.openAutoNews();
                        return;
                    }

                    //this is here because of possible push notification subscription rewarding
                    if (!main.alreadyRewardedForPushNotificationSubscription()
                            && main.checkAndOpenDialog(-1) != null)
                        return;
                }

                main.getSceneManager().onMainStateEnteringContinue();

                if (showToiletPaperProgressCompleted) {
                    animateToiletPaperCompleted();
                }
            }

        };

        Engine engine = Engine.getEngine();
        engine.setOnNextDrawRunner(openRunner);

        AnimatingThread anim = createIdleAnimation(true);
        anim.playAnimation();
    }

    private void animateToiletPaperCompleted() {
        // After 500 ms the toilet paper is marked done. If all progress is then done, it is reset
        // and a piece is unlocked, and 2000 ms later the block is lifted and soft view 478921358
        // opens if the state is still entered.
        main.getUiHandler().postDelayed(new Runnable() {
            public void run() {
                if (!isEntered()) return;
                showToiletPaperProgressCompleted = false;
                main.getUserProgress().setToiletPaperDone(true);
                main.getSceneManager().getBaseScene().onToiletPaperCompleted();
                // When progress is not done, no reset, unlock or unblock happens here.
                if (!main.getUserProgress().isProgressDone())
                    return;
                main.getUserProgress().resetUserProgress();
                main.getPuzzleViewHelper().unlockNextPuzzlePiece();

                main.getUiHandler().postDelayed(new Runnable() {
                    public void run() {
                        // Unblocking runs before the isEntered check, so a state left during the 2
                        // s delay still releases the block set in onEnter.
                        main.setToiletPaperDone(false);
                        main.getStateManager().unblock();
                        if (!isEntered()) return;
                        main.checkAndOpenSoftView(478921358);
                    }
                }, 2000);

            }
        }, 500);
    }

    /**
     * Ignored when every puzzle is unlocked or the toilet paper is already counted. Otherwise it
     * flags the completion, which resume later animates.
     */
    public void onToiletPaperCompleted() {
        if (main.getPuzzleViewHelper().areAllPuzzlesUnlocked()) return;
        if (main.getUserProgress().isToiletPaperDone()) return;
        showToiletPaperProgressCompleted = true;
        main.setToiletPaperDone(true);
    }

    private void debug() {
        main.checkAndOpenSoftView(95732);
    }

    private void idle() {
        long currentTime = System.currentTimeMillis();

        // Example: a call at time T after the window has passed picks one of three animations and
        // sets the window to 10 000–19 999 ms from T. Calls before the window ends only blink.
        if (currentTime > idleStartTimeMs + idleElapsedTimeMs) {
            idleStartTimeMs = currentTime;
            idleElapsedTimeMs = 10_000 + Util.RANDOM_GEN.nextInt(10_000);

            switch (Util.RANDOM_GEN.nextInt(3)) {
                case 0:
                    new MovingFeetAnimation(fur).playAnimation();
                    break;
                case 1:
                    new FallingAsleepAnimation(fur).playAnimation();
                    break;
                case 2:
                    new BlinkAnimation(fur).playAnimation();
                    break;
            }
        } else {
            new BlinkAnimation(fur).playAnimation();
        }

        // replay the dominant beep once its timeout has passed
        if (System.currentTimeMillis() - SuperstarsSoundGenerator.getInstance().getLastRepeatingBeepTime() > SuperstarsSoundGenerator.ALL_DOLLS_DOMINANT_BEEP_TIMEOUT) {
            SuperstarsSoundGenerator.getInstance().playRepeatingSound(SuperstarsSoundGenerator.ALL_DOLLS_DOMINANT_BEEP_ID);
        }

    }

    private void pokeHead(boolean forToothbrush) {
        // forToothbrush matters only for wet or fluffy fur, where the poke's end can move on to
        // the toothbrush state.
        switch (fur) {
            case NORMAL:
                new PokeBodyNormalAnimation().playAnimation();
                break;
            case WET:
                playPokeBodyWetAnimation(forToothbrush);
                break;
            case FLUFFY:
                playPokeBodyFluffyAnimation(forToothbrush);
                break;
        }
    }

    private void pokeBody() {
        switch (fur) {
            case NORMAL:
                // With normal fur, a burst of pokes replaces the regular animation with the laugh.
                if (checkAndPlayPokeLaugh())
                    return;
                new PokeHeadAnimation().playAnimation();
                break;
            case WET:
                playPokeBodyWetAnimation(false);
                break;
            case FLUFFY:
                playPokeBodyFluffyAnimation(false);
                break;
        }
    }

    private void pokeLeftFoot() {
        switch (fur) {
            case NORMAL:
                if (checkAndPlayPokeLaugh())
                    return;
                new PokeLeftLegAnimation().playAnimation();
                break;
            case WET:
                playPokeBodyWetAnimation(false);
                break;
            case FLUFFY:
                playPokeBodyFluffyAnimation(false);
                break;
        }
    }

    private void pokeRightFoot() {
        switch (fur) {
            case NORMAL:
                if (checkAndPlayPokeLaugh())
                    return;
                new PokeRightLegAnimation().playAnimation();
                break;
            case WET:
                playPokeBodyWetAnimation(false);
                break;
            case FLUFFY:
                playPokeBodyFluffyAnimation(false);
                break;
        }
    }

    private boolean checkAndPlayPokeLaugh() {
        // While the laugh runs, every normal-fur poke is swallowed and plays nothing.
        if (Util.isAnimationRunning(pokeLolAnimation))
            return true;

        long currentTimeMs = System.currentTimeMillis();
        // The window start moves only when a poke comes 4 s or more after it, and the count is not
        // reset then, so counts carry over. Example after onEnter: pokes at 0, 1, 2, 3 and 3.5 s
        // give counts 0, 1, 2, 3 and 4. The fifth exceeds 3, so it plays the laugh and resets the
        // count to 0.
        if (currentTimeMs - lastPokeTimeMs < 4000) {
            pokeFootN++;

        } else {
            lastPokeTimeMs = currentTimeMs;

        }
        if (pokeFootN > 3) {
            pokeFootN = 0;

            pokeLolAnimation = new PokeLolAnimation();
            pokeLolAnimation.playAnimation();

            return true;

        }
        return false;
    }

    private void faceStretchLeft() {
        switch (fur) {
            case NORMAL:
                // While a left stretch runs, another left action puts it back into start mode.
                // Otherwise a new left stretch is created and played.
                if (Util.isAnimationRunning(faceStretchAnimation) && faceStretchAnimation.isLeft()) {
                    if (faceStretchAnimation.isLeft()) {
                        faceStretchAnimation.startMode();
                    } else {
                        faceStretchAnimation.backMode();
                    }
                } else {
                    faceStretchAnimation = new FaceStretchAnimation(true);
                    faceStretchAnimation.playAnimation();
                }
                break;
            case WET:
                playPokeBodyWetAnimation(false);
                break;
            case FLUFFY:
                playPokeBodyFluffyAnimation(false);
                break;
        }
    }

    private void faceStretchRight() {
        switch (fur) {
            case NORMAL:
                // Mirror of faceStretchLeft for the right side.
                if (Util.isAnimationRunning(faceStretchAnimation) && !faceStretchAnimation.isLeft()) {
                    if (!faceStretchAnimation.isLeft()) {
                        faceStretchAnimation.startMode();
                    } else {
                        faceStretchAnimation.backMode();
                    }
                } else {
                    faceStretchAnimation = new FaceStretchAnimation(false);
                    faceStretchAnimation.playAnimation();
                }
                break;
            case WET:
                playPokeBodyWetAnimation(false);
                break;
            case FLUFFY:
                playPokeBodyFluffyAnimation(false);
                break;
        }
    }

    private void faceStretchBack() {
        switch (fur) {
            case NORMAL:
                // Only a running stretch is sent back; if none runs, nothing happens with normal
                // fur.
                if (Util.isAnimationRunning(faceStretchAnimation)) {
                    faceStretchAnimation.backMode();
                }
                break;
            case WET:
                playPokeBodyWetAnimation(false);
                break;
            case FLUFFY:
                playPokeBodyFluffyAnimation(false);
                break;
        }
    }

    private void faceStretchStop() {
        switch (fur) {
            case NORMAL:
                // A running stretch enters stop mode. A stretch that has finished but is still
                // referenced gets quit.
                if (Util.isAnimationRunning(faceStretchAnimation)) {
                    faceStretchAnimation.stopMode();
                } else {
                    if (faceStretchAnimation != null) {
                        faceStretchAnimation.quit();
                    }
                }
                break;
            case WET:
                playPokeBodyWetAnimation(false);
                break;
            case FLUFFY:
                playPokeBodyFluffyAnimation(false);
                break;
        }
    }

    private void swipe() {
        switch (fur) {
            case NORMAL:
                // A running swipe is extended through stillSwiping rather than restarted.
                if (!Util.isAnimationRunning(swipeAnimation)) {
                    swipeAnimation = new SwipeAnimation();
                    swipeAnimation.playAnimation();
                } else {
                    swipeAnimation.stillSwiping();
                }
                break;
            case WET:
                if (!Util.isAnimationRunning(notNormalSwipeAnimation)) {
                    notNormalSwipeAnimation = playPokeBodyWetAnimation(false);
                }
                break;
            case FLUFFY:
                if (!Util.isAnimationRunning(notNormalSwipeAnimation)) {
                    notNormalSwipeAnimation = playPokeBodyFluffyAnimation(false);
                }
                break;
        }
    }

    private void toothPasteBuy() {
        main.checkAndOpenSoftView(1);
    }

    private State toothbrushButton() {
        // With non-normal fur, the wet or fluffy poke plays with forToothbrush set and this state
        // is kept. The move to the toothbrush state happens when that animation ends.
        if (fur != GingerFur.NORMAL) {
            pokeHead(true);
        } else {
            return main.getToothbrushState();
        }
        return this;
    }

    private void dryingStart() {
        // A running drying animation is un-cancelled and reused instead of starting a second one.
        if (Util.isAnimationRunning(dryingAnimation)) {
            dryingAnimation.setCanceled(false);
        } else {
            dryingAnimation = new DryingAnimation(this, fur);
            dryingAnimation.playAnimation();
        }

    }

    private void dryingEnd() {
        // Only flags cancellation. The reference is null after onExit or before the first start,
        // and then nothing happens.
        if (dryingAnimation == null) return;

        dryingAnimation.setCanceled(true);
    }

    private void showerStart() {
        if (Util.isAnimationRunning(showerAnimation)) {
            showerAnimation.setCanceled(false);
        } else {
            showerAnimation = new ShowerAnimation(this, fur);
            showerAnimation.playAnimation();
        }
    }

    private void showerEnd() {
        if (showerAnimation == null) return;

        showerAnimation.setCanceled(true);
    }

    public void onDryingStart() {
        // Assert.state throws IllegalStateException when its condition is false, so the counter
        // must never drop below 1 here.
        dryingCounter++;
        Assert.state(dryingCounter >= 1);

        if (dryingCounter > 1) {
            // already drying
            return;
        }

        // Only the first of nested starts gets here. It begins drying progress and sets FLUFFY fur
        // even when the state is not entered.
        main.getUserProgress().startDrying();

        setFur(GingerFur.FLUFFY);

        if (!isEntered()) return;

        main.getSceneManager().getBaseScene().setDryingProgressVisible(true);
        main.getSceneManager().getMainScene().setHairDryerVisible(true);

        // The timer is not started when drying is already enough, so the bar stays at its current
        // value.
        if (main.getUserProgress().isEnoughDrying()) {
            return;
        }

        dryingTimerTask.start();
    }

    public void onDryingEnd() {
        dryingCounter--;
        Assert.state(dryingCounter >= 0);

        if (dryingCounter > 0) {
            // might still be drying
            return;
        }

        // Only the last of nested ends gets here and stops progress and the timer. The UI is
        // hidden when this state or the toothbrush state is entered.
        main.getUserProgress().stopDrying();

        dryingTimerTask.stop();

        if (!isEntered() && !main.getToothbrushState().isEntered()) {
            return;
        }

        main.getSceneManager().getBaseScene().setDryingProgressVisible(false);
        main.getSceneManager().getMainScene().setHairDryerVisible(false);

        // Its return value is ignored, so an opened view does not stop anything here.
        checkProgressDoneAndOpenPuzzle();
    }

    public void onDryingFinish() {
    }

    public void onShoweringStart() {

        showeringCounter++;
        Assert.state(showeringCounter >= 1);

        if (showeringCounter > 1) {
            // already showering
            return;
        }

        // Mirrors onDryingStart: the first start begins showering progress and sets WET fur.
        main.getUserProgress().startShowering();

        setFur(GingerFur.WET);

        if (!isEntered()) return;

        main.getSceneManager().getBaseScene().setShoweringProgressVisible(true);

        if (main.getUserProgress().isEnoughShowering()) {
            return;
        }

        showeringTimerTask.start();
    }

    public void onShoweringEnd() {
        showeringCounter--;
        Assert.state(showeringCounter >= 0);

        if (showeringCounter > 0) {
            // might still be showering
            return;
        }

        // Mirrors onDryingEnd for showering, including the check for finished progress.
        main.getUserProgress().stopShowering();

        showeringTimerTask.stop();

        if (!isEntered() && !main.getToothbrushState().isEntered()) {
            return;
        }

        main.getSceneManager().getBaseScene().setShoweringProgressVisible(false);

        checkProgressDoneAndOpenPuzzle();
    }

    public void onShoweringFinish() {
    }

    private State toiletPaper() {
        // Any running recording is stopped before leaving for the toilet-paper state.
        if (Engine.getEngine().getRecorder().isRecording()) {
            Engine.getEngine().getRecorder().stopRecording(false, false);
        }
        return main.getToiletPaperState();
    }

    private State stopwatch() {
        // Any running recording is stopped before leaving for the timer state.
        if (Engine.getEngine().getRecorder().isRecording()) {
            Engine.getEngine().getRecorder().stopRecording(false, false);
        }
        return main.getToothbrushTimerState();
    }

    private void puzzle() {
        Logger.debug("Opening PUZZLE progress");
        // in debug mode the puzzle can be opened immediately
        if (main.getUserProgress().isProgressDone() || TalkingFriendsApplication.isInDebugMode()) {
            // With progress done, or in debug mode, a piece is unlocked and progress reset before
            // the view is chosen.
            main.getPuzzleViewHelper().unlockNextPuzzlePiece();
            main.getUserProgress().resetUserProgress();
            main.setToiletPaperDone(false);
        }
        Logger.debug("Opening PUZZLE progress1");

        if (main.getPuzzleViewHelper().areAllPuzzlesUnlocked()) {
            main.checkAndOpenSoftView(478921358);
            Logger.debug("Opening PUZZLE progress2");
        } else {
            if (main.getPuzzleViewHelper().getNumOfPuzzleUnlocks() == 0) {
                // Example: the first press after launch finds puzzleTutorialPlayTime 0 and opens
                // the view. A press 10 s later animates the buttons, and one 30 s or more after
                // the opening opens it again.
                if (System.currentTimeMillis() - puzzleTutorialPlayTime >= PUZZLE_TUTORIAL_PLAY_TIMEOUT) {
                    puzzleTutorialPlayTime = System.currentTimeMillis();
                    main.checkAndOpenSoftView(478921358);
                    Logger.debug("Opening PUZZLE progress3");
                } else {
                    main.getSceneManager().getBaseScene().animateUncompletedButtons();
                    Logger.debug("Opening PUZZLE progress4");
                }
            } else {
                main.checkAndOpenSoftView(478921358);
                Logger.debug("Opening PUZZLE progress5");
            }
        }
        Logger.debug("Opening PUZZLE progress6");
    }

    private PokeBodyWetAnimation playPokeBodyWetAnimation(boolean forToothbrush) {
        // The flag is shared, so a newer poke overwrites it before an earlier animation ends.
        pokeToToothbrush = forToothbrush;

        PokeBodyWetAnimation pokeBodyWetAnimation = new PokeBodyWetAnimation(this);
        pokeBodyWetAnimation.playAnimation();

        return pokeBodyWetAnimation;
    }

    private PokeBodyFluffyAnimation playPokeBodyFluffyAnimation(boolean forToothbrush) {
        pokeToToothbrush = forToothbrush;

        PokeBodyFluffyAnimation pokeBodyFluffyAnimation = new PokeBodyFluffyAnimation(this);
        pokeBodyFluffyAnimation.playAnimation();

        return pokeBodyFluffyAnimation;
    }

    public void onPokeBodyWetAnimationEnd() {
        // Restores NORMAL fur even if the state was left. Only while entered does a
        // toothbrush-bound poke change state, firing 102 again when brushing was requested.
        setFur(GingerFur.NORMAL);

        if (!isEntered())
            return;

        if (pokeToToothbrush) {
            Integer nextActionId = continueTeethBrushing ? Integer.valueOf(102) : null;
            main.getStateManager().changeState(nextActionId, main.getToothbrushState());
        }
    }

    public void onPokeBodyFluffyAnimationEnd() {
        // Same handling as the wet end callback, for the fluffy poke.
        setFur(GingerFur.NORMAL);

        if (!isEntered())
            return;

        if (pokeToToothbrush) {
            Integer nextActionId = continueTeethBrushing ? Integer.valueOf(102) : null;
            main.getStateManager().changeState(nextActionId, main.getToothbrushState());
        }
    }

    private boolean checkProgressDoneAndOpenPuzzle() {
        // Returns true only when progress is done and no recording runs; the view then opens and
        // onEnter stops. While recording, progress is still reset and a piece unlocked, but only
        // the base scene is refreshed and false is returned.
        if (!main.getUserProgress().isProgressDone()) return false;

        main.getPuzzleViewHelper().unlockNextPuzzlePiece();
        Logger.debug("checkProgressDoneAndOpenPuzzle");
        main.getUserProgress().resetUserProgress();
        main.setToiletPaperDone(false);
        
        if (Engine.getEngine().getRecorder().isRecording()) {
            main.getSceneManager().getBaseScene().afterPreferencesChange();
        } else {
            main.checkAndOpenSoftView(478921358);
            return true;
        }
        
        return false;
    }

    private void setFur(GingerFur fur) {
        // Setting the same fur again changes nothing, so sound buffers are only cleared on a real
        // change.
        if (this.fur == fur) return;
        
        this.fur = fur;

        SoundProcessingSettings res;

        // Normal and fluffy share one setting, while wet uses the six-argument form.
        switch (fur) {
            case FLUFFY:
            case NORMAL:
                res = new SoundProcessingSettings(7, 15f);
                break;
            case WET:
                res = new SoundProcessingSettings(false, 0, 0, 7, 15f, -30f);
                break;
            default:
                throw new IllegalStateException(fur.name());
        }
        Engine engine = Engine.getEngine();
        // The setting is stored application-wide only if a listener exists or microphone
        // permission is granted. It is pushed to the live listener, whose buffer is cleared, only
        // when that listener exists.
        if (engine.listener != null || Util.isMicrophonePermissionGranted(main)) {
            TalkingFriendsApplication.setSoundProcessingSettings(res);
            if (engine.listener != null) {
                engine.listener.soundProcessing.setSoundProcessingSettings(res);
                engine.listener.clearSPBuffer();
            }
        }
    }

    private AnimatingThread createIdleAnimation(boolean playImmediately) {
        final String soundName;
        // The idle sound name follows the fur at the moment the animation is built.
        switch (fur) {
            case NORMAL:
                soundName = "gingerTalkD";
                break;
            case WET:
                soundName = "gingerTalkW";
                break;
            case FLUFFY:
                soundName = "gingerTalkF";
                break;
            default:
                soundName = null;
        }

        IdleAnimation idleAnimation = new IdleAnimation(main.getStateManager(), this, soundName, 0) {

            @Override
            public void onEntry() {
                super.onEntry();
            }

        };

        int waitFrames;

        // Immediate idle animations get priority 50 and a 5-frame wait. Example for the other
        // case: nextInt(30) gives 0–29, so the wait is 20–49 frames.
        if (playImmediately) {
            idleAnimation.setActionPriority(50);
            waitFrames = 5;
        } else {
            waitFrames = 20 + Util.RANDOM_GEN.nextInt(30);
        }

        idleAnimation.setWaitFrames(waitFrames);

        return idleAnimation;
    }

    @Override
    public AnimatingThread newIdleAnimation() {
        return createIdleAnimation(false);
    }

    @Override
    public boolean shouldListen() {
        return true;
    }

    @Override
    public ListenAnimationFactory getListenAnimationFactory() {
        return listenAnimationFactory;
    }

    @Override
    public TalkAnimationFactory getTalkAnimationFactory() {
        return talkAnimationFactory;
    }

    @Override
    public SpeechAnimation getSpeechAnimation() {
        return new GingerSpeechAnimation(fur);
    }
    
    public GingerFur getFur() {
        return fur;
    }
    
    private void buttonGamewall() {
        // canShow is checked again at press time, because the button's visibility is refreshed
        // only on event 12001.
        if (main.getGamewallPublisherViewHelper().canShow()) {
            main.checkAndOpenSoftView(19873568);
        }
    }
}
