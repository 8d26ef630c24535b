/*
 * Stand-in for the LitePal ORM (org.litepal, not served): maps a model class to its table by
 * reflection. The table is the lower-cased simple class name, each instance field (not static,
 * not transient) of a supported type is a column named by its lower-cased field name, and "id" is
 * the row id. A table is created when it is first used; values always travel as parameters.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class TableMapping {
    private static final String ID = "id";

    private TableMapping() {
    }

    public static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase(Locale.US);
    }

    private static String columnName(Field field) {
        return field.getName().toLowerCase(Locale.US);
    }

    /** Persisted fields of the model class (its own String and int fields). */
    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : modelClass.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                    || sqlType(field.getType()) == null) {
                continue;
            }
            field.setAccessible(true);
            fields.add(field);
        }
        return fields;
    }

    /**
     * Only String and int fields become columns; LitePal also maps long, boolean, double, Date and
     * more.
     */
    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "text";
        }
        if (type == int.class) {
            return "integer";
        }
        return null;
    }

    public static synchronized void ensureTable(SQLiteDatabase db, Class<?> modelClass) {
        StringBuilder sql = new StringBuilder("create table if not exists ").append(tableName(modelClass))
                .append(" (").append(ID).append(" integer primary key autoincrement");
        for (Field field : columns(modelClass)) {
            if (!ID.equals(columnName(field))) {
                sql.append(", ").append(columnName(field)).append(' ').append(sqlType(field.getType()));
            }
        }
        sql.append(')');
        db.execSQL(sql.toString());
    }

    static ContentValues toValues(Object model) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field field : columns(model.getClass())) {
            String column = columnName(field);
            if (ID.equals(column)) {
                continue;
            }
            Object value = field.get(model);
            if (value instanceof Integer) {
                values.put(column, (Integer) value);
            } else {
                values.put(column, (String) value);
            }
        }
        return values;
    }

    public static <T> List<T> readAll(Cursor cursor, Class<T> modelClass) throws ReflectiveOperationException {
        List<Field> fields = columns(modelClass);
        List<T> rows = new ArrayList<T>();
        while (cursor.moveToNext()) {
            T row = modelClass.getDeclaredConstructor().newInstance();
            for (Field field : fields) {
                int index = cursor.getColumnIndex(columnName(field));
                if (index < 0 || cursor.isNull(index)) {
                    continue;
                }
                if (field.getType() == String.class) {
                    field.set(row, cursor.getString(index));
                } else {
                    field.set(row, cursor.getInt(index));
                }
            }
            rows.add(row);
        }
        return rows;
    }
}
