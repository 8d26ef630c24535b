package com.ixtenix.talkingfriends.gui.view.sharinglist;

import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.ixtenix.talkingfriends.ui.state.UiAction;

/**
 * Data for one entry in the sharing grid: title, icon, the UiAction fired on tap, and an optional
 * group ID and ResolveInfo.
 */
public class SharingAppItem {

	private String groupID;
	private String appTitle;
	private String appDescription;
	private int    appIconRID;
	private Drawable appIcon;
	private UiAction appUiAction;
	private ResolveInfo resolveInfo;

	
	public SharingAppItem() {
	}
	
	/**
	 * Icon given as a resource ID. appIcon stays null, so SharingIconsItemView falls back to this
	 * ID.
	 */
	public SharingAppItem(String title, int icon, UiAction actionToFire) {
		setAppTitle(title);
		setAppIconRID(icon);
		setAppUiAction(actionToFire);
	}
	
	/**
	 * Drawable icon. When shown, it takes precedence over any resource ID.
	 */
	public SharingAppItem(String title, Drawable icon, UiAction actionToFire) {
		setAppTitle(title);
		setAppIcon(icon);
		setAppUiAction(actionToFire);
	}

	/**
	 * @return the appTitle
	 */
	public String getAppTitle() {
		return appTitle;
	}

	/**
	 * @param appTitle the appTitle to set
	 */
	public void setAppTitle(String appTitle) {
		this.appTitle = appTitle;
	}

	/**
	 * @return the appDescription
	 */
	public String getAppDescription() {
		return appDescription;
	}

	/**
	 * @param appDescription the appDescription to set
	 */
	public void setAppDescription(String appDescription) {
		this.appDescription = appDescription;
	}

	/**
	 * @return the appIcon
	 */
	public Drawable getAppIcon() {
		return appIcon;
	}

	/**
	 * @param appIcon the appIcon to set
	 */
	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}

	/**
	 * @return the appUiAction
	 */
	public UiAction getAppUiAction() {
		return appUiAction;
	}

	/**
	 * @param appUiAction the appUiAction to set
	 */
	public void setAppUiAction(UiAction appUiAction) {
		this.appUiAction = appUiAction;
	}

	/**
	 * @return the resolveInfo
	 */
	public ResolveInfo getResolveInfo() {
		return resolveInfo;
	}

	/**
	 * @param resolveInfo the resolveInfo to set
	 */
	public void setResolveInfo(ResolveInfo resolveInfo) {
		this.resolveInfo = resolveInfo;
	}

	/**
	 * @return the appIconRID
	 */
	public int getAppIconRID() {
		return appIconRID;
	}

	/**
	 * @param appIconId the appIconRID to set
	 */
	public void setAppIconRID(int appIconId) {
		this.appIconRID = appIconId;
	}

	/**
	 * @param groupID the groupID to set
	 */
	public SharingAppItem setGroupID(String groupID) {
		// Returns this so the call can be chained onto a constructor.
		this.groupID = groupID;
		return this;
	}

	/**
	 * @return the groupID
	 */
	public String getGroupID() {
		return groupID;
	}

}
