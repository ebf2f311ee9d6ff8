package com.bridevan.paw;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;


/**
 * Reads and writes folder entries in table PAWFOLDERTX.
 */
public class FolderTransferDao {
    private SQLiteDatabase database;

    public FolderTransferDao(Context context) {

        database = PawDbHandler.getDatabase(context);
    }

    /**
     * Reads columns by position: iId, include flag, path, P2P flag, DOC, destination path. This
     * relies on the table's column order. An error returns a partly filled entry, not null.
     */
    private FolderEntry2 readFolder(Cursor cursor)
    {
        FolderEntry2 folder = null;
        try {
            folder = new FolderEntry2();
            folder.id= cursor.getLong(0);
            if (cursor.getInt(1)==1)
                folder.includeSubFolder=true;
            else
                folder.includeSubFolder=false;
            folder.path=cursor.getString(2);
            if (cursor.getInt(3)==1)
                folder.isP2p=true;
            else
                folder.isP2p=false;
            folder.doc=cursor.getLong(4);
            folder.destWinPath=cursor.getString(5);

        } catch (Exception e) {

        }
        return folder;
    }

    /**
     * Deletes every row whose iId is not in ids; an empty list deletes all rows. Example: [3, 7]
     * gives " where iId!=3 and iId!=7".
     */
    public void deleteAllExcept(ArrayList ids) {
        if (ids.size()==0) {
            database.execSQL("delete from PAWFOLDERTX");
        } else {
            String sql = "";
            String param = "";
            for (int i = 0; i < ids.size(); i++) {
                if (i == 0)
                    param = "iId!=" + ids.get(i);
                else
                    param += " and iId!=" + ids.get(i);
            }
            sql = " where " + param;

            database.execSQL("delete from PAWFOLDERTX" + sql);
        }
    }

    public int deleteById(long id) {
        String where = "iId=" +String.valueOf(id);
        return database.delete("PAWFOLDERTX", where, null);
    }

    /**
     * "1" matches every row; the return value is the number of rows removed.
     */
    public int deleteAll() {
        String where = "1";
        return database.delete("PAWFOLDERTX", where, null);
    }

    public void deleteP2pFolders()
    {
        String where = "iIsP2p="+1;
        database.delete("PAWFOLDERTX", where, null);
    }

    /**
     * Reads only the first matching row, with no ORDER BY. Returns null when no row matches or the
     * query fails.
     */
    public FolderEntry2 findFirstByP2p(boolean p2p)
    {
        FolderEntry2 comment = null;
        Cursor cursor=null;
        try {
            if (p2p)
                cursor = database.rawQuery("SELECT * FROM PAWFOLDERTX WHERE iIsP2p=1", null);
            else
                cursor = database.rawQuery("SELECT * FROM PAWFOLDERTX WHERE iIsP2p=0", null);

            if (cursor != null) {
                while(cursor.moveToNext()) {
                    comment=readFolder(cursor);
                    break;
                }
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return comment;
    }

    public FolderEntry2 findById(long id)
    {
        FolderEntry2 comment = null;
        Cursor cursor=null;
        try {
            cursor = database.rawQuery("SELECT * FROM PAWFOLDERTX WHERE iId = "+String.valueOf(id), null);
            if (cursor != null) {
                while(cursor.moveToNext()) {
                    comment=readFolder(cursor);
                    break;
                }

            }
        } catch (Exception e) {

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return comment;
    }

    /**
     * COUNT(*) yields one row. Returns 0 if the query fails.
     */
    public  int countByP2p(boolean p2p)
    {
        int count=0;

        Cursor cursor=null;
        try {
            if (p2p)
                cursor = database.rawQuery("SELECT COUNT(*) FROM PAWFOLDERTX where iIsP2p=1", null);
            else
                cursor = database.rawQuery("SELECT COUNT(*) FROM PAWFOLDERTX where iIsP2p=0", null);

            while (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    FolderEntry2 insert(FolderEntry2 folder) {
        ContentValues values = new ContentValues();
        if (folder.includeSubFolder)
            values.put("iIncludeSubFolder", 1);
        else
            values.put("iIncludeSubFolder", 0);
        if (folder.isP2p)
            values.put("iIsP2p", 1);
        else
            values.put("iIsP2p", 0);
        values.put("szFolderPath", folder.path);
        values.put("iDOC", folder.doc);
        values.put("szDestWinPath", folder.destWinPath);
        // insert returns -1 on failure, and that value is then stored as the id.
        long insertId = database.insert("PAWFOLDERTX", null, values);

        folder.id=insertId;
        return folder;
    }

}
