package com.ixtenix.talkingfriends.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base of the app's SQLite databases: the platform open helper plus a way to run work in one
 * transaction.
 */
public abstract class DatabaseSupport extends SQLiteOpenHelper {

    public DatabaseSupport(Context context, String name, int version) {
        // A null factory means the platform's default cursors.
        super(context, name, null, version);
    }

    /**
     * Runs the callback in a transaction on the writable database; the transaction is committed when
     * the callback returns and rolled back when it throws.
     */
    public <T> T executeInTransaction(DatabaseExecuteCallback<T> callback) {
        // The first call may create or upgrade the database, running onCreate or onUpgrade first.
        SQLiteDatabase db = getWritableDatabase();
        // A nested call joins the outer transaction. If the inner callback throws, the outer
        // transaction is rolled back too.
        db.beginTransaction();
        try {
            T result = callback.doInDatabase(db);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }
}
