/*
 * Keeps one shared instance that posts and cancels notifications through the system
 * NotificationManager; on Android O and above it first registers the low-importance channel that
 * Info's builder names.
 */
package org.zaltarix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Shows and cancels the SDK's notifications.
 */
public class InfoMgr {
    static final String CHANNEL = "zaltarix";
    private static InfoMgr sInst;
    private Context mCtx;
    private NotificationManager mNm;

    private InfoMgr(Context ctx) {
        mCtx = ctx;
        mNm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNm.createNotificationChannel(new NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW));
        }
    }

    public static synchronized InfoMgr getInstance(Context ctx) {
        // A call with a different Context replaces the instance, so the channel is registered
        // through that Context.
        if (sInst == null || sInst.mCtx != ctx) sInst = new InfoMgr(ctx);
        return sInst;
    }

    /**
     * The Info's flags are added to its notification's own.
     */
    public void notify(int id, Info info) {
        Notification n = info.mNotification;
        // OR-ing keeps the builder's own flags; with flags 16 the notification also cancels itself
        // when tapped.
        n.flags |= info.getFlags();
        mNm.notify(id, n);
    }

    public void cancel(int id) {
        mNm.cancel(id);
    }
}
