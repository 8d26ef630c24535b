package com.ixtenix.talkingfriends.vca;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;

import com.android.vending.billing.Base64;
import com.ixtenix.funnetworks.push.PushHandler;
import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.tracker.EventTrackerCommonEvents;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.MsgElt;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.addon.AddOnManager;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.PurchaseState;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.event.ActivityResult;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.iap.IapPackManager;
import com.ixtenix.talkingfriends.task.TaskFeedback;
import com.ixtenix.util.NotifyMessage;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.springframework.util.CollectionUtils;

/**
 * Helper class that IAP and rewards gold coins.
 * 
 */
public class GoldCoinsPurchaseHelper implements EventListener {
	

	// Preferences
	private static final String PREF_LAST_DAILY_REWARD_MS = "lastDailyGcRewardMs";
	
	// 18 hours
	private static final long DAILY_REWARD_LIMIT_MS = 18 * 60 * 60 * 1000L;
	
	// Logger tag
	private static final String TAG = "com.ixtenix.talkingfriends.vca.GoldCoinsPurchaseHelper";
	// Main proxy activity
	private final MainProxy activity;
	private final EventBus eventBus;
	// Purchase manager
	private final PurchaseManager purchaseManager;
	// VCA manager
	private final VcaManager vcaManager;
	private final IapPackManager iapPackManager;
	// AddOn manager, may be null
	private AddOnManager addOnManager;
	
	// Flag for enabling/disabling rewarding bubble
	private boolean bubbleEnabled = true;
	// Those 2 fields will record, what has to be displayed, if bubble was created while being disabled
	private int pendingBubbleAmount = 0;
	private boolean pendingBubbleIsFree = false;
	// Remember app icon bitmap which is needed when trigger the message bubble
	private Bitmap pendingBubbleAppIcon;
	
	/* A queue for operations that couldn't be performed yet because VCA is not ready */
	private Set<Object> goldCoinsQueue;
	
	/**
	 * Create {@link GoldCoinsPurchaseHelper} without gold coins AddOn management.
	 */
	public GoldCoinsPurchaseHelper(MainProxy activity, EventBus eventBus,
			PurchaseManager purchaseManager,
			VcaManager vcaManager,
			IapPackManager iapPackManager) {
		
		this.activity = activity;
		this.eventBus = eventBus;
		this.purchaseManager = purchaseManager;
		this.vcaManager = vcaManager;
		this.iapPackManager = iapPackManager;
		this.addOnManager = null;
		
		Preconditions.checkNotNull(activity, "activity must not be null");
		Preconditions.checkNotNull(purchaseManager, "purchaseManager must not be null");
		Preconditions.checkNotNull(vcaManager, "vcaManager must not be null");
		Preconditions.checkNotNull(iapPackManager, "iapPackManager must not be null");
		
		// Register for events: purchase state changed, push reward, newsletter reward, activity result
		eventBus.addListener(-202, this);
		eventBus.addListener(-150, this);
		eventBus.addListener(-152, this);
		eventBus.addListener(-9, this);
	}
	
	/**
	 * Create {@link GoldCoinsPurchaseHelper} with addOnManager.
	 */
	public GoldCoinsPurchaseHelper(MainProxy activity, EventBus eventBus,
			PurchaseManager purchaseManager,
			VcaManager vcaManager,
			IapPackManager iapPackManager,
			AddOnManager addOnManager) {
		
		this(activity, eventBus,
				purchaseManager,
				vcaManager,
				iapPackManager);
		
		this.addOnManager = addOnManager;
		Preconditions.checkNotNull(addOnManager, "addOnManager must not be null");
	}
	
