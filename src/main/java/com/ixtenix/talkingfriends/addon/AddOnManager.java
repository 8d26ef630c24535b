/*
 * Keeps the app's catalog of add-ons and categories and drives each add-on through its buy,
 * install, enable, sell and seize states. setupAddOns loads the catalog once the store inventory
 * is ready: the first load runs init, which rebuilds ownership from the VCA stock, purchase
 * records and saved preferences, and later loads run merge, which updates add-ons already held.
 * Public actions change an add-on's state, keep the bought and enabled collections in step, and
 * report each change on the event bus as a list of AddOnChangeEvent. afterPropertiesSet must run
 * before any other call, because it creates the collections and the image downloader.
 */
package com.ixtenix.talkingfriends.addon;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.QueueDispatcher;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.context.InitializingBean;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.net.AddOnDownloader;
import com.ixtenix.talkingfriends.net.AddOnDownloaderInterface;
import com.ixtenix.talkingfriends.net.AddOnDownloaderQueueItem;
import com.ixtenix.talkingfriends.vca.AddOnStock;
import com.ixtenix.talkingfriends.vca.VcaManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * Receives purchase results as an EventListener. All state lives in the catalog maps and the
 * bought and enabled collections, which the public methods mutate directly.
 */
public class AddOnManager implements InitializingBean, EventListener {

	private static final String TAG = AddOnManager.class.getName();

	private static final String PREF_ENABLED_ADD_ONS = "addOns.enabled";

	private final Context context;
	/**
	 * Both maps stay null until init accepts a non-empty catalog, and isReady checks exactly these
	 * two fields. LinkedHashMap keeps the order in which the unmarshaller returned the entries.
	 */
	private LinkedHashMap<String, AddOnCategory> addOnCategories;
	private LinkedHashMap<String, AddOn> addOns;

	/**
	 * Add-ons owned through the VCA stock. Each entry also has "myitems" mapped to myItemsCategory
	 * in its own category map, and buy, sell and seize add or remove both together.
	 */
	private LinkedHashSet<AddOn> boughtAddOns;
	/**
	 * Ordered from the earliest enabled to the latest. disableTooManyAddOns trims from the head,
	 * and saveEnabledAddOns persists the ids in this order as one comma-separated string.
	 */
	protected LinkedList<AddOn> enabledAddOns;

	private AddOnCategory myItemsCategory;
	/**
	 * Ids whose files are being deleted on a background thread. Every access synchronizes on the
	 * set itself, because the delete thread removes ids while the caller's thread reads them.
	 */
	private Set<String> deleteInProgress = new HashSet<String>();

	/**
	 * Smallest gap between two progress events during installation. The setter rejects negative
	 * values, and with 0 an event fires whenever the clock has moved since the last one.
	 */
	private long minMillisBeforeNextInstallProgressUpdate = 1000L;

	/**
	 * The most recently posted preference writer, kept so that a newer save can take the older one
	 * off the dispatcher queue.
	 */
	private Runnable enabledAddOnsSaver;
	private EventBus eventBus;
	private PurchaseManager purchaseManager;
	private VcaManager vcaManager;
	private AddOnDownloader addOnDownloader;
	private StoreInventory storeInventory;

	/**
	 * Created in afterPropertiesSet rather than here, because it needs storeInventory, which only
	 * arrives through its setter.
	 */
	private AddOnImageDownloader addOnImageDownloader;

	// purchase process
	private String buyingItemId;

	/**
	 * Only stores the context. The collaborators are injected through setters, and
	 * afterPropertiesSet must then be called to check them and build the internal collections.
	 */
	public AddOnManager(Context context) {
		this.context = context;
	}

	/**
	 * Fails fast with NullPointerException if any collaborator was not set. It then creates the
	 * bought and enabled collections that every later method relies on, and subscribes to event
	 * -202 for the rest of this object's life.
	 */
	@Override
	public void afterPropertiesSet() {
		Preconditions.checkNotNull(context, "context must not be null");
		Preconditions.checkNotNull(eventBus, "eventBus must not be null");
		Preconditions.checkNotNull(purchaseManager, "purchaseManager must not be null");
		Preconditions.checkNotNull(vcaManager, "vcaManager must not be null");
		Preconditions.checkNotNull(addOnDownloader, "addOnDownloader must not be null");
		Preconditions.checkNotNull(storeInventory, "storeInventory must not be null");

		addOnImageDownloader = new AddOnImageDownloader(context, storeInventory);

		boughtAddOns = new LinkedHashSet<AddOn>();
		enabledAddOns = new LinkedList<AddOn>();

		// purchase state changes
		eventBus.addListener(-202, this);
	}

	/**
	 * Safe to call more than once. It returns without doing anything until the store inventory is
	 * ready, so the manager stays not ready until a later call succeeds.
	 */
	public void setupAddOns() {
		if (!storeInventory.isReady()) {
			return;
		}


		LinkedHashMap<String, AddOnCategory> categories
				= AddOnUnmarshaller.unmarshallCategories(context);
		LinkedHashMap<String, AddOn> addOns
				= AddOnUnmarshaller.unmarshallAddOns(context, categories);

		// A reload goes to merge only after init has stored both maps. If init returned early on
		// an empty catalog, the fields are still null and the next call tries init again.
		if (addOnCategories == null || this.addOns == null) {
			// first setup
			init(categories, addOns);
		} else {
			// add-on data was reloaded
			merge(categories, addOns);
		}
	}

