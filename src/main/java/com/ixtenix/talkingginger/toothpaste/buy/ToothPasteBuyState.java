/*
 * Runs the toothpaste shop screen as a UI state. On FORWARD it turns the IAP pack map into buy
 * items and shows them, or it jumps straight to the offers state when the only item is the offer
 * placeholder. Item clicks start purchases, dialogs, links or clips, and events from elsewhere
 * remove rewarded free items or rebuild the list. prepareBuyItems resolves each pack through
 * resolveIapPack and then orders the result when billing is available: the unlock item comes first
 * in the puzzle-unlock flow, then one or two rotating free items, then the paid packs. The item
 * fields keep the last resolved items so that removeItem and onEvent can drop them later, and
 * clearData resets them on close.
 */
package com.ixtenix.talkingginger.toothpaste.buy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.ixtenix.ads.utils.AgeGateInfo;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.QueueDispatcher;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.WardrobeAction;
import com.ixtenix.talkingfriends.iap.IapPack;
import com.ixtenix.talkingfriends.offers.Offers;
import com.ixtenix.talkingfriends.ui.state.UiAction;
import com.ixtenix.talkingfriends.ui.state.UiState;
import com.ixtenix.talkingfriends.view.puzzle.progress.control.ProgressPuzzleState;
import com.ixtenix.talkingfriends.view.puzzle.progress.model.ProgressPuzzleStatus;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.toothpaste.ToothPasteNumberChangeEvent;
import com.ixtenix.talkingginger.toothpaste.ToothPastePack;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

public class ToothPasteBuyState extends UiState implements EventListener {

	/**
	 * Key of a boolean in mainProxy.getPreferences(0) that itemClicked sets on the first offerwall
	 * click; while it is true, resolveIapPack hides the OFFERWALL pack.
	 */
	public static final String PREF_O7_OFFERWALL_USED = "O7OfferwallUsed";

	private ToothPasteBuyViewHelper viewHelper;
	/**
	 * Free pack to show first on the next rebuild; it is set to the second free item chosen, so
	 * successive rebuilds rotate through the free packs.
	 */
	private ToothPastePack lastFreeToothPastePack;
	/**
	 * Every item resolved by the latest prepareBuyItems, before ordering; clearData sets it to
	 * null, and after that removeItem does nothing.
	 */
	private List<ToothPasteBuyItem> buyItems;
	private ToothPasteBuyItem pushItem;
	private ToothPasteBuyItem newsletterItem;
	private ToothPasteBuyItem dailyReminderItem;
	private ToothPasteBuyItem youtubeSubscribeItem;
	/**
	 * Counts OFFER items made during the current prepareBuyItems run; it is reset there, so
	 * resolveOffer creates at most one per rebuild.
	 */
	private int nOffersSetUp;

	/**
	 * Null before onEnter, and getNextFreeItem treats null as not failed; onEnter and event -600
	 * refresh it.
	 */
	private AgeGateState ageGateState;

	@Override
	public void onEnter(final UiState previousState) {
		super.onEnter(previousState);

		ageGateState = AgeGateInfo.getAgeGateState(viewHelper.getMainProxy());
	}