	/**
	 * Retries operations queued while the pack or VCA manager was not ready. A handler returns
	 * true only when it queued the item again, and those items stay in the queue. False means the
	 * item was applied or rejected, and it is removed. An empty or never-created queue does
	 * nothing.
	 */
	public void processEnqueuedItems() {
		if(CollectionUtils.isEmpty(goldCoinsQueue)) {
			return;
		}
		Iterator<Object> i = goldCoinsQueue.iterator();
		while (i.hasNext()) {
		    Object o = i.next();
		    boolean processed = false;
		    // Re-adding an element already in the set leaves the set unchanged, so the iterator
		    // keeps working when a handler queues the same object again.
		    if(o instanceof GoldCoinsPackReward) {
		    	processed = rewardGoldCoinsPack((GoldCoinsPackReward) o);
		    } else if(o instanceof GoldCoinsOfferReward) {
		    	processed = rewardOfferGoldCoins((GoldCoinsOfferReward) o);
		    } else if(o instanceof GoldCoinsPackSeizure) {
		    	processed = seizeGoldCoinsPack((GoldCoinsPackSeizure) o);
		    } else { 
		    	// Only the three request types queued by the reward and seize methods belong here.
		    	throw new IllegalArgumentException("Unkown object " + o);
		    }
		    if(!processed) {
		    	i.remove();
		    }
		}
	}
	
	/**
	 * Replays stored orders against the purchases the VCA manager has recorded. An order is passed
	 * on when no purchase map exists, when its order id is unknown, or when its stored state
	 * differs. onPurchase then credits only orders in the PURCHASED state.
	 */
	public void checkForChangedPurchases() {
		List<PurchaseStateChangeData> orderList = purchaseManager.readAllOrders();
		
		if(orderList.isEmpty()) {
			return;
		}
		
		// Read all purchases from DB
		Map<String, PurchaseState> purchases = vcaManager.getAllProcessedPurchases();
		for(ListIterator<PurchaseStateChangeData> ii = orderList.listIterator(); ii.hasNext();) {
			boolean needsProcessing = false;
			
			PurchaseStateChangeData orderData = ii.next();
			
			if(purchases == null) { // If no purchases exists, then process all IAP changes
				needsProcessing = true;
			} else {
				PurchaseState purchase = purchases.get(orderData.getOrderId());
				// Check if the state of the new order is different than the state of the purchase in DB or whether purchase does not exists
				if(purchase == null || purchase != orderData.getPurchaseState()) {
					needsProcessing = true;
				} 
			}
			
			if(needsProcessing) {
				onPurchase(orderData);
			}
		}
	}
	
	/**
	 * Get price for given gold coins pack.
	 * 
	 */
	public String getGoldCoinsPackPrice(GoldCoinsPack pack) {
		return iapPackManager.getPrice(pack.getFullId(activity));
	}

	/**
	 * Get amount of gold coins in given gold coins pack.
	 * 
	 */
	public Integer getGoldCoinsAmount(GoldCoinsPack pack) {
		return getGoldCoinsAmount(pack, null);
	}
	
	/**
	 * Get amount of gold coins in given gold coins pack bonus, or in the pack
	 * itself if no bonus id is given.
	 * 
	 */
	public Integer getGoldCoinsAmount(GoldCoinsPack pack, String bonusId) {
		// An empty bonus id counts as no bonus. Otherwise the bonus id is the full pack id plus
		// "-" plus the bonus id, e.g. "pack" and "b" give "pack-b".
		if(bonusId != null && !bonusId.equals("")) {
			return iapPackManager.getAmount(pack.getFullId(activity) + "-" + bonusId, "coins");
		} else {
			return iapPackManager.getAmount(pack.getFullId(activity), "coins");
		}
	}

	/**
	 * Get amount text of gold coins in given gold coins pack.
	 * 
	 */
	public String getGoldCoinsAmountText(GoldCoinsPack pack) {
		return iapPackManager.getAmountText(pack.getFullId(activity), "coins");
	}

	/**
	 * Buy gold coins pack.
	 * 
	 */
	public void buy(GoldCoinsPack pack) {
		String purchaseId = pack.getFullId(activity);
		purchaseManager.buy(purchaseId);
	}

	/**
	 * Pass-through reward gold coins pack without any data.
	 * 
	 */
	public void rewardGoldCoinsPack(GoldCoinsPack pack) {
		rewardGoldCoinsPack(new GoldCoinsPackReward(pack, null, null));
	}
	
