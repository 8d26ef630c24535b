package com.ixtenix.talkingfriends.gui.view.recordermenu;

import android.widget.Toast;

import com.ixtenix.talkingfriends.R;

/**
 * Menu entry shown once the recorded sound is the ringtone: it tells the player so and brings the
 * main menu back, having no view of its own.
 */
public class RecorderMenuRingtoneView extends RecorderViewHelper {

	private RecorderMenuView recorderMenuView;

	public RecorderMenuRingtoneView(RecorderMenuView recorderMenuView) {
		this.recorderMenuView = recorderMenuView;

		this.progressIconRID = R.drawable.recorder_menu_button_icon_ringtone;
	}

	@Override
	protected boolean showViewInternal() {
		Toast.makeText(recorderMenuView.getMain(), R.string.recorder_menu_ringtone_set, Toast.LENGTH_LONG).show();
		// The main menu takes over at once, so this entry never stays on screen.
		recorderMenuView.showMainMenuView();
		return true;
	}

	@Override
	protected boolean hideViewInternal() {
		//Show main menu
		recorderMenuView.showMainMenuView();
		return true;
	}

}
