/*
 * Keeps queued outgoing items (PawItem) in the PAWITEMSOUT SQLite table, using the database handle
 * that the constructor gets from PawDbHandler. Several PawItem fields are stored under columns
 * with other names: uri in szFilePathOrText, scheduleDays in iWatchFolderId, lastUsed in
 * iFolderTransferId, state in iSyncFolderId and dateAdded in iDOC. The two getRecord overloads and
 * getNextRecord all read columns by position in CREATE_TABLE order. A row whose iFolderTransferId
 * is above 0 belongs to a folder transfer. The getAll2 variants collapse each such group into one
 * item whose priority holds the group size, while the count methods and DeleteByFolderTxId work on
 * the group as a whole.
 */
package com.bridevan.paw;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class PawDbTbItemsOut
{

    public static final String TABLE_NAME = "PAWITEMSOUT";
    private static final String COL_ID                  = "iId";

    private static final String COL_TYPE                = "iType";
    private static final String COL_PATHTEXT            = "szFilePathOrText";
    private static final String COL_WATCHFOLDERID       = "iWatchFolderId";
    private static final String COL_FOLDERTRANSFERID    = "iFolderTransferId";
    private static final String COL_SYNCFOLDERID        = "iSyncFolderId";
    private static final String COL_FILESIZE            = "iFileSize";

    private static final String COL_DOC             = "iDOC";

    /**
     * The last column, szDestWinPath, is never written here and sits at index 8, past the last
     * index any reader uses.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
            COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_TYPE + " INTEGER," +
            COL_PATHTEXT + " TEXT," +
            COL_WATCHFOLDERID + " INTEGER," +
            COL_FOLDERTRANSFERID + " INTEGER," +
            COL_SYNCFOLDERID + " INTEGER," +
            COL_FILESIZE + " INTEGER," +
            COL_DOC + " INTEGER," +
            "szDestWinPath TEXT DEFAULT ''" + ")";

    private SQLiteDatabase db;

    public PawDbTbItemsOut(Context context)
    {
        db = PawDbHandler.getDatabase(context);
    }

    public void close()
    {
        db.close();
    }


    /**
     * Package-private; rowId is ignored on input and replaced by the new row id, or by -1 when the
     * insert fails.
     */
    PawItem insert(PawItem item)
    {
        // 建立準備寫入資料的ContentValues物件
        ContentValues cv = new ContentValues();
        // 加入ContentValues物件包裝的資訊
        cv.put( COL_TYPE, item.type.getCode() );
        cv.put( COL_PATHTEXT, item.uri );
        cv.put( COL_WATCHFOLDERID, item.scheduleDays );
        cv.put( COL_FOLDERTRANSFERID, item.lastUsed );
        cv.put( COL_SYNCFOLDERID, item.state );
        cv.put( COL_FILESIZE, item.fileSize );
        cv.put( COL_DOC, item.dateAdded );

        // insert returns -1 on failure, and that value then becomes item.rowId.
        long id = db.insert( TABLE_NAME,null,cv);
        // 設定Item編號
        item.rowId = id;
        return item;
    }

    public boolean update(PawItem item)
    {
        ContentValues cv = new ContentValues();
        cv.put( COL_TYPE, item.type.getCode() );
        cv.put( COL_PATHTEXT, item.uri );
        cv.put( COL_WATCHFOLDERID, item.scheduleDays );
        cv.put( COL_FOLDERTRANSFERID, item.lastUsed );
        cv.put( COL_SYNCFOLDERID, item.state );
        cv.put( COL_FILESIZE, item.fileSize );
        cv.put( COL_DOC, item.dateAdded );

        // Matches on rowId only, so every column in the row is rewritten from the item.
        String where = COL_ID + "=" + item.rowId;
        // 執行修改資料並回傳修改的資料數量是否成功
        return db.update( TABLE_NAME,cv,where,null) > 0;
    }

    public int delete(long id)
    {
        String where = COL_ID + "=" + String.valueOf(id);
        return db.delete(TABLE_NAME, where, null);
    }

    public int deleteAllP2PItems()
    {
        // Despite the name, this filters on iType equal to the literal code 5, the same code the
        // getAll2(boolean) query uses.
        String where = COL_TYPE + "=5";
        return db.delete(TABLE_NAME, where, null);
    }

    /**
     * The path is bound as a parameter. String.valueOf turns a null path into the text "null", so
     * that call deletes only rows whose path is literally "null".
     */
    public int delete(String szPath )
    {
        String where = COL_PATHTEXT + "= ?";
        return db.delete(TABLE_NAME, where, new String[]{ String.valueOf(szPath) });
    }

    public int deleteAll()
    {
        return db.delete(TABLE_NAME, "1", null);
    }

    // 讀取所有資料
    public ArrayList<PawItem> getAll(String szPath)
    {
        ArrayList<PawItem> result = new ArrayList<PawItem>();
        Cursor cursor = db.query(
                TABLE_NAME, null, null, null, null, null, null,null);

        while (cursor.moveToNext()) {
            result.add(getRecord(cursor,szPath));
        }
        cursor.close();
        return result;
    }

    // 讀取所有資料
    public ArrayList<PawItem> getAll( )
    {
        ArrayList<PawItem> result = new ArrayList<PawItem>();
        Cursor cursor = db.query(
                TABLE_NAME, null, null, null, null, null, null,null);
        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
        }
        cursor.close();
        return result;
    }

    // 讀取所有資料
    public ArrayList<PawItem> getAll2(boolean bIsP2p)
    {
        Cursor cursor;
        ArrayList<PawItem> result = new ArrayList<PawItem>();
        ArrayList<Long> FolderTxIdList = new ArrayList<>();
        PawItem item;
        String[] whereArgs = { "5" };

        if (bIsP2p == true)
            cursor = db.query(TABLE_NAME, null,COL_TYPE + "=?" , whereArgs, null, null, null, null);
        else
            cursor = db.query(TABLE_NAME, null, COL_TYPE + "!=?", whereArgs, null, null, null, null);

        while (cursor.moveToNext())
        {
            item = getRecord(cursor);
            if(item != null)
            {
                if (item.lastUsed <= 0)
                {
                    result.add(item);
                }
                else
                {
                    // FolderTxIdList holds the folder-transfer ids already represented, so later
                    // rows of the same group are skipped.
                    if (!FolderTxIdList.contains(item.lastUsed))
                    {
                        String SQL = "SELECT count(*) FROM " + TABLE_NAME + " where " + COL_FOLDERTRANSFERID + " = " + String.valueOf(item.lastUsed);
                        Cursor cursor1 = db.rawQuery(SQL, null);
                        if (cursor1.moveToNext())
                        {
                            item.priority = cursor1.getInt(0);
                        }
                        cursor1.close();
                        result.add(item);
                        FolderTxIdList.add(item.lastUsed);
                    }
                }
            }
        }
        cursor.close();
        return result;
    }



    // 讀取所有資料 for Sender which is transferring Folder.
    public ArrayList<PawItem> getAll2(String szPath, Long iFolderTransferID) {
        ArrayList<PawItem> PawItemList = new ArrayList<PawItem>();
        ArrayList<Long> FolderTxIdList = new ArrayList<>();
        PawItem item;
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null, null);
        while (cursor.moveToNext())
        {
            item = getRecord(cursor);
            if(item != null)
            {
                if (item.lastUsed <= 0)
                {

                    if(item.uri.equals(szPath))
                        item.checked = true;

                    PawItemList.add(item);
                }
                else
                {
                    if (!FolderTxIdList.contains(item.lastUsed))
                    {
                        FolderTxIdList.add(item.lastUsed);
                        String SQL = "SELECT count(*) FROM " + TABLE_NAME + " where " + COL_FOLDERTRANSFERID + " = " + String.valueOf(item.lastUsed);
                        Cursor cursor1 = db.rawQuery(SQL, null);
                        if (cursor1.moveToNext())
                        {
                            item.priority = cursor1.getInt(0);
                        }
                        cursor1.close();

                        item.uri = "";
                        // Compares a long with a Long, so iFolderTransferID is unboxed here, and a
                        // null argument throws NullPointerException once a grouped row is reached.
                        if( item.lastUsed == iFolderTransferID)
                            item.checked = true;

                        PawItemList.add(item);
                    }
                }
            }
        }
        cursor.close();
        return PawItemList;
    }

    /**
     * Same column mapping as getRecord(Cursor), and it also sets checked when the stored path
     * equals szPath. A null path in the row makes equals throw.
     */
    private PawItem getRecord(Cursor cursor, String szPath)
    {
        // 準備回傳結果用的物件
        PawItem result = new PawItem();
        result.rowId                  = cursor.getLong(0);
        result.type                = PawItem.ItemType.fromCode(cursor.getInt(1));
        result.uri     = cursor.getString(2);

        if (result.uri.equals(szPath))
        {
            result.checked = true;
        }

        result.scheduleDays      = cursor.getInt(3);
        result.lastUsed   = cursor.getLong(4);
        result.state       = cursor.getInt(5);
        result.fileSize           = cursor.getLong(6);
        result.dateAdded                = cursor.getLong(7);

        // 回傳結果
        return result;
    }


    private PawItem getRecord(Cursor cursor)
    {
        // 準備回傳結果用的物件
        PawItem result = new PawItem();
        result.rowId                  = cursor.getLong(0);
        result.type                = PawItem.ItemType.fromCode(cursor.getInt(1));
        result.uri     = cursor.getString(2);
        result.scheduleDays      = cursor.getInt(3);
        result.lastUsed    = cursor.getLong(4);
        result.state        = cursor.getInt(5);
        result.fileSize            = cursor.getLong(6);
        result.dateAdded                 = cursor.getLong(7);

        // 回傳結果
        return result;
    }


    /**
     * Picks the single oldest item by iDOC (dateAdded) for either the P2P type or all other types,
     * so repeated calls return the same row until it is deleted. It parses the row inline rather
     * than through getRecord, so a column change must be made in both places. Returns null when
     * nothing matches.
     */
    public PawItem getNextRecord(boolean bIsP2p)
    {
        Cursor cursor;
        if(bIsP2p)
        {
            cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " where " + COL_TYPE + "=" + String.valueOf(PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_FOR_P2P.getCode()) + " ORDER BY " + COL_DOC + " ASC LIMIT 1", null);
        }
        else
        {
            cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " where " + COL_TYPE +"<>" + String.valueOf(PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_FOR_P2P.getCode()) + " ORDER BY " + COL_DOC + " ASC LIMIT 1", null);
        }
        if (cursor.moveToNext())
        {
            // 準備回傳結果用的物件
            PawItem result = new PawItem();

            result.rowId = cursor.getLong(0);
            result.type = PawItem.ItemType.fromCode(cursor.getInt(1));
            result.uri = cursor.getString(2);
            result.scheduleDays      = cursor.getInt(3);
            result.lastUsed    = cursor.getLong(4);
            result.state        = cursor.getInt(5);
            result.fileSize            = cursor.getLong(6);
            result.dateAdded                 = cursor.getLong(7);

            cursor.close();
            return result;

        }
        cursor.close();
        return null;
    }


    /**
     * Returns one Integer per distinct iFolderTransferId, including the 0 or negative values held
     * by standalone items. A query failure gives an empty or partial list. This list matches the
     * form that PawDbTbFolderTx.DeleteUnusedId concatenates into its id conditions.
     */
    public ArrayList getAllUniqueFolderTxId()
    {
        ArrayList result = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = db.query(true,TABLE_NAME,new String[]{ COL_FOLDERTRANSFERID },null,null,COL_FOLDERTRANSFERID,null,null,null);
            while (cursor.moveToNext()) {
                result.add(cursor.getInt(0));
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
     * true counts every row. false counts only standalone items, whose iFolderTransferId is 0 or
     * less, so folder-transfer rows are left out. Any Throwable during the query gives 0.
     */
    public int getRecordCount( boolean bAllItems)
    {
        Cursor cursor = null;
        int iCount = 0;
        try
        {
            if( bAllItems)
            {
                cursor =db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);
            }
            else
            {
                cursor =db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME + " where " + COL_FOLDERTRANSFERID + " <= 0", null);
            }

            if (cursor.moveToNext())
            {
                iCount = cursor.getInt( 0 );
            }
         }
        catch (Throwable e)
        {
        }
        finally
        {
            if( cursor != null ) cursor.close();
        }
        return iCount;
    }

    /**
     * Same as getRecordCount, but limited to the P2P item type. For example, with false, a P2P row
     * with iFolderTransferId 0 is counted, while a P2P row with id 9 is not.
     */
    public int getRecordCountP2p( boolean bAllItems)
    {
        Cursor cursor = null;
        int iCount = 0;
        try
        {

            if( bAllItems)
            {
                cursor =db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME + " where " + COL_TYPE + "=" + String.valueOf(PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_FOR_P2P.getCode()), null);
            }
            else
            {
                cursor =db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME + " where " + COL_FOLDERTRANSFERID + " <= 0"  + " and " + COL_TYPE + "=" + String.valueOf(PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_FOR_P2P.getCode()), null);
            }

            if (cursor.moveToNext())
            {
                iCount = cursor.getInt( 0 );
            }
        }
        catch (Throwable e)
        {
        }
        finally
        {
            if( cursor != null ) cursor.close();
        }
        return iCount;
    }

    public int getFolderTxRecordCount( Long iFolderTransferId)
    {
        String SQL;
        // A null argument is concatenated as "= null", which is never true in SQL, so the count is
        // then 0.
        SQL = "SELECT COUNT(*) FROM " + TABLE_NAME + " where " + COL_FOLDERTRANSFERID + " = " + iFolderTransferId;

        Cursor cursor =db.rawQuery(SQL, null);
        int ItemCount = 0;
        if (cursor.moveToNext())
        {
            ItemCount = cursor.getInt( 0 );
        }
        cursor.close();
        return ItemCount;
    }

    /**
     * The path is bound as a parameter. A query error leaves the count at 0, so the result is
     * false rather than an exception.
     */
    public Boolean isFileItemExists(String szFilePath)
    {
        Cursor cursor = null;
        int iCount = 0;
        try
        {
            cursor =db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME + " where " + COL_PATHTEXT + " = ?", new String[]{ String.valueOf(szFilePath) });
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
        if     (iCount > 0)  return true;
        else                return false;
    }

    /**
     * Removes every row of one folder transfer in a single statement, whatever the rows' types.
     */
    public void DeleteByFolderTxId(long iFolderTxId)
    {
        String where = COL_FOLDERTRANSFERID + "=" + String.valueOf(iFolderTxId);
        db.delete(TABLE_NAME, where, null);
    }
}
