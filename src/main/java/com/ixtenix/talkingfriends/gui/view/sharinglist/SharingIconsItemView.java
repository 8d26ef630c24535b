/*
 * Shows one grid cell, an icon and a title taken from a SharingAppItem. The child views are looked
 * up once inflation finishes, so updateView and the setters only work on a view inflated from a
 * layout that holds those ids.
 */
package com.ixtenix.talkingfriends.gui.view.sharinglist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtenix.talkingfriends.R;

public class SharingIconsItemView extends LinearLayout {
	
	private ImageView itemIcon;
	private TextView itemTextView;
	private SharingAppItem appItem;

	public SharingIconsItemView(Context context) {
		super(context);
	}
	
	public SharingIconsItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
		
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		init();
	}
	
	private void init() {
		itemTextView = (TextView) findViewById(R.id.sharingIconsItemTextView);
		itemIcon = (ImageView) findViewById(R.id.sharingIconsItemIcon);
	}
	
	/**
	 * Returns false without touching the children when the same instance, compared by reference,
	 * is bound again, so a recycled cell that already shows this item is not redrawn. Returns true
	 * after rebinding.
	 */
	public boolean updateView(SharingAppItem appItem) {
		if (this.appItem == appItem) {
			return false;
		}
		this.appItem = appItem;
		// A Drawable, when set, wins over the resource id; otherwise the id is used as is.
		if(appItem.getAppIcon()!=null)
			setItemIcon(appItem.getAppIcon());
		else
			setItemIcon(appItem.getAppIconRID());
	
		setItemText(appItem.getAppTitle());
		return true;
	}
	
	public void setItemText(String text) {
		itemTextView.setText(text);
	}
	
	public void setItemText(int stringId) {
		itemTextView.setText(stringId);
	}
	
	public void setItemIcon(int iconID) {
		itemIcon.setImageResource(iconID);
	}
	
	public void setItemIcon(Drawable icon) {
		itemIcon.setImageDrawable(icon);
	}

}
