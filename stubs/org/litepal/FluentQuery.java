/*
 * Stand-in for the LitePal ORM (org.litepal, not served): a query built by LitePal.where. The
 * first condition is the where clause with ? placeholders, the rest are its arguments.
 */
package org.litepal;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.litepal.crud.TableMapping;
import org.litepal.crud.async.FindMultiExecutor;

import java.util.Arrays;

public class FluentQuery {
    private final String whereClause;
    private final String[] whereArgs;

    FluentQuery(String... conditions) {
        whereClause = conditions == null || conditions.length == 0 ? null : conditions[0];
        whereArgs = conditions == null || conditions.length < 2 ? null
                : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    /** Finds the matching rows on LitePal's worker thread. */
    public <T> FindMultiExecutor<T> findAsync(final Class<T> modelClass) {
        final FindMultiExecutor<T> executor = new FindMultiExecutor<T>();
        LitePal.runAsync(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = LitePal.getDatabase();
                TableMapping.ensureTable(db, modelClass);
                Cursor cursor = db.query(TableMapping.tableName(modelClass), null, whereClause, whereArgs,
                        null, null, null);
                try {
                    executor.finish(TableMapping.readAll(cursor, modelClass));
                } catch (ReflectiveOperationException e) {
                    Log.e("LitePal", "cannot read " + modelClass.getName(), e);
                } finally {
                    cursor.close();
                }
            }
        });
        return executor;
    }
}
