package org.zaltarix;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * A notification: an icon, a ticker and a time, then a title, a text and the intent a tap sends.
 * Flags are Notification's bits (2 ongoing, 16 auto-cancel).
 */
public class Info {
    private final int mIcon;
    private final String mTicker;
    private final long mWhen;
    private int mFlags;
    Notification mNotification;

    public Info(int icon, String ticker, long when) {
        mIcon = icon;
        mTicker = ticker;
        mWhen = when;
    }

    public void setFlags(int flags) {
        mFlags = flags;
    }

    public int getFlags() {
        return mFlags;
    }

    public void setInfo(Context ctx, String title, String text, PendingIntent pi) {
        mNotification = new Notification.Builder(ctx, InfoMgr.CHANNEL)
                .setSmallIcon(mIcon)
                .setTicker(mTicker)
                .setWhen(mWhen)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pi)
                .build();
    }
}
