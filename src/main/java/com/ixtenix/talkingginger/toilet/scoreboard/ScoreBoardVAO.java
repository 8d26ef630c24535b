/*
 * Holds one finished run's time, its scoreboard position and the previous leading time, all in
 * milliseconds. The getters format these as seconds with one decimal, followed by the localized
 * time unit string. Differences from the leader are computed on each call from the stored values.
 */
package com.ixtenix.talkingginger.toilet.scoreboard;

import android.content.Context;

import com.ixtenix.TalkingGinger.mi.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * 
 * Scoreboard View Adapter Object class.
 * 
 * Contains strings currently displayed on scoreboard.
 * 
 *
 */
public class ScoreBoardVAO {
	private int scoreboardPosition;
	private DecimalFormat formatter;
	private long time;
	private long previousLeadingTime;
	private int numberOfScoreboardEntries;
	private Context context;
	
	public ScoreBoardVAO(Context context, 
			long time, 
			int scoreboardPosition, 
			long previousLeadingTime, 
			int numberOfScoreboardEntries) {
		this.time = time;
		this.scoreboardPosition = scoreboardPosition;
		this.previousLeadingTime = previousLeadingTime;
		this.numberOfScoreboardEntries = numberOfScoreboardEntries;
		
		// Locale.UK fixes the decimal separator as '.' whatever the device locale, and the pattern
		// keeps one fraction digit, so 12345 ms becomes 12.3.
		formatter = (DecimalFormat)NumberFormat.getInstance(Locale.UK);
		formatter.applyPattern("0.0");
		this.context = context;
	}

	public String getTimeAsString(){
		return formatter.format(time / 1000f) + context.getResources().getString(R.string.toilet_time_unit);
	}

	public String getScoreboardPositionAsString(){
		return "" + scoreboardPosition;
	}
	public String getTimeBehindNo1AsString(){
		// Positive when the run is slower than the leader: 15000 and 12000 give 3.0. A faster run
		// gives a negative value here, and getTimeFasterThanNo1AsString is the counterpart for
		// that case.
		return formatter.format((time - previousLeadingTime) / 1000f) + context.getResources().getString(R.string.toilet_time_unit);
	}

	/**
	 * @return the scoreboardPosition
	 */
	public int getScoreboardPosition() {
		return scoreboardPosition;
	}

	/**
	 * @return the time
	 */
	public long getTime() {
		return time;
	}

	/**
	 * @return the previousLeadingTime
	 */
	public long getPreviousLeadingTime() {
		return previousLeadingTime;
	}

	/**
	 * @return the numberOfScoreboardEntries
	 */
	public int getNumberOfScoreboardEntries() {
		return numberOfScoreboardEntries;
	}

	public String getTimeFasterThanNo1AsString() {
		return formatter.format((previousLeadingTime - time) / 1000f) + context.getResources().getString(R.string.toilet_time_unit);
	}

	public long getTimeFasterThanNo1() {
		return (previousLeadingTime - time);
	}
}
