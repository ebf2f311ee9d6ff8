/*
 * Creates, upgrades and hands out the app's SQLite database paw.db, which has five tables.
 * getDatabase keeps one writable connection in a static field and reuses it. A new helper is built
 * only when no connection exists yet or the stored one has been closed.
 */
package com.bridevan.paw;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PawDbHandler extends SQLiteOpenHelper 
{

    private static final String DATABASE_NAME = "paw.db";
    private static final String DATABASE_NAME_DEBUG = "paw.db";
    /**
     * Raising VERSION runs onUpgrade on existing installs: version 5 gains the szDestWinPath
     * columns, older versions drop every table and all its rows.
     */
    private static final int VERSION = 6;
    private static SQLiteDatabase database;

    public PawDbHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) 
    {
        super(context, name, factory, version);
    }

    public static SQLiteDatabase getDatabase(Context context) 
    {
        // A closed connection is replaced rather than returned, so callers that close it get a
        // fresh one on the next call.
        if (database == null || !database.isOpen()) 
        {
            database = new PawDbHandler(context, DATABASE_NAME, null, VERSION).getWritableDatabase();
        }

        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) 
    {
        // szDestWinPath defaults to an empty string here and in the version-5 ALTERs, so new and
        // upgraded tables give the same value for rows that never set it.
        db.execSQL("CREATE TABLE PAWITEMSOUT (iId INTEGER PRIMARY KEY AUTOINCREMENT, iType INTEGER,szFilePathOrText TEXT,iWatchFolderId INTEGER,iFolderTransferId INTEGER,iSyncFolderId INTEGER,iFileSize INTEGER,iDOC INTEGER,szDestWinPath TEXT DEFAULT '')");


        db.execSQL("CREATE TABLE PAWFOLDERTX (iId INTEGER PRIMARY KEY AUTOINCREMENT, iIncludeSubFolder INTEGER,szFolderPath TEXT,iIsP2p INTEGER,iDOC INTEGER,szDestWinPath TEXT DEFAULT '')");

        db.execSQL("CREATE TABLE PAW_SCHEDULE_REMOVE_FILE (iId INTEGER PRIMARY KEY AUTOINCREMENT, szFilePath TEXT,iScheduleDays INTEGER,iDOC INTEGER)");

        db.execSQL("CREATE TABLE PAW_SAF_MAP (iId INTEGER PRIMARY KEY AUTOINCREMENT, szFolderPath TEXT,szSAFUri TEXT)");

        db.execSQL("CREATE TABLE PAWNTFAPPSETTINGS (iId INTEGER PRIMARY KEY AUTOINCREMENT, szAppName TEXT,szPackageName TEXT,bEnabled INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
        // A version-5 database keeps its rows. The two ALTERs give it the szDestWinPath columns
        // that onCreate defines, and the return skips the drops below.
        if (oldVersion == 5) {
            db.execSQL("ALTER TABLE PAWITEMSOUT ADD COLUMN szDestWinPath TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE PAWFOLDERTX ADD COLUMN szDestWinPath TEXT DEFAULT ''");
            return;
        }
    	// Data older than version 5 is discarded. A table added to onCreate also needs a drop
    	// here, or the recreate fails because the table already exists.
    	db.execSQL("DROP TABLE IF EXISTS PAWITEMSOUT");
    	db.execSQL("DROP TABLE IF EXISTS PAWFOLDERTX");
        db.execSQL("DROP TABLE IF EXISTS PAW_SCHEDULE_REMOVE_FILE");
        db.execSQL("DROP TABLE IF EXISTS PAW_SAF_MAP");
        db.execSQL("DROP TABLE IF EXISTS PAWNTFAPPSETTINGS");

        // Rebuilding through onCreate gives fresh and upgraded installs the same schema.
        onCreate(db);
    }
}