	/**
	 * Reward gold coins pack and show reward bubble.
	 * 
	 */
	public boolean rewardGoldCoinsPack(GoldCoinsPackReward data) {
		
		// Returns true only when the request was queued because a manager is not ready. Every
		// other path returns false, including a refused one-time reward. Because the queue is a
		// set, the same request object is held once.
		if (!iapPackManager.isReady() || !vcaManager.isReady()) {
			if(goldCoinsQueue == null) {
				goldCoinsQueue = new LinkedHashSet<Object>();
			}
			goldCoinsQueue.add(data);
			return true;
		}

		GoldCoinsPack pack = data.getGoldCoinsPack();
		
		Integer amount = getGoldCoinsAmount(pack, data.getBonusId());
		
		// When the bonus has no amount, the base pack amount is credited instead.
		if(amount == null) {
			amount = getGoldCoinsAmount(pack);
		}
		
		// Check whether there actually are gold coins
		if(amount == null || amount.intValue() < 0) {
			return false;
		}
		
		// A zero amount gets this far and is recorded, but showBubble shows nothing for it.
		String customId = pack.getFullId(activity);
		String receiptData = data.getReceiptData();
		
		switch (pack) {
		
			// Free (or daily free) gold coins packs
		case FIRST_INSTALL:
		case DAILY_REMINDER:
		case PUSH:
		case WHEEL_OF_FORTUNE:
			vcaManager.gotFreeGoldCoins(customId, receiptData, amount);
			//BEGIN_INCLUDE(event_tracking)
			activity.getEventTracker().logEvent(EventTrackerCommonEvents.eventOffersInt, "p2", pack.getId(),
					"p3", amount+"",
					"p4", vcaManager.getAccount().getBalance()+"");
			//END_INCLUDE(event_tracking)
			break;
		case DAILY:
			vcaManager.gotFreeGoldCoins(customId, receiptData, amount);

			//BEGIN_INCLUDE(event_tracking)
			activity.getEventTracker().logEvent("daily-reward", "gc",
					"p1", "gc",
					"p3", amount+"",
					"p4", vcaManager.getAccount().getBalance()+"");
			//END_INCLUDE(event_tracking)
			break;
		case SUBSCRIBE_TO_PUSH:
			// One-time reward: the flag is set before crediting, and a second attempt returns
			// false without crediting. seizeGoldCoinsPack clears this flag again.
			if(!vcaManager.getAccount().isPushRewarded()) {
				vcaManager.getAccount().setPushRewarded(true);
				vcaManager.gotFreeGoldCoins(customId, receiptData, amount);
				//BEGIN_INCLUDE(event_tracking)
				activity.getEventTracker().logEvent(EventTrackerCommonEvents.eventOffersInt, "p2", pack.getId(),
						"p3", amount+"",
						"p4", vcaManager.getAccount().getBalance()+"");
				//END_INCLUDE(event_tracking)
			} else {
				return false;
			}
			break;

		// FACEBOOK LIKE REWARD COINS
			case FACEBOOK_LIKE:
				if(!vcaManager.getAccount().isFacebookLikeRewarded()) {
					vcaManager.getAccount().setFacebookLikeRewarded(true);
					vcaManager.gotFreeGoldCoins(customId, receiptData, amount);
					//BEGIN_INCLUDE(event_tracking)
					activity.getEventTracker().logEvent(EventTrackerCommonEvents.eventOffersInt, "p2", pack.getId(),
							"p3", amount+"",
							"p4", vcaManager.getAccount().getBalance()+"");
					//END_INCLUDE(event_tracking)
				} else {
					return false;
				}
				break;

			// TWITTER FOLLOW REWARD COINS
			case TWITTER_FOLLOW:
				if(!vcaManager.getAccount().isTwitterFollowRewarded()) {
					vcaManager.getAccount().setTwitterFollowRewarded(true);
					vcaManager.gotFreeGoldCoins(customId, receiptData, amount);
					//BEGIN_INCLUDE(event_tracking)
					activity.getEventTracker().logEvent(EventTrackerCommonEvents.eventOffersInt, "p2", pack.getId(),
							"p3", amount+"",
							"p4", vcaManager.getAccount().getBalance()+"");
					//END_INCLUDE(event_tracking)
				} else {
					return false;
				}
				break;
			case YOUTUBE_SUBSCRIBE:
				if(!vcaManager.getAccount().isYouTubeSubscribeRewarded()) {
					vcaManager.getAccount().setYouTubeSubscribeRewarded(true);
					vcaManager.gotFreeGoldCoins(customId, receiptData, amount);
					//BEGIN_INCLUDE(event_tracking)
					activity.getEventTracker().logEvent(EventTrackerCommonEvents.eventOffersInt, "p2", pack.getId(),
							"p3", amount+"",
							"p4", vcaManager.getAccount().getBalance()+"");
					//END_INCLUDE(event_tracking)
				} else {
					return false;
				}
			break;
			// Paid gold coins packs
		case STACK:
		case POUCH:
		case BAG:
		case CHEST:
		case VAULT:
			// Paid packs also pass the purchase data and go through purchasedGoldCoins rather than
			// the free-coins path.
			vcaManager.purchasedGoldCoins(customId, receiptData, data.getPurchaseData(), amount);
			break;
		// Any other pack, including OFFER, is not handled here and throws.
		default:
			throw new IllegalArgumentException("Unknown gold coins pack " + pack);
		}
		
		Logger.debug(TAG, "Rewarded " + amount + " gold coins from " + data);
		
		showBubble(amount, pack.isFree());
		
		return false;
	}

