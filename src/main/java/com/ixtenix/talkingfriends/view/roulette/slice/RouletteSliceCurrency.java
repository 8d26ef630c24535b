/*
 * A roulette slice that shows an amount drawn with per-digit images. On inflation it finds the
 * numbers view, stacks digits vertically, hands it the ten digit drawables and shows 9 until
 * setSliceValue replaces it with the real amount.
 */
package com.ixtenix.talkingfriends.view.roulette.slice;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ixtenix.talkingfriends.view.roulette.view.O7CustomNumbersView;
import com.ixtenix.talkingfriendslib.roulette.R;

public class RouletteSliceCurrency extends RouletteSlice
{

	private O7CustomNumbersView numbersView;

	/**
	 * -1 until setSliceValue is called.
	 */
	private int sliceValue = -1;

	private int currencyIcon;

	/**
	 * Ten drawables in order for positions 0 to 9, handed to the numbers view in init.
	 */
	private int[] numbersRIDs = new int[] { R.drawable.roulette_num_0, R.drawable.roulette_num_1, R.drawable.roulette_num_2, R.drawable.roulette_num_3, R.drawable.roulette_num_4,
			R.drawable.roulette_num_5, R.drawable.roulette_num_6, R.drawable.roulette_num_7, R.drawable.roulette_num_8, R.drawable.roulette_num_9, };

	public RouletteSliceCurrency(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public RouletteSliceCurrency(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public RouletteSliceCurrency(Context context)
	{
		super(context);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		init();
	}

	private void init()
	{
		numbersView = (O7CustomNumbersView) findViewById(R.id.sliceCurrencyValue);
		numbersView.setOrientation(LinearLayout.VERTICAL);
		numbersView.setBitmapNumberRIDs(numbersRIDs);
		numbersView.setNumber(9);
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString() + "\n");
		sb.append("sliceValue = " + sliceValue);
		return sb.toString();
	}

	public int getSliceValue()
	{
		return sliceValue;
	}

	/**
	 * Stores the value and redraws it; the factory passes only values above 0.
	 */
	public void setSliceValue(int sliceValue)
	{
		this.sliceValue = sliceValue;
		numbersView.setNumber(sliceValue);
	}

	public int getCurrencyIcon()
	{
		return currencyIcon;
	}

	public void setCurrencyIcon(int currencyIcon)
	{
		this.currencyIcon = currencyIcon;
	}

	public int[] getNumbersRIDs()
	{
		return numbersRIDs;
	}

	/**
	 * Only the field changes; the numbers view received the array in init, so an array set
	 * afterwards is not passed on.
	 */
	public void setNumbersRIDs(int[] numbersRIDs)
	{
		this.numbersRIDs = numbersRIDs;
	}

}
