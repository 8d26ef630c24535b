/*
 * Stand-in for the LitePal ORM (org.litepal, not served): base of the model classes. save()
 * inserts the object's fields as a new row of its table (see TableMapping).
 */
package org.litepal.crud;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.litepal.LitePal;

public abstract class LitePalSupport {

    /** @return true when the row was written */
    public boolean save() {
        try {
            SQLiteDatabase db = LitePal.getDatabase();
            TableMapping.ensureTable(db, getClass());
            // Unlike LitePal, the new row id is not set on the object.
            return db.insert(TableMapping.tableName(getClass()), null, TableMapping.toValues(this)) != -1;
        } catch (Exception e) {
            Log.e("LitePal", "save " + getClass().getSimpleName() + " failed", e);
            return false;
        }
    }
}
