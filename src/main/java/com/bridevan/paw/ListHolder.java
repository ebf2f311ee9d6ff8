package com.bridevan.paw;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Numbered list slots shared by all screens: a list put by one screen is read by the next.
 */
public class ListHolder {
    private static final HashMap<Integer, ArrayList> slots = new HashMap<>();

    public static void put(int slot, ArrayList list) {
        slots.put(slot, list);
    }

    public static ArrayList get(int slot) {
        return slots.get(slot);
    }

    public static void clear() {
        slots.clear();
    }
}
