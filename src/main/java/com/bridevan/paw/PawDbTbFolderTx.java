/*
 * Keeps folder-transfer entries (FolderEntry2) in the PAWFOLDERTX SQLite table, using the database
 * handle that the constructor gets from PawDbHandler. insert writes the include-subfolder and P2P
 * flags as 1 or 0. getRecord turns a row back into an entry, and getAll, getNextRecord and
 * getRecordById all rely on it. Rows are split into P2P and normal by iIsP2p, and getRecordCount,
 * getNextRecord and deleteAllP2PItems filter on that column. DeleteUnusedId keeps only a given set
 * of ids and deletes every other row.
 */
package com.bridevan.paw;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class PawDbTbFolderTx
{

    public static final String TABLE_NAME = "PAWFOLDERTX";
    private static final String COL_ID    = "iId";

    private static final String COL_INCLUDESUBFOLDER = "iIncludeSubFolder";
    private static final String COL_FOLDERPATH   = "szFolderPath";
    private static final String COL_ISP2P        = "iIsP2p"; // 1: P2P // 0: Normal
    private static final String COL_DOC          = "iDOC";

    /**
     * The szDestWinPath column is never written or read by this class, so it keeps its '' default;
     * it sits after iDOC, so SELECT * places it at index 5, which getRecord never reads.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
            COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_INCLUDESUBFOLDER + " INTEGER," +
            COL_FOLDERPATH + " TEXT," +
            COL_ISP2P + " INTEGER," +
            COL_DOC + " INTEGER," +
            "szDestWinPath TEXT DEFAULT ''" + ")";

    private SQLiteDatabase db;

    public PawDbTbFolderTx(Context context)
    {
        db = PawDbHandler.getDatabase(context);
    }

    public void close()
    {
        db.close();
    }


    /**
     * Package-private; the id the caller set on item is ignored, because iId is AUTOINCREMENT and
     * the new row id is written back into the same object that is returned.
     */
    FolderEntry2 insert(FolderEntry2 item)
    {
        ContentValues cv = new ContentValues();
        if( item.includeSubFolder == true)
            cv.put( COL_INCLUDESUBFOLDER, 1 );
        else
            cv.put( COL_INCLUDESUBFOLDER, 0 );

        if( item.isP2p == true)
            cv.put( COL_ISP2P, 1 );
        else
            cv.put( COL_ISP2P, 0 );

        cv.put( COL_FOLDERPATH, item.path );
        cv.put( COL_DOC, item.doc );

        // SQLiteDatabase.insert returns -1 on failure, so the item then carries id -1 instead of
        // a row id.
        long id = db.insert( TABLE_NAME,null,cv);
        item.id = id;
        return item;
    }

    public boolean update(FolderEntry2 item)
    {
        ContentValues cv = new ContentValues();
        cv.put( COL_INCLUDESUBFOLDER, item.includeSubFolder );
        cv.put( COL_FOLDERPATH, item.path );

        if( item.isP2p == true)
            cv.put( COL_ISP2P, 1 );
        else
            cv.put( COL_ISP2P, 0 );

        cv.put( COL_DOC, item.doc );

        // The id is concatenated into the clause, so an item whose id is still -1 from a failed
        // insert matches no row and the result is false.
        String where = COL_ID + "=" + item.id;
        // True only when a row with item.id existed and was rewritten.
        return db.update( TABLE_NAME,cv,where,null) > 0;
    }

    public int delete(long id)
    {
        String where = COL_ID + "=" + String.valueOf(id);
        return db.delete(TABLE_NAME, where, null);
    }

    public int deleteAll()
    {
        // A non-null "1" clause matches every row, and delete returns how many rows were removed.
        return db.delete(TABLE_NAME, "1", null);
    }

    public void deleteAllP2PItems()
    {
        String where = COL_ISP2P + "=" + String.valueOf("1");
        db.delete(TABLE_NAME, where, null);
    }

    /**
     * Reads columns by position 0 to 4, so the order must match CREATE_TABLE (iId,
     * iIncludeSubFolder, szFolderPath, iIsP2p, iDOC). Only the value 1 counts as true for a flag.
     * If a read throws, the exception is swallowed and the entry is still returned, with any
     * fields not yet set left at their defaults.
     */
    private FolderEntry2 getRecord(Cursor cursor)
    {
        FolderEntry2 result = null;
        try
        {
            // 準備回傳結果用的物件
            result = new FolderEntry2();
            result.id   = cursor.getLong(0);

            if( cursor.getInt(1) == 1)
                result.includeSubFolder = true;
            else
                result.includeSubFolder = false;

            result.path   = cursor.getString(2);

            if( cursor.getInt(3) == 1)
                result.isP2p = true;
            else
                result.isP2p = false;

            result.doc   = cursor.getLong(4);

        }
        catch (Exception e)
        { }
        // 回傳結果
        return result;
    }

    // 讀取所有資料
    public ArrayList<FolderEntry2> getAll()
    {
        ArrayList<FolderEntry2> result = new ArrayList<FolderEntry2>();
        Cursor cursor = db.query(
                TABLE_NAME, null, null, null, null, null, null,null);
        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
        }
        cursor.close();
        return result;
    }


    /**
     * Counts P2P rows (iIsP2p=1) or normal rows (iIsP2p=0). Rows with any other flag value fall in
     * neither count, and any query error gives 0.
     */
    public int getRecordCount(boolean bIsP2p)
    {
        Cursor cursor = null;
        int iCount = 0;
        try
        {

            if( bIsP2p)
            {
                cursor =db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME + " where iIsP2p=1", null);

            }
            else
            {
                cursor =db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME + " where iIsP2p=0", null);

            }

            if (cursor.moveToNext())
            {
                iCount = cursor.getInt( 0 );
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if( cursor != null ) cursor.close();
        }
        return iCount;
    }



    /**
     * The query has no ORDER BY, so the entry returned is the first row SQLite yields for that
     * flag, not one chosen by iDOC. Returns null when no row matches or the query fails.
     */
    public FolderEntry2 getNextRecord(boolean bIsP2p)
    {
        Cursor cursor = null;
        FolderEntry2 result = null;
        try
        {

            if(bIsP2p)
            {
                cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE iIsP2p=1", null);
            }
            else
            {
                cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE iIsP2p=0", null);
            }

            if (cursor != null) {
                if (cursor.moveToNext())
                {
                    result = getRecord(cursor);
                }
            }

        }
        catch (Exception e)
        {
        }
        finally
        {
            if( cursor != null ) cursor.close();
        }
        return result;
    }

    /**
     * Returns null when no row has this id or the query throws.
     */
    public FolderEntry2 getRecordById(long iFolderTransferId)
    {
        Cursor cursor = null;
        FolderEntry2 result = null;
        try
        {
            cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE iId = " + String.valueOf(iFolderTransferId), null);

            if (cursor != null) {
                if (cursor.moveToNext()) {
                    result = getRecord(cursor);
                }
            }

        }
        catch (Exception e)
        {
        }
        finally
        {
            if( cursor != null ) cursor.close();
        }
        return result;
    }

    /**
     * Each element is concatenated through its toString into "iId!=x" terms joined by and. For
     * example, [3, 7] runs "delete from PAWFOLDERTX where iId!=3 and iId!=7", which keeps rows 3
     * and 7. An empty list deletes every row.
     */
    public void DeleteUnusedId(ArrayList List)
    {

        if( List.size() == 0 )
        {
            String sql = "delete from " + TABLE_NAME;
            db.execSQL(sql);
        }
        else if ( List.size() > 0 )
        {
            String field = "";
            String sql = "";

            for(int i = 0; i < List.size(); i ++)
            {
                if( i == 0)
                {
                    field = COL_ID + "!=" + List.get(i);
                }
                else
                {
                    field = field  + " and " + COL_ID + "!=" + List.get(i);
                }
            }
            sql = "delete from " + TABLE_NAME + " where " + field;
            db.execSQL(sql);
        }
    }
}
