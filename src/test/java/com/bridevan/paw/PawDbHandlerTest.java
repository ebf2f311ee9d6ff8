package com.bridevan.paw;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PawDbHandlerTest {
    @Test
    public void itemsOutTableKeepsInsertOrder() {
        SQLiteDatabase db = PawDbHandler.getDatabase(RuntimeEnvironment.getApplication());
        for (String path : new String[] {"/sdcard/b.txt", "/sdcard/a.txt"}) {
            ContentValues v = new ContentValues();
            v.put("szFilePathOrText", path);
            db.insert("PAWITEMSOUT", null, v);
        }
        try (Cursor c = db.rawQuery("SELECT szFilePathOrText FROM PAWITEMSOUT ORDER BY iId", null)) {
            c.moveToFirst();
            assertEquals("/sdcard/b.txt", c.getString(0));
            c.moveToNext();
            assertEquals("/sdcard/a.txt", c.getString(0));
        }
    }
}
