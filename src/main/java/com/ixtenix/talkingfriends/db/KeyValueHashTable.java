package com.ixtenix.talkingfriends.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.ixtenix.funnetworks.util.Logger;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

/**
 * Table of key-value entries, each stored with a hash of the secret, the key and the value, so a value
 * changed outside the app can be told apart.
 */
public abstract class KeyValueHashTable {
    private static final String TAG = KeyValueHashTable.class.getName();

    private static final String COLUMN_KEY = "key";
    private static final String COLUMN_VALUE = "value";
    private static final String COLUMN_HASH = "hash";

    private final String tableName;
    /**
     * Changing the secret makes every row already stored fail the hash check.
     */
    private final String secret;

    public KeyValueHashTable(String tableName, String secret) {
        this.tableName = tableName;
        this.secret = secret;
    }

    public void createTable(SQLiteDatabase db) {
        // key is the primary key, so put replaces a row instead of adding a second one. tableName
        // is pasted into the SQL as given.
        db.execSQL("CREATE TABLE " + tableName + " (" + COLUMN_KEY + " TEXT PRIMARY KEY, " + COLUMN_VALUE
                + " TEXT, " + COLUMN_HASH + " TEXT)");
    }

    /** Stores the value under the key, replacing an earlier one. */
    protected void put(SQLiteDatabase db, String key, String value) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_KEY, key);
        values.put(COLUMN_VALUE, value);
        values.put(COLUMN_HASH, hash(key, value));
        // REPLACE deletes the old row and inserts a new one with the new hash.
        db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * @return null when nothing is stored under the key; else the value and whether its hash matched
     *         (always true when checkHash is false)
     */
    protected Pair<String, Boolean> get(SQLiteDatabase db, String key, boolean checkHash) {
        Cursor cursor = db.query(tableName, new String[] {COLUMN_VALUE, COLUMN_HASH}, COLUMN_KEY + " = ?",
                new String[] {key}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                // No row gives null, not a pair with false.
                return null;
            }
            String value = cursor.getString(0);
            String storedHash = cursor.getString(1);
            // A null stored hash never matches. With checkHash false, no hash is computed.
            boolean hashValid = !checkHash || hash(key, value).equals(storedHash);
            if (!hashValid) {
                Logger.warning(TAG, "Hash mismatch in table %s for key %s", tableName, key);
            }
            return new Pair<String, Boolean>(value, hashValid);
        } finally {
            cursor.close();
        }
    }

    private String hash(String key, String value) {
        // The "\0" separators keep ("ab","c") and ("a","bc") from hashing alike. A null value is
        // joined as the text "null", so it hashes like the string "null".
        return Hashing.sha256().hashString(secret + "\0" + key + "\0" + value, StandardCharsets.UTF_8).toString();
    }
}