	@Override
	public void onAction(final UiAction uiAction, final Object data,
						 final UiState caller) {
		List<ToothPasteBuyItem> items;

		// The cast assumes that every action fired at this state is a WardrobeAction.
		final WardrobeAction action = (WardrobeAction) uiAction;
		switch (action) {
			case FORWARD:
				items = prepareBuyItems();
				// With only the offer placeholder there is no list to show, and returning here
				// also skips the balance refresh below.
				if (items.size() == 1 && items.get(0).getPack() == ToothPastePack.OFFER) {
					// immediately go to offers
					viewHelper.getStateManager().fireAction(viewHelper.getOffersState(),
							WardrobeAction.FORWARD_DIRECT);
					return;
				} else {
					viewHelper.getBuyView().updateView(items);
				}
				break;
			case BACK:
				// BACK fired by this state closes the screen, while BACK from the offers state
				// falls through to redisplay this view.
				if (caller == this) {
					clearData();
					viewHelper.close();
					return;
				}

				Assert.state(caller == viewHelper.getOffersState(),
						"Invalid caller state " + caller);
				break;

			case CLOSE:
				clearData();
				viewHelper.close();
				return;

			case BUY_GC_ITEM:
				Assert.state(caller == this, "Invalid caller state " + caller);
				final ToothPasteBuyItem item = (ToothPasteBuyItem) data;
				itemClicked(item);
				return;

			case OPEN_OFFERS:
				Assert.state(caller == this, "Invalid caller state " + caller);
				// A false result means nothing else took over, so the in-app offers state is
				// opened instead.
				if (!viewHelper.getMainProxy().startSpecialOffers()) {
					viewHelper.getStateManager().fireAction(viewHelper.getOffersState(),
							WardrobeAction.FORWARD);
				}
				return;

			default:
				throwOnUnknownAction(action, caller);
				break;
		}

		// Reached after FORWARD with a list and after BACK from offers.
		final int number = viewHelper.getToothPasteManager().getNumber();
		viewHelper.getBuyView().updateNumber(number);
		viewHelper.showBuyGCView();

	}

	/**
	 * lastFreeToothPastePack and nOffersSetUp are kept, so the free-item rotation survives closing
	 * and reopening.
	 */
	private void clearData() {
		buyItems = null;
		pushItem = null;
		newsletterItem = null;
		dailyReminderItem = null;
		youtubeSubscribeItem = null;
	}

	/**
	 * Returns an empty list when there are no packs, and the unsorted buyItems when billing is
	 * off. Rotation example with free items FACEBOOK_LIKE, DAILY_REMINDER, SUBSCRIBE_TO_PUSH: the
	 * first build shows FACEBOOK_LIKE and DAILY_REMINDER and remembers DAILY_REMINDER. The next
	 * shows DAILY_REMINDER and SUBSCRIBE_TO_PUSH, and the one after wraps to SUBSCRIBE_TO_PUSH and
	 * FACEBOOK_LIKE.
	 */
	private List<ToothPasteBuyItem> prepareBuyItems() {
		buyItems = new LinkedList<ToothPasteBuyItem>();

		final Map<String, IapPack> packMap = viewHelper.getIapPackManager().getIapPackMap();
		if (CollectionUtils.isEmpty(packMap)) {
			return buyItems;
		}

		final Context mainProxy = viewHelper.getMainProxy();
		final SharedPreferences prefs = mainProxy.getSharedPreferences("prefs",
				Context.MODE_PRIVATE);

		// resolve all packs
		nOffersSetUp = 0;
		for (final IapPack pack : packMap.values()) {
			final ToothPasteBuyItem buyItem = resolveIapPack(mainProxy, prefs, pack);
			if (buyItem == null) {
				continue;
			}
			buyItems.add(buyItem);
		}

		// without billing the resolved items are returned as they are
		if (!viewHelper.getMainProxy().getPurchaseManager().isBillingAvailable()) {
			return buyItems;
		}

		final List<ToothPasteBuyItem> items = new LinkedList<ToothPasteBuyItem>();

		// In the puzzle-unlock flow the UNLOCK item leads the list, and the final loop skips it so
		// it is not listed twice.
		if (viewHelper.getCameFromPuzzleUnlock()) {
			for (final ToothPasteBuyItem buyItem : buyItems) {
				if (buyItem.getPack() == ToothPastePack.UNLOCK) {
					items.add(buyItem);
				}
			}
		}

		//Add Free Offers
		int freeOffersCount;
		try {
			// Defaults to "2" when the key is absent and falls back to 1 when the value cannot be
			// read as an int; any value above 1 still shows at most two free items, so "3" acts
			// like "2".
			freeOffersCount = Integer.parseInt(prefs.getString("iapFreeOffersCount", "2"));
		} catch (final Exception e) {
			freeOffersCount = 1;
		}

		ToothPasteBuyItem nextFreeItem = null;
		// Forgetting the pack here keeps the lookup below from putting the newsletter item in
		// front of a user who failed the age gate.
		if (ageGateState == AgeGateState.AGE_GATE_FAILED && lastFreeToothPastePack ==  ToothPastePack.SUBSCRIBE_TO_NEWSLETTER) {
			Logger.debug("==AgeGate== prepareBuyItems - not old enough");
			lastFreeToothPastePack = null;
		}

		// The remembered pack leads again if it still resolved; otherwise the first eligible free
		// item is taken.
		if (lastFreeToothPastePack != null) {
			for (final ToothPasteBuyItem item : buyItems) {
				if (item.getPack() == lastFreeToothPastePack) {
					nextFreeItem = item; // for now we duplicate last one
					break;
				}
			}
		}
		if (nextFreeItem == null) {
			nextFreeItem = getNextFreeItem(null, buyItems);
		}
		if (nextFreeItem != null) {
			items.add(nextFreeItem);

			final ToothPasteBuyItem firstFreeItem = nextFreeItem;

			// With only one eligible free item this returns that same item, so nothing is added
			// and the remembered pack stays as it was.
			nextFreeItem = getNextFreeItem(nextFreeItem.getPack(), buyItems);
			if (nextFreeItem != null && nextFreeItem != firstFreeItem) {

				if (freeOffersCount > 1) {
					// so it is a different one
					items.add(nextFreeItem);
				}

				// Stored even when only one free slot is shown, so the single free item still
				// advances on each rebuild.
				lastFreeToothPastePack = nextFreeItem.getPack();
			}
		}

		//Append the other items.
		for (final ToothPasteBuyItem item : buyItems) {
			// append only non-free packs
			if (item.getPack().isFree() || item.getPack() ==
					ToothPastePack.UNLOCK && viewHelper.getCameFromPuzzleUnlock()) {
				continue;
			}
			items.add(item);
		}

		return items;
	}

