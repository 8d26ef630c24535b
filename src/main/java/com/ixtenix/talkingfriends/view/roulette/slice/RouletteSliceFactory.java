/*
 * Builds roulette slice views from integer values according to the type chosen at construction.
 * VALUE slices take their image from the config's value-to-resource map; the other types produce
 * currency slices for positive values. Any value that cannot be shown becomes an empty slice, and
 * each call inflates a fresh view with no parent.
 */
package com.ixtenix.talkingfriends.view.roulette.slice;

import android.content.Context;
import android.view.View;

import com.google.common.base.Preconditions;
import com.ixtenix.talkingfriends.view.roulette.RouletteViewHelper;
import com.ixtenix.talkingfriendslib.roulette.R;
import com.ixtenix.util.PermutationSet;

public class RouletteSliceFactory
{

	public static enum RouleteSliceType {
		CURRENCY, VALUE, CUSTOM_ICON;
	}

	private RouleteSliceType type;

	private Context context;
	private RouletteViewHelper rouletteViewHelper;

	/**
	 * Must be set through setCurrencySlicesPermSet before a currency slice is made; each such
	 * slice takes one Integer from it with get.
	 */
	private PermutationSet<Integer> currencySlicesPermSet;

	public RouletteSliceFactory(RouleteSliceType type, RouletteViewHelper rouletteViewHelper, Context context)
	{
		this.type = type;
		this.rouletteViewHelper = rouletteViewHelper;
		this.context = context;
	}

	public RouletteSlice createRouletteSlice(int value)
	{
		
		switch(type)
		{
		case VALUE:
			return createRouletteValueSlice(value);
			
			// CURRENCY and CUSTOM_ICON both land here: value 3 gives a currency slice, 0 or -2 an
			// empty one.
			default:
				if (value > 0) {
					return createRouletteSliceCurrency(value);
				} else {
					return createEmptyRouletteSlice();
				}
		}
	}

	private RouletteSliceEmpty createEmptyRouletteSlice()
	{
		RouletteSliceEmpty sliceEmpty = (RouletteSliceEmpty) View.inflate(context, R.layout.roulette_slice_empty, null);
		sliceEmpty.setBackgroundResource(rouletteViewHelper.getConfig().getSliceEmptyRID());
		Preconditions.checkNotNull(sliceEmpty, "sliceEmpty is null");
		return sliceEmpty;
	}

	private RouletteSliceCurrency createRouletteSliceCurrency(int value)
	{
		RouletteSliceCurrency currency = (RouletteSliceCurrency) View.inflate(context, R.layout.roulette_slice_currency, null);
		currency.setBackgroundResource(rouletteViewHelper.getConfig().getSliceCurrencyRID());
		currency.setSliceBitmapRID(currencySlicesPermSet.get());
		currency.setSliceValue(value);

		return currency;
	}

	private RouletteSlice createRouletteValueSlice(int value) {
		Integer sliceRId = rouletteViewHelper.getConfig().getValueToSliceRIdMap().get(value);
		
		// Value 5 with no map entry, or value 0 even if mapped, yields an empty slice.
		if(value == 0 || sliceRId == null)
			return createEmptyRouletteSlice();
		
		RouletteValueSlice slice = (RouletteValueSlice) View.inflate(context, R.layout.roulette_value_slice, null);
		slice.setValue(value);
		// The same resource serves as the background and as the slice bitmap.
		slice.setBackgroundResource(sliceRId);
		slice.setSliceBitmapRID(sliceRId);
		
		return slice;
	}

	public void setCurrencySlicesPermSet(PermutationSet<Integer> currencySlicesPermSet)
	{
		this.currencySlicesPermSet = currencySlicesPermSet;
	}

}
