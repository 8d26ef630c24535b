/*
 * Builds a multi-line scoreboard summary and shows it in a styled text view. The time line is
 * always shown. A place line follows for positions below 100, and a comparison with first place
 * follows when the board holds more than one entry. init runs after inflation to set a default
 * background and the asset font, and cleanup clears the text and background again.
 */
package com.ixtenix.talkingginger.toilet.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingginger.toilet.scoreboard.ScoreBoardVAO;

public class ScoreboardTextView extends TextView {

	/**
	 * Set only after the font loads, so repeated init calls skip reloading, and a failed load is
	 * retried on the next call.
	 */
	private boolean typefaceInitialized;
	private Context context;

	public ScoreboardTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.context = context;
	}

	public ScoreboardTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
	}

	public ScoreboardTextView(Context context) {
		super(context);

		this.context = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		init();
	}

	public void init() {
		// A background already set, for example in XML, is kept; only an unset one gets the dialog
		// drawable.
		if (getBackground() == null) {
			setBackgroundResource(R.drawable.popup_dialog_background);
		}

		if (typefaceInitialized == false) {
			try {
				Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Grobold.ttf");
				setTypeface(typeface);

				typefaceInitialized = true;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setScore(ScoreBoardVAO scoreBoard) {
		String score = context.getString(com.ixtenix.TalkingGinger.mi.R.string.toilet_time) + " " + scoreBoard.getTimeAsString();

		// Example: position 3 on a board of 250 gives the time, "#3" and a behind line; position
		// 150 skips the place line but still gets the behind line.
		if (scoreBoard.getScoreboardPosition() < 100) {
			score += "\n" + context.getString(com.ixtenix.TalkingGinger.mi.R.string.toilet_place) + " " + '#' + scoreBoard.getScoreboardPositionAsString();
		}

		if (scoreBoard.getNumberOfScoreboardEntries() > 1) {
			if (scoreBoard.getScoreboardPosition() == 1) {
				// The leader gets this line only with a positive lead; a zero lead adds nothing.
				if (scoreBoard.getTimeFasterThanNo1() > 0) {
					score += "\n" + scoreBoard.getTimeFasterThanNo1AsString() + " " + context.getString(com.ixtenix.TalkingGinger.mi.R.string.toilet_faster);
				}
			} else {
				score += "\n" + scoreBoard.getTimeBehindNo1AsString() + " " + context.getString(com.ixtenix.TalkingGinger.mi.R.string.toilet_behind) + " #1";
			}
		}

		setText(score);
	}

	/**
	 * A later init sets the dialog background again, while the loaded font stays in place because
	 * the flag remains true.
	 */
	public void cleanup() {
		setText("");

		setBackgroundDrawable(null);
	}
}