	/**
	 * Eligible means free, not OFFER, and not the newsletter after a failed age gate. Returns the
	 * first eligible item after lastPack, or the first eligible item when lastPack is null, is the
	 * last eligible one or is absent; returns null when none is eligible.
	 */
	private ToothPasteBuyItem getNextFreeItem(final ToothPastePack lastPack,
										   final List<ToothPasteBuyItem> buyItems) {
		ToothPasteBuyItem firstFree = null;
		boolean found = false;
		for (final ToothPasteBuyItem item : buyItems) {
			if (!item.getPack().isFree()) {
				continue;
			}
			if (ageGateState != null && ageGateState == AgeGateState.AGE_GATE_FAILED) {
				if (item.getPack() == ToothPastePack.SUBSCRIBE_TO_NEWSLETTER) {
					Logger.debug("==AgeGate== getNextFreeItem - not old enough");
					continue;
				}
			}
			if(item.getPack() == ToothPastePack.OFFER){
				continue;
			}

			if (firstFree == null) {
				firstFree = item;
			}

			// found turns true on the item matching lastPack, so the next eligible item returns
			// here.
			if (found || lastPack == null) {
				return item; // take next one
			}

			if (item.getPack() == lastPack) {
				found = true;
			}
		}
		return firstFree; // go to circle back
	}

	/**
	 * Updates both the adapter and buyItems, and does nothing before the view exists or after
	 * clearData.
	 */
	private void removeItem(final ToothPasteBuyItem item) {
		if (viewHelper != null && viewHelper.getBuyView() != null
				&& buyItems != null) {
			viewHelper.getBuyView().removeItem(item);
			buyItems.remove(item);

			// Otherwise a rebuild that resolves the same pack again would put it first once more.
			if (lastFreeToothPastePack == item.getPack()) {
				// so we can get different one
				lastFreeToothPastePack = null;
			}
		}
	}

