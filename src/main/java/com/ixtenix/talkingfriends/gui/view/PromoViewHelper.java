/*
 * Shows a promo overlay by inflating the promo layout into a container view given by id. The
 * overlay has a looping slideshow of images loaded from "promo/" assets, a rotating sash label,
 * promo text and a buy button. Showing resets a launched flag and runs init only when the
 * container is empty. The buy button sets the flag, hides the overlay and starts a purchase
 * through either a market URI or the purchase manager. Hiding empties the container and later
 * reports the flag back to main through a posted call.
 */
package com.ixtenix.talkingfriends.gui.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtenix.engine.animation.BitmapProxy;
import com.ixtenix.funnetworks.ui.ViewHelper;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.DefaultViewHandler;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PromoViewHelper extends ViewHelper {

	private static final String TAG = PromoViewHelper.class.getName();
	
	private static final String PROMO_PATH = "promo/";
	private TextView buttonPaid;
    private boolean showFreeBtn = true;

	protected MainProxy main;

	/**
	 * Id of the container view in main that the promo layout is inflated into.
	 */
	private int includeID;
	/**
	 * Parallel to imageMss: frame i shows image imageIDs[i] for imageMss[i] milliseconds, so
	 * imageMss needs at least as many entries.
	 */
	private String[] imageIDs;
	private int[] imageMss;
	private DefaultViewHandler viewHandler;
	private String paidMarketString;
	/**
	 * When set, buying goes through the purchase manager; when null, paidMarketString is opened as
	 * a URI instead.
	 */
	private String iapID;
	private String promoText;
	private String sashText;
	private String freeBtnText;

    private boolean hasLaunchedAnything;
	
	public PromoViewHelper(MainProxy main, int includeID, String[] imageIDs, int[] imageMss, String promoText,
			String paidMarketString, String iapID, String sashText, String freeBtnText) {
		this.main = main;
		this.includeID = includeID;
		this.imageIDs = imageIDs;
		this.imageMss = imageMss;
		this.paidMarketString = paidMarketString;
		this.iapID = iapID;
		this.promoText = promoText;
		this.sashText = sashText;
		this.freeBtnText = freeBtnText;
		this.viewHandler = new DefaultViewHandler(this);
	}
	
	private String getPaidMarketString() {
		return paidMarketString;
	}
	
	private void init() {
			
		// The buy and close buttons are looked up in the inflated mainView, while the other views
		// are found through main, so init must run after inflation.
		buttonPaid = (TextView) mainView.findViewById(R.id.promoPaidBtn);
		TextView promoTextView = (TextView) main.findViewById(R.id.promotextview);
		final AnimationDrawable animation = new AnimationDrawable();
		
		Map<String, Drawable> bitmapDrawables = new HashMap<String, Drawable>();
		
		// Each distinct id is loaded only once, and repeats reuse that drawable with their own
		// duration. Ids {"a","b","a"} with {500,800,500} give three frames but load two bitmaps.
		for (int i = 0; i < imageIDs.length; i++) {
			if(!bitmapDrawables.containsKey(imageIDs[i])) {
				String imagePath = PROMO_PATH + imageIDs[i] + ".jpg";
				BitmapProxy bitmapProxy = new BitmapProxy(imagePath);
				try {
					Bitmap loadBitmap = bitmapProxy.loadBitmap(main);
					bitmapDrawables.put(imageIDs[i], new BitmapDrawable(main.getResources(), loadBitmap));
				} catch (IOException e) {
					Logger.warning(TAG, "Cannot load bitmap from " + imagePath, e);
				}							
			}
			// If loading failed, the map has no entry and that frame is skipped.
			Drawable frame = bitmapDrawables.get(imageIDs[i]);
			if (frame != null) {
				animation.addFrame(frame, imageMss[i]);
			}
		}
		// Not one-shot, so the slideshow loops until the view is removed.
		animation.setOneShot(false);
		final ImageView slide = (ImageView)main.findViewById(R.id.slide);
		slide.setImageDrawable(animation);
		// start is posted to the view's queue, so it runs after this setup has returned rather
		// than during it.
		slide.post(new Runnable() {
			public void run() {
				animation.start();
			}
		});

		if (((getPaidMarketString() != null)
				|| (iapID != null))
		&& !(main.getPurchaseManager() != null && !main.getPurchaseManager().isBillingAvailable()) 
		&& main.getPurchaseManager() != null) {
				
			buttonPaid.setVisibility(View.VISIBLE);
			
		} else {
			buttonPaid.setVisibility(View.GONE);
		} 
		
		if (buttonPaid.getVisibility() == View.GONE) {				
			buttonPaid.setVisibility(View.VISIBLE);				
		}

		ImageView menuButtonClose = (ImageView) mainView.findViewById(R.id.promoMenuButtonClose);
		menuButtonClose.setOnTouchListener(new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				hideView();
			}
		});
		
		ButtonOnActionTouchListener buyListener = new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				
				hasLaunchedAnything = true;
				hideView();
				launchBuy();
			}
		};
		
		buttonPaid.setOnTouchListener(buyListener);
		
		RotateAnimation sashTextAnim = (RotateAnimation)AnimationUtils.loadAnimation(main, R.anim.noads);
		// Keeps the rotated end state after the sash animation finishes.
		sashTextAnim.setFillAfter(true);
		
		TextView noadsSashText = (TextView) main.findViewById(R.id.noadsSashText);
		// A null sash text leaves the text from the layout unchanged.
		if (this.sashText != null) {
			noadsSashText.setText(this.sashText);
		}
		noadsSashText.setAnimation(sashTextAnim);

        if (iapID != null && main.getPurchaseManager() != null) {
            String price = main.getPurchaseManager().getPrice(iapID);
            // The purchase manager's price replaces the literal "$0.99" in the promo_paid string;
            // a null price leaves the button text from the layout.
            if (price != null)
                buttonPaid.setText((main.getString(R.string.promo_paid)).replace("$0.99", price));
        }

		promoTextView.setText(promoText);


        //TODO: add common font ids to Util or so
		String extraBoldStr = main.getString(R.string.info_web_screen_extra_bold_typeface);
		String semiBoldStr = main.getString(R.string.info_web_screen_semi_bold_typeface);
		Typeface extraBoldTeypeface = Util.getFont(extraBoldStr, main.getAssets());
		Typeface semiBoldTeypeface = Util.getFont(semiBoldStr, main.getAssets());
		// Both typefaces are set only when the extra-bold font was found.
		if (extraBoldTeypeface != null) {
			buttonPaid.setTypeface(extraBoldTeypeface);
			promoTextView.setTypeface(semiBoldTeypeface);
		}
	
		
	}
	
	private void launchBuy() {

		// Without an IAP id the market URI is opened in a viewer activity, and afterward main is
		// finished.
		if (iapID == null) {
			Uri marketUri = Uri.parse(getPaidMarketString());
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
			main.startActivity(marketIntent);
		} else {
			// If either check opens a dialog, the purchase is not started.
			if (main.checkAndOpenDialog(-11) != null) {
				return;
			}
			if (main.checkAndOpenDialog(-14) != null) {
				return;
			}
			main.getPurchaseManager().buy(iapID);
		}

		if (iapID == null) {
			main.finish();
		}

	}
	
	@Override
	protected boolean showViewInternal() {
		viewHandler.showView();
        // Reset on each show so the value reported on hide reflects only this showing.
        hasLaunchedAnything = false;
		// inflate the promo layout into its container and set it up
		ViewGroup promoView = (ViewGroup)main.findViewById(includeID);
		
		// Content already in the container means the overlay is showing, so nothing is inflated
		// again and false is returned.
		if (promoView.getChildCount() > 0) {
            return false;
		} else {
			mainView = main.getLayoutInflater().inflate(R.layout.promo, promoView);	
			promoView.setVisibility(View.VISIBLE);
			mainView.setVisibility(View.VISIBLE);
			
			// Returning true consumes every touch on the container, so touches never reach the
			// views beneath the overlay.
			promoView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		
			init();
		}
		return true;
	}
	
	@Override
	protected boolean hideViewInternal() {
		viewHandler.hideView();
		
		ViewGroup promoView = (ViewGroup)main.findViewById(includeID);
		
		promoView.setOnTouchListener(null);
		promoView.setVisibility(View.GONE);
		
		if (promoView.getChildCount() > 0) {
			promoView.removeAllViews();
		}

		mainView.setVisibility(View.GONE);
		mainView = null;

		// Posted so main learns whether a purchase was launched after the views have been removed,
		// not during the removal.
		promoView.post(new Runnable() {
			@Override
			public void run() {
				main.hasPromoLaunchedAnything(hasLaunchedAnything);
			}
		});
		return true;
	}
	
    public PromoViewHelper setShowFreeBtn(boolean showFreeBtn, String noAdsSashIds) {
        this.showFreeBtn = showFreeBtn;
        this.sashText = noAdsSashIds;
        PromoViewHelper temp = main.getPromo();
        return temp;
    }

}
