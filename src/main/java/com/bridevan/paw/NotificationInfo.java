package com.bridevan.paw;

import android.app.Notification;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;

/**
 * One event for the station's side channel: a notification, an SMS, a change of the app's
 * screen state or a request to refresh the recent-files list. It travels in the "PawOpEvent"
 * extra of com.bridevan.paw.nls2ms and waits in MyService.eventQueue until the second side
 * session sends it.
 */
public class NotificationInfo implements Parcelable {
    public enum EventType {
        NeedRefreshRecentFiles(0),
        ActivityStateChanged(1),
        SmsReceived(2);

        private final int code;
        EventType(int c) {
            code = c;
        }
        public int getCode() {
            return code;
        }
        public static EventType fromCode(int c) {
            for (EventType e : EventType.values()) {
                if (e.code == c) return e;
            }
            return null;
        }
    }

    public EventType eventType = null;
    public String packageName = "";
    public String title = "";
    public String text = "";
    public long postTime = 0;
    public int msgCount = 0;
    public int number = 0;

    public NotificationInfo() {
    }

    /**
     * A null notification leaves the text fields empty.
     */
    public NotificationInfo(StatusBarNotification sbn, EventType type) {
        eventType = type;
        postTime = System.currentTimeMillis();
        if (sbn != null) {
            packageName = sbn.getPackageName();
            postTime = sbn.getPostTime();
            Bundle extras = sbn.getNotification().extras;
            CharSequence t = extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence x = extras.getCharSequence(Notification.EXTRA_TEXT);
            title = t == null ? "" : t.toString();
            text = x == null ? "" : x.toString();
            number = sbn.getNotification().number;
        }
    }

    protected NotificationInfo(Parcel in) {
        int code = in.readInt();
        eventType = code < 0 ? null : EventType.fromCode(code);
        packageName = in.readString();
        title = in.readString();
        text = in.readString();
        postTime = in.readLong();
        msgCount = in.readInt();
        number = in.readInt();
    }

    /**
     * The lines the side channel sends: event code, package, title, text, time, message count and
     * number.
     */
    public String toText() {
        return (eventType == null ? -1 : eventType.getCode()) + "\n" + packageName + "\n" + title + "\n" + text + "\n"
                + postTime + "\n" + msgCount + "\n" + number;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(eventType == null ? -1 : eventType.getCode());
        dest.writeString(packageName);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeLong(postTime);
        dest.writeInt(msgCount);
        dest.writeInt(number);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NotificationInfo> CREATOR = new Creator<NotificationInfo>() {
        @Override
        public NotificationInfo createFromParcel(Parcel in) {
            return new NotificationInfo(in);
        }

        @Override
        public NotificationInfo[] newArray(int size) {
            return new NotificationInfo[size];
        }
    };
}
