/*
 * Keeps at most one text entry with a numeric index, and turns strings into hex after XORing them
 * with a fixed key.
 */
package com.bridevan.paw;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class EntryList {

    public ArrayList entries = new ArrayList<EntryItem>();

    public EntryList() {

    }

    /**
     * Prepends c until s reaches length n, e.g. padLeft("a", 2, '0') gives "0a"; longer strings
     * come back unchanged.
     */
    private static String padLeft(String s, int n, char c) {
        while (s.length() < n) {
            s = c + s;
        }
        return s;
    }

    public void clearEntries() {
        entries.clear();
    }

    public String encode(String source) {
        String key = "CHANGE_ME";
        String hex = "";

        byte bytes[] = source.getBytes(Charset.forName("US-ASCII"));
        // The key is applied from its last character backwards
        for (int i = 0, o = 0; i < source.length(); i++) {
            if (--o < 1) o = key.length();
            bytes[i] ^= key.charAt(o - 1);
        }

        for (int i = 0; i < bytes.length; i++) {
            // Each byte is written in hex and padded to two digits, so a byte of 10 becomes "0a".
            hex += padLeft(Integer.toString(bytes[i], 16), 2, '0');
        }

        return hex;
    }

    /**
     * The index is parsed before the list is cleared, so a non-numeric index throws
     * NumberFormatException and leaves the old entry in place; otherwise the list ends up holding
     * only the new entry.
     */
    public void addEntry(String text, String index) {
        EntryItem newItem = new EntryItem();
        newItem.text = new String(text);
        newItem.index = Integer.parseInt(index);

        entries.clear();
        entries.add(newItem);
    }

    public class EntryItem {
        public String text = "";
        public int index = 0;
    }
}