	/**
	 * Reward gold coins by offer provider.
	 * 
	 */
	public void rewardOfferGoldCoins(String offerProvider, int amount) {
		rewardOfferGoldCoins(offerProvider, amount, null);
	}
	
	/**
	 * Reward gold coins by offer provider and pass an appIcon to message bubble so it can disaplay
	 * the icon of app
	 * 
	 */
	public void rewardOfferGoldCoins(String offerProviderId, int amount, Bitmap appIcon) {
		rewardOfferGoldCoins(new GoldCoinsOfferReward(offerProviderId, amount, appIcon));
	}

	/**
	 * Reward gold coins by offer provider.
	 * 
	 */
	public boolean rewardOfferGoldCoins(GoldCoinsOfferReward data) {

		// A negative amount is rejected before the readiness check, so it is never queued.
		int amount = data.getAmount();

		// Check whether there actually are gold coins
		if (amount < 0) {
			return false;
		}
		
		// Offer rewards need no pack prices, so only the VCA manager has to be ready.
		if (!vcaManager.isReady()) {
			if(goldCoinsQueue == null) {
				goldCoinsQueue = new LinkedHashSet<Object>();
			}
			goldCoinsQueue.add(data);
			return true;
		}
		
		// The offer provider id is recorded as the custom id, and no receipt is passed.
		vcaManager.gotFreeGoldCoins(data.getOfferProviderId(), null, amount);
		
		if(data.isShowRewardBubble()) {
			showBubble(amount, GoldCoinsPack.OFFER.isFree(), data.getAppIcon());
		}
		
		return false;
	}

	/**
	 * Pass-through seize gold coins pack without any data.
	 * 
	 */
	public void seizeGoldCoinsPack(GoldCoinsPack pack) {
		seizeGoldCoinsPack(new GoldCoinsPackSeizure(pack, null, null));
	}

