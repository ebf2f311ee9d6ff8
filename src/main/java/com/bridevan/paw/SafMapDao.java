/*
 * Reads and writes the PAW_SAF_MAP table, which pairs a folder path with a SAF URI string, over
 * the shared database from PawDbHandler.
 */
package com.bridevan.paw;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public class SafMapDao {
    private Context context;
    private SQLiteDatabase database;

    public SafMapDao(Context context) {
        this.context = context;
        database = PawDbHandler.getDatabase(context);
    }

    /**
     * Expects the table's column order: row id, folder path, then URI.
     */
    private SafMapRow readRow(Cursor c) {
        SafMapRow row = new SafMapRow();
        row.rowId = c.getLong(0);
        row.folderPath = c.getString(1);
        row.safUri = c.getString(2);
        return row;
    }

    /**
     * A query error is swallowed and reads as false.
     */
    public boolean hasFolder(String folderPath) {
        Cursor c = null;
        int total = 0;

        try {
            String query = "SELECT COUNT(*) FROM PAW_SAF_MAP where szFolderPath = ?";
            c = database.rawQuery(query, new String[]{String.valueOf(folderPath)});

            if (c.moveToNext()) {
                total = c.getInt(0);
            }
        } catch (Exception ex) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return total > 0;
    }

    /**
     * Keys the map by folder path, so when two rows share a path, the later row read replaces the
     * earlier one.
     */
    public Map getAll() {
        Map<String, SafMapRow> rows = new HashMap<>();
        Cursor cursor = database.query("PAW_SAF_MAP", null, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            SafMapRow row = readRow(cursor);
            rows.put(row.folderPath, row);
        }
        cursor.close();
        return rows;
    }

    SafMapRow insertRow(SafMapRow row) {
        ContentValues values = new ContentValues();
        values.put("szFolderPath", row.folderPath);
        values.put("szSAFUri", row.safUri);
        // insert returns -1 on failure, and that value lands in rowId.
        row.rowId = database.insert("PAW_SAF_MAP", null, values);
        return row;
    }
}
