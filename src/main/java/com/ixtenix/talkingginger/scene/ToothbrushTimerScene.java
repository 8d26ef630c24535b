/*
 * Shows and hides the toothbrush timer screen by toggling the visibility of a layout found in the
 * Main activity, and sends its close button's release to the shared state manager. The constructor
 * looks up every view once. When ObstructionsUtil reports a positive obstruction height, it also
 * pushes the inner container down by a fixed top margin. onEnter subscribes to banner height
 * changes and onExit unsubscribes, so the top padding follows the banner only while the scene is
 * shown. init must be called once to attach the close listener, and a second call fails the state
 * assertion.
 */
package com.ixtenix.talkingginger.scene;

import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.ui.obstructions.ObstructionsUtil;
import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.engine.touchzone.TouchZoneManager;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.talkingfriends.gui.OnBannerHeightChangeListener;
import com.ixtenix.talkingfriends.scenes.Scene;
import com.ixtenix.talkingginger.Main;

import org.springframework.util.Assert;

public class ToothbrushTimerScene extends Scene implements OnBannerHeightChangeListener {

	
	/**
	 * Root layout of the scene: its visibility is the scene's shown state, and its top padding
	 * follows the banner height.
	 */
	private final ViewGroup scene;
	private final TouchZoneManager touchZoneManager;
	private final RelativeLayout progressBarLayout;
	private final TextView toothbrushTimerTitle;
	private final ImageView toothbrushTimerClose;

	/**
	 * Inner container that gets the 80-pixel top margin when the screen reports an obstruction.
	 */
	private final RelativeLayout rel_tmp_contaner;
	
	private final Main main;
	/**
	 * Set by init so that the close listener is attached only once.
	 */
	private boolean init = false;
	
	public ToothbrushTimerScene(Main main) {
		this.main = main;
		scene = (RelativeLayout) main.findViewById(R.id.toothbrush_timer_scene);
		// The state manager given here is the one the close button later uses to fire its action.
		touchZoneManager = new TouchZoneManager(main.getStateManager(), scene);
		progressBarLayout = (RelativeLayout) main.findViewById(R.id.toothbrush_timer_progress_bar_layout);
		rel_tmp_contaner = (RelativeLayout) main.findViewById(R.id.rel_tmp_contaner);
		toothbrushTimerTitle = (TextView)  main.findViewById(R.id.toothbrush_timer_title);
		toothbrushTimerClose = (ImageView) main.findViewById(R.id.toothbrush_timer_close_button);
		// Font loading failures are swallowed, leaving the title in its default typeface.
		try {
			toothbrushTimerTitle.setTypeface(Typeface.createFromAsset(main.getAssets(), "fonts/Grobold.ttf"));
		} catch (Exception e) {
		}
		
		RelativeLayout.LayoutParams	lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		int h = ObstructionsUtil.getObstructionsHeight(main);
		// With h of 0 or less the container keeps the params from its layout; any positive h gives
		// the same 80-pixel margin, whatever its size.
		if(h > 0) {
			lp.topMargin = 80;
			rel_tmp_contaner.setLayoutParams(lp);
		}
	}
	

	@Override
	public void onEnter() {
		super.onEnter();
		
		touchZoneManager.setDebugBackgroundToAllButtons();
		// Added here and removed in onExit, so banner height changes reach this scene only while
		// it is entered.
		main.mO7adsManager.addOnBannerHeightChangeListener(this);
		scene.setVisibility(View.VISIBLE);
	}

	@Override
	public void onExit() {
		super.onExit();
		
		main.mO7adsManager.removeOnBannerHeightChangeListener(this);
		scene.setVisibility(View.GONE);
	}

	public void init() {
		Assert.state(!init, "Already initialized");

		initButtons();
		init = true;
	}
	
	private void initButtons() {
		
        
		toothbrushTimerClose.setOnTouchListener(new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				// Action 301 is fired on release, not on press, through the state manager shared
				// with the touch zones.
				touchZoneManager.getStateManager().fireAction(301);
			}
		});
		
		
	}

	public void setProgressBarVisible(boolean visible) {
		progressBarLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public ViewGroup getScene() {
		return scene;
	}

	@Override
	public void onBannerHeightChange(int newHeight) {
		// Only the top padding changes, and each new height replaces the previous one rather than
		// adding to it.
		scene.setPadding(0, newHeight, 0, 0);
	}
}