	/**
	 * Seize gold coins pack.
	 * 
	 */
	public boolean seizeGoldCoinsPack(GoldCoinsPackSeizure data) {
		
		// Same return rule as rewarding: true only when queued.
		if (!iapPackManager.isReady() || !vcaManager.isReady()) {
			if(goldCoinsQueue == null) {
				goldCoinsQueue = new LinkedHashSet<Object>();
			}
			goldCoinsQueue.add(data);
			return true;
		}
		
		GoldCoinsPack pack = data.getGoldCoinsPack();
		
		// Seizure always uses the base pack amount, never a bonus amount.
		Integer amount = getGoldCoinsAmount(pack);
		
		// Check whether there actually are gold coins
		if (amount == null || amount.intValue() < 0) {
			return false;
		}
		
		// When the balance cannot cover the seizure, add-ons worth the shortfall are seized first.
		// For example, balance 30 and amount 100 seize add-ons for 70. The switch below then
		// charges the pack amount.
		int balance = vcaManager.getAccount().getBalance();
		if(balance < amount) {
			if (addOnManager != null) {
				// Seize AddOns according to missing gold coins amount
				addOnManager.seizeAddOns(amount - balance);
			}
		}
		
		String customId = pack.getFullId(activity);
		
		switch (pack) {
		// Only the push reward and paid packs can be seized; other packs throw.
		case SUBSCRIBE_TO_PUSH:
			if(vcaManager.getAccount().isPushRewarded()) {
				vcaManager.getAccount().setPushRewarded(false);
				vcaManager.takeAwayFreeGoldCoins(customId, amount);
			} else {
				return false;
			}
			break;

		// Paid gold coins packs
			case STACK:
			case POUCH:
			case BAG:
			case CHEST:
			case VAULT:
				vcaManager.refundedGoldCoins(customId, data.getReceiptData(), data.getPurchaseData(), amount);
				break;
		default:
			throw new IllegalArgumentException("Unknown gold coins pack " + pack);
		}
		
		Logger.debug(TAG, "Seized " + amount + " gold coins with " + pack);
		
		// The seizure shows as a negative amount and never as free.
		showBubble(-amount, false);
		
		return false;
	}
	
	private void showBubble(int amount, boolean isFree) {
		showBubble(amount, isFree, null);
	}

	/**
	 * Nothing is shown or collected for a zero amount, or when the settings disallow the wardrobe.
	 * That check comes before the pending branch, so disallowed amounts are not kept for later
	 * either.
	 */
	private void showBubble(int amount, boolean isFree, Bitmap appIcon) {
		// Check if there is anything to show
		if (amount == 0) {
			return;
		}

		// Check if it is allowed to show bubble
		if (!TalkingFriendsApplication.getSettings().allowWardrobe()) {
			return;
		}
		
		// If bubble is disabled for some reason, create a pending amount and return 
		if (!bubbleEnabled) {
			// While disabled, amounts add up into one pending bubble, e.g. +50 free then -80 gives
			// -30. The free flag stays set once set unless the total turns negative. The last icon
			// passed replaces earlier ones, even when it is null.
			this.pendingBubbleAmount += amount;
			if (isFree) {
				this.pendingBubbleIsFree = true;
			}
			if (this.pendingBubbleAmount < 0) {
				this.pendingBubbleIsFree = false;
			}
			this.pendingBubbleAppIcon = appIcon;
			return;
		}

		// Clear all pending amounts
		this.pendingBubbleAmount = 0;
		this.pendingBubbleIsFree = false;
		this.pendingBubbleAppIcon = null;
		
		// Flash bubble
		NotifyMessage rewardBubble = new NotifyMessage(this.activity,
				isFree);
		
		String customFontPath = TalkingFriendsApplication.getMainActivity().
				getResources().getString(R.string.custom_bubble_font);
		if(customFontPath != null && !customFontPath.equals("")) {
			rewardBubble.setCustomFont(customFontPath);
		}
		
		// Prepare add message
		String txt = String.format("%+,d", amount);
		rewardBubble.addMsg(MsgElt.MessageType.REWARD_BUBBLE,
				R.drawable.wardrobe_reward_coins, txt, appIcon);
		rewardBubble.queueOnStoppedQueue = true;

		// Display it!
		MainProxy.messageQueue.addMessage(rewardBubble);
	}

	/**
	 * Enables or disables the reward bubble. While disabled, rewards are collected as pending.
	 */
	public void setBubbleEnabled(boolean bubbleEnabled) {
		this.bubbleEnabled = bubbleEnabled;
	}
	
