/*
 * Keeps PAW_SCHEDULE_REMOVE_FILE, where each row names a file, a number of days and an add time.
 * removeExpired walks every row to delete due files through Settings and drop their rows.
 */
package com.bridevan.paw;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ScheduleRemoveDao {
    private Context context;
    private SQLiteDatabase database;

    public ScheduleRemoveDao(Context context) {
        this.context = context;
        database = PawDbHandler.getDatabase(context);
    }

    private ScheduleRow readRow(Cursor c) {
        ScheduleRow row = new ScheduleRow();
        row.rowId = c.getLong(0);
        row.path = c.getString(1);
        row.scheduleDays = (int) c.getLong(2);
        row.dateAdded = c.getLong(3);

        return row;
    }

    /**
     * Rows whose file is gone are dropped at once. A negative scheduleDays keeps the row and file
     * indefinitely.
     */
    public void removeExpired(Settings appSettings) {
        List<ScheduleRow> rows = getAll();
        for (int i = 0; i < rows.size(); ++i) {
            ScheduleRow row = rows.get(i);
            File fileInfo = new File(row.path);
            if (fileInfo.exists()) {
                if (row.scheduleDays >= 0) {
                    long dtNow = Calendar.getInstance().getTime().getTime();
                    // The 24L forces long arithmetic before overflow. A row added at time T with 3
                    // days is due once now reaches T + 259,200,000 ms, and 0 days is due
                    // immediately.
                    if (dtNow >= row.dateAdded + (row.scheduleDays * 24L * 3600 * 1000)) {
                        appSettings.RemoveFile(fileInfo);
                        // The row is removed only after RemoveFile returns, so a throw leaves it
                        // for the next pass.
                        deleteById(row.rowId);
                    }
                }
            } else {
                deleteById(row.rowId);
            }
        }
    }

    public int deleteById(long rowId) {
        // The id is a long, so the where clause holds only digits and an optional minus sign.
        String whereClause = "iId=" + String.valueOf(rowId);
        return database.delete("PAW_SCHEDULE_REMOVE_FILE", whereClause, null);
    }

    public List<ScheduleRow> getAll() {
        List<ScheduleRow> rows = new ArrayList<>();
        Cursor cursor = database.query("PAW_SCHEDULE_REMOVE_FILE", null, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            rows.add(readRow(cursor));
        }
        cursor.close();
        return rows;
    }

    ScheduleRow insertRow(ScheduleRow row) {
        ContentValues values = new ContentValues();
        values.put("szFilePath", row.path);
        values.put("iScheduleDays", row.scheduleDays);
        values.put("iDOC", row.dateAdded);
        row.rowId = database.insert("PAW_SCHEDULE_REMOVE_FILE", null, values);
        return row;
    }

    public Boolean isScheduled(String filePath) {
        Cursor c = null;
        int total = 0;

        // Both sides pass through SQLite's lower(), so paths differing only in letter case count
        // as scheduled.
        String query = "SELECT COUNT(*) FROM PAW_SCHEDULE_REMOVE_FILE where lower(szFilePath) = lower(?)";
        c = database.rawQuery(query, new String[]{String.valueOf(filePath)});

        if (c.moveToNext()) {
            total = c.getInt(0);
        }

        c.close();

        if (total > 0) {
            return true;
        } else {
            return false;
        }
    }
}
