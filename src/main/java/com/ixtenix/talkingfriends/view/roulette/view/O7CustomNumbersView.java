package com.ixtenix.talkingfriends.view.roulette.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.util.UnscaledBitmapLoader;

/**
 * O7CustomNumbersView shows a number as a row of digit bitmaps. The bitmaps are taken from bitmapNumbers,
 * or decoded from bitmapNumberRIDs when they are not set.
 */
public class O7CustomNumbersView extends LinearLayout 
{
	/**
	 * Text of the shown value. Each char maps to a bitmap index via numberToBitmapIndex, so only
	 * digits, '.' and ',' can be drawn.
	 */
	private String number;
	private Bitmap[] bitmapNumbers;
	
	private int[] bitmapNumberRIDs;
	
	public O7CustomNumbersView(Context context) {
		super(context);
	}

	public O7CustomNumbersView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
		
    public String getNumber() {
		return number;
	}
	
	public void setNumber(long newNumber) {		
		setNumber(Long.toString(newNumber));
	}
	
	public void setNumber(String newNumber) {
		number = newNumber;
		generateNumbersLayout();
	}	
	
	/**
	 * Sets all child views of this layout so they match the number set in setNumber
	 */
	private void generateNumbersLayout() {
		
		this.removeAllViews();

		for(int i = 0; i < number.length(); i++) {

			// Any char other than a digit, '.' or ',' gives -1, which makes the array access below
			// throw ArrayIndexOutOfBoundsException.
			int index = numberToBitmapIndex(number.charAt(i));
			ImageView imageView = new ImageView(this.getContext());

			// bitmapNumbers may be null, if we load bimaps via RIDs and not directly from drawable:
			if(bitmapNumbers == null) bitmapNumbers = new Bitmap[bitmapNumberRIDs.length];
			
			// if the bitmap for this digit is null, then try to create it from bitmapNumberRIDs
			if(bitmapNumbers[index] == null) {
				
				BitmapFactory.Options opt = UnscaledBitmapLoader.getStandardOptions();
				opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
				// Decoded bitmaps are cached in bitmapNumbers, so each RID is decoded at most once
				// for this view.
				bitmapNumbers[index] = BitmapFactory.decodeResource(
									this.getResources(), 
									bitmapNumberRIDs[index],
									opt);
				// In case something went wrong; check what:
				Preconditions.checkNotNull(bitmapNumbers[index], "bitmapNumbers '"+ index +"' is null; did you set either bitmapNumbers or bitmapNumberRIDs?");
			}
			
			imageView.setImageBitmap(bitmapNumbers[index]);
			// Inserting at index 0 puts each later char to the left of the earlier ones, so the
			// string is laid out right to left: "12" shows as "21" unless the layout direction
			// reverses it.
			this.addView(imageView, 0);
		}
	}
		
	/**
	 * Maps '0'..'9' to 0..9 and both decimal separators to 10, so a full digit set needs 11
	 * entries; any other char gives -1.
	 */
	private int numberToBitmapIndex(char digit) {
		
		if(digit >= '0' && digit <= '9') {
			return digit - '0';
		}
		
		if(digit == '.' || digit == ',') {
			return 10;
		}
				
		return -1;
	}
	
	public Bitmap[] getBitmapNumbers() {
		return bitmapNumbers;
	}

	public void setBitmapNumbers(Bitmap[] bitmapNumbers) {
		this.bitmapNumbers = bitmapNumbers;
	}
	
	public int[] getBitmapNumberRIDs() {
		return bitmapNumberRIDs;
	}

	public void setBitmapNumberRIDs(int[] bitmapNumberRIDs) {
		this.bitmapNumberRIDs = bitmapNumberRIDs;
	}

	@Override
	public String toString() {
		return "number = " + number + " - " + super.toString();
	}
}
