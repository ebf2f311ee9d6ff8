/*
 * Stores outgoing transfer items in the SQLite table PAWITEMSOUT, reading and writing PawItem
 * objects through the database from PawDbHandler. Rows with iFolderTransferId above zero belong to
 * a folder transfer, and the list methods collapse each such transfer into one representative item
 * whose priority holds its row count. Item type splits the table: getItems and deleteType5 test
 * the literal 5, while nextItem and countP2pItems test the P2P type's code. nextItem picks the
 * oldest row by iDOC, and cursors are read by column position, so reads rely on the table's column
 * order.
 */
package com.bridevan.paw;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;


public class TransferItemStore {
	private SQLiteDatabase db;
	
	public TransferItemStore(Context context) {
    	
        this.db = PawDbHandler.getDatabase(context);
    }

	/**
	 * Maps a full row by position, columns 0 to 8, so the cursor must come from a query selecting
	 * all columns in table order; it returns a new item for every row.
	 */
	private PawItem readItem(Cursor c) {
        PawItem entry = null;

            entry = new PawItem();
            entry.rowId = c.getLong (0); // iId
            entry.type = PawItem.ItemType.fromCode (c.getInt (1)); // iType
            entry.uri = c.getString (2); // szFilePathOrText
            entry.scheduleDays = c.getInt (3);  // iWatchFolderId
            entry.lastUsed = c.getLong(4); // iFolderTransferId
            entry.state = c.getInt (5); // iSyncFolderId
            entry.fileSize = c.getLong (6); // iFileSize
            entry.dateAdded = c.getLong (7); // iDOC
            entry.label = c.getString (8); // szDestWinPath

        return entry;
    }
	
	public void deleteByFolderTransferId(long folderTransferId)
	{
		// Removes every row of one folder transfer.
		String whereClause = "iFolderTransferId="+String.valueOf (folderTransferId);
		this.db.delete("PAWITEMSOUT", whereClause, null);
	}
	/**
	 * Returns the number of rows removed, 0 when no row has this id.
	 */
	public int deleteById (long id) {

        String whereClause = "iId=" + String.valueOf(id);

        return this.db.delete("PAWITEMSOUT", whereClause, null);
    }

	public int deleteByPath (String path) {

        String whereClause = "szFilePathOrText= ?";

        return this.db.delete("PAWITEMSOUT", whereClause, new String[] { String.valueOf(path) });
    }
	public int deleteAll()
	{
		 // A where clause of "1" matches all rows and makes delete report how many it removed.
		 return this.db.delete("PAWITEMSOUT", "1", null);
	}
	public int deleteType5()
	{
		 return this.db.delete("PAWITEMSOUT", "iType=5", null);
	}

	/**
	 * Standalone rows (iFolderTransferId <= 0) are listed as they are and checked when their path
	 * equals syncFilter. For a folder transfer only the first row met is kept, with priority set
	 * to the transfer's row count, uri cleared and checked set when its id equals
	 * expectedToTransferId. Rows with transfer ids 0, 7, 7, 0 give three items: two standalone and
	 * one for transfer 7 with priority 2.
	 */
	public ArrayList getPendingItems (String syncFilter, Long expectedToTransferId) {

		ArrayList items = new ArrayList ();

		ArrayList<Long> alUniqueFolderTransferIds = new ArrayList<Long> ();

		// Reads every row regardless of type, so P2P and other items are mixed here.
		Cursor c = this.db.query("PAWITEMSOUT", null, null, null, null, null, null, null);

		while (c.moveToNext ()) {

			PawItem item = readItem (c);
            if (item != null)
			{

				if (item.lastUsed <= 0) {	// Items outside a folder transfer

					if (item.uri.equals (syncFilter)) {
						item.checked = true;
					}

					items.add (item);
				}
				else {	// One item per folder transfer

					// Later rows of a transfer already listed are skipped.
					if (alUniqueFolderTransferIds.contains (item.lastUsed))
						continue;

					// -- Add folder as new item in pending transfer items.
					alUniqueFolderTransferIds.add (item.lastUsed);

					// -- Count the items of this folder transfer.
					Cursor cFolderExists = this.db.rawQuery ("SELECT count(*) FROM PAWITEMSOUT where iFolderTransferId = " + item.lastUsed, null);

					if (cFolderExists.moveToNext ()) {
						item.priority = cFolderExists.getInt (0);
					}

					cFolderExists.close ();

					item.uri = "";

					// -- Mark checked.
					if (item.lastUsed == expectedToTransferId)
						item.checked = true;
					items.add (item);
				}
            }
		}

		c.close ();

		return items;
	}
	
