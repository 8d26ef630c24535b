package com.ixtenix.talkingginger.toothpaste;

import com.android.vending.billing.Base64;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.PurchaseState;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.event.ActivityResult;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.iap.IapPackManager;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.util.Assert;

/**
 * Buys toothpaste packs and credits them: paid packs when the store reports them purchased
 * (event -202), free packs when their condition is met (push subscription -150, Facebook like
 * activity result -9 with request code 10). Amounts come from the IAP packs' "toothpaste" item.
 */
public class ToothPastePurchaseHelper implements EventListener {

	private static final String TAG = ToothPastePurchaseHelper.class.getName();

	/**
	 * Name of the item that holds the toothpaste amount in an IAP pack.
	 */
	private static final String ITEM_TOOTHPASTE = "toothpaste";

	private final MainProxy main;
	private final ToothPasteManager toothPasteManager;
	private final IapPackManager iapPackManager;

	/* Credits that could not be made yet because the managers were not ready */
	private Set<Object[]> queue;

	/**
	 * Buys through the main activity's purchase manager.
	 */
	public ToothPastePurchaseHelper(MainProxy main, ToothPasteManager toothPasteManager,
			IapPackManager iapPackManager) {
		Assert.notNull(main, "main must not be null");
		Assert.notNull(toothPasteManager, "toothPasteManager must not be null");
		Assert.notNull(iapPackManager, "iapPackManager must not be null");
		this.main = main;
		this.toothPasteManager = toothPasteManager;
		this.iapPackManager = iapPackManager;

		// Listeners are registered here, so events can arrive before either manager is ready.
		// Reward then queues the credit until processEnqueuedItems runs.
		EventBus eventBus = main.getEventBus();
		// purchase state changed, push reward, activity result
		eventBus.addListener(-202, this);
		eventBus.addListener(-150, this);
		eventBus.addListener(-9, this);
	}

	/**
	 * Amount of toothpaste in the pack; null when the pack list is not loaded or has no such pack.
	 */
	public Integer getToothPasteAmount(ToothPastePack pack) {
		if (!iapPackManager.isReady()) {
			return null;
		}
		return iapPackManager.getAmount(pack.getId(), ITEM_TOOTHPASTE);
	}

	/**
	 * The store's price of the pack, or "" when it has none.
	 */
	public String getToothPastePackPrice(ToothPastePack pack) {
		if (!iapPackManager.isReady()) {
			return "";
		}
		String price = iapPackManager.getPrice(pack.getId());
		return price != null ? price : "";
	}

	public String getToothPasteAmountText(ToothPastePack pack) {
		if (!iapPackManager.isReady()) {
			return null;
		}
		return iapPackManager.getAmountText(pack.getId(), ITEM_TOOTHPASTE);
	}

	public void buy(ToothPastePack pack) {
		getPurchaseManager().buy(pack.getId());
	}

	private PurchaseManager getPurchaseManager() {
		PurchaseManager purchaseManager = main.getPurchaseManager();
		// This fails with IllegalStateException when the main activity has no purchase manager, so
		// buy and onPurchase cannot go on without one.
		Assert.state(purchaseManager != null, "No purchase manager");
		return purchaseManager;
	}

	/**
	 * Credits a free pack once its condition is met. Push and Facebook-like packs are given once
	 * only.
	 */
	public void rewardToothPastePack(ToothPastePack pack) {
		reward(pack, null, null);
	}

	/**
	 * Makes the credits that waited for the managers; call once both are ready.
	 */
	public void processEnqueuedItems() {
		// A null queue means no credit ever had to wait. Both managers are checked here, so every
		// reward below takes the direct path.
		if (queue == null || !toothPasteManager.isReady() || !iapPackManager.isReady()) {
			return;
		}
		Iterator<Object[]> i = queue.iterator();
		while (i.hasNext()) {
			Object[] item = i.next();
			// Each item is removed before it is credited, so it is credited once even if crediting
			// fails.
			i.remove();
			reward((ToothPastePack) item[0], (String) item[1], (PurchaseStateChangeData) item[2]);
		}
	}

