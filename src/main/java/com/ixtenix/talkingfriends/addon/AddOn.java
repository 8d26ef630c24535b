/*
 * Holds one store add-on: catalogue data such as prices, folders, image URLs and click behaviour,
 * plus its purchase and install progress. Most catalogue fields are set once in the constructor.
 * Price, description, folders, URLs, z and the in-app price can be replaced later through setters.
 * The State enum classifies the lifecycle, and the transient fields carry runtime state that is
 * kept apart from the catalogue data.
 */
package com.ixtenix.talkingfriends.addon;

import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.util.Map;
import java.util.Set;

public class AddOn implements NonObfuscatable {

	/**
	 * Lifecycle of an add-on, listed from not owned through purchase and installation to enabled;
	 * the helper methods group these values so callers can test a phase rather than single states.
	 */
	public enum State {

		NOT_BOUGHT, PENDING_PURCHASE, PURCHASE_ERROR, BOUGHT_NOT_INSTALLED, INSTALL_ERROR, TO_UPDATE, PENDING_INSTALL, DOWNLOADING, EXTRACTING, READY, ENABLED;

		/**
		 * Every state after the three purchase states counts as bought, including INSTALL_ERROR
		 * and TO_UPDATE, so a failed install never makes an add-on look unpaid.
		 */
		public boolean isBought() {
			return this != NOT_BOUGHT && this != PENDING_PURCHASE && this != PURCHASE_ERROR;
		}

		/**
		 * True for states where an install can start: owned but not yet installed, a failed
		 * install, or an update; TO_UPDATE is therefore both bought and installable but not ready.
		 */
		public boolean isReadyToInstall() {
			return this == BOUGHT_NOT_INSTALLED || this == INSTALL_ERROR || this == TO_UPDATE;
		}

		/**
		 * Covers PENDING_INSTALL, DOWNLOADING and EXTRACTING; READY is not included.
		 */
		public boolean isInstalling() {
			return this == PENDING_INSTALL || this == DOWNLOADING || this == EXTRACTING;
		}

		/**
		 * ENABLED counts as ready too, so this stays true after an installed add-on moves on to
		 * ENABLED.
		 */
		public boolean isReady() {
			return this == READY || this == ENABLED;
		}
	}

	private final String id;
	private final Set<String> conflictClasses;
	/**
	 * Transient, so serializers that honour the keyword leave out the category objects; the map is
	 * keyed by category id as built by the unmarshaller.
	 */
	private final transient Map<String, AddOnCategory> categoryMap;
	private final int returnDiscount;
	private final int buyAgainDiscount;
	private final int position;
	private final String onClickUrl;
	private final String onClickDialogTitle;
	private final String onClickDialogText;
	private final String onClickDialogIcon;
	private final String backgrounds;
	private final String compatibleCharacters;
	private String description;
	private int price;
	private String previewFolder;
	private String iconFolder;
	private String animationFolder;
	private String previewOffUrl;
	private String previewOnUrl;
	private String thumbnailUrl;
	private String iconUrl;
	private String animationUrls;
	private final String vopt;
	private int z;
	private final String iapId;
	private String iapPrice;

	/**
	 * Runtime install fields are transient and start at zero, NOT_BOUGHT and null on each new
	 * object; nothing in this class keeps them consistent with one another.
	 */
	private transient int installProgress;
	private transient State state = State.NOT_BOUGHT;
	private transient Exception installError;
	/**
	 * Not transient, unlike the install fields above, so it travels with the catalogue data when
	 * the object is serialized.
	 */
	private int oldHeight;

	/**
	 * Stores every argument as given; the map and set are kept by reference, so later changes to
	 * them by the caller show through the getters.
	 */
	public AddOn(String id, String animationFolder, String animationUrls, int buyAgainDiscount, Map<String, AddOnCategory> categoryMap,
			Set<String> conflictClasses, String description, String iconFolder, String iconUrl, String onClickUrl, String onClickDialogTitle,
			String onClickDialogText, String onClickDialogIcon, int position, String previewFolder, String previewOffUrl,
			String previewOnUrl, String thumbnailUrl, int price, int returnDiscount, int z, String backgrounds, String compatibleCharacters,
			String vopt, String iapId, String iapPrice) {
		super();
		this.id = id;
		this.animationFolder = animationFolder;
		this.animationUrls = animationUrls;
		this.buyAgainDiscount = buyAgainDiscount;
		this.categoryMap = categoryMap;
		this.conflictClasses = conflictClasses;
		this.description = description;
		this.iconFolder = iconFolder;
		this.iconUrl = iconUrl;
		this.onClickUrl = onClickUrl;
		this.onClickDialogTitle = onClickDialogTitle;
		this.onClickDialogText = onClickDialogText;
		this.onClickDialogIcon = onClickDialogIcon;
		this.position = position;
		this.previewFolder = previewFolder;
		this.previewOffUrl = previewOffUrl;
		this.previewOnUrl = previewOnUrl;
		this.thumbnailUrl = thumbnailUrl;
		this.price = price;
		this.returnDiscount = returnDiscount;
		this.z = z;
		this.backgrounds = backgrounds;
		this.compatibleCharacters = compatibleCharacters;
		this.vopt = vopt;
		this.iapId = iapId;
		this.iapPrice = iapPrice;
	}

