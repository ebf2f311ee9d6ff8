package com.bridevan.paw;

import java.util.ArrayList;

/**
 * One contact merged from its ContactsContract.Data rows: the contact-level fields and one item per
 * phone, email, nickname, address, website or relation row.
 */
public class ContactRecord {
    public String id = "";
    public String displayName = "";
    public String photoUri = "";
    public String photoThumbUri = "";
    public int inVisibleGroup = 0;
    public int hasPhoneNumber = 0;
    public int starred = 0;
    public int sendToVoicemail = 0;
    public String givenName = "";
    public String familyName = "";
    public String prefix = "";
    public String middleName = "";
    public String suffix = "";
    public String phoneticGivenName = "";
    public String phoneticMiddleName = "";
    public String phoneticFamilyName = "";
    public String note = "";
    /**
     * Each item is "kind,type,label,value[,extra fields]".
     */
    public ArrayList<String> contactItems = new ArrayList<String>();

    private static String v(String s) {
        return s == null ? "" : s.replace("\n", " ").replace("\t", " ");
    }

    private void addItem(String kind, int type, String label, String... values) {
        StringBuilder sb = new StringBuilder(kind).append(',').append(type).append(',').append(v(label).replace(',', ' '));
        for (String value : values) {
            sb.append(',').append(v(value).replace(',', ' '));
        }
        contactItems.add(sb.toString());
    }

    public void addPhone(String number, int type, String label, int isPrimary, int isSuperPrimary) {
        addItem("phone", type, label, number, String.valueOf(isPrimary), String.valueOf(isSuperPrimary));
    }

    public void addPhone(String number, int type, String label) {
        addItem("phone", type, label, number);
    }

    public void addEmail(String address, int type, String label) {
        addItem("email", type, label, address);
    }

    public void addNickname(String name, int type, String label) {
        addItem("nickname", type, label, name);
    }

    public void addAddress(String formatted, int type, String label, String street, String pobox, String neighborhood,
                           String city, String region, String postcode, String country) {
        addItem("address", type, label, formatted, street, pobox, neighborhood, city, region, postcode, country);
    }

    public void addWebsite(String url, int type, String label) {
        addItem("website", type, label, url);
    }

    public void addRelation(String name, int type, String label) {
        addItem("relation", type, label, name);
    }

    /**
     * One line, tab separated: id, display name, the name parts, note, flags, then the items
     * separated by ';'.
     */
    public String toExportString() {
        StringBuilder sb = new StringBuilder();
        sb.append(v(id)).append('\t').append(v(displayName)).append('\t').append(v(prefix)).append('\t')
                .append(v(givenName)).append('\t').append(v(middleName)).append('\t').append(v(familyName)).append('\t')
                .append(v(suffix)).append('\t').append(v(phoneticGivenName)).append('\t').append(v(phoneticMiddleName)).append('\t')
                .append(v(phoneticFamilyName)).append('\t').append(v(note)).append('\t').append(v(photoUri)).append('\t')
                .append(v(photoThumbUri)).append('\t').append(inVisibleGroup).append('\t').append(hasPhoneNumber).append('\t')
                .append(starred).append('\t').append(sendToVoicemail).append('\t');
        for (int i = 0; i < contactItems.size(); i++) {
            if (i > 0) sb.append(';');
            sb.append(contactItems.get(i).replace(";", " "));
        }
        return sb.toString();
    }
}