	/**
	 * Returns null when the pack should be hidden. Ids without a ToothPastePack are tried first as
	 * the offer provider and then as the rewarded-clip provider.
	 */
	private ToothPasteBuyItem resolveIapPack(final Context context,
											 final SharedPreferences prefs, final IapPack pack) {
		final String packId = pack.getId();

		final ToothPastePack toothPastePack = ToothPastePack
				.valueFromId(packId);

		if (toothPastePack != null) {
			ToothPasteBuyItem buyItem = null;

			switch (toothPastePack) {
				case SUBSCRIBE_TO_PUSH:
					if (viewHelper.getToothPasteManager().isPushRewarded()) {
						break;
					}

					if (Build.VERSION.SDK_INT < 8) {
						break;
					}

					if (!TalkingFriendsApplication.getSettings().allowPush()) {
						// disable as requested
						break;
					}

					if (TalkingFriendsApplication
							.isSubscribedToPushNotifications(context)) {
						// already subscribed
						break;
					}


					// Only the presence of the "pnp" key is checked; its value is not read.
					if (!prefs.contains("pnp")) {
						break;
					}

					// Cast assumes the main proxy is Main, as in the UNLOCK case and in onEvent.
					if (((Main) getViewHelper().getMainProxy()).alreadyRewardedForPushNotificationSubscription()) {
						break;
					}

					buyItem = resolveFreePack(toothPastePack);
					pushItem = buyItem;
					break;

				case FACEBOOK_LIKE:
					if (viewHelper.getToothPasteManager().isFacebookLikeRewarded()) {
						break;
					}

					// The "fblIAP" value is the URL that itemClicked opens, so without it the item
					// has nothing to open.
					if (!prefs.contains("fblIAP")) {
						break;
					}

					buyItem = resolveFreePack(toothPastePack);
					break;

				case YOUTUBE_SUBSCRIBE:
					// YOUTUBE_SUBSCRIBE always resolves to null here.
					break;

				case OFFERWALL:
					if (viewHelper.getMainProxy().getPreferences(0).getBoolean(PREF_O7_OFFERWALL_USED, false)) {
						break;
					}

					final Integer toothPasteAmount = viewHelper.getToothPastePurchaseHelper()
							.getToothPasteAmount(toothPastePack);
					final String clickUrl = viewHelper.getIapPackManager().getClickUrl(packId);
					// The click URL is stored in the item for itemClicked to open.
					if (toothPasteAmount != null && toothPasteAmount > 0 && clickUrl != null) {
						buyItem = new ToothPasteBuyItem(null, toothPasteAmount, toothPastePack,
								Uri.parse(clickUrl), null);
					}
					break;

				case DAILY_REMINDER:
					final SharedPreferences sharedPrefs = context.getSharedPreferences(
							viewHelper.getMainProxy().getPreferencesName(), Context.MODE_PRIVATE);

					final boolean drConfigured = sharedPrefs.getBoolean("dailyReminder", false);

					// Once configured the item stays hidden; event 2 removes an item that is
					// already shown.
					if (drConfigured) {
						break;
					}

					dailyReminderItem = resolveFreePack(toothPastePack);
					buyItem = dailyReminderItem;
					break;

				case SMALL:
				case MEDIUM:
				case BIG: {
					// Paid packs need billing, a positive amount and a non-empty price, and any
					// failing check drops the pack.
					if (!viewHelper.getMainProxy().getPurchaseManager().isBillingAvailable()) {
						return null;
					}

					final Integer amount = viewHelper.getToothPastePurchaseHelper()
							.getToothPasteAmount(toothPastePack);
					if (amount != null && amount > 0) {
						final String price = viewHelper.getToothPastePurchaseHelper().getToothPastePackPrice(
								toothPastePack);
						if (price.equals("")) {
							// not available
							return null;
						}
						buyItem = new ToothPasteBuyItem(price, amount, toothPastePack,
								viewHelper.getToothPastePurchaseHelper().getToothPasteAmountText(toothPastePack));
					}
					break;
				}

				case UNLOCK:
					// A bought unlock is hidden; otherwise UNLOCK shares the INFINITY price lookup
					// and gets no amount.
					if (((Main) viewHelper.getMainProxy()).hasBoughtUnlock()) {
						return null;
					}
					// fall through to the price lookup
				case INFINITY: {
					if (!viewHelper.getMainProxy().getPurchaseManager().isBillingAvailable()) {
						return null;
					}

					final String price = viewHelper.getToothPastePurchaseHelper().getToothPastePackPrice(
							toothPastePack);
					if (price.equals("")) {
						// not available
						return null;
					}
					buyItem = new ToothPasteBuyItem(price, null, toothPastePack,
							null);
					break;
				}

				default:
					break;
			}

			return buyItem;
		} else {

			// Ids accepted as the offer never reach resolveClips.
			ToothPasteBuyItem buyItem = resolveOffer(packId);
			if (buyItem != null) {
				return buyItem;
			}

			return resolveClips(packId);
		}
	}

