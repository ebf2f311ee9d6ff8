package com.bridevan.paw;

import android.database.Cursor;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The phone's SMS conversations, keyed by thread id, newest first. reload() reads them from the SMS
 * provider; release() drops them.
 */
public class ConversationManager {
    private final MyService service;
    public Map<Long, ArrayList<String>> conversations = new LinkedHashMap<Long, ArrayList<String>>();

    public ConversationManager(MyService service) {
        this.service = service;
    }

    /**
     * Each message is kept as "address|type|date|body".
     */
    public void reload() {
        Map<Long, ArrayList<String>> loaded = new LinkedHashMap<Long, ArrayList<String>>();
        Cursor c = service.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[]{Telephony.Sms.THREAD_ID, Telephony.Sms.ADDRESS, Telephony.Sms.TYPE, Telephony.Sms.DATE, Telephony.Sms.BODY},
                null, null, Telephony.Sms.DATE + " DESC");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    long threadId = c.getLong(0);
                    ArrayList<String> messages = loaded.get(threadId);
                    if (messages == null) {
                        messages = new ArrayList<String>();
                        loaded.put(threadId, messages);
                    }
                    messages.add(c.getString(1) + "|" + c.getInt(2) + "|" + c.getLong(3) + "|" + c.getString(4));
                }
            } finally {
                c.close();
            }
        }
        synchronized (this) {
            conversations = loaded;
        }
    }

    public void release() {
        synchronized (this) {
            conversations.clear();
        }
    }
}