	private void reward(ToothPastePack pack, String receiptData, PurchaseStateChangeData purchaseData) {
		// The item layout is pack, receipt data, purchase data; processEnqueuedItems casts in this
		// same order. LinkedHashSet keeps the arrival order.
		if (!toothPasteManager.isReady() || !iapPackManager.isReady()) {
			if (queue == null) {
				queue = new LinkedHashSet<Object[]>();
			}
			queue.add(new Object[] {pack, receiptData, purchaseData});
			return;
		}

		Integer amount = getToothPasteAmount(pack);
		// A pack with no amount, or an amount of 0 or less, is logged and dropped, not queued, so
		// it is never retried.
		if (amount == null || amount <= 0) {
			Logger.warning(TAG, "No toothpaste amount for %s", pack);
			return;
		}

		switch (pack) {
		case SUBSCRIBE_TO_PUSH:
			// The flag is set before crediting, so a repeated subscribe event credits the pack
			// only once.
			if (toothPasteManager.isPushRewarded()) {
				return;
			}
			toothPasteManager.setPushRewarded(true);
			toothPasteManager.gotFreeToothPaste(pack.getId(), receiptData, amount);
			break;
		// Like push, a Facebook like pays out only once: the flag blocks later events.
		case FACEBOOK_LIKE:
			if (toothPasteManager.isFacebookLikeRewarded()) {
				return;
			}
			toothPasteManager.setFacebookLikeRewarded(true);
			toothPasteManager.gotFreeToothPaste(pack.getId(), receiptData, amount);
			break;
		// Only the paid tube packs go through purchasedToothPaste, which also gets the store's
		// purchase data.
		case SMALL:
		case MEDIUM:
		case BIG:
			toothPasteManager.purchasedToothPaste(pack.getId(), receiptData, purchaseData, amount);
			break;
		default:
			if (!pack.isFree()) {
				// UNLOCK and INFINITY hold no tubes; the game reads them from the bought items.
				return;
			}
			toothPasteManager.gotFreeToothPaste(pack.getId(), receiptData, amount);
			break;
		}
		Logger.debug(TAG, "Rewarded %s toothpaste from %s", amount, pack);
	}

	@Override
	public void onEvent(int id, Object data) {
		// credits that waited for the pack list go first, in their order
		processEnqueuedItems();
		switch (id) {
		case -202:
			onPurchase((PurchaseStateChangeData) data);
			break;
		case -150:
			// push subscription: rewarded once, when the player subscribes
			if (((Boolean) data).booleanValue()) {
				rewardToothPastePack(ToothPastePack.SUBSCRIBE_TO_PUSH);
			}
			break;
		case -9:
			// the Facebook page opened by the shop's like item has returned
			if (((ActivityResult) data).getRequestCode() == 10) {
				rewardToothPastePack(ToothPastePack.FACEBOOK_LIKE);
			}
			break;
		default:
			break;
		}
	}

	private void onPurchase(PurchaseStateChangeData data) {
		ToothPastePack pack = ToothPastePack.valueFromId(data.getItemId());
		// Only paid packs in the PURCHASED state are credited. Unknown ids give a null pack and
		// are ignored.
		if (pack == null || pack.isFree() || data.getPurchaseState() != PurchaseState.PURCHASED) {
			return;
		}
		Logger.debug(TAG, "Toothpaste purchase: %s", data);

		// The receipt is a flat JSON object of store name, order id, purchase state and purchase
		// time, all as strings.
		String receiptDataString = "{ \"store\": \"" + getPurchaseManager().getStoreName() + "\", \"orderId\": \""
				+ data.getOrderId() + "\", \"purchaseState\": \"" + data.getPurchaseState() + "\", \"ts\": \""
				+ data.getPurchaseTime() + "\" }";
		// The receipt is stored and passed on web-safe Base64 encoded, not as raw JSON.
		String receiptData = Base64.encodeWebSafe(receiptDataString.getBytes(), false);
		reward(pack, receiptData, data);
	}
}