	/**
	 * Refund value as a percentage of the current price, rounded to the nearest whole unit: price
	 * 25 with returnDiscount 50 gives 25 * 0.01 * 50 = 12.5, which rounds to 13.
	 */
	public int calculateReturnPrice() {
		return Math.round(price * 0.01f * returnDiscount);
	}

	public String getId() {
		return id;
	}

	public Set<String> getConflictClasses() {
		return conflictClasses;
	}

	public String getDescription() {
		return description;
	}

	public int getPrice() {
		return price;
	}

	public int getReturnDiscount() {
		return returnDiscount;
	}

	public int getBuyAgainDiscount() {
		return buyAgainDiscount;
	}

	public int getPosition() {
		return position;
	}

	public int getZ() {
		return z;
	}

	public String getPreviewFolder() {
		return previewFolder;
	}

	public String getIconFolder() {
		return iconFolder;
	}

	public String getAnimationFolder() {
		return animationFolder;
	}

	public String getPreviewOffUrl() {
		return previewOffUrl;
	}

	public String getPreviewOnUrl() {
		return previewOnUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getAnimationUrls() {
		return animationUrls;
	}

	public String getVopt() {
		return vopt;
	}

	public String getBackgrounds() {
		return backgrounds;
	}

	public String getCompatibleCharacters() {
		return compatibleCharacters;
	}

	public String getOnClickUrl() {
		return onClickUrl;
	}

	public String getOnClickDialogIcon() {
		return onClickDialogIcon;
	}

	public String getOnClickDialogText() {
		return onClickDialogText;
	}

	public String getOnClickDialogTitle() {
		return onClickDialogTitle;
	}

	public String getIapId() {
		return iapId;
	}

	public String getIapPrice() {
		return iapPrice;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public void setPreviewFolder(String previewFolder) {
		this.previewFolder = previewFolder;
	}

	public void setIconFolder(String iconFolder) {
		this.iconFolder = iconFolder;
	}

	public void setAnimationFolder(String animationFolder) {
		this.animationFolder = animationFolder;
	}

	public void setPreviewOffUrl(String previewOffUrl) {
		this.previewOffUrl = previewOffUrl;
	}

	public void setPreviewOnUrl(String previewOnUrl) {
		this.previewOnUrl = previewOnUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setAnimationUrls(String animationUrls) {
		this.animationUrls = animationUrls;
	}

	public void setIapPrice(String iapPrice) {
		this.iapPrice = iapPrice;
	}

	public void setZ(int z) {
		this.z = z;
	}

	public Map<String, AddOnCategory> getCategoryMap() {
		return categoryMap;
	}

	public int getInstallProgress() {
		return installProgress;
	}

	public void setInstallProgress(int installProgress) {
		this.installProgress = installProgress;
	}

	public State getState() {
		return state;
	}

	/**
	 * Only stores the new value; building an AddOnChangeEvent with the previous state is left to
	 * the caller.
	 */
	public void setState(State state) {
		this.state = state;
	}

	public Exception getInstallError() {
		return installError;
	}

	public void setInstallError(Exception installError) {
		this.installError = installError;
	}

	public void setOldHeight(int oldHeight) {
		this.oldHeight = oldHeight;
	}

	public int getOldHeight() {
		return oldHeight;
	}

	/**
	 * Lists the catalogue fields only; categoryMap, oldHeight and the install state, progress and
	 * error are not printed.
	 */
	@Override
	public String toString() {
		return "AddOn [id=" + id + ", conflictClasses=" + conflictClasses + ", description=" + description + ", price=" + price
				+ ", returnDiscount=" + returnDiscount + ", buyAgainDiscount=" + buyAgainDiscount + ", position=" + position + ", z=" + z
				+ ", previewFolder=" + previewFolder + ", iconFolder=" + iconFolder + ", animationFolder=" + animationFolder
				+ ", previewOffUrl=" + previewOffUrl + ", previewOnUrl=" + previewOnUrl + ", thumbnailUrl=" + thumbnailUrl + ", iconUrl="
				+ iconUrl + ", animationUrls=" + animationUrls + ", vopt=" + vopt + ", backgrounds=" + backgrounds
				+ ", compatibleCharacters=" + compatibleCharacters + ", onClickUrl=" + onClickUrl + ", onClickDialogTitle="
				+ onClickDialogTitle + ", onClickDialogText=" + onClickDialogText + ", onClickDialogIcon=" + onClickDialogIcon + ", iapId="
				+ iapId + ", iapPrice=" + iapPrice + "]";
	}

}
