/*
 * Reads email and phone rows from the contacts provider's Data table and folds them into
 * ContactRecord objects keyed by contact_id. LoadContactList walks the cursor once. The first row
 * seen for a contact creates its record with the display name, photo URIs and flags. Every row,
 * first or later, then adds its own data by MIME type through the record's add methods or fields.
 * LoadContactList does not clear dicContactList first, so calling it again adds rows to the
 * records already stored.
 */
package com.bridevan.paw;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a map from contact_id to ContactRecord out of ContactsContract.Data rows, one ContactRecord per
 * contact.
 */
public class PawContactList 
{
	public Map<String, ContactRecord> dicContactList = new HashMap<String, ContactRecord>();
	private Context oContext;
	
	
	PawContactList(Context oContextParam)
	{
		oContext = oContextParam;
	}
	
	public void LoadContactList()
	{
		// The selection has two ? placeholders, filled in order by the email and phone MIME types,
		// so only those rows come back. Rows are sorted by display name, ignoring case.
		Cursor oContactCursor = oContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
															 (String[]) null,
		                                                     ContactsContract.Data.MIMETYPE + " = ? OR " + ContactsContract.Data.MIMETYPE + " = ?",
				                                             new String[]
				                                            		      {
                                                                              ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                                                                              ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
				                                            		      },
					                                         "lower(" + ContactsContract.Contacts.DISPLAY_NAME + ")"); 
		
		// A null cursor leaves the map unchanged.
		if (oContactCursor != null) 
		{
			while (oContactCursor.moveToNext())
			{
				// Each row is handled in its own try, so a row that throws is skipped silently and
				// the loop moves on to the next one.
				try
				{
					ContactRecord oPawContact = null;
					
					String szContactId = oContactCursor.getString(oContactCursor.getColumnIndex("contact_id"));
					String szRawContactId = oContactCursor.getString(oContactCursor.getColumnIndex("raw_contact_id"));
				
					
					// Several Data rows share one contact_id; e.g. a contact with two phones and
					// an email gives three rows that all land in the same record.
					if (dicContactList.containsKey(szContactId) == true)
					{
						oPawContact = dicContactList.get(szContactId);
					}
					else
					{
						oPawContact = new ContactRecord();
						oPawContact.id = szContactId;
						// Contact-level columns are read only from the first row of each contact,
						// since the Data view repeats them on every row of that contact.
						oPawContact.displayName = oContactCursor.getString(oContactCursor.getColumnIndex("display_name"));
						
						oPawContact.photoUri = oContactCursor.getString(oContactCursor.getColumnIndex("photo_uri"));
						oPawContact.photoThumbUri = oContactCursor.getString(oContactCursor.getColumnIndex("photo_thumb_uri"));
						
						oPawContact.inVisibleGroup = oContactCursor.getInt(oContactCursor.getColumnIndex("in_visible_group")); 
						oPawContact.hasPhoneNumber = oContactCursor.getInt(oContactCursor.getColumnIndex("has_phone_number")); 
						oPawContact.starred = oContactCursor.getInt(oContactCursor.getColumnIndex("starred")); 
						oPawContact.sendToVoicemail = oContactCursor.getInt(oContactCursor.getColumnIndex("send_to_voicemail")); 
						
		            }
					
					
					// The MIME type decides how the generic data columns are read. For phone and
					// email, data1 is the value, data2 the integer type and data3 the custom
					// label. A row whose type matches no case adds nothing, but it is still stored
					// below.
					String szMimeType = oContactCursor.getString(oContactCursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
					
					switch (szMimeType)
					{
						case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
						{
							oPawContact.givenName = oContactCursor.getString(oContactCursor.getColumnIndex("data2"));
							oPawContact.familyName = oContactCursor.getString(oContactCursor.getColumnIndex("data3"));
							oPawContact.prefix = oContactCursor.getString(oContactCursor.getColumnIndex("data4"));
							oPawContact.middleName = oContactCursor.getString(oContactCursor.getColumnIndex("data5"));
							oPawContact.suffix = oContactCursor.getString(oContactCursor.getColumnIndex("data6"));
							oPawContact.phoneticGivenName = oContactCursor.getString(oContactCursor.getColumnIndex("data7"));
							oPawContact.phoneticMiddleName = oContactCursor.getString(oContactCursor.getColumnIndex("data8"));
							oPawContact.phoneticFamilyName = oContactCursor.getString(oContactCursor.getColumnIndex("data9"));
							
							break;
						}

						case ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE:
						{
							oPawContact.addRelation(oContactCursor.getString(oContactCursor.getColumnIndex("data1")), oContactCursor.getInt(oContactCursor.getColumnIndex("data2")), oContactCursor.getString(oContactCursor.getColumnIndex("data3")));
							break;
						}
						
						case ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE:
						{
							oPawContact.addWebsite(oContactCursor.getString(oContactCursor.getColumnIndex("data1")), oContactCursor.getInt(oContactCursor.getColumnIndex("data2")), oContactCursor.getString(oContactCursor.getColumnIndex("data3")));
							break;
						}
						
						case ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE:
						{
							oPawContact.addNickname(oContactCursor.getString(oContactCursor.getColumnIndex("data1")), oContactCursor.getInt(oContactCursor.getColumnIndex("data2")), oContactCursor.getString(oContactCursor.getColumnIndex("data3")));
							break;
						}

						case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
						{
							oPawContact.addPhone(oContactCursor.getString(oContactCursor.getColumnIndex("data1")), oContactCursor.getInt(oContactCursor.getColumnIndex("data2")), oContactCursor.getString(oContactCursor.getColumnIndex("data3")));
							break;
						}
						
						case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
						{
							oPawContact.addEmail(oContactCursor.getString(oContactCursor.getColumnIndex("data1")), oContactCursor.getInt(oContactCursor.getColumnIndex("data2")), oContactCursor.getString(oContactCursor.getColumnIndex("data3")));
							break;
						}

						case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
						{
							oPawContact.addAddress(oContactCursor.getString(oContactCursor.getColumnIndex("data1")), oContactCursor.getInt(oContactCursor.getColumnIndex("data2")), oContactCursor.getString(oContactCursor.getColumnIndex("data3")), 
									                oContactCursor.getString(oContactCursor.getColumnIndex("data4")), oContactCursor.getString(oContactCursor.getColumnIndex("data5")), 
									                oContactCursor.getString(oContactCursor.getColumnIndex("data6")), oContactCursor.getString(oContactCursor.getColumnIndex("data7")),
									                oContactCursor.getString(oContactCursor.getColumnIndex("data8")), oContactCursor.getString(oContactCursor.getColumnIndex("data9")),
									                oContactCursor.getString(oContactCursor.getColumnIndex("data10")));
							break;
						}
						
						case ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE:
						{
							oPawContact.note = oContactCursor.getString(oContactCursor.getColumnIndex("data1"));
							break;
						}
					}


					// The whole record is logged after every row, so a contact with three rows is
					// logged three times, each time with more data.
					android.util.Log.d("PAW_CONTACT", oPawContact.toExportString());
					
					
					// For a new contact this is the insert; for a known one it stores the same
					// record object again.
					dicContactList.put(szContactId, oPawContact);
				}
				catch(Exception oEx)
				{
				}
			}
		
			
			// Closed only when the query returned a cursor, after all rows are consumed.
			oContactCursor.close();
		}
		
	}
	
}
