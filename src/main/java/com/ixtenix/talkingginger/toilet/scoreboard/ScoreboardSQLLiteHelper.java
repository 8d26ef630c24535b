/*
 * Creates and versions the SQLite database that stores scoreboard rows, each with an autoincrement
 * key, a required score time and a date column.
 */
package com.ixtenix.talkingginger.toilet.scoreboard;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixtenix.talkingginger.Main;

public class ScoreboardSQLLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_NAME = "SCORE_BOARD";
	
	//primary key
	public static final String PRIMARY_KEY = "PK";
	
	//score at the ScoreBoard
	public static final String SCORE_TIME = "SCORE_TIME";
	
	//date of the new score 
	public static final String DATE = "DATE";
	
	public static ScoreBoard  scoreBoard;
	
    /**
     * Built from the column constants, so renaming one changes the schema; an existing database
     * only picks up the change through onUpgrade.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME + " (" + PRIMARY_KEY + " integer primary key autoincrement, " + SCORE_TIME + " integer not null," + 
            DATE+" timestamp);";

    private static final String DATABASE_NAME = "scoreboard";
    private static final int DATABASE_VERSION = 1;

    public ScoreboardSQLLiteHelper(Main main) { super(main, DATABASE_NAME, null, DATABASE_VERSION); }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	//on upgrade the table is dropped and created again
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // Runs after the drop, so a version bump discards every stored score and leaves an empty
        // table.
        onCreate(db);
    }

   

}
