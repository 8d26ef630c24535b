/*
 * Stand-in for the LitePal ORM (org.litepal, not served): a small working ORM over Android's
 * SQLite, with only what this app calls. Data lives in the database "litepal.db"; model classes
 * extend LitePalSupport and are mapped by reflection (see crud.TableMapping). Asynchronous calls
 * run on one worker thread and answer on the main thread.
 */
package org.litepal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.litepal.crud.TableMapping;
import org.litepal.crud.async.UpdateOrDeleteExecutor;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LitePal {
    private static final String TAG = "LitePal";
    private static final String DATABASE_NAME = "litepal.db";
    private static final int DATABASE_VERSION = 1;

    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static SQLiteOpenHelper helper;

    public static synchronized void initialize(Context context) {
        Context appContext = context.getApplicationContext();
        if (helper != null) {
            helper.close();
        }
        helper = new SQLiteOpenHelper(appContext, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are created when a model class first uses them.
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            throw new IllegalStateException("LitePal.initialize(Context) was not called");
        }
        return helper.getWritableDatabase();
    }

    static void runAsync(final Runnable work) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    work.run();
                } catch (RuntimeException e) {
                    Log.e(TAG, "async database work failed", e);
                }
            }
        });
    }

    /** conditions[0] is the where clause with ? placeholders, the rest are its arguments. */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    /** Deletes the matching rows of the model's table on the worker thread. */
    public static UpdateOrDeleteExecutor deleteAllAsync(final Class<?> modelClass, final String... conditions) {
        final UpdateOrDeleteExecutor executor = new UpdateOrDeleteExecutor();
        runAsync(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = getDatabase();
                TableMapping.ensureTable(db, modelClass);
                String whereClause = conditions.length == 0 ? null : conditions[0];
                String[] whereArgs = conditions.length < 2 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
                executor.finish(db.delete(TableMapping.tableName(modelClass), whereClause, whereArgs));
            }
        });
        return executor;
    }

    /**
     * Runs a query: sql[0] with ? placeholders, the rest are its arguments. Returns null when the
     * query cannot run, e.g. when it names a table no model has created yet (nothing was saved).
     */
    public static Cursor findBySQL(String... sql) {
        // An empty array throws here, while LitePal returns null for it.
        String[] args = Arrays.copyOfRange(sql, 1, sql.length);
        try {
            return getDatabase().rawQuery(sql[0], args);
        } catch (SQLiteException e) {
            Log.w(TAG, "findBySQL: " + e.getMessage());
            return null;
        }
    }
}