	private void init(LinkedHashMap<String, AddOnCategory> addOnCategories,
                      LinkedHashMap<String, AddOn> addOns) {
		// An empty or missing catalog leaves every field untouched, so isReady keeps returning
		// false.
		if (addOnCategories == null || addOns == null
            || addOnCategories.isEmpty() || addOns.isEmpty()) {
			return;
		}

		Logger.debug(TAG, "Initializing add-ons...");

		LinkedHashSet<String> withdrawnIds = AddOnUnmarshaller.unmarshallWithdrawns(context);

		// store add-ons and categories
		this.addOnCategories = addOnCategories;
		this.addOns = addOns;
		// The catalog must contain a "myitems" category; otherwise checkNotNull throws and
		// initialization stops before any state is restored.
		myItemsCategory = this.addOnCategories.get("myitems");
		Preconditions.checkNotNull(myItemsCategory, "No My items category");

		// check and download images
		for (AddOnCategory category : this.addOnCategories.values()) {
			addOnImageDownloader.checkAndDownload(category);
		}

		SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

		// restore bought add-ons
		AddOnStock stock = vcaManager.getAddOnStock();
		// The VCA stock must already be loaded, so VcaManager has to be initialized before this
		// method runs.
		Preconditions.checkNotNull(stock,
                "stock must not be null. VcaManager must be inited before this");
		// Stock ids that are not in the current catalog are skipped silently, so they never reach
		// boughtAddOns.
		for (String id : stock) {
			AddOn addOn = this.addOns.get(id);
			if (addOn == null) {
				continue;
			}

			this.boughtAddOns.add(addOn);
			addOn.getCategoryMap().put("myitems", myItemsCategory);
		}

		// restore enabled add-ons
		String[] enabledAddOnIds
                = StringUtils.commaDelimitedListToStringArray(
                pref.getString(PREF_ENABLED_ADD_ONS, null));
		// A missing preference yields an empty array from Spring's StringUtils, and saved ids no
		// longer in the catalog are dropped here.
		for (String id : enabledAddOnIds) {
			AddOn addOn = this.addOns.get(id);
			if (addOn == null) {
				continue;
			}

			this.enabledAddOns.add(addOn);
		}

		// fix state for all add-ons
		Set<String> boughtIapIds = purchaseManager.getBoughtIapIds();
		for (AddOn addOn : this.addOns.values()) {

			// An add-on counts as bought if its IAP id appears in the purchase records or if it
			// came from the stock. For example, an add-on with IAP id "x" that is in boughtIapIds
			// but not in the stock is treated as bought here, but it is not added to boughtAddOns
			// or to "myitems".
			boolean isBought = (boughtIapIds != null && addOn.getIapId() != null && boughtIapIds
                    .contains(addOn.getIapId()))
                               || this.boughtAddOns.contains(addOn);
			boolean isWithdrawn = withdrawnIds != null && withdrawnIds.contains(addOn.getId());
			// A withdrawn add-on is reset only when it was bought, and the VCA manager is told to
			// credit it. A withdrawn add-on that was never bought keeps whatever state it had.
			if (isWithdrawn) {
				// set withdrawn add-on status to NOT BOUGHT
                if (isBought) {
                    addOn.setState(AddOn.State.NOT_BOUGHT);

                    this.boughtAddOns.remove(addOn);
                    this.enabledAddOns.remove(addOn);
                    addOn.getCategoryMap().remove("myitems");

                    vcaManager.withdrawAddOnAtFullPrice(addOn);

                    Logger.info(TAG, "Add-on %s withdrawn", addOn.getId());
                }
			} else if (isBought) {
				// The installed files decide the state. Only a fully installed add-on can stay
				// enabled, and an add-on needing an update or missing its files is taken out of
				// enabledAddOns.
				AddOnDownloader.State state = addOnDownloader.isAddOnInstalled(addOn);
				switch (state) {
				case INSTALLED: {
					AddOn.State addOnState = this.enabledAddOns.contains(addOn) ?
											 AddOn.State.ENABLED : AddOn.State.READY;
					addOn.setState(addOnState);
					break;
				}
				case INSTALLED_BUT_UPDATABLE: {
					addOn.setState(AddOn.State.TO_UPDATE);
					if (this.enabledAddOns.remove(addOn)) {
						Logger.debug(TAG, "Add-on %s must be updated; disabled", addOn.getId());
					}
					break;
				}
				case NOT_INSTALLED: {
					addOn.setState(AddOn.State.BOUGHT_NOT_INSTALLED);
					if (this.enabledAddOns.remove(addOn)) {
						Logger.debug(TAG, "Add-on %s not installed anymore; disabled", addOn.getId());
					}
					break;
				}
				default: {
					throw new IllegalStateException("Unkown install state " + state +
													" of add-on " + addOn);
				}
				}
			} else {
				// Not bought by either source, so the add-on cannot stay in the saved enabled
				// list.
				addOn.setState(AddOn.State.NOT_BOUGHT);
				if (this.enabledAddOns.remove(addOn)) {
					Logger.debug(TAG, "Add-on %s not bought anymore; disabled", addOn.getId());
				}
			}

			// check and download images
			addOnImageDownloader.checkAndDownload(addOn);
		}

		Logger.debug(TAG, "Got %s bought add-ons", boughtAddOns.size());
		Logger.debug(TAG, "Got %s enabled add-ons", enabledAddOns.size());

		// This runs after the reconciliation so the limit counts only add-ons that survived it.
		// The save then rewrites the preference with any removals made above.
		disableTooManyAddOns(); // first setup, just disable
		saveEnabledAddOns(); // sync enabled add-ons in case any were disabled

		Logger.debug(TAG, "Add-ons initialized");
	}