	public ArrayList getItems(boolean isP2P)
	{
		ArrayList items = new ArrayList ();

		ArrayList<Long> alUniqueFolderTransferIds = new ArrayList<Long> ();


		Cursor c=null;
		 // isP2P selects rows of type 5; otherwise every other type.
		 if (isP2P)
			 c = this.db.query("PAWITEMSOUT", null,
					 "iType=?", new String[] { "5" }
			 		, null, null, null, null);
		 else
			 c = this.db.query("PAWITEMSOUT", null,
					 "iType!=?", new String[] { "5" }
					 	, null, null, null, null);

		while (c.moveToNext ()) {

			PawItem item = readItem (c);
            if (item != null) {
                if (item.lastUsed <= 0) {	// Items outside a folder transfer

                    items.add (item);
                } else {	// One item per folder transfer

                    if (alUniqueFolderTransferIds.contains (item.lastUsed))
                        continue;

                    // -- Add folder as new item in pending transfer items.
                    alUniqueFolderTransferIds.add (item.lastUsed);

                    // -- Count the items of this folder transfer.
                    Cursor cFolderExists = this.db.rawQuery ("SELECT count(*) FROM PAWITEMSOUT where iFolderTransferId = " + item.lastUsed, null);

                    if (cFolderExists.moveToNext ()) {
                        item.priority = cFolderExists.getInt (0);
                    }

                    cFolderExists.close ();

                    // Unlike getPendingItems, the uri of the representative row is kept and
                    // nothing is checked.
                    items.add (item);
                }
            }

		}

		c.close ();

		return items;
	}
	
	public ArrayList getFolderTransferIds()
	{
		 Cursor cursor = null;
		 ArrayList alIdsFolders= new ArrayList();
		 try
		 {
			 // Distinct plus group by gives each transfer id once, including 0 or negative ids of
			 // standalone rows; an exception ends the loop and returns what was read so far.
			 cursor = this.db.query(true, "PAWITEMSOUT", new String[] { "iFolderTransferId"},null,null,"iFolderTransferId",null,null,null);
			// get Cursor that will iterate over each item of resultset
			while (cursor.moveToNext ()) {
				 
				alIdsFolders.add(cursor.getInt(0));
			}
		 }
		 catch (Exception e) {
		}
		
		finally {
			
			if(cursor!=null)
				cursor.close();
		}
		return alIdsFolders;
	}
	
