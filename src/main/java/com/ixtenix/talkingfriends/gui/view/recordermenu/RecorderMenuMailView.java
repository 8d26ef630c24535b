package com.ixtenix.talkingfriends.gui.view.recordermenu;

import com.ixtenix.talkingfriends.R;
import com.ixtenix.video.publish.PublishViaEmail;

/**
 * Menu entry that hands the recorded video to the system email app instead of showing its own
 * view.
 */
public class RecorderMenuMailView extends RecorderViewHelper {

	private RecorderMenuView recorderMenuView;

	public RecorderMenuMailView(RecorderMenuView recorderMenuView) {
		this.recorderMenuView = recorderMenuView;
		
		// Unlike the MMS and gallery entries, the icon here is a fixed drawable, not looked up by
		// name.
		this.progressIconRID = R.drawable.recorder_menu_button_icon_mail;
	}

	@Override
	protected boolean showViewInternal() {
		
		//NOTE: view is not brought up, the system email activity is started
		PublishViaEmail.showMailClientWithVideoAttachment(recorderMenuView.getMain());
		return true;
	}

	@Override
	protected boolean hideViewInternal() {
		
		//Show main menu
		recorderMenuView.showMainMenuView();
		return true;
	}
	
}