	/**
	 * Walks only the newly loaded add-ons, so add-ons missing from the new data stay in the map
	 * unchanged. New categories are not stored. Unknown ids are added as NOT_BOUGHT and announced
	 * with event -300, while existing add-ons have their properties copied over.
	 */
	private void merge(LinkedHashMap<String, AddOnCategory> addOnCategories,
                       LinkedHashMap<String, AddOn> addOns) {
		if (addOnCategories == null || addOns == null
            || addOnCategories.isEmpty() || addOns.isEmpty()) {
			return;
		}

		Logger.debug(TAG, "Merging add-ons");

		List<AddOnChangeEvent> events = new LinkedList<AddOnChangeEvent>();

		// update add-ons
		for (AddOn newAddOn : addOns.values()) {
			AddOn addOn = this.addOns.get(newAddOn.getId());
			if (addOn == null) {
				// new add-on
				newAddOn.setState(AddOn.State.NOT_BOUGHT);
				this.addOns.put(newAddOn.getId(), newAddOn);
				addOnImageDownloader.checkAndDownload(newAddOn);
				Logger.debug(TAG, "New add-on %s added", newAddOn.getId());

				eventBus.fireEvent(-300, newAddOn);

				continue;
			}

			// A change to any of the five compared properties triggers the install-state check
			// below. Otherwise the add-on's state is left alone.
			boolean propertyChanged = false;

			// update animation folder
			if (!addOn.getAnimationFolder().equals(newAddOn.getAnimationFolder())) {
				addOn.setAnimationFolder(newAddOn.getAnimationFolder());
				propertyChanged = true;
			}

			// update animation URLs
			if (!addOn.getAnimationUrls().equals(newAddOn.getAnimationUrls())) {
				addOn.setAnimationUrls(newAddOn.getAnimationUrls());
				propertyChanged = true;
			}

			// update description
			if (!addOn.getDescription().equals(newAddOn.getDescription())) {
				addOn.setDescription(newAddOn.getDescription());
				propertyChanged = true;
			}

			// check price
			if (addOn.getPrice() != newAddOn.getPrice()) {
				// backend price change
				addOn.setPrice(newAddOn.getPrice());
				propertyChanged = true;
			}
			// check IAP price
			if (!ObjectUtils.nullSafeEquals(addOn.getIapPrice(), newAddOn.getIapPrice())) {
				// backend IAP price change
				addOn.setIapPrice(newAddOn.getIapPrice());
				propertyChanged = true;
			}

			// Only READY and ENABLED add-ons are rechecked on disk. Every other known state is
			// left as it is, and a state outside this list throws IllegalStateException.
			if (propertyChanged) {
				AddOn.State oldState = addOn.getState();
				switch (addOn.getState()) {
				case NOT_BOUGHT:
				case PENDING_PURCHASE:
				case PURCHASE_ERROR:
				case BOUGHT_NOT_INSTALLED:
				case INSTALL_ERROR:
				case TO_UPDATE:
				case PENDING_INSTALL:
				case DOWNLOADING:
				case EXTRACTING: {
					// ignore
					break;
				}
				case READY:
				case ENABLED: {
					// If the changed data makes the installed files outdated, the add-on becomes
					// TO_UPDATE and is removed from the enabled list.
					if (addOnDownloader.isAddOnInstalled(addOn) == AddOnDownloader.State.INSTALLED_BUT_UPDATABLE) {
						addOn.setState(AddOn.State.TO_UPDATE);
						if (enabledAddOns.remove(addOn)) {
							Logger.debug(TAG, "Add-on %s must be updated; disabled", addOn.getId());
						}
						Logger.debug(TAG, "Add-on %s is for update", addOn.getId());
						events.add(new AddOnChangeEvent(addOn, oldState));

						// download images unless it is a drinks category add-on
						boolean isDrink = addOn.getCategoryMap()
								.containsKey("drinks");
						// Images are downloaded again only when the add-on has no "drinks" key in
						// its category map.
						if (!isDrink) {
							addOnImageDownloader.checkAndDownload(addOn);
						}
					}
					break;
				}
				default: {
					throw new IllegalStateException("Unkown state " + oldState +
													" of add-on " + addOn);
				}
				}
			}
		}

		// disable too many add-ons if needed
		List<AddOnChangeEvent> disableEvents = disableTooManyAddOns();
		// Trims the enabled list in case the store limit changed with the reload.
		events.addAll(disableEvents);

		// The preferences are saved and the combined event is fired only if something changed. An
		// empty merge produces no events.
		if (!events.isEmpty()) {
			saveEnabledAddOns();
			eventBus.fireEvent(-302, events);
		}
	}

