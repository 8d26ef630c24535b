/*
 * Runs the toilet paper mini-game screen. The constructor looks up the toilet layout's indicators,
 * scoreboard, HUD and buttons once, and each entry creates an OpenGL surface view that supplies
 * timer limits and units. onEnter stops the engine's drawing, hides the shared surface unless the
 * state says Ginger is shown, builds the GL view and registers for banner height changes. onExit
 * undoes each of these and releases the GL view, so every entry starts with a fresh one. The
 * refresh and close buttons fire state actions only while the scene is entered, and the
 * scoreboard's slide-up animation can enable close-on-press on the GL view when it ends.
 */
package com.ixtenix.talkingginger.scene;

import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.ui.obstructions.ObstructionsUtil;
import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.engine.Engine;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.gui.OnBannerHeightChangeListener;
import com.ixtenix.talkingfriends.scenes.Scene;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.TalkingGingerApplication;
import com.ixtenix.talkingginger.opengl.view.OpenGLES10SurfaceView;
import com.ixtenix.talkingginger.toilet.view.ScoreboardTextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class ToiletPaperScene extends Scene implements OnBannerHeightChangeListener {
    
    /**
     * Always one decimal digit and at least one integer digit: 7 formats as "7.0" and 0.5 as
     * "0.5".
     */
    private static final String FORMAT_PATTERN = "#0.0";
    
    private boolean init = false;
    
    private final Main main;
    
    /**
     * Set only while the refresh button runs its frame animation; a non-null value tells onExit
     * and resetTheGame there is an animation to stop.
     */
    private AnimationDrawable refreshButtonAnimation;
    private DecimalFormat formatter;

    private RelativeLayout toiletScene;
    private TextView secondIndicator;
    private TextView meterIndicator;
    
    private ImageView refreshButton;
    
    private LinearLayout scoreBoardView;
    private LinearLayout hud;
    private ScoreboardTextView scoreBoardTextView;
    
    private Animation anim;

    private OpenGLES10SurfaceView mGLView;

    private FrameLayout layout;

    public ToiletPaperScene(Main main) {
        this.main = main;

        toiletScene = (RelativeLayout) main.findViewById(R.id.toilet_scene);
        
        secondIndicator = (TextView)toiletScene.findViewById(R.id.seconds_indicator);
        meterIndicator = (TextView)toiletScene.findViewById(R.id.meters_indicator);
        // On API level 11 and later both indicators are drawn in software layers.
        if (Build.VERSION.SDK_INT >= 11) {
            secondIndicator.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            meterIndicator.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
        scoreBoardView = (LinearLayout)toiletScene.findViewById(R.id.score_board);
        scoreBoardTextView = (ScoreboardTextView) toiletScene.findViewById(R.id.score_board_text_view);
        
        hud = (LinearLayout)toiletScene.findViewById(R.id.toilet_hud);
        
        refreshButton = (ImageView)toiletScene.findViewById(R.id.refresh_toilet_button);

        // Locale.UK fixes the decimal separator to a dot whatever the device locale; the cast
        // relies on NumberFormat.getInstance returning a DecimalFormat.
        formatter = (DecimalFormat) NumberFormat.getInstance(Locale.UK);
        formatter.applyPattern(FORMAT_PATTERN);
        
        anim = AnimationUtils.loadAnimation(main, R.anim.slide_up_toilet);
        anim.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) { }
            
            @Override
            public void onAnimationRepeat(Animation animation) { }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                // Close-on-press is enabled only when refresh was not pressed at the end of a
                // successful game.
                if (!main.getToiletPaperState().isRefreshPressedOnSuccessfulGameEnd()) {
                    getGlSurfaceView().setCloseOnPressed(true);
                }
            }
        });

        // If the font asset cannot be loaded, the error is printed and the indicators keep their
        // default typeface.
        try {
            Typeface type = Typeface.createFromAsset(main.getAssets(), "fonts/Grobold_Numbers.ttf");
            secondIndicator.setTypeface(type, Typeface.BOLD);
            meterIndicator.setTypeface(type, Typeface.BOLD);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        toiletScene.findViewById(R.id.refresh_toilet_button).setOnTouchListener(new ButtonOnActionTouchListener() {
            
            @Override
            public void onRelease(View view, MotionEvent event) {
                super.onRelease(view, event);
                // Releases that arrive while the scene is not entered are ignored, so no action
                // reaches the state manager; refresh fires 201 and close, with the same check,
                // fires 200.
                if (!isEntered()) {
                    return;
                }

                main.getStateManager().fireAction(201);
            }
        });
        
        toiletScene.findViewById(R.id.close_toilet_scene_button).setOnTouchListener(new ButtonOnActionTouchListener() {
            
            @Override
            public void onRelease(View view, MotionEvent event) {
                super.onRelease(view, event);
                if (!isEntered()) {
                    return;
                }

                main.getStateManager().fireAction(200);
            }
        });

        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        int obstructionsHeight = ObstructionsUtil.getObstructionsHeight(main);
        // Any positive obstruction height gives a fixed top margin of 80 rather than the measured
        // height; with none, the layout keeps its original params.
        if(obstructionsHeight > 0) {
            params.topMargin = 80;
            toiletScene.setLayoutParams(params);
        }
    }

    @Override public void onEnter() {
        super.onEnter();

        // Stops the engine's drawing before the GL view is created.
        Engine.getEngine().stopDrawing();

        main.setupBackground(true);

        // The shared surface stays visible only when the state reports Ginger shown; onExit
        // restores it under the same test.
        if (!main.getToiletPaperState().isGingerShown()) {
            TalkingFriendsApplication.getSurface().setVisibility(View.GONE);
        }

        Logger.debug("MOVE", "FIRST_TOILET_POINT22");

        // init is false on first entry and after every cleanup, so each entry normally builds a
        // new GL view.
        if (!init) {
            Logger.debug("MOVE", "FIRST_TOILET_POINTINIT");
            init();
        }

        hud.setBackgroundResource(R.drawable.toilet_bg);

        // Paired with the removal in onExit; while registered, banner height changes move the
        // toilet layout down via onBannerHeightChange.
        main.mO7adsManager.addOnBannerHeightChangeListener(this);

        Logger.debug("MOVE", "FIRST_TOILET_POINT123");
        Logger.debug("MOVE", "FIRST_TOILET_POINT12355");
    }

    @Override public void onExit() {
        super.onExit();

        if (!main.getToiletPaperState().isGingerShown()) {
            TalkingFriendsApplication.getSurface().setVisibility(View.VISIBLE);
        }

        toiletScene.setVisibility(View.GONE);
        scoreBoardView.setVisibility(View.GONE);

        main.mO7adsManager.removeOnBannerHeightChangeListener(this);

        hud.setBackgroundDrawable(null);

        scoreBoardTextView.cleanup();
        
        // Releases the GL view and clears init, so the next onEnter creates a new one.
        cleanup();

        Logger.debug("MOVE", "FIRST_TOILET_POINTX");
        
        // A refresh animation that is still running is stopped, and the button gets its static
        // image back.
        if (refreshButtonAnimation != null) {
            refreshButtonAnimation.stop();
            refreshButtonAnimation = null;
            refreshButton.setImageResource(R.drawable.restart_button_0);
        }
    }

    private void init() {
        // A leftover GL view is released first so the frame layout never holds two of them.
        if (mGLView != null) {
            cleanup();
        }

        mGLView = new OpenGLES10SurfaceView(main);
        layout = (FrameLayout) main.findViewById(R.id.surface_frame_layout);
        // Index 0 puts the GL view first among the frame layout's children, so it is drawn beneath
        // the later ones.
        layout.addView(mGLView, 0);
        mGLView.setVisibility(View.VISIBLE);

        init = true;

        // Runs after the GL view exists, because resetTimer reads its maximum time, distance and
        // units.
        resetTimer();
    }

    public OpenGLES10SurfaceView getGlSurfaceView() {
        return mGLView;
    }

    /**
     * Detaches the view from the layout, lets it clean up, pauses it and then drops the reference;
     * with no view, only init is cleared.
     */
    public void cleanup() {
        if (mGLView != null) {
            layout.removeView(mGLView);
            mGLView.cleanup();
            mGLView.onPause();
            mGLView = null;
        }
        init = false;
    }
    
    public void showScoreboard() {
        // Without a toilet paper state there is no score to show, so nothing happens.
        if (main.getToiletPaperState() == null) {
            return;
        }

        scoreBoardTextView.init();
        scoreBoardView.setVisibility(View.VISIBLE);
        scoreBoardTextView.setScore(main.getToiletPaperState().getLatestScoreboard());
    
        // When this slide-up animation ends, its listener may enable close-on-press on the GL
        // view.
        scoreBoardView.startAnimation(anim);
    }
    
    public void hideScoreboard() {
        scoreBoardView.setVisibility(View.GONE);
        scoreBoardTextView.cleanup();
    }
    
    private void resetTimer() {
        // Shows the game's limits as starting values: a maximum time of 10, for example, appears
        // as "10.0" followed by the time unit.
        secondIndicator.setText(formatter.format(mGLView.getMaxTime()) + mGLView.getTimeUnit());
        meterIndicator.setText(formatter.format(mGLView.getMaxDistance()) + mGLView.getDistanceUnit());
    }
    
    public void setTimer(float t, float m) {
        // A negative argument leaves its indicator untouched: setTimer(-1f, 12f) changes only the
        // meters text, to "12.0" plus the distance unit.
        if (t >= 0) {
            secondIndicator.setText(formatter.format(t) + mGLView.getTimeUnit());
        }
        if (m >= 0) {
            meterIndicator.setText(formatter.format(m) + mGLView.getDistanceUnit());
        }
    }
    
    /**
     * The drawable set here must be an AnimationDrawable for the cast to hold; the stored
     * reference lets it be stopped later.
     */
    public void startRefreshButtonBeeping() {
        refreshButton.setImageResource(R.drawable.refresh_toilet_button_animation);
        refreshButtonAnimation = (AnimationDrawable)refreshButton.getDrawable();
        refreshButtonAnimation.start();
    }
    
    /**
     * Requires a live GL view, so it only works between onEnter and onExit.
     */
    public void resetTheGame() {
        mGLView.resetTheGame();
        resetTimer();
        if (refreshButtonAnimation != null) {
            refreshButtonAnimation.stop();
            refreshButtonAnimation = null;
        }
        
        // The scoreboard is hidden only while the state waits for a refresh.
        if (main.getToiletPaperState().isWaitingForRefresh()) {
            hideScoreboard();
        }
        showHUD();
    }
    
    private void showHUD() {
        hud.setVisibility(View.VISIBLE);
    }
    
    public void showToiletScene() {
        // The background view is hidden under the same Ginger-shown test that governs the shared
        // surface.
        if (!main.getToiletPaperState().isGingerShown()) {
            TalkingGingerApplication.getBackgroundView().setVisibility(View.GONE);
        }
        toiletScene.setVisibility(View.VISIBLE);
        showHUD();
    }

    public void hideHUD() {
        hud.setVisibility(View.GONE);
    }

    public void hideGinger() {
        // Turns canvas clearing off and stops the engine before hiding its surface.
        Engine.getEngine().setClearCanvas(false);
        Engine.getEngine().stop();
        TalkingFriendsApplication.getSurface().setVisibility(View.GONE);
    }

    @Override public void onBannerHeightChange(int p) {
        // The banner height becomes the top padding, so the toilet layout starts below the banner.
        toiletScene.setPadding(0, p, 0, 0);
    }

}
