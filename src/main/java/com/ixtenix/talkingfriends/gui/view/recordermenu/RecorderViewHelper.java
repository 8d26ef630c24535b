package com.ixtenix.talkingfriends.gui.view.recordermenu;

import com.ixtenix.funnetworks.ui.ViewHelper;

/**
 * Base for recorder menu entries; each subclass sets the icon the progress view shows for its
 * action.
 */
public abstract class RecorderViewHelper extends ViewHelper {

	/**
	 * Resource identifier for recorder menu progress view icon. <br/>
	 * This value can be used in every sub class to 
	 * show appropriate progress view icon for each recording menu action.
	 */
	protected int progressIconRID;
	
	public int getProgressIconRID() {
		return progressIconRID;
	}

}