	/**
	 * Captures the current enabled ids at call time, then writes them on the QueueDispatcher
	 * instead of on the caller's path.
	 */
	private void saveEnabledAddOns() {
		List<String> ids = new ArrayList<String>(enabledAddOns.size());
		for (AddOn addOn : enabledAddOns) {
			ids.add(addOn.getId());
		}

		// dispatch enabled add-ons storing
		if (enabledAddOnsSaver != null) {
			// Removes the earlier saver from the dispatcher before the new one is posted, so
			// back-to-back saves queue one write holding the latest snapshot.
			QueueDispatcher.getInstance().removeCallbacks(enabledAddOnsSaver);
		}
		enabledAddOnsSaver = new Runnable() {
			@Override
			public void run() {
				SharedPreferences pref = context.getSharedPreferences("prefs",
                        Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString(PREF_ENABLED_ADD_ONS, StringUtils.collectionToCommaDelimitedString(ids));
				// apply() commits the edit to memory at once and writes it to disk asynchronously.
				editor.apply();
			}
		};
		QueueDispatcher.getInstance().post(enabledAddOnsSaver);
	}

	/**
	 * Buys with in-app currency. An add-on that is already bought may be bought again only if its
	 * category map has a "drinks" key. The new state comes from the install state on disk, and the
	 * add-on joins boughtAddOns and "myitems" before the VCA manager charges for it.
	 */
	public void buyAddOn(AddOn addOn) {
		Preconditions.checkState(!addOn.getState().isBought()
								 || addOn.getCategoryMap()
										.containsKey("drinks"),
                "Add-on is already bought: %s", addOn);

		// If a delete of this add-on's files is still running, canInstall resets it to NOT_BOUGHT
		// and the purchase is dropped without charging.
		if (!canInstall(addOn)) {
			return;
		}

		AddOn.State oldState = addOn.getState();

		AddOnDownloader.State installState = addOnDownloader.isAddOnInstalled(addOn);
		switch (installState) {
		case INSTALLED: {
			addOn.setState(AddOn.State.READY);
			break;
		}
		case INSTALLED_BUT_UPDATABLE: {
			addOn.setState(AddOn.State.TO_UPDATE);
			break;
		}
		case NOT_INSTALLED: {
			addOn.setState(AddOn.State.BOUGHT_NOT_INSTALLED);
			break;
		}
		default: {
			throw new IllegalStateException("Unkown install state " + installState +
                    " of add-on " + addOn);
		}
		}

		boughtAddOns.add(addOn);

		AddOnCategory oldCategory = addOn.getCategoryMap()
				.put("myitems", myItemsCategory);
		// The put has already replaced the old mapping when this check runs. A previous "myitems"
		// entry is allowed only for add-ons that have a "drinks" key.
		Preconditions.checkState(oldCategory == null
				|| addOn.getCategoryMap().containsKey("drinks"),
                "Add-on is already in My items category: %s", addOn);

		vcaManager.buyAddOnAtFullPrice(addOn);

		Logger.debug(TAG, "Add-on %s bought; installed=%s", addOn.getId(), installState);

		AddOnChangeEvent event = new AddOnChangeEvent(addOn, oldState);
		eventBus.fireEvent(-302, Collections.singletonList(event));
	}

	/**
	 * Follows the same state rules as buyAddOn, but it skips the canInstall check and leaves
	 * boughtAddOns and "myitems" unchanged. The VCA manager records it as a consumable purchase.
	 */
	public void buyConsumableAddOn(AddOn addOn) {
		Preconditions.checkState(!addOn.getState().isBought()
								 || addOn.getCategoryMap()
										.containsKey("drinks"),
                "Add-on is already bought: %s", addOn);

		AddOn.State oldState = addOn.getState();

		AddOnDownloader.State installState = addOnDownloader.isAddOnInstalled(addOn);
		switch (installState) {
		case INSTALLED: {
			addOn.setState(AddOn.State.READY);
			break;
		}
		case INSTALLED_BUT_UPDATABLE: {
			addOn.setState(AddOn.State.TO_UPDATE);
			break;
		}
		case NOT_INSTALLED: {
			addOn.setState(AddOn.State.BOUGHT_NOT_INSTALLED);
			break;
		}
		default: {
			throw new IllegalStateException("Unkown install state " + installState +
                    " of add-on " + addOn);
		}
		}

		vcaManager.buyConsumableAddOnAtFullPrice(addOn);

		Logger.debug(TAG, "Add-on " + addOn.getId() + " bought; installed=" + installState);

		AddOnChangeEvent event = new AddOnChangeEvent(addOn, oldState);
		eventBus.fireEvent(-302, Collections.singletonList(event));
	}

	/**
	 * Only a bought add-on that is not installing can be sold. An enabled one is disabled first,
	 * which also saves the enabled list, and then it leaves boughtAddOns and "myitems".
	 */
	public void sellAddOn(AddOn addOn) {
		Preconditions.checkState(addOn.getState().isBought() && !addOn.getState().isInstalling(),
                "Add-on is NOT bought yet or is installing: %s", addOn);

		AddOn.State oldState = addOn.getState();

		if (oldState == AddOn.State.ENABLED) {
			disableAddOnInternal(addOn);
		}

		addOn.setState(AddOn.State.NOT_BOUGHT);

		boughtAddOns.remove(addOn);

		AddOnCategory category = addOn.getCategoryMap()
				.remove("myitems");
		// Throws if the add-on had no "myitems" entry. By then the state and boughtAddOns have
		// already changed, but the VCA sale and the event have not happened.
		Preconditions.checkState(category != null,
                "Add-on was NOT in My items category: %s", addOn);

		vcaManager.sellAddOnAtDiscountPrice(addOn);

		Logger.debug(TAG, "Add-on " + addOn.getId() + " sold");

		AddOnChangeEvent event = new AddOnChangeEvent(addOn, oldState);
		eventBus.fireEvent(-302, Collections.singletonList(event));
	}

	/**
	 * Starts a real-money purchase. The IAP id is stored in buyingItemId and the listener for -201
	 * is registered, so onEvent can match the result. The state itself changes only once events
	 * arrive.
	 */
	public void purchaseAddOn(AddOn addOn) {
		Preconditions.checkState(addOn.getState() == AddOn.State.NOT_BOUGHT,
                "Add-on is already bought: %s", addOn);

		// Registered for a single result: onEvent removes this listener the first time -201
		// arrives.
		eventBus.addListener(-201, this); // wait for purchase end
		buyingItemId = addOn.getIapId();
		getPurchaseManager().buy(buyingItemId);
	}

	@Override
	public void onEvent(int eventType, Object data) {
		// Events that arrive before the catalog is loaded are ignored. A -201 result received then
		// is dropped, and the -201 listener stays registered.
		if (!isReady()) { // async purchase check
			return;
		}

		switch (eventType) {
		case -201: {
			getEventBus().removeListener(-201, this);
			// Data for -201 is a Boolean. A true value marks the add-on whose IAP id matches
			// buyingItemId as pending purchase.
			if ((Boolean) data) {
				AddOn addOn = findAddOnByIapId(buyingItemId);
				if (addOn != null) {
					onAddOnPurchaseStart(addOn);
				}
			}
			break;
		}
		// Data for -202 is a PurchaseStateChangeData. Only PURCHASED and CANCELED change state,
		// and item ids not in the catalog are ignored.
		case -202: {
			PurchaseStateChangeData psc = (PurchaseStateChangeData) data;
			AddOn addOn = findAddOnByIapId(psc.getItemId());
			if (addOn != null) {
				switch (psc.getPurchaseState()) {
				case PURCHASED: {
                        onAddOnPurchaseConfirmed(addOn);
					break;
				}
				case CANCELED: {
                        onAddOnPurchaseCanceled(addOn);
					break;
				}
				default: {
					break;
				}
				}
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Linear scan that returns the first add-on whose IAP id matches, or null if none does. The
	 * argument must not be null.
	 */
	private AddOn findAddOnByIapId(String iapId) {
		for (AddOn addOn : addOns.values()) {
			if (addOn.getIapId() != null && iapId.equals(addOn.getIapId())) {
				return addOn;
			}
		}

		return null;
	}

	/**
	 * Ignored for add-ons that are already bought. Otherwise the state becomes PENDING_PURCHASE
	 * and the change is posted.
	 */
	private void onAddOnPurchaseStart(AddOn addOn) {

		AddOn.State oldState = addOn.getState();
		if (oldState.isBought()) {
			return;
		}

		addOn.setState(AddOn.State.PENDING_PURCHASE);

		Logger.debug(TAG, "Add-on " + addOn.getId() + " pending purchasing");

		AddOnChangeEvent event = new AddOnChangeEvent(addOn, oldState);
		getEventBus().postEvent(-302, Collections.singletonList(event));
	}

	/**
	 * Throws if the add-on is already bought. The state comes from the files on disk, while
	 * boughtAddOns, "myitems" and the VCA stock are left untouched.
	 */
	private void onAddOnPurchaseConfirmed(AddOn addOn) {

		Preconditions.checkState(!addOn.getState().isBought(),
                "Add-on is already bought: %s", addOn);

		AddOn.State oldState = addOn.getState();

		AddOnDownloader.State installState = getAddOnDownloader().isAddOnInstalled(addOn);
		switch (installState) {
		case INSTALLED: {
			addOn.setState(AddOn.State.READY);
			break;
		}
		case INSTALLED_BUT_UPDATABLE: {
			addOn.setState(AddOn.State.TO_UPDATE);
			break;
		}
		case NOT_INSTALLED: {
			addOn.setState(AddOn.State.BOUGHT_NOT_INSTALLED);
			break;
		}
		default: {
			throw new IllegalStateException("Unkown install state " + installState +
                    " of add-on " + addOn);
		}
		}

		Logger.debug(TAG, "Add-on " + addOn.getId() + " purchased; installed=" + installState);

		AddOnChangeEvent event = new AddOnChangeEvent(addOn, oldState);
		getEventBus().postEvent(-302, Collections.singletonList(event));
	}

	/**
	 * Acts only on an add-on whose state counts as bought and not installing, and resets it to
	 * NOT_BOUGHT.
	 */
	private void onAddOnPurchaseCanceled(AddOn addOn) {
		if (addOn.getState().isInstalling()) {
			return;
		} else if (!addOn.getState().isBought()) {
			return;
		}

		AddOn.State oldState = addOn.getState();

		addOn.setState(AddOn.State.NOT_BOUGHT);

		Logger.debug(TAG, "Add-on " + addOn.getId() + " purchase canceled");

		AddOnChangeEvent event = new AddOnChangeEvent(addOn, oldState);
		getEventBus().postEvent(-302,  Collections.singletonList(event));
	}

	private void addOnPurchaseRefunded(AddOn addOn) {

		if (addOn.getState().isBought()) {
			return;
		}

		AddOn.State oldState = addOn.getState();

		AddOnDownloader.State installState = getAddOnDownloader().isAddOnInstalled(addOn);
		switch (installState) {
		case INSTALLED: {
			addOn.setState(AddOn.State.READY);
			break;
		}
		case INSTALLED_BUT_UPDATABLE: {
			addOn.setState(AddOn.State.TO_UPDATE);
			break;
		}
		case NOT_INSTALLED: {
			addOn.setState(AddOn.State.BOUGHT_NOT_INSTALLED);
			break;
		}
		default: {
			throw new IllegalStateException("Unkown install state " + installState +
                    " of add-on " + addOn);
		}
		}

		Logger.debug(TAG, "Add-on " + addOn.getId() + " refunded; installed=" + installState);

		AddOnChangeEvent event = new AddOnChangeEvent(addOn, oldState);
		getEventBus().postEvent(-302, Collections.singletonList(event));
	}

	/**
	 * Takes bought add-ons in set order until their prices add up to at least price. Add-ons with
	 * a non-positive price and add-ons being installed are skipped. For example, with price 150
	 * and prices 0, 100, 80, the first is skipped, 100 brings the sum to 100, and 80 brings it to
	 * 180, which stops the loop after two seizures.
	 */
	public void seizeAddOns(int price) {
		if (boughtAddOns.isEmpty()) {
			return;
		}

		int sum = 0;
		List<AddOn> addOns = new LinkedList<AddOn>();
		List<AddOnChangeEvent> events = new LinkedList<AddOnChangeEvent>();
		// Iterates over a copy because seizeAddOn removes entries from boughtAddOns inside this
		// loop.
		for (AddOn addOn : new ArrayList<AddOn>(boughtAddOns)) {
			if (addOn.getPrice() <= 0 || addOn.getState().isInstalling()) {
				continue;
			}

			AddOnChangeEvent event = seizeAddOn(addOn);

			addOns.add(addOn);
			events.add(event);

			sum += addOn.getPrice();
			if (sum >= price) {
				break;
			}
		}
		if (addOns.isEmpty()) {
			return;
		}

		// Seizing may have removed enabled add-ons, so the list is saved once for the whole batch
		// before the VCA manager and the listeners are told.
		saveEnabledAddOns();

		vcaManager.seizeAddOnsAtFullPrice(addOns);

		eventBus.fireEvent(-302, events);
	}

	/**
	 * Disables the add-on if it was enabled, marks it NOT_BOUGHT, and starts deleting its files in
	 * the background. The returned event holds the state from before the call.
	 */
	private AddOnChangeEvent seizeAddOn(AddOn addOn) {
		Preconditions.checkState(addOn.getState().isBought() && !addOn.getState().isInstalling(),
                "Add-on is NOT bought yet or is installing: %s", addOn);

		AddOn.State oldState = addOn.getState();

		if (oldState == AddOn.State.ENABLED) {
			addOn.setState(AddOn.State.READY);
			enabledAddOns.remove(addOn);

			Logger.debug(TAG, "Add-on " + addOn.getId() + " disabled; seized");
		}

		// delete add-on
		addOn.setState(AddOn.State.NOT_BOUGHT);
		boughtAddOns.remove(addOn);
		// Starts the file deletion. Until it finishes, canInstall refuses to buy this add-on
		// again.
		deleteAddOn(addOn);

		AddOnCategory category = addOn.getCategoryMap()
				.remove("myitems");
		Preconditions.checkState(category != null,
                "Add-on was NOT in My items category: %s", addOn);

		Logger.debug(TAG, "Add-on " + addOn.getId() + " seized");

		return new AddOnChangeEvent(addOn, oldState);
	}

	public List<AddOnChangeEvent> enableAddOn(AddOn addOn) {
		return enableAddOn(addOn, true);
	}

	/**
	 * The add-on must be READY. When disableConflicts is true, enabled add-ons that share a
	 * conflict class are disabled first. It is then appended to the tail of enabledAddOns, the
	 * list is trimmed to the store limit, saved, and one combined event is fired.
	 */
	public List<AddOnChangeEvent> enableAddOn(AddOn addOn, boolean disableConflicts) {
		Preconditions.checkState(addOn.getState() == AddOn.State.READY,
                "Add-on is NOT ready: %s %s ", addOn, addOn.getState());

		// disable conflicting add-ons
		List<AddOnChangeEvent> events;
		if (disableConflicts) {
			events = disableConflictAddOns(addOn);
		} else {
			events = new LinkedList<AddOnChangeEvent>();
		}

		addOn.setState(AddOn.State.ENABLED);
		enabledAddOns.add(addOn);

		// disable too many add-ons if needed
		List<AddOnChangeEvent> disableEvents = disableTooManyAddOns();
		events.addAll(disableEvents);

		saveEnabledAddOns();

		Logger.debug(TAG, "Add-on " + addOn.getId() + " enabled");

		// The fired list ends with the event for the add-on just enabled, but the returned list
		// holds only the side effects on other add-ons.
		List<AddOnChangeEvent> eventsAll = new ArrayList<AddOnChangeEvent>(events.size() + 1);
		eventsAll.addAll(events);
		eventsAll.add(new AddOnChangeEvent(addOn, AddOn.State.READY));
		eventBus.fireEvent(-302, eventsAll);

		return events;
	}

	/**
	 * Disables every enabled add-on that shares at least one conflict class with testAddOn. Each
	 * must be ENABLED, or checkState throws. The enabled list is not saved here.
	 */
	protected List<AddOnChangeEvent> disableConflictAddOns(AddOn testAddOn) {

		List<AddOnChangeEvent> events = new LinkedList<AddOnChangeEvent>();

		Iterator<AddOn> it = enabledAddOns.iterator();
		while (it.hasNext()) {
			AddOn addOn = it.next();
			Preconditions.checkState(addOn.getState() == AddOn.State.ENABLED,
                    "Add-on not enabled: %s", addOn);

			for (String conflictClass : addOn.getConflictClasses()) {
				if (!testAddOn.getConflictClasses().contains(conflictClass)) {
					continue;
				}

				addOn.setState(AddOn.State.READY);
				// Removal goes through the iterator, so the surrounding while loop can continue
				// without a ConcurrentModificationException.
				it.remove();

				Logger.debug(TAG, "Add-on " + addOn.getId() + " disabled due to conflict with "
                        + testAddOn.getId());

				events.add(new AddOnChangeEvent(addOn, AddOn.State.ENABLED));
				// Stops checking further classes once the add-on is disabled, so it is removed and
				// reported only once.
				break;
			}
		}

		return events;
	}

	/**
	 * Public form of disableAddOnInternal that also fires the change event. The add-on must
	 * currently be ENABLED.
	 */
	public void disableAddOn(AddOn addOn) {
		disableAddOnInternal(addOn);

		AddOnChangeEvent event = new AddOnChangeEvent(addOn, AddOn.State.ENABLED);
		eventBus.fireEvent(-302, Collections.singletonList(event));
	}

	/**
	 * Moves the add-on from ENABLED to READY, removes it from the list, and saves at once. Callers
	 * that fire their own events, such as sellAddOn, use this to avoid a second notification.
	 */
	private void disableAddOnInternal(AddOn addOn) {
		Preconditions.checkState(addOn.getState() == AddOn.State.ENABLED,
                "Add-on is NOT enabled yet: %s", addOn);

		addOn.setState(AddOn.State.READY);
		enabledAddOns.remove(addOn);

		saveEnabledAddOns();

		Logger.debug(TAG, "Add-on " + addOn.getId() + " disabled");
	}

	/**
	 * Removes enabled add-ons from the head until the list fits the store's limit and returns one
	 * event per disabled add-on. The list is not saved here, so callers must save it.
	 */
	protected List<AddOnChangeEvent> disableTooManyAddOns() {

		int max = storeInventory.getAddOnNumberLimit();

		// disable from the head (oldest enabled first)
		int count = this.enabledAddOns.size() - max;
		// A limit of zero or less disables everything. For example, with 3 enabled and max 0,
		// count becomes 3 instead of 3 - 0 on the positive path, which gives the same number.
		if (max <= 0) {
			// no positive limit: disable all
			count = this.enabledAddOns.size();
		}
		if (count <= 0) {
			return Collections.emptyList();
		}
		Logger.debug(TAG, "Disabling " + count + " too many add-ons (max=" + max + ")");
		List<AddOnChangeEvent> events = new ArrayList<AddOnChangeEvent>(count);
		for (int i = 0; i < count; i++) {
			// Every add-on in the enabled list must be ENABLED, and checkState stops the trim if
			// one is not.
			AddOn addOn = this.enabledAddOns.removeFirst();
			Preconditions.checkState(addOn.getState() == AddOn.State.ENABLED,
                    "Add-on is NOT enabled: %s", addOn);
			addOn.setState(AddOn.State.READY);

			Logger.debug(TAG, "Add-on " + addOn.getId() + " disabled due to max number limit: " + max);

			events.add(new AddOnChangeEvent(addOn, AddOn.State.ENABLED));
		}

		return events;
	}

	/**
	 * Only TO_UPDATE add-ons may be updated, and they go through the same install queue as a first
	 * install.
	 */
	public void updateAddOn(AddOn addOn) {
		Preconditions.checkState(addOn.getState() == AddOn.State.TO_UPDATE,
                "Add-on is NOT ready to update: %s", addOn);

		installAddOn(addOn);
	}

	/**
	 * Checked under the deleteInProgress lock. If the add-on's files are still being deleted, the
	 * method shows a toast, resets the add-on to NOT_BOUGHT, posts the change, and returns false.
	 */
	private boolean canInstall(AddOn addOn) {
		synchronized (deleteInProgress) {
			if (deleteInProgress.contains(addOn.getId())) {
				Toast.makeText(TalkingFriendsApplication.getMainActivity(), R.string.recycle_in_progress,
						Toast.LENGTH_SHORT).show();

				AddOn.State oldState = addOn.getState();
				addOn.setState(AddOn.State.NOT_BOUGHT);

				AddOnChangeEvent event = new AddOnChangeEvent(addOn, oldState);
				getEventBus().postEvent(-302, Collections.singletonList(event));
				return false;
			}
		}

		return true;
	}

	/**
	 * Marks the add-on PENDING_INSTALL, fires the change, and enqueues it on the downloader. The
	 * anonymous listener then moves the state through DOWNLOADING or EXTRACTING to READY,
	 * INSTALL_ERROR, or back to the on-disk state when canceled, and fires an event at each step.
	 */
	public void installAddOn(final AddOn addOn) {

		Preconditions.checkState(addOn.getState().isReadyToInstall(),
                "Add-on is NOT ready to install: %s", addOn);

		AddOnDownloaderInterface listener = new AddOnDownloaderInterface() {

			// Time of the last event fired by this listener instance, shared by onStarted and
			// onProgressChange to throttle progress events.
			private long lastEventFiredMs;

			@Override
			public void onStarted() {

				Logger.debug(TAG, "Add-on " + addOn.getId() + " started installing");

				AddOn.State oldState = addOn.getState();
				addOn.setState(AddOn.State.DOWNLOADING);
				addOn.setInstallProgress(0);

				AddOnChangeEvent event = new AddOnChangeEvent(addOn, oldState);
				eventBus.fireEvent(-302,
                        Collections.singletonList(event));
				lastEventFiredMs = System.currentTimeMillis();
			}

            @Override
            public void onProgressChange(int progress, boolean extracting) {

                AddOn.State oldState = addOn.getState();
                // State and progress are updated on every callback, but an event fires only when
                // more than the minimum gap has passed. With the default 1000 ms and a start at
                // t=0, progress at 600 ms is silent and progress at 1100 ms fires.
                addOn.setState(extracting ? AddOn.State.EXTRACTING : AddOn.State.DOWNLOADING);
                addOn.setInstallProgress(progress);

                long now = System.currentTimeMillis();
                if (now - lastEventFiredMs > getMinMillisBeforeNextInstallProgressUpdate()) {
                    AddOnChangeEvent event = new AddOnChangeEvent(addOn, oldState);
                    eventBus.fireEvent(-302, Collections.singletonList(event));
                    lastEventFiredMs = now;
                }
            }

			@Override
			public void onFinished() {

				Logger.debug(TAG, "Add-on " + addOn.getId() + " finished installing");

				AddOn.State oldState = addOn.getState();
				// Finished installs become READY, not ENABLED, so the add-on must still be enabled
				// explicitly.
				addOn.setState(AddOn.State.READY);
				addOn.setInstallProgress(100);

				AddOnChangeEvent event = new AddOnChangeEvent(addOn, oldState);
				eventBus.fireEvent(-302, Collections.singletonList(event));
			}

			@Override
			public void onError(Exception e) {

				Logger.error(TAG, "Error installing add-on " + addOn.getId(), e);

				AddOn.State oldState = addOn.getState();
				addOn.setState(AddOn.State.INSTALL_ERROR);
				addOn.setInstallError(e);

				AddOnChangeEvent event = new AddOnChangeEvent(addOn, oldState);
				eventBus.fireEvent(-302, Collections.singletonList(event));
			}

			@Override
			public void onCanceled() {

				Logger.info(TAG, "Canceled installing add-on " + addOn.getId());

				AddOn.State oldState = addOn.getState();

				// After a cancel, the files on disk decide the state, as they do after a purchase.
				AddOnDownloader.State state = addOnDownloader.isAddOnInstalled(addOn);
				switch (state) {
				case INSTALLED: {
					addOn.setState(AddOn.State.READY);
					break;
				}
				case INSTALLED_BUT_UPDATABLE: {
					addOn.setState(AddOn.State.TO_UPDATE);
					break;
				}
				case NOT_INSTALLED: {
					addOn.setState(AddOn.State.BOUGHT_NOT_INSTALLED);
					break;
				}
				default: {
					throw new IllegalStateException("Unkown install state " + state +
                            " of add-on " + addOn);
				}
				}

				AddOnChangeEvent event = new AddOnChangeEvent(addOn, oldState);
				eventBus.fireEvent(-302, Collections.singletonList(event));
			}
		};

		// enqueue for installation
		Logger.debug(TAG, "Add-on " + addOn.getId() + " pending installing");

		AddOn.State oldState = addOn.getState();
		addOn.setState(AddOn.State.PENDING_INSTALL);

		AddOnChangeEvent event = new AddOnChangeEvent(addOn, oldState);
		eventBus.fireEvent(-302, Collections.singletonList(event));

		AddOnDownloaderQueueItem queueItem = new AddOnDownloaderQueueItem(addOnDownloader, addOn,
                listener);
		// Installation runs asynchronously, and the state changes arrive only through the listener
		// above.
		addOnDownloader.enqueue(queueItem);
	}

	/**
	 * Runs at most one delete per add-on id at a time, and a duplicate request returns at once.
	 * The id is cleared in finally, so a failed delete does not block later installs.
	 */
	public void deleteAddOn(final AddOn addOn) {
		synchronized (deleteInProgress) {
			if (!deleteInProgress.add(addOn.getId())) {
				return;
			}
		}

		new Thread() {
			@Override
			public void run() {
				try {
					addOnDownloader.delete(addOn);
				} finally {
					// Takes the same lock as canInstall and the duplicate check, so the id is
					// never read while this thread removes it.
					synchronized (deleteInProgress) {
						deleteInProgress.remove(addOn.getId());
					}
				}
			}
		}.start();
	}

	/**
	 * True only after init has accepted a non-empty catalog.
	 */
	public boolean isReady() {
		return this.addOnCategories != null && this.addOns != null;
	}

	/**
	 * Returns null before the catalog is loaded. Otherwise it returns a read-only view that
	 * reflects later merges.
	 */
	public Map<String, AddOnCategory> getAddOnCategories() {
		if (this.addOnCategories == null) {
			return null;
		}

		return Collections.unmodifiableMap(this.addOnCategories);
	}

	public Map<String, AddOn> getAllAddOns() {
		if (this.addOns == null) {
			return null;
		}

		return Collections.unmodifiableMap(this.addOns);
	}

	/**
	 * Read-only view of the live set, so later buys, sells and seizures show through it.
	 */
	public Set<AddOn> getBoughtAddOns() {
		return Collections.unmodifiableSet(boughtAddOns);
	}

	/**
	 * Returns null rather than an empty list when nothing is enabled, so callers must check for
	 * null.
	 */
	public List<AddOn> getEnabledAddOns() {
		if (this.enabledAddOns.isEmpty()) {
			return null;
		}

		return Collections.unmodifiableList(this.enabledAddOns);
	}

	public long getMinMillisBeforeNextInstallProgressUpdate() {
		return minMillisBeforeNextInstallProgressUpdate;
	}

	/**
	 * Throws IllegalArgumentException for negative values. Listeners already running read the new
	 * value on their next progress callback.
	 */
	public void setMinMillisBeforeNextInstallProgressUpdate(
			long minMillisBeforeNextInstallProgressUpdate) {
		Preconditions.checkArgument(minMillisBeforeNextInstallProgressUpdate >= 0,
                "minMillisBeforeNextInstallProgressUpdate must be >= 0");
		this.minMillisBeforeNextInstallProgressUpdate = minMillisBeforeNextInstallProgressUpdate;
	}

	public EventBus getEventBus() {
		return eventBus;
	}

	public void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	public PurchaseManager getPurchaseManager() {
		return purchaseManager;
	}

	public void setPurchaseManager(PurchaseManager purchaseManager) {
		this.purchaseManager = purchaseManager;
	}

	public VcaManager getVcaManager() {
		return vcaManager;
	}

	public void setVcaManager(VcaManager vcaManager) {
		this.vcaManager = vcaManager;
	}

	public AddOnDownloader getAddOnDownloader() {
		return addOnDownloader;
	}

	public void setAddOnDownloader(AddOnDownloader addOnDownloader) {
		this.addOnDownloader = addOnDownloader;
	}

	public void setStoreInventory(StoreInventory storeInventory) {
		this.storeInventory = storeInventory;
	}

	public StoreInventory getStoreInventory() {
		return storeInventory;
	}
}
