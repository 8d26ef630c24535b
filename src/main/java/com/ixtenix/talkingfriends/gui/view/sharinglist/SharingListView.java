/*
 * Holds the sharing list screen: a status view, a main area, a scrolling list of buttons and a
 * close button. These are cached once inflation finishes and handed out through getters for other
 * code to fill and wire up. The view itself swallows touches.
 */
package com.ixtenix.talkingfriends.gui.view.sharinglist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ixtenix.talkingfriends.R;

public class SharingListView extends RelativeLayout {

	private SharingListStatusView statusView;
	private View sharingListMainView;
	private LinearLayout buttonsListView;
	private ScrollView sharingListScrollView;
	private View buttonClose;
	
	public SharingListView(Context context) {
		super(context);
	}
	
	public SharingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SharingListView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	
	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onFinishInflate()
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The cast requires the element with this id to be a SharingListStatusView; any other type
		// throws ClassCastException here.
		statusView = (SharingListStatusView) findViewById(R.id.sharingListStatusViewInclude);
		sharingListMainView = findViewById(R.id.sharingListMainView);
		buttonsListView = (LinearLayout) findViewById(R.id.sharingListButtonsList);
		sharingListScrollView = (ScrollView) findViewById(R.id.sharingListScrollView);
		buttonClose = findViewById(R.id.sharingListButtonClose);
		init();
	}
	
	private void init(){
		// consume all touches so they don't reach views underneath
		setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true marks every touch that reaches this view as handled. Children get
				// the touch first, so their own handlers still work. Only touches on empty space
				// stop here instead of passing through to what lies behind.
				return true;
			}
		});
	}
	
	public SharingListStatusView getStatusView(){
		return statusView;
	}
	
	public View getSharingListMainView(){
		return sharingListMainView;
	}

	public LinearLayout getButtonsListView() {
		return buttonsListView;
	}

	public ScrollView getSharingListScrollView() {
		return sharingListScrollView;
	}
	
	public View getButtonClose(){
		return buttonClose;
	}
}
