/*
 * Shows a status line made of an icon, a text, an indeterminate progress bar and an invite area
 * with a button label. The children are looked up once inflation finishes, and the progress bar
 * starts hidden. Callers switch the whole view and its parts between VISIBLE and GONE, so hidden
 * parts take no layout space. After destroyView the icon, text and progress bar fields are null,
 * so their setters throw and their getters return null. The invite layout and its button stay
 * usable.
 */
package com.ixtenix.talkingfriends.gui.view.sharinglist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.talkingfriends.R;

public class SharingListStatusView extends RelativeLayout {

	private ImageView statusIcon;
	private TextView statusText;
	private TextView sharingListStatusInviteButton;
	private ProgressBar statusProgressBar;
	private LinearLayout sharingListStatusInviteLayout;

	public SharingListStatusView(Context context) {
		super(context);
	}
	
	public SharingListStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SharingListStatusView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		init();
	}
	
	private void init() {
		statusIcon = (ImageView) findViewById(R.id.sharingListStatusIcon);
		statusText = (TextView) findViewById(R.id.sharingListStatusText);
		statusProgressBar = (ProgressBar) findViewById(R.id.sharingListStatusIndeterminateProgressBar);
		sharingListStatusInviteLayout = (LinearLayout) findViewById(R.id.sharingListStatusInvite);
		sharingListStatusInviteButton = (TextView) findViewById(R.id.sharingListStatusInviteButton);
		// Hidden at the start, so the status appears without a spinner until a caller asks for
		// one.
		showIndeterminateProgressBar(false);
	}

	public void destroyView(){
		hideView();
		// The drawable is cleared before the field is dropped, so the ImageView no longer holds
		// the image.
		statusIcon.setImageDrawable(null);
		statusIcon = null;
		statusText = null;
		statusProgressBar = null;
	}
	
	public void showView(){
		setVisibility(VISIBLE);
	}
	
	public void hideView(){
		setVisibility(GONE);
	}
	
	public void showIndeterminateProgressBar(boolean show){
		if (show){
			statusProgressBar.setVisibility(VISIBLE);
		} else {
			statusProgressBar.setVisibility(GONE);
		}
	}

	/**
	 * Works the same way as the progress bar switch, applied to the whole invite area including
	 * its button.
	 */
	public void showSharingListStatusInviteLayout(boolean show){
		if (show){
			sharingListStatusInviteLayout.setVisibility(VISIBLE);
		} else {
			sharingListStatusInviteLayout.setVisibility(GONE);
		}
	}

	public void setStatusText(String text){
		statusText.setText(text);
	}
	
	public void setStatusText(int stringId){
		statusText.setText(stringId);
	}
	
	public ImageView getStatusIcon(){
		return statusIcon;
	}
	
	public void setStatusIcon(int iconID){
		statusIcon.setImageResource(iconID);
	}
	
	public void setStatusIcon(Bitmap icon){
		statusIcon.setImageBitmap(icon);
	}
	
	public void setStatusIcon(Drawable icon){
		statusIcon.setImageDrawable(icon);
	}
	
	public TextView getStatusText(){
		return statusText;
	}
	
	public void setSharingListStatusInviteButtonText(String text){
		sharingListStatusInviteButton.setText(text);
	}
	
	public LinearLayout getSharingListStatusInviteLayout(){
		return sharingListStatusInviteLayout;
	}
	

}
