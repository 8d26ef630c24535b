/*
 * Owns the five scenes and the shared touch zone manager, and maps state enter and exit callbacks
 * onto scene onEnter and onExit calls. The base scene is shared by the main and toothbrush states.
 * It stays entered when switching between them and is exited only when leaving that pair, while
 * the toilet paper and toothbrush timer states require it to be exited already. Because of these
 * assertions, the exit callback of the old state must run before the enter callback of the new
 * one. Each failed Assert.state throws IllegalStateException.
 */
package com.ixtenix.talkingginger.scene;

import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.engine.touchzone.TouchZoneManager;
import com.ixtenix.gamelogic.State;
import com.ixtenix.talkingginger.Main;

import org.springframework.util.Assert;

public class SceneManager {

    private final Main main;
    private final TouchZoneManager touchZoneManager;

    private final BaseScene baseScene;
    private final MainScene mainScene;
    private final ToothbrushScene toothbrushScene;
    private final ToiletPaperScene toiletPaperScene;
    private final ToothbrushTimerScene toothbrushTimerScene;

    /**
     * Guards init so baseScene and toothbrushTimerScene are set up once; onMainStateEnter
     * initializes lazily through it.
     */
    private boolean init = false;

    public SceneManager(final Main main) {
        this.main = main;

        // The touch zone manager is shared by mainScene and toothbrushScene and is built on the
        // state manager and the scene layout.
        ViewGroup parentLayout = (ViewGroup) main.findViewById(R.id.scene);
        touchZoneManager = new TouchZoneManager(main.getStateManager(), parentLayout);

        baseScene = new BaseScene(main, this);
        mainScene = new MainScene(main, touchZoneManager);
        toothbrushScene = new ToothbrushScene(main, touchZoneManager);

        toiletPaperScene = new ToiletPaperScene(main);
        toothbrushTimerScene = new ToothbrushTimerScene(main);
    }

    public void init() {
        // A second call throws IllegalStateException instead of setting the scenes up twice.
        Assert.state(!init, "Already initialized");

        baseScene.init();
        toothbrushTimerScene.init();

        init = true;
    }

    public void onMainStateEnter(final State fromState, final boolean continueMainState) {
        if (!init) {
            init();
        }
        // Makes the base scene's view visible without calling baseScene.onEnter;
        // onMainStateEnteringContinue is the path that enters it.
        baseScene.getScene().setVisibility(View.VISIBLE);
        if (!mainScene.isEntered()) {
            mainScene.onEnter();
        }
        // On a fresh entry from the toothbrush state, enter runs again to show the head and body
        // zones.
        if (!continueMainState && fromState == main.getToothbrushState()) {
            mainScene.enter();
        }
    }

    public void onMainStateEnteringContinue() {
        if (!baseScene.isEntered()) {
            baseScene.onEnter();
        }
        mainScene.enter();
    }

    public void onMainStateExit(final State toState) {
        // Requires the main scene to be entered; the base scene stays entered when heading to the
        // toothbrush state so that onToothbrushStateEnter finds it ready.
        Assert.state(mainScene.isEntered());
        mainScene.onExit();
        if (toState != main.getToothbrushState()) {
            baseScene.onExit();
        }
    }

    public void onToothbrushStateEnter(final State fromState) {
        Assert.state(fromState == null || fromState == main.getMainState());
        Assert.state(!toothbrushScene.isEntered());
        toothbrushScene.onEnter();
        // Coming from the main state, the base scene is still entered because onMainStateExit
        // skipped its exit; coming from null, it is entered here.
        if (fromState != main.getMainState()) {
            baseScene.onEnter();
        }
    }

    public void onToothbrushStateExit(final State toState) {
        Assert.state(toState == null || toState == main.getMainState());
        Assert.state(toothbrushScene.isEntered());
        toothbrushScene.onExit();
        // Going back to the main state keeps the base scene entered across the switch.
        if (toState != main.getMainState()) {
            baseScene.onExit();
        }
    }

    public void onToiletPaperStateEnter(final State fromState) {
        Assert.state(fromState == null || fromState == main.getMainState());
        // The base scene must already be exited, which onMainStateExit does for any target other
        // than the toothbrush state.
        Assert.state(!toiletPaperScene.isEntered() && !baseScene.isEntered());
        toiletPaperScene.onEnter();
    }

    public void onToiletPaperStateExit(final State toState) {
        Assert.state(toState == null || toState == main.getMainState());
        Assert.state(toiletPaperScene.isEntered());
        toiletPaperScene.onExit();
    }

    public void onToothbrushTimerStateEnter(final State fromState) {
        Assert.state(fromState == null || fromState == main.getMainState());
        // Same precondition as the toilet paper state: the base scene exited and the timer scene
        // not yet entered.
        Assert.state(!toothbrushTimerScene.isEntered() && !baseScene.isEntered());
        toothbrushTimerScene.onEnter();
    }

    public void onToothbrushTimerStateExit(final State toState) {
        Assert.state(toState == null || toState == main.getMainState());
        Assert.state(toothbrushTimerScene.isEntered());
        toothbrushTimerScene.onExit();
    }

    public TouchZoneManager getTouchZoneManager() {
        return touchZoneManager;
    }

    public BaseScene getBaseScene() {
        return baseScene;
    }

    public MainScene getMainScene() {
        return mainScene;
    }

    public ToiletPaperScene getToiletPaperScene() {
        return toiletPaperScene;
    }

    public ToothbrushScene getToothbrushScene() {
        return toothbrushScene;
    }

    public ToothbrushTimerScene getToothbrushTimerScene() {
        return toothbrushTimerScene;
    }

}
