/*
 * Immutable category record built from the grid's data. StoreInventory.getCategoryIconUrl joins
 * its folder, id and icon file into a download URL. Description, hidden, position and
 * showIndexList have no getters here and are read only by toString.
 */
package com.ixtenix.talkingfriends.addon;

/**
 * A store category as the grid lists it; add-ons refer to categories by id.
 */
public class AddOnCategory {

	/**
	 * Also the name part of the category's icon file, placed before the height and ".a." in the
	 * URL.
	 */
	private final String id;
	private final String folder;
	private final String description;
	private final boolean hidden;
	private final String iconUrl;
	private final int position;
	private final boolean showIndexList;

	public AddOnCategory(String id, String folder, String description, boolean hidden, String iconUrl, int position,
			boolean showIndexList) {
		super();
		this.id = id;
		this.folder = folder;
		this.description = description;
		this.hidden = hidden;
		this.iconUrl = iconUrl;
		this.position = position;
		this.showIndexList = showIndexList;
	}

	public String getId() {
		return id;
	}

	public String getFolder() {
		return folder;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	@Override
	public String toString() {
		return "AddOnCategory [id=" + id + ", folder=" + folder + ", description=" + description + ", hidden=" + hidden
				+ ", iconUrl=" + iconUrl + ", position=" + position + ", showIndexList=" + showIndexList + "]";
	}
}
