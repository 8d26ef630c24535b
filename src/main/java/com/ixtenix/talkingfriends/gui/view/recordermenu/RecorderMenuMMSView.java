package com.ixtenix.talkingfriends.gui.view.recordermenu;

import com.ixtenix.talkingfriends.R;
import com.ixtenix.video.publish.PublishViaMMS;

/**
 * Menu entry that hands the recorded video to the system MMS app instead of showing its own view.
 */
public class RecorderMenuMMSView extends RecorderViewHelper {

	private RecorderMenuView recorderMenuView;

	public RecorderMenuMMSView(RecorderMenuView recorderMenuView) {
		this.recorderMenuView = recorderMenuView;
		
		// Get progress icon resource identifier
        this.progressIconRID = recorderMenuView.getMain().getResources().getIdentifier(recorderMenuView.getMain().getString(R.string.recorder_menu_button_icon_mms_large_id), "drawable", recorderMenuView.getMain().getPackageName());
	}

	@Override
	protected boolean showViewInternal() {
		//NOTE: view is not brought up, the system MMS activity is started
		this.recorderMenuView.getViewHandler().setFlagExternalAppLaunched();

		PublishViaMMS.showMMSClientWithVideoAttachment(recorderMenuView.getMain());
		return true;
	}

	@Override
	protected boolean hideViewInternal() {
		//Show main menu
		recorderMenuView.showMainMenuView();
		return true;
	}
	
}
