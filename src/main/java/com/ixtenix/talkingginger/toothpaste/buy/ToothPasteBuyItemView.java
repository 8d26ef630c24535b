/*
 * Shows one ToothPasteBuyItem as a tappable row and passes purchase taps on to a UiStateManager.
 * init must run once after inflation: it binds the child views and installs the touch listener.
 * updateView then fills the labels and icon from an item, and it must run before any tap, because
 * the release handler reads the stored item. On release, an enabled view may first let its
 * MainProxy context open a blocking dialog. If no dialog opens, it fires BUY_GC_ITEM. onActivate
 * and onDeactivate switch the enabled state that gates these taps.
 */
package com.ixtenix.talkingginger.toothpaste.buy;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.ui.event.ActivateListener;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.WardrobeAction;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;
import com.ixtenix.talkingginger.toothpaste.ToothPastePack;

import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ToothPasteBuyItemView 
	extends RelativeLayout
	implements ActivateListener {

	private TextView priceText;
	private TextView amountText;
	private TextView captionText;
	private ImageView icon;
	private ImageView adLabel;
	private ImageView numberIcon;

	/**
	 * Set by updateView; the touch handler reads its pack, so it must be set before the first tap.
	 */
	private ToothPasteBuyItem buyItem;
	/**
	 * Makes repeated init calls no-ops, so the child lookups and the listener are installed only
	 * once.
	 */
	private boolean init = false;

	public ToothPasteBuyItemView(Context context) {
		super(context);
	}

	public ToothPasteBuyItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ToothPasteBuyItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The layout editor has no UiStateManager, so init runs with null there only to bind the
		// child views for previews.
		if (isInEditMode()) {
			init(null);
		}
	}

	public void init(final UiStateManager stateManager) {
		if (init) {
			return;
		}
		init = true;

		icon = (ImageView) findViewById(R.id.toothPasteBuyItemIcon);
		priceText = (TextView) findViewById(R.id.toothPasteBuyItemPrice);
		amountText = (TextView) findViewById(R.id.toothPasteBuyItemNumber);
		captionText = (TextView) findViewById(R.id.toothPasteBuyItemCaption);
		numberIcon = (ImageView) findViewById(R.id.toothPasteBuyItemNumberIcon);
		adLabel = (ImageView) findViewById(R.id.toothPasteBuyItemAdLabel);

		// onRelease calls super before the enabled check, so the listener's own release handling
		// runs even when the view is disabled.
		setOnTouchListener(new ButtonOnActionTouchListener(true, Color.LTGRAY) {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);

				if (!ToothPasteBuyItemView.this.isEnabled()) {
					return;
				}

				// A non-null result from checkAndOpenDialog means a dialog was opened, and the tap
				// ends without a purchase. Packs not listed fall through to fireAction directly.
				switch (buyItem.getPack()) {
				case FACEBOOK_LIKE:
				case SUBSCRIBE_TO_PUSH:
				case YOUTUBE_SUBSCRIBE:
				case OFFERWALL:
					// Requires the view's context to be a MainProxy, or the cast throws.
					MainProxy mainProxy = (MainProxy) ToothPasteBuyItemView.this.getContext();
					if (mainProxy.checkAndOpenDialog(-9) != null) {
						return;
					}
					break;
				case SMALL:
				case MEDIUM:
				case BIG: 
				case INFINITY: 
				case UNLOCK: 
					mainProxy = (MainProxy) ToothPasteBuyItemView.this.getContext();
					if (mainProxy.checkAndOpenDialog(-11) != null) {
						return;
					}
					
					// Checked only after -11 returned null, so a single tap opens at most one of
					// these dialogs.
					if (mainProxy.checkAndOpenDialog(-14) != null) {
						return;
					}
					break;
				default:
					break;
				}

				stateManager.fireAction(WardrobeAction.BUY_GC_ITEM, buyItem);
			}
		});
	}

	public void updateView(final ToothPasteBuyItem buyItem) {
		this.buyItem = buyItem;

		String price = buyItem.getPrice();
		// A null price shows the free string; YOUTUBE_SUBSCRIBE replaces the price label again
		// below.
		if (price == null) {
			priceText.setText(com.ixtenix.talkingfriends.R.string.wardrobe_buy_gc_free);
		} else {
			priceText.setText(price);
		}

		Integer amount = buyItem.getAmount();
		if (amount != null) {
			amountText.setText(NumberFormat.getInstance().format(amount));
		}

		String amountTextString = buyItem.getAmountText();
		if (amountTextString != null) {
			// Each digit run is parsed and reformatted, so "1500 tubes" becomes "1,500 tubes" in
			// an English locale. If parsing fails, for example on a digit run beyond int range,
			// the raw text is shown.
			try {
				StringBuffer sb = new StringBuffer();
				Matcher matcher = Pattern.compile("\\d+").matcher(amountTextString);
				while(matcher.find()) {
					matcher.appendReplacement(sb, NumberFormat.getInstance().format(
							Integer.parseInt(matcher.group())));
				}
				matcher.appendTail(sb);

				amountText.setText(sb.toString());
			} catch (Exception e) {
				amountText.setText(amountTextString);
			}
		}

		// Visible by default; only UNLOCK hides it again below.
		numberIcon.setVisibility(View.VISIBLE);

		ToothPastePack pack = buyItem.getPack();
		boolean captionEnabled = true;
		// Hidden by default; only CLIP can show it, and then only when GridManager allows it.
		adLabel.setVisibility(View.GONE);
		// Sets the icon for each pack; some packs also overwrite the amount or price label that
		// was set above.
		switch (pack) {
		case FACEBOOK_LIKE:
			icon.setImageResource(com.ixtenix.talkingfriends.R.drawable.wardrobe_buy_gc_fb_like_icon);
			break;
		case SUBSCRIBE_TO_PUSH:
			icon.setImageResource(R.drawable.toothpaste_purchase_push_notification);
			break;
		case YOUTUBE_SUBSCRIBE:
			icon.setImageResource(com.ixtenix.talkingfriends.R.drawable.wardrobe_buy_gc_yt_subscribe_icon);
			priceText.setText(com.ixtenix.talkingfriends.R.string.wardrobe_buy_gc_subscribe);
			break;
		case OFFER:
			icon.setImageResource(com.ixtenix.talkingfriends.R.drawable.wardrobe_buy_gc_offer_icon);
			amountText.setText(NumberFormat.getInstance().format(1)+"+");
			break;
		case OFFERWALL:
			icon.setImageResource(R.drawable.toothpaste_purchase_offer_wall);
			// Needs a non-null amount, because NumberFormat.format rejects null.
			amountText.setText(NumberFormat.getInstance().format(amount)+"+");
			break;
		case CLIP:
			icon.setImageResource(com.ixtenix.talkingfriends.R.drawable.wardrobe_buy_gc_video_ad_icon);
			if (GridManager.shouldShowAdLabel(getContext())) {
				adLabel.setVisibility(View.VISIBLE);
			}
			break;
		case SMALL:
			icon.setImageResource(R.drawable.toothpaste_purchase_small);
			break;
		case MEDIUM:
			icon.setImageResource(R.drawable.toothpaste_purchase_medium);
			break;
		case BIG:
			icon.setImageResource(R.drawable.toothpaste_purchase_big);
			break;
		case INFINITY:
			icon.setImageResource(R.drawable.toothpaste_purchase_infinite);
			amountText.setText(com.ixtenix.talkingfriends.R.string.iap_pack_unlimited);
			break;
		case UNLOCK:
			icon.setImageResource(R.drawable.unlock_puzzles);
			amountText.setText(R.string.ginger_unlock_all_puzzles);
			numberIcon.setVisibility(View.GONE);
			break;
		case DAILY_REMINDER:
			icon.setImageResource(R.drawable.toothpaste_purchase_time_notification);
			// Shows the amount per day; an amount of 2 gives "2/" followed by the localized day
			// string.
			amountText.setText(NumberFormat.getInstance().format(amount)+"/"+getContext().getString(R.string.brush_reminder_offer_day));
			break;
		default:
			// Any pack without a case here stops the update with an exception.
			throw new IllegalStateException("Unknown pack "+pack);
		}

		// The caption appears only for packs that are not free and are not UNLOCK.
		captionEnabled = !pack.isFree() && pack != ToothPastePack.UNLOCK;
		setCaptionVisible(captionEnabled);
	}

	@Override
	public void onActivate() {
		// The enabled state is what onRelease checks before acting on a tap.
		setEnabled(true);
	}

	@Override
	public void onDeactivate() {
		setEnabled(false);
	}

	public void setCaptionText(String text) {
		captionText.setText(text);
	}

	public void setCaptionVisible(boolean visible) {
		captionText.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

}
