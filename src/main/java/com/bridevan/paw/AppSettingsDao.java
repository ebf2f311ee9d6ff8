/*
 * Reads and writes rows of the PAWNTFAPPSETTINGS table, each an app name, package name and enabled
 * flag, through one database handle taken from PawDbHandler at construction. Every read maps rows
 * through readRow by column position. Inserts let the database assign the id. Updates change only
 * the enabled flag, matched either by row id or by package name.
 */
package com.bridevan.paw;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class AppSettingsDao
{
	private SQLiteDatabase database;
	
	public AppSettingsDao(Context context) 
	{
		this.database = PawDbHandler.getDatabase(context);
	}
	
	/**
	 * Reads columns by position, so the table must keep the order id, app name, package, enabled;
	 * a stored 1 means enabled and any other integer reads as disabled.
	 */
	private PawNtfAppSettings readRow(Cursor cursor)
	{
		try
		{
			PawNtfAppSettings data = new PawNtfAppSettings();
			
			// A failing column read leaves the remaining fields at their defaults
			try
			{
				data.iId = cursor.getLong(0);
				data.szAppName = cursor.getString(1);
				data.szPackageName = cursor.getString(2);
				data.bEnabled = (cursor.getInt(3) == 1); 
			}
			catch(Exception exc) {}
			
			return data;
		}
		catch(Exception exc)
		{
			return null;
		}
	}
	
	public PawNtfAppSettings insert(PawNtfAppSettings data)
	{ 
		ContentValues values = new ContentValues();
		values.put("szAppName", data.szAppName);
		values.put("szPackageName", data.szPackageName);
		values.put("bEnabled", data.bEnabled ? 1 : 0);
		
		// SQLiteDatabase.insert returns -1 on failure, which then becomes data.iId.
		data.iId = this.database.insert("PAWNTFAPPSETTINGS", null, values);
		
		return data;
	}
	
	public PawNtfAppSettings findByNameAndPackage(String name, String packageName) 
	{
		PawNtfAppSettings result = null;
		String query = "SELECT * FROM PAWNTFAPPSETTINGS WHERE szAppName = ? and szPackageName = ?";
		Cursor cursor = null;
		
		try 
		{
			// String.valueOf turns a null argument into the text "null", so a null name or package
			// matches only rows storing that text; only the first match is read, and a query error
			// gives null.
			cursor = this.database.rawQuery(query, new String[] { String.valueOf(name), String.valueOf(packageName) });
	        if(cursor != null && cursor.moveToNext()) 
	        {
	        	result = readRow(cursor);
	        }
		} 
		catch(Exception exc) 
		{
		} 
		finally 
		{
	        if (cursor != null) 
	        {
	            cursor.close();
	        }
	    }
		
		return result;
	}
	
	public ArrayList<PawNtfAppSettings> getAll() 
	{
		ArrayList<PawNtfAppSettings> list = new ArrayList<PawNtfAppSettings>();		
		Cursor c = this.database.query("PAWNTFAPPSETTINGS", null, null, null, null, null, null, null);			   
		
		while(c.moveToNext()) 
		{
			PawNtfAppSettings data = readRow(c);
			list.add(data);
		}
		
		c.close();
		
		return list;
	}
	
	public boolean updateEnabledById(PawNtfAppSettings data) 
	{
		ContentValues args = new ContentValues();
		args.put("bEnabled", data.bEnabled ? 1 : 0);
		// The id is a long, so it goes straight into the where clause; returns true when at least
		// one row changed.
		String whereClause = "iId="+String.valueOf(data.iId);
		return ( this.database.update("PAWNTFAPPSETTINGS", args, whereClause, null) > 0 );
	}
	
	public boolean updateEnabledByPackage(PawNtfAppSettings data) 
	{
		ContentValues args = new ContentValues();
		args.put("bEnabled", data.bEnabled ? 1 : 0);
		// Changes every row with this package, whatever its app name, and returns true if any row
		// changed.
		String whereClause = "szPackageName=?";
		return ( this.database.update("PAWNTFAPPSETTINGS", args, whereClause, new String[] { String.valueOf(data.szPackageName) }) > 0 );
	}
}