	/**
	 * Shows the pending bubble and reinstates automatic bubble showing.
	 */
	public void triggerPendingBubble() {
		// Enabling first makes showBubble display the total instead of adding it back to pending.
		// A zero total shows nothing and leaves the pending fields as they are.
		setBubbleEnabled(true);
		showBubble(this.pendingBubbleAmount, this.pendingBubbleIsFree, this.pendingBubbleAppIcon);
	}

	/**
	 * Checks and gives daily gold coins reward.
	 * 
	 * This implementation relies on device clock, but this is not best
	 * solution. :-/
	 * 
	 * Server should keep track of what time is local time for specific user.
	 * 
	 */
	public void checkAndGiveDailyGoldCoinsReward() {
		// Get last reward time
		SharedPreferences preferences = activity.getSharedPreferences("prefs", 0);
		// 0 means no reward time is stored yet. The first call only stores the current time and
		// gives no reward.
		long lastRewardMs = preferences.getLong(PREF_LAST_DAILY_REWARD_MS, 0);
		long nowMs = System.currentTimeMillis();

		// If have been reward before, we have to check if the reward limit
		// period from last reward has passed
		if (lastRewardMs > 0) {
			long intervalMs = nowMs - lastRewardMs;
			// Counts whole 18-hour periods, so 17 hours gives 0 and 19 hours gives 1. A clock set
			// back gives a negative interval and no reward.
			long days = intervalMs / DAILY_REWARD_LIMIT_MS;

			// Check if we have not done reward in the reward limit period
			if (days <= 0) {
				// Returning here keeps the old timestamp, so the wait runs from the last reward,
				// not the last check.
				return;
			}

			// Gift gold coins!
			rewardGoldCoinsPack(GoldCoinsPack.DAILY);
		}

		// Always store current time as last reward time
		preferences.edit().putLong(PREF_LAST_DAILY_REWARD_MS, nowMs).apply();
	}
	
	/**
	 * Checks and gives adjusted gold coins.
	 */
	public void checkAndGiveAdjustedGoldCoins() {
		SharedPreferences preferences = activity.getSharedPreferences("prefs", 0);
		String json = preferences.getString("balanceAndStock", null);
		
		// Final so the callback below can capture it.
		final int amount;
		if(json == null) {
			Logger.debug(TAG, "No VCA account in GRID");
			return;
		} else {
			JSONObject gridEntry;
			// Invalid JSON or a missing or non-integer "gcAdjust" throws here, and the adjustment
			// is skipped silently. A zero adjustment is skipped too.
			try {
				gridEntry = new JSONObject(json);
				amount = gridEntry.getInt("gcAdjust");
				if(amount == 0) {
					return;
				}
			} catch (Exception e) {
				// Ignore
				return;
			}
		}
		
		@SuppressWarnings("rawtypes")
		TaskFeedback feedback = new TaskFeedback<Void>() {
			@Override
			public void onStart() {
				// ignore
			}

			@Override
			public void onFinish(Void result) {
				vcaManager.adjustGoldCoins("gcAdjust", amount);
				Logger.debug(TAG, "Adjusted " + amount + " gold coins");
				
				activity.getEventTracker().logEvent(EventTrackerCommonEvents.eventAdjust,
						"p3", amount+"",
						"p4", vcaManager.getAccount().getBalance()+"");
				
				showBubble(amount, false);
				vcaManager.sendStateToBackend();
			}

			@Override
			public void onError(Exception e) {
				Logger.warning(TAG, "Cannot adjust " + amount + " gold coins for now", e);
			}

			@Override
			public void onCancel() {
				Logger.info(TAG, "Cannot adjust " + amount + " gold coins for now. Postponed");
			}
		};
		vcaManager.sendAdjustedStateToBackend(feedback);
	}

