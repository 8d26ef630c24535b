package com.ixtenix.talkingfriends.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Work done inside one transaction of a {@link DatabaseSupport} database.
 */
public interface DatabaseExecuteCallback<T> {
    /**
     * Must not end the transaction itself. Throwing makes the caller roll back.
     */
    T doInDatabase(SQLiteDatabase db);
}
