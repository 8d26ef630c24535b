/*
 * Hook for O7RelativeLayout; returning true skips its default child layout.
 */
package com.ixtenix.talkingfriends.gui;

public interface OnLayoutCallback
{
	public boolean onLayout(boolean changed, int l, int t, int r, int b);
}