	/**
	 * Returns true only when the account holds the push reward but is no longer subscribed. It
	 * then registers for push again and marks notifications as on and asked. Counting as
	 * subscribed needs SDK 8 or later.
	 */
	public boolean checkPushAndNewsletterStatus() {
		// Check for new push status
		if (TalkingFriendsApplication.getSettings().allowPush() && Build.VERSION.SDK_INT >= 8
				&& TalkingFriendsApplication.isSubscribedToPushNotifications(activity)) {

			// Rewarding user for enabling push notifications
			if (!vcaManager.getAccount().isPushRewarded()) {
				// onEvent in this class receives this and rewards SUBSCRIBE_TO_PUSH, which is
				// refused if already rewarded.
				eventBus.fireEvent(-150, true);
			}
		} else {

			// Handle case when user has been rewarded for push, but is no longer subscribed
			if (vcaManager.getAccount().isPushRewarded()) {
				
				// We need to synchronize status with server, so send register
				// right now
				PushHandler.register(activity);
				activity.getSharedPreferences(activity.getPreferencesName(), Context.MODE_PRIVATE).edit()
						.putBoolean("notifications", true).apply();
				activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
						.putBoolean("askedNotifications", true).apply();

				return true;
			}
		}

		// Do nothing in this case
		return false;
	}

	@Override
	public void onEvent(int id, Object data) {
		// The data type depends on the id: PurchaseStateChangeData for -202, Boolean for -150,
		// ActivityResult for -9. Ids without a case throw.
		switch (id) {
		case -202: // Purchase state changed
			onPurchase((PurchaseStateChangeData) data);
			break;
		case -150: // Push reward
			if(((Boolean) data).booleanValue()) {
				rewardGoldCoinsPack(GoldCoinsPack.SUBSCRIBE_TO_PUSH);
			} else {
				// remove GP push bounty only when going from subscribed -> unsubscribed
				seizeGoldCoinsPack(GoldCoinsPack.SUBSCRIBE_TO_PUSH);
			}
			
			break;
		
		// Following reward is for FACEBOOK LIKE, TWITTER FOLLOW, YOUTUBE SUBSCRIBE
		case -9: // Activity result
			ActivityResult activityResult = (ActivityResult) data;
			int requestCode = activityResult.getRequestCode();
			// Request codes other than those listed are ignored.
			switch(requestCode) {
			case 10: // Facebook like
				rewardGoldCoinsPack(GoldCoinsPack.FACEBOOK_LIKE);
				break;
			case 13: // Twitter follow
				rewardGoldCoinsPack(GoldCoinsPack.TWITTER_FOLLOW);
				break;
			case 14: // YouTube subscribe
				rewardGoldCoinsPack(GoldCoinsPack.YOUTUBE_SUBSCRIBE);
				break;
			case 12: // Newsletter
				eventBus.postEvent(-11);
				break;
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown eventId " + id);
		}
	}
	
	private void onPurchase(PurchaseStateChangeData data) {
		final String productId = data.getItemId();
		final String extras = data.getDeveloperPayload();

		// Products that are not gold coins packs give null and are ignored.
		GoldCoinsPack pack = GoldCoinsPack.valueFromId(activity, productId);
		if (pack == null) {
			return;
		} else {
			Logger.debug(TAG, "Gold coins purchase state change: " + data);
		}
		
		String storeName = purchaseManager.getStoreName();
		// The receipt is a small JSON object with store name, order id, purchase state and
		// purchase time, built by concatenation and then encoded as web-safe Base64.
		String receiptDataString = "{ \"store\": \"" + storeName + "\", \"orderId\": \"" + data.getOrderId() + "\", \"purchaseState\": \"" + data.getPurchaseState() + "\", \"ts\": \"" + data.getPurchaseTime() + "\" }";
		// getBytes uses the platform default charset.
		byte[] base64bytes = receiptDataString.getBytes();
		String receiptData = Base64.encodeWebSafe(base64bytes, false);
		
		// Only PURCHASED credits coins; other states are not acted on here.
		switch (data.getPurchaseState()) {
			case PURCHASED:
				rewardGoldCoinsPack(new GoldCoinsPackReward(pack, receiptData, data, extras));
				break;
			default:
				break;
		}
	}
}
