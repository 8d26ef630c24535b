/*
 * Handles the recorder menu action that saves the video to the SD card. The constructor resolves
 * the large gallery icon and applies the semi-bold font to the converting text. Showing the panel
 * starts the save through the shared PublishToSDCard instance and opens dialog -26. It then makes
 * a tap anywhere on the panel act as back. Hiding removes that tap handler and hides the panel.
 */
package com.ixtenix.talkingfriends.gui.view.recordermenu;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.util.Util;
import com.ixtenix.video.publish.PublishToSDCard;

public class RecorderMenuSDCardView extends RecorderViewHelper {

	private Activity main;
	private RecorderMenuView recorderMenuView;

	public RecorderMenuSDCardView(RecorderMenuView recorderMenuView) {
		this.recorderMenuView = recorderMenuView;
		this.main = recorderMenuView.getMain();
		
		this.mainView = main.findViewById(R.id.recorderMenuSDCardInclude);

		// The icon is found by a drawable name held in a string resource, so the name can change
		// without a code change.
		int drawableRID = main.getResources().getIdentifier(main.getString(R.string.recorder_menu_button_icon_gallery_large_id), "drawable", main.getPackageName());
		this.progressIconRID = drawableRID;

		Typeface typeFace = Util.getFont(main.getString(R.string.info_web_screen_semi_bold_typeface), main.getAssets());
		if (typeFace != null) {
		    ((TextView)this.mainView.findViewById(R.id.recorderSDCardConvertingTextView)).setTypeface(typeFace);
		}
	}

	@Override
	protected boolean showViewInternal() {
		// The panel is made visible before the save is started, so it is on screen while the work
		// runs.
		mainView.setVisibility(View.VISIBLE);
		
		//save video to SD card
		PublishToSDCard.getInstance().saveVideoToSDCard(main);
		
		//show dialog
		TalkingFriendsApplication.getMainActivity().checkAndOpenDialog(-26);
		
		//go back on click
		mainView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				recorderMenuView.onBackPressed();
			} 
		});
		
		return true;
	}

	/**
	 * The click listener is cleared before the view is hidden, so a hidden panel cannot fire
	 * recorderMenuView.onBackPressed.
	 */
	@Override
	protected boolean hideViewInternal() {
		//remove click listener
		mainView.setOnClickListener(null);
		
		mainView.setVisibility(View.GONE);
		return true;
	}

}