	public int countInFolder(Long id)
	{		
		int noItems = 0;

        // Counts all rows of the given transfer id, or 0 if the query returns no row.
        Cursor cursor = this.db.rawQuery ("SELECT COUNT(*) FROM PAWITEMSOUT where iFolderTransferId = " + id, null);

        if (cursor.moveToNext ()) {
            noItems = cursor.getInt (0);
        }

        cursor.close ();
	
		
		return noItems;
	}

   
    /**
     * Returns the oldest row by iDOC, among P2P items or among all other types, mapped as in
     * readItem, or null when none match; the cursor is closed on both paths.
     */
    public PawItem nextItem (boolean isP2PItem) {

        Cursor cursor = null;

        // get Cursor that will iterate over each item of resultset
        
        if (isP2PItem)
        	 cursor = this.db.rawQuery("SELECT * FROM PAWITEMSOUT where iType="+String.valueOf (PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_FOR_P2P.getCode())+" ORDER BY iDOC ASC LIMIT 1", null);
        else
        	  cursor = this.db.rawQuery("SELECT * FROM PAWITEMSOUT where iType<>"+String.valueOf (PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_FOR_P2P.getCode())+" ORDER BY iDOC ASC LIMIT 1", null);

        if (cursor.moveToNext ()) {

            PawItem item = new PawItem ();
            item.rowId = cursor.getLong (0); // iId
            item.type = PawItem.ItemType.fromCode (cursor.getInt (1)); // iType
            item.uri = cursor.getString (2); // szFilePathOrText
            item.scheduleDays = cursor.getInt (3);  // iWatchFolderId
            item.lastUsed = cursor.getLong(4); // iFolderTransferId
            item.state = cursor.getInt (5); // iSyncFolderId
            item.fileSize = cursor.getLong (6); // iFileSize
            item.dateAdded = cursor.getLong (7); // iDOC
            item.label = cursor.getString (8); // szDestWinPath

            cursor.close ();
            return item;
        }

        cursor.close ();

        return null;
    }

    
    public int countItems(boolean byFolderAlso) {

        Cursor cursor = null;

        try {
           // With byFolderAlso every row is counted; without it only standalone rows with
           // iFolderTransferId <= 0. Any exception or error yields 0.
           if(byFolderAlso)
        	   cursor = this.db.rawQuery("SELECT COUNT(*) FROM PAWITEMSOUT", null);
           else
        	   cursor = this.db.rawQuery("SELECT COUNT(*) FROM PAWITEMSOUT where iFolderTransferId <= 0", null);
            if (cursor.moveToNext()) {

                int count = cursor.getInt(0);
                return count;
            }
        }
        catch (Exception e) {

            return 0;
        }
        catch (Throwable e) {

            return 0;
        }
        finally {

            if (cursor != null)
                cursor.close ();
        }

        return 0;
    }
    
    
    public int countP2pItems(boolean byFolderAlso) {

        Cursor cursor = null;

        try {
           // Same counts as countItems, limited to the P2P type's code.
           if(byFolderAlso)
        	   cursor = this.db.rawQuery("SELECT COUNT(*) FROM PAWITEMSOUT where iType="+String.valueOf (PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_FOR_P2P.getCode()), null);
           else
        	   cursor = this.db.rawQuery("SELECT COUNT(*) FROM PAWITEMSOUT where iFolderTransferId <= 0 and iType="+String.valueOf (PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_FOR_P2P.getCode()), null);
            if (cursor.moveToNext()) {

                int count = cursor.getInt(0);
                return count;
            }
        }
        catch (Exception e) {

            return 0;
        }
        catch (Throwable e) {

            return 0;
        }
        finally {

            if (cursor != null)
                cursor.close ();
        }

        return 0;
    }

	PawItem insert (PawItem item) {

        ContentValues insertValues = new ContentValues();
        insertValues.put("iType", item.type.getCode()); // iType
        insertValues.put("szFilePathOrText", item.uri); // szFilePathOrText
        insertValues.put("iWatchFolderId", item.scheduleDays);  // iWatchFolderId
        insertValues.put("iFolderTransferId", item.lastUsed); // iFolderTransferId
        insertValues.put("iSyncFolderId", item.state); // iSyncFolderId
        insertValues.put("iFileSize", item.fileSize); // iFileSize
        insertValues.put("iDOC", item.dateAdded); // iDOC
        insertValues.put("szDestWinPath", item.label); // szDestWinPath

        // The new row id is written back into the item; SQLiteDatabase.insert gives -1 when the
        // insert fails.
        item.rowId = this.db.insert ("PAWITEMSOUT", null, insertValues);

        return item;
    }
	
	
	public Boolean existsByPath(String path)
    {
		
		int count = 0;

        Cursor cursor = null;

        try {
        	// True when at least one row has this exact path; a query failure leaves count at 0
        	// and gives false.
        	String query="SELECT COUNT(*) FROM PAWITEMSOUT where szFilePathOrText = ?";
            cursor = this.db.rawQuery(query, new String[] { String.valueOf(path) });

            
            if (cursor.moveToNext()) {

                count = cursor.getInt(0);
                
            }
        }
        catch (Exception e) {

        }
        finally {

            if (cursor != null)
                cursor.close ();
        }

		if(count>0)
			return true;
		else
			return false;
    }
	
	public Boolean existsByPathAndDest(String path, String destfolderPath)
    {
		
		int count = 0;

        Cursor cursor = null;

        try {
        	String query="SELECT COUNT(*) FROM PAWITEMSOUT where szFilePathOrText = ?";
        	String[] args = new String[] { String.valueOf(path) };
        	// An empty destfolderPath matches on path alone; otherwise both path and szDestWinPath
        	// must match, so path "a" with dest "" finds any row for "a".
        	if(!destfolderPath.equals("")) {
        		query+=" and szDestWinPath = ?";
        		args = new String[] { String.valueOf(path), destfolderPath };
        	}
            cursor = this.db.rawQuery(query, args);

            
            if (cursor.moveToNext()) {

                count = cursor.getInt(0);
                
            }
        }
        catch (Exception e) {

        }
        finally {

            if (cursor != null)
                cursor.close ();
        }

		if(count>0)
			return true;
		else
			return false;
    }

}