	private ToothPasteBuyItem resolveFreePack(
			final ToothPastePack toothPastePack) {
		final Integer toothPasteAmount = viewHelper.getToothPastePurchaseHelper()
				.getToothPasteAmount(toothPastePack);
		if (toothPasteAmount != null && toothPasteAmount > 0) {
			final ToothPasteBuyItem buyItem = new ToothPasteBuyItem(null, toothPasteAmount, toothPastePack,
					null);
			return buyItem;
		}
		return null;
	}

	/**
	 * Ids are compared without regard to case; in debug mode the first unknown id becomes the
	 * offer and later ones fall through to resolveClips.
	 */
	private ToothPasteBuyItem resolveOffer(final String packId) {
		final String o7id = Offers.provider.getProviderID();

		// only one offer item is set up
		if (nOffersSetUp > 0) {
			return null;
		}

		if (!TalkingFriendsApplication.isInDebugMode()) {
			// we accept it only by tp provider
			if (!packId.equalsIgnoreCase(o7id)) {
				return null;
			}
		}

		nOffersSetUp++;

		return new ToothPasteBuyItem(null, null, ToothPastePack.OFFER, null);
	}

	/**
	 * Needs the ads manager with a rewarded video ready, and outside debug mode the id must match
	 * the rewarded provider's identifier. The label is the amount plus "+", so 5 gives "5+".
	 */
	private ToothPasteBuyItem resolveClips(final String packId) {
		if (viewHelper.getMainProxy().mO7adsManager != null
				&& viewHelper.getMainProxy().mO7adsManager.haveRewarded()) {

			if (!packId
					.equalsIgnoreCase(viewHelper.getMainProxy().mO7adsManager
							.getRewardedProviderBEIdentifier())
					&& !TalkingFriendsApplication.isInDebugMode()) {
				// we accept it only by tp provider
				return null;
			}

			final Integer amount = viewHelper.getIapPackManager().getAmount(packId,
					"toothpaste");
			if (amount != null && amount > 0) {
				final ToothPasteBuyItem buyItem = new ToothPasteBuyItem(null,
						null, ToothPastePack.CLIP, amount + "+");
				return buyItem;
			}
		}
		return null;
	}

