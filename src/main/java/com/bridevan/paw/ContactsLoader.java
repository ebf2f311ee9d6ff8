package com.bridevan.paw;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import com.bridevan.paw.ContactRecord;

/**
 * Reads contact data rows and merges them into one ContactRecord per contact id.
 */
public class ContactsLoader {

    /**
     * Keyed by CONTACT_ID. loadContacts never clears it, so a second call adds rows onto the
     * records already stored.
     */
    public Map contacts = new HashMap<String, ContactRecord>();
    private Context context;

    ContactsLoader(Context ctx) {
        context = ctx;
    }

    public void loadContacts() {
        ContentResolver resolver = context.getContentResolver();
        String wherestring = "(mimetype = ? OR mimetype = ? )";
        String[] selectionargs = { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE };
        // Orders rows by name without regard to case. Rows of one contact need not be adjacent, so
        // merging is done by id through the map, not by position.
        String sortOrder = "lower(display_name)";
        Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, null, wherestring, selectionargs, sortOrder);

        // A null cursor loads nothing and leaves contacts unchanged.
        if (c != null) {

            // Each row is one data item, so a contact with three numbers yields three rows with
            // the same CONTACT_ID.
            while (c.moveToNext()) {
                // A failure on one row is printed and only that row is lost; the loop goes on.
                try {
                    String account_type_desctription = c.getString(c.getColumnIndex("account_type"));
                    String account_name = c.getString(c.getColumnIndex("account_name"));
                    String id = c.getString(c.getColumnIndex(ContactsContract.Data.CONTACT_ID));

                    ContactRecord entry;
                    // Contact-level fields such as name, photo and starred come from the first row
                    // seen for an id. Later rows only add items.
                    if (contacts.containsKey(id)) {
                        entry = (ContactRecord)contacts.get(id);
                    } else {
                        entry = new ContactRecord();
                        entry.id = id;
                        entry.displayName = c.getString(c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                        entry.photoUri = c.getString(c.getColumnIndex(ContactsContract.Data.PHOTO_URI));
                        entry.photoThumbUri = c.getString(c.getColumnIndex(ContactsContract.Data.PHOTO_THUMBNAIL_URI));
                        entry.inVisibleGroup = c.getInt(c.getColumnIndex(ContactsContract.Data.IN_VISIBLE_GROUP));
                        entry.hasPhoneNumber = c.getInt(c.getColumnIndex(ContactsContract.Data.HAS_PHONE_NUMBER));
                        entry.starred = c.getInt(c.getColumnIndex(ContactsContract.Data.STARRED));
                        entry.sendToVoicemail = c.getInt(c.getColumnIndex(ContactsContract.Data.SEND_TO_VOICEMAIL));
                    }
                    // Dispatch on the row's MIME type.
                    String account_type = c.getString(c.getColumnIndex(ContactsContract.Data.MIMETYPE));
                    switch (account_type) {
                        case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                            String phone = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            int phone_type = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            String phone_label = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                            int is_primary = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY));
                            int is_super_primary = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY));
                            entry.addPhone(phone, phone_type, phone_label, is_primary, is_super_primary);
                            break;
                        case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                            String email = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                            int email_type = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                            String email_label = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
                            entry.addEmail(email, email_type, email_label);
                            break;
                        case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                            entry.givenName = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                            entry.familyName = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                            entry.prefix = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
                            entry.middleName = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
                            entry.suffix = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
                            entry.phoneticGivenName = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME));
                            entry.phoneticMiddleName = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME));
                            entry.phoneticFamilyName = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME));
                            break;
                        case ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE:
                            String nickname = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.DATA1));
                            int nickname_type = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.DATA2));
                            String nickname_label = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.DATA3));
                            entry.addNickname(nickname, nickname_type, nickname_label);
                            break;
                        case ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE:
                            entry.note = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
                            break;
                        case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                            String pobox = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
                            int pobox_type = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
                            String pobox_label = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));
                            String neighbour = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD));
                            String city = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                            String region = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                            String postcode = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                            String country = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                            String streetAdd = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                            String streetAdd1 = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                            entry.addAddress(streetAdd, pobox_type, pobox_label, streetAdd1, pobox, neighbour, city, region, postcode, country);
                            break;
                        case ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE:
                            String link = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
                            int link_type = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));
                            String link_label = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Website.LABEL));
                            entry.addWebsite(link, link_type, link_label);
                            break;
                        case ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE:
                            String rel = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Relation.NAME));
                            int rel_type = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Relation.TYPE));
                            String rel_label = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Relation.LABEL));
                            entry.addRelation(rel, rel_type, rel_label);
                            break;
                    }

                    // A new record is stored only once it holds at least one item. For a record
                    // taken from the map, the put stores the same reference again.
                    if ((entry.contactItems != null) && (entry.contactItems.size() > 0)) {
                        contacts.put(id, entry);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
    }

    /**
     * Joins the export strings with newlines, in HashMap order rather than name order. An empty
     * map gives "". While the buffer is still empty, the next record replaces it, so leading
     * records that export "" leave no blank lines.
     */
    public String exportContacts() {
        String buffer = "";
        Collection<ContactRecord> values = contacts.values();
        for (ContactRecord rec : values) {
            if (buffer.equals("")) {
                buffer = rec.toExportString();
            } else {
                buffer += '\n' + rec.toExportString();
            }
        }
        return buffer;
    }


}
