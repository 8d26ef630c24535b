/*
 * Drives the progress panel of the recorder menu, which holds a title, a progress bar with caption
 * text and an icon. The constructor looks up the panel's widgets once, and each show resets the
 * bar to zero and reapplies the semi-bold font. Callers may set a maximum with setProgressMax and
 * then feed raw values to setProgress, which scales them to a percentage. With no positive
 * maximum, the values are passed through as percentages.
 */
package com.ixtenix.talkingfriends.gui.view.recordermenu;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.gui.O7ProgressBar;
import com.ixtenix.util.Util;

public class RecorderMenuProgressView extends RecorderViewHelper {

	private Activity main;
	private TextView title;
	private TextView convertText;
	private O7ProgressBar progressBar;
	private ImageView progressIcon;
	private double progressMax;
	private double currentProgress;
    
	public RecorderMenuProgressView(RecorderMenuView recorderMenuView) {
		
		this.main = recorderMenuView.getMain();
		
		this.mainView = main.findViewById(R.id.recorderMenuProgressInclude);
		
		this.title = (TextView) mainView.findViewById(R.id.recorderMenuProgressTitleTextView);
		this.convertText = (TextView) mainView.findViewById(R.id.o7ProgressBarText);
		this.progressBar = (O7ProgressBar) mainView.findViewById(R.id.recorderMenuProgressProgressBar);
		this.progressBar.init(main.getResources(), R.drawable.progress_bar1_layer1, R.drawable.progress_bar1_layer2, R.drawable.progress_bar1_mask);
		this.progressIcon = (ImageView) mainView.findViewById(R.id.recorderMenuProgressIcon);
	}
	
	/**
	 * Runs on every show, so a reused panel never opens with the previous run's fill. The font is
	 * applied only when Util.getFont returns one, so a missing font leaves the default typeface.
	 */
	private void initView() {
		progressBar.setPercentage(0);
	    
	    //Set fonts
	    Typeface typeFace = Util.getFont(main.getString(R.string.info_web_screen_semi_bold_typeface), main.getAssets());
		if (typeFace != null) {
		    title.setTypeface(typeFace);
		    convertText.setTypeface(typeFace);
		}
	}

	@Override
	protected boolean showViewInternal() {
		initView();
		mainView.setVisibility(View.VISIBLE);
		return true;
	}

	@Override
	protected boolean hideViewInternal() {
		mainView.setVisibility(View.GONE);
		return true;
	}
	
	/**
	 * With a positive maximum, the value is scaled to 0–100: max 200 and input 50 give 25.
	 * progressMax starts at 0, so until it is set the input is used as the percentage as is. The
	 * scaled value is kept for getCurrentProgress.
	 */
	public void setProgress(double newProgress) {
		if (progressMax > 0) {
			currentProgress = newProgress / progressMax * 100;
		} else {
			currentProgress = newProgress;
		}
        progressBar.setPercentage(currentProgress);
	}
	
	public void setProgressText(String newText) {
		progressBar.setProgressText(newText);
	}
	
	public void setProgressText(int stringRID) {
		progressBar.setProgressText(stringRID);
	}
	
	public void setProgressIcon(int drawableRID) {
		progressIcon.setImageResource(drawableRID);
	}
	
	/**
	 * The resource string is upper-cased here, but the String overload below sets its text
	 * unchanged.
	 */
	public void setTitleText(int stringRID) {
		title.setText(main.getString(stringRID).toUpperCase());
	}
	
	public void setTitleText(String newText) {
		title.setText(newText);
	}

	public void setProgressMax(double progressMax) {
		this.progressMax = progressMax;
	}

	public double getProgressMax() {
		return progressMax;
	}

	public double getCurrentProgress() {
		return currentProgress;
	}

	public ImageView getProgressIcon() {
		return progressIcon;
	}
}
