package com.ixtenix.talkingginger.toilet.scoreboard;

import java.util.Date;

/**
 * One scoreboard row: the roll time in milliseconds, when it was made and its database key.
 * The natural order puts longer (worse) times first, so the best time is the set's last element
 * and a score's place is the size of its tail set.
 */
public class Score implements Comparable<Score> {

	private long id;

	private long score;

	private Date time;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getScore() {
		return score;
	}

	public void setScore(long score) {
		this.score = score;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	/**
	 * Scores with the same time compare equal, so a set holds one entry per time.
	 */
	@Override
	public int compareTo(Score another) {
		// The reversed arguments sort descending, so 5000 ms comes before 4000 ms. Long.compare
		// avoids the overflow a subtraction could hit.
		return Long.compare(another.score, score);
	}
}
