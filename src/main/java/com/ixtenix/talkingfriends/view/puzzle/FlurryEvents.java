/*
 * Holds one shared string constant naming an external-game click event.
 */
package com.ixtenix.talkingfriends.view.puzzle;

public  interface FlurryEvents {

	final static String kFlurryEventExtGameClick = "ExtGameClick";

}
