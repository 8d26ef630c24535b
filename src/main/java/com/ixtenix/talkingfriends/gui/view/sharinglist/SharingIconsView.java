/*
 * Fills a grid with SharingAppItem cells and turns a tap into a UiAction fired through the
 * UiStateManager. init must run before setAppItems, because it builds the adapter and the click
 * listener. destroyView drops both, so setAppItems fails until init runs again.
 */
package com.ixtenix.talkingfriends.gui.view.sharinglist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

import java.util.LinkedList;

/**
 * GridView that shows the app items in Sharing icons view.
 * 
 */
public class SharingIconsView extends GridView {

	private ArrayAdapter<SharingAppItem> adapter;
	private LinkedList<SharingAppItem> appItems;

	public SharingIconsView(Context context) {
		super(context);
	}
	
	public SharingIconsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SharingIconsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// In the layout preview no caller runs init, so a fresh manager is used here to give the
		// grid an adapter.
		if (isInEditMode()) {
		    init(new UiStateManager());
		}
	}

	/**
	 * Initializes the view.
	 * @param stateManager
	 */
	public void init(final UiStateManager stateManager)   {
		
		Preconditions.checkNotNull(stateManager);
		
		// The resource id 0 is never used, because getView builds each cell itself.
		adapter = new ArrayAdapter<SharingAppItem>(getContext(), 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				SharingIconsItemView item;
				if (convertView == null) {
					item = (SharingIconsItemView) View.inflate(getContext(), R.layout.sharing_icons_item, null);
				}
				else {
					item = (SharingIconsItemView) convertView;
				}
				item.updateView(getItem(position));
				return item;
			}
		};
		
		setAdapter(adapter);

		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SharingAppItem app = adapter.getItem(position);
				// The item goes along with its action, so the handler knows which app was tapped.
				stateManager.fireAction(app.getAppUiAction(), app);
			}
		});
	}
	/**
	 * @param appItems the appItems to set
	 */
	public void setAppItems(LinkedList<SharingAppItem> appItems) {
		this.appItems = appItems;

		// Notification is turned off so that clear and each add do not refresh the grid one at a
		// time. The single notifyDataSetChanged at the end refreshes once and turns notification
		// back on.
		adapter.setNotifyOnChange(false);
		adapter.clear();
		for (SharingAppItem item : appItems) {
			adapter.add(item);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * @return the appItems
	 */
	public LinkedList<SharingAppItem> getAppItems() {
		return appItems;
	}

	public void destroyView() {
		adapter = null;
		appItems = null;
		setAdapter(null);
		setOnItemClickListener(null);
	}
}