	/**
	 * FACEBOOK_LIKE, OFFERWALL and CLIP items are removed at once on click, while push and
	 * daily-reminder items wait for events -150 and 2.
	 */
	private void itemClicked(final ToothPasteBuyItem item) {
		final ToothPastePack pack = item.getPack();
		final MainProxy mainProxy = viewHelper.getMainProxy();
		switch (pack) {
			case SUBSCRIBE_TO_PUSH:
				mainProxy.checkAndOpenDialog(2);
				break;
			case FACEBOOK_LIKE:
				final SharedPreferences prefs = mainProxy.getSharedPreferences("prefs",
						Context.MODE_PRIVATE);

				final Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(prefs.getString("fblIAP", null)));
				mainProxy.startActivityForResult(intent, 10);
				removeItem(item);
				break;

			case OFFERWALL:
				// Posted through the queue dispatcher, so the link opens after this method has
				// removed the item and saved the flag.
				QueueDispatcher.getInstance().post(new Runnable() {
					@Override
					public void run() {
						ActionUtils.openByUri(mainProxy, item.getClickUrl(), 11);
					}
				});
				removeItem(item);

				final SharedPreferences preferences = mainProxy.getPreferences(0);
				final SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(PREF_O7_OFFERWALL_USED, true);
				// apply updates the in-memory preferences at once, so the next rebuild already
				// hides the offerwall.
				editor.apply();

				break;

			case DAILY_REMINDER:
				mainProxy.checkAndOpenDialog(-20);
				break;

			case SMALL:
			case MEDIUM:
			case BIG:
			case UNLOCK:
			case INFINITY:
				viewHelper.getToothPastePurchaseHelper().buy(pack);
				break;

			case OFFER:
				viewHelper.getStateManager().fireAction(WardrobeAction.OPEN_OFFERS);
				break;

			case CLIP:
				viewHelper.getMainProxy().startClip();
				removeItem(item);
				break;

			default:
				throw new IllegalStateException("Unknown pack " + pack);

		}
	}

	/**
	 * Events arriving while the state is not entered are ignored.
	 */
	@Override
	public void onEvent(final int eventType, final Object event) {
		if (!isEntered()) {
			return;
		}

		switch (eventType) {
			case -600:
				this.ageGateState = AgeGateInfo.getAgeGateState(viewHelper.getMainProxy());
				// Event -600 re-reads the age gate and rebuilds the list without the offer-only
				// shortcut.
				viewHelper.getBuyView().updateView(prepareBuyItems());
				break;

			case -151:
				if (newsletterItem != null) {
					removeItem(newsletterItem);
					newsletterItem = null;
				}
				break;

			case -150:
				// push notification subscription result
				if (pushItem != null && (boolean) event) {
					removeItem(pushItem);
					pushItem = null;
				}
				break;

			case 1:
				// tooth paste number changed
				final ToothPasteNumberChangeEvent numberEvent = (ToothPasteNumberChangeEvent) event;
				viewHelper.getBuyView().updateNumber(numberEvent.getNumber());
				// In the puzzle-unlock flow, once the balance reaches the unlock price, it calls
				// consumedToothPaste with the negated price, unlocks the puzzle and closes; with a
				// balance of 30 and a price of 25 this happens at once.
				if (viewHelper.getCameFromPuzzleUnlock()) {
					final ProgressPuzzleStatus status = viewHelper.getPuzzleStatus();
					final int unlockPrice = ProgressPuzzleState.getUnlockPrice(
							status, ((Main) viewHelper.getMainProxy()).getPuzzleViewHelper().getBuyInterface()
									.getUnlockedPiecePrice());
					if (viewHelper.getToothPasteManager().getNumber() >= unlockPrice) {
						viewHelper.getToothPasteManager().consumedToothPaste(-unlockPrice, false);
						((Main) viewHelper.getMainProxy()).getPuzzleViewHelper().unlockPuzzle(status);
						viewHelper.close();
					}
				}
				break;

			case 2:
				if (dailyReminderItem != null) {
					final SharedPreferences sharedPrefs = viewHelper.getMainProxy()
							.getSharedPreferences(viewHelper.getMainProxy().getPreferencesName(),
									Context.MODE_PRIVATE);

					final boolean drConfigured = sharedPrefs.getBoolean("dailyReminder", false);

					if (drConfigured) {
						removeItem(dailyReminderItem);
						dailyReminderItem = null;
					}
				}
				break;
		}
	}

	public ToothPasteBuyViewHelper getViewHelper() {
		return viewHelper;
	}

	public void setViewHelper(final ToothPasteBuyViewHelper viewHelper) {
		this.viewHelper = viewHelper;
	}

	/**
	 * The CLIP item resolves only when a rewarded video is ready, so a loaded video triggers a
	 * rebuild with the same offer-only shortcut as FORWARD.
	 */
	public void onRewardedVideoLoaded() {
		if (viewHelper != null && viewHelper.getBuyView() != null) {
			final List<ToothPasteBuyItem> items = prepareBuyItems();
			if (items.size() == 1 && items.get(0).getPack() == ToothPastePack.OFFER) {
				// immediately go to offers
				viewHelper.getStateManager().fireAction(viewHelper.getOffersState(),
						WardrobeAction.FORWARD_DIRECT);
			} else {
				viewHelper.getBuyView().updateView(items);
			}
		}
	}
}
