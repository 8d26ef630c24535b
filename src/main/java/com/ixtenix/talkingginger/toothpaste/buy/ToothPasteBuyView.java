/*
 * Shows toothpaste buy items in a list under a header that shows the balance. init binds the child
 * views and adapter once, and updateView, removeItem and updateNumber depend on those fields.
 * updateView replaces the list contents, leaving out free packs when showOnlyPaidItems is set, and
 * the list shows emptyListView when it has no items. Activation is passed on to the header and to
 * the row views that are currently attached.
 */
package com.ixtenix.talkingginger.toothpaste.buy;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.funnetworks.ui.event.ActivateListener;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.view.WardrobeHeaderView;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

import java.util.List;

public class ToothPasteBuyView extends RelativeLayout implements ActivateListener {

	private WardrobeHeaderView headerView;
	private ListView listView;
	private View emptyListView;
	private ArrayAdapter<ToothPasteBuyItem> listAdapter;
	private boolean init = false;
	/**
	 * Read only by updateView, so it must be set before updateView; rows already shown are not
	 * filtered again.
	 */
	private boolean showOnlyPaidItems = false;

	// CONSTRUCTORS

	public ToothPasteBuyView(final Context context) {
		super(context);
	}

	public ToothPasteBuyView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ToothPasteBuyView(final Context context, final AttributeSet attrs,
							 final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The layout editor has no state manager, so init runs with null; at runtime the owner
		// calls init.
		if (isInEditMode()) {
			init(null);
			return;
		}
	}

	public void init(final UiStateManager stateManager) {
		if (init) {
			return;
		}
		init = true;

		headerView = (WardrobeHeaderView) findViewById(R.id.toothPasteBuyHeaderInclude);
		listView = (ListView) findViewById(R.id.toothPasteBuyList);
		emptyListView = findViewById(R.id.toothPasteBuyListEmptyView);

		headerView.init(stateManager);
		headerView.showCurrentGoldCoinsBalance(false);
		headerView.setPriceLineClickable(false);

		// Resource id 0 is never used, because getView inflates its own rows; a reused convertView
		// is only updated, so each row gets init once.
		listAdapter = new ArrayAdapter<ToothPasteBuyItem>(getContext(), 0) {

			@Override
			public View getView(final int position,
								final View convertView, final ViewGroup parent) {
				View view = convertView;
				if (view == null) {
					view = View.inflate(getContext(), R.layout.tooth_paste_buy_item, null);
					((ToothPasteBuyItemView) view).init(stateManager);
				}

				((ToothPasteBuyItemView) view).updateView(getItem(position));
				return view;
			}
		};

		listView.setAdapter(listAdapter);
		listView.setEmptyView(emptyListView);
	}

	public void updateView(List<ToothPasteBuyItem> items) {

		// Turning notify off lets clear and the adds share one notifyDataSetChanged, which turns
		// notify back on for later removeItem calls.
		listAdapter.setNotifyOnChange(false);
		listAdapter.clear();

		for (ToothPasteBuyItem item : items) {
			// Equivalent to !showOnlyPaidItems || !isFree.
			if (!showOnlyPaidItems || (showOnlyPaidItems && !item.getPack().isFree())) {
				listAdapter.add(item);
			}
		}

		listAdapter.notifyDataSetChanged();
	}

	public void removeItem(ToothPasteBuyItem item) {
		listAdapter.remove(item);
	}

	public void updateNumber(final int number) {
		headerView.setCurrentGoldCoinsBalance(number);
	}

	// ACTIVATION

	@Override
	public void onActivate() {
		headerView.onActivate();

		// Only attached child views are reached, so rows created later are not activated here.
		for (int i = 0; i < listView.getChildCount(); i++) {
			View v = listView.getChildAt(i);
			if (v instanceof ToothPasteBuyItemView) {
				((ToothPasteBuyItemView) v).onActivate();
			}
		}
	}

	@Override
	public void onDeactivate() {
		headerView.onDeactivate();

		for (int i = 0; i < listView.getChildCount(); i++) {
			View v = listView.getChildAt(i);
			if (v instanceof ToothPasteBuyItemView) {
				((ToothPasteBuyItemView) v).onDeactivate();
			}
		}
	}

	public void setShowOnlyPaidItems(boolean showOnlyPaidItems) {
		this.showOnlyPaidItems = showOnlyPaidItems;
	}
}
