package com.ixtenix.talkingginger.toilet.scoreboard;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingginger.Main;

import java.util.Date;
import java.util.NavigableSet;
import java.util.TreeSet;

public class ScoreBoard {


	public static final int MAX_SCORE_NUM = 100;

	//this is to be used for accessing
	private SQLiteDatabase database;

	private SQLiteOpenHelper dbHelper;

	//define all database columns
	private String[] allColumns = { 
			ScoreboardSQLLiteHelper.PRIMARY_KEY, 
			ScoreboardSQLLiteHelper.SCORE_TIME,
			ScoreboardSQLLiteHelper.DATE 
	};


	private TreeSet<Score> scores;

	private static ScoreBoard scoreBoard;

	/**
	 * Loads every stored score into memory once, then closes the helper. Later queries use the
	 * database handle obtained here.
	 */
	ScoreBoard(Main main){

		dbHelper = new ScoreboardSQLLiteHelper(main);
		this.open();
		scores = getAllScoresFromDB();
		this.close();


	}
	/**
	 * Lazy singleton; main is only used by the first call that creates the instance.
	 */
	public static ScoreBoard getScoreBoard(Main main){

		if (scoreBoard != null)
			return scoreBoard;
		// double safety in the light of any thread can possible access this

		synchronized (ScoreBoard.class) {
			if (scoreBoard == null)
				scoreBoard = new ScoreBoard(main);
		}


		return scoreBoard;
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Adds new score to ScoreBoard; if the limit is reached, the worst score is removed first.
	 * 
	 * @param score the score time
	 * @param time the date of the score
	 * @return position of the score if it was added - either in already
	 * full ScoreBoard or not
	 */
	public int addScore(long score, Date time) {

		// if it is full we delete the worst one (first in the set's order) and then add this one
		if(scores.size() >= MAX_SCORE_NUM) {
			Score toRemove = scores.first();
			deleteScore(toRemove);
			scores.remove(toRemove);
		}

		Score t = new Score();
		t.setScore(score);

		// since already being in database I don't really need to do anything
		if(scores.contains(t)) {
			Logger.debug("TAG","score was already in scoreboard %s",score);
			NavigableSet<Score> tail = scores.tailSet(t, true);
			// Position is the count of elements from this score to the end of the set's order.
			return tail.size();
		}

		ContentValues values = new ContentValues();
		values.put(ScoreboardSQLLiteHelper.SCORE_TIME, score);
		values.put(ScoreboardSQLLiteHelper.DATE, time.getTime());
		// insertId is the autoincremented PK of the new row.
		long insertId = database.insert(ScoreboardSQLLiteHelper.TABLE_NAME, null,
				values);

		// read the inserted row back to get it as a Score
		Cursor cursor = database.query(ScoreboardSQLLiteHelper.TABLE_NAME,
				allColumns, ScoreboardSQLLiteHelper.PRIMARY_KEY + " = " + insertId, null,
				null, null, null);
		cursor.moveToFirst();
		Score newScore = cursorToScore(cursor);
		cursor.close();

		scores.add(newScore);

		/* 
		 * Position after comparator is the size of the tail set starting at the new score.
		 */
		NavigableSet<Score> tail = scores.tailSet(newScore, true);

		return tail.size();
	}

	private void deleteScore(Score score) {
		long id = score.getId();
		database.delete(ScoreboardSQLLiteHelper.TABLE_NAME, ScoreboardSQLLiteHelper.PRIMARY_KEY
				+ " = " + id, null);
	}

	public TreeSet<Score> getAllScoresFromDB(){

		TreeSet<Score> ret = new TreeSet<Score>();
		// Ordered by SCORE_TIME, but the TreeSet imposes its own order anyway.
		Cursor cursor = database.query(ScoreboardSQLLiteHelper.TABLE_NAME,
				allColumns, null, null, null, null, ScoreboardSQLLiteHelper.SCORE_TIME );

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Score score = cursorToScore(cursor);
			ret.add(score);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();

		return ret;
	}

	private Score cursorToScore(Cursor cursor) {
		Score score = new Score();
		// Column indexes follow allColumns: PK, SCORE_TIME, DATE.
		score.setId(cursor.getLong(0));
		score.setScore(cursor.getLong(1));
		score.setTime(new Date(cursor.getLong(2)));
		return score;
	}

	/**
	 * 
	 * @return The score that has best "score rate" or
	 * null if nothing there is yet
	 */
	public Score getFirstScore() {
		if(scores.isEmpty()) return null;
		// The best score sits at the end of the set's order, matching the position count in
		// addScore.
		return scores.last();
	}
	public TreeSet<Score> getScores() {
		return scores;
	}

}
