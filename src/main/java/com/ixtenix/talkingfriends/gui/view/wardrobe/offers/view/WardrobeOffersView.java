/*
 * Offers page. init passes the state manager to the shared header, sets up an adapter that shows
 * each offer's text in a row, adds a click listener, and starts in the loading state. updateView
 * then replaces the list contents and swaps the spinner for the list or the empty line.
 * showOffersLoading switches back to the spinner. onActivate and onDeactivate set the active flag
 * and the enabled state of both header and list, and taps are dropped while the page is inactive.
 */
package com.ixtenix.talkingfriends.gui.view.wardrobe.offers.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.ui.event.ActivateListener;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.WardrobeAction;
import com.ixtenix.talkingfriends.offers.OfferProvider;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

import java.util.List;

/**
 * The offers page: a header with the balance, a spinner while the offers load, then the list of
 * offers (or a line saying there are none). A tap on an offer fires OFFER_CLICK with that offer.
 */
public class WardrobeOffersView extends RelativeLayout implements ActivateListener {

	private WardrobeHeaderView headerView;
	private ListView listView;
	private View loadingView;
	private View emptyView;
	private ArrayAdapter<OfferProvider.Offer> listAdapter;
	private UiStateManager stateManager;
	/**
	 * False until onActivate, so taps before the page is first activated are dropped.
	 */
	private boolean active = false;

	public WardrobeOffersView(Context context) {
		super(context);
	}

	public WardrobeOffersView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WardrobeOffersView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		headerView = (WardrobeHeaderView) findViewById(R.id.wardrobeOffersHeaderInclude);
		listView = (ListView) findViewById(R.id.wardrobeOffersList);
		loadingView = findViewById(R.id.wardrobeOffersLoading);
		emptyView = findViewById(R.id.wardrobeOffersEmpty);
	}

	public void init(UiStateManager stateManager) {
		this.stateManager = stateManager;

		headerView.init(stateManager);
		headerView.showCurrentGoldCoinsBalance(true);
		// The offers page is where more coins come from, so its balance line opens nothing.
		headerView.setPriceLineClickable(false);

		// Resource id 0 is passed because getView is overridden and inflates its own row; the row
		// layout's root must be a TextView for the cast below.
		listAdapter = new ArrayAdapter<OfferProvider.Offer>(getContext(), 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled row when the list supplies one; otherwise inflates a new row
				// with no parent.
				TextView view = (TextView) convertView;
				if (view == null) {
					view = (TextView) View.inflate(getContext(), R.layout.wardrobe_offers_item, null);
				}
				// String.valueOf shows the offer's toString, or "null" for a null item.
				view.setText(String.valueOf(getItem(position)));
				return view;
			}
		};
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Checked in the listener too, so a tap that arrives after onDeactivate fires
				// nothing.
				if (!active) {
					return;
				}
				// The tapped offer object itself is the action's data.
				WardrobeOffersView.this.stateManager.fireAction(WardrobeAction.OFFER_CLICK, listAdapter.getItem(position));
			}
		});
		// Until updateView runs, neither the list nor the empty line is shown.
		showOffersLoading();
	}

	public void showOffersLoading() {
		loadingView.setVisibility(VISIBLE);
		emptyView.setVisibility(GONE);
		listView.setVisibility(GONE);
	}

	/**
	 * A null or empty list shows the "no offers" line.
	 */
	public void updateView(List<OfferProvider.Offer> offers) {
		// Off so clear and addAll do not each refresh the list; the single notifyDataSetChanged
		// below refreshes once and turns notify-on-change back on.
		listAdapter.setNotifyOnChange(false);
		listAdapter.clear();
		if (offers != null) {
			listAdapter.addAll(offers);
		}
		listAdapter.notifyDataSetChanged();

		loadingView.setVisibility(GONE);
		// Example: updateView(null) clears the adapter and adds nothing, so it is empty; the empty
		// line shows and the list is hidden.
		boolean empty = listAdapter.isEmpty();
		emptyView.setVisibility(empty ? VISIBLE : GONE);
		listView.setVisibility(empty ? GONE : VISIBLE);
	}

	public void updateGoldCoinBalance(int balance) {
		headerView.setCurrentGoldCoinsBalance(balance);
	}

	@Override
	public void onActivate() {
		active = true;
		headerView.onActivate();
		listView.setEnabled(true);
	}

	@Override
	public void onDeactivate() {
		active = false;
		headerView.onDeactivate();
		listView.setEnabled(false);
	}
}
