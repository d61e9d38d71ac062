package org.zaltarix;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's start: the Service that the host app starts. It creates and joins the rest: Util, the
 * crash reports, the request keys, the settings and the components Event, Device and Round.
 * Connectivity broadcasts become EVT_NETWORK_STATE_CHANGED; a start with an action intent fires
 * EVT_BINCO_ACTION, any other start EVT_ACTIVE_STATE_COME.
 * The host app's manifest gives the settings as application meta-data: zaltarix.SERVER (the
 * server's address), zaltarix.DEVELOPER_ID and zaltarix.MARKET_ID.
 */
public class Main extends Service {
    public static final String EVT_NETWORK_STATE_CHANGED = "network.state";
    public static final String EVT_ACTIVE_STATE_COME = "active";
    public static final String EVT_BINCO_ACTION = "action";

    private static final String EXTRA_ACTION = "zaltarix.action";
    private static final String EXTRA_CASE = "zaltarix.case";

    public interface Component {
        void onConnected(Main binco);
    }

    public interface EventObserver {
        void onReceive(String name, Object source, Object data);
    }

    public interface ConfigChangeObserver {
        void onConfigChanged(String key, String oldValue, String newValue);
    }

    private final Map<String, CopyOnWriteArrayList<EventObserver>> mObservers = new ConcurrentHashMap<String, CopyOnWriteArrayList<EventObserver>>();
    // fireOnce names already fired, with the source and data that later observers get, if remembered.
    private final HashMap<String, Object[]> mFired = new HashMap<String, Object[]>();
    private final HashMap<String, Component> mComponents = new HashMap<String, Component>();
    private Config mConfig;

    private final BroadcastReceiver mNetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            fire(EVT_NETWORK_STATE_CHANGED, Main.this, isNetworkAvaliable() ? 1 : 0);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Bundle meta = null;
        try {
            meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
        }
        String marketId = meta(meta, "zaltarix.MARKET_ID");
        Util.init(getApplicationContext(), meta(meta, "zaltarix.SERVER"));
        // The keys first: the crash handler uploads the reports left from before at once.
        AjaxRequest.setKey(meta(meta, "zaltarix.DEVELOPER_ID"), marketId);
        CrashReport.getInstance(getApplicationContext());
        mConfig = new Config(marketId);
        connect(Event.TAG, new Event());
        connect("device", new Device());
        connect(Round.TAG, new Round());
        registerReceiver(mNetReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static String meta(Bundle meta, String name) {
        Object v = meta == null ? null : meta.get(name);
        return v == null ? null : v.toString();
    }

    private void connect(String tag, Component c) {
        mComponents.put(tag, c);
        c.onConnected(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_ACTION)) {
            fireAction(this, intent);
        } else {
            fire(EVT_ACTIVE_STATE_COME, this, null);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mNetReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public Component getComponent(String tag) {
        return mComponents.get(tag);
    }

    public Config getConfig() {
        return mConfig;
    }

    public boolean isNetworkAvaliable() {
        return Util.isNetworkAvaliable();
    }

    public void report(Throwable ex) {
        CrashReport.getInstance(getApplicationContext()).report(ex);
    }

    /**
     * With a name already fired once, the observer is called at once with what was remembered.
     */
    public void on(String name, EventObserver o) {
        Object[] fired;
        synchronized (mFired) {
            CopyOnWriteArrayList<EventObserver> os = mObservers.get(name);
            if (os == null) {
                os = new CopyOnWriteArrayList<EventObserver>();
                mObservers.put(name, os);
            }
            os.add(o);
            fired = mFired.get(name);
        }
        if (fired != null) o.onReceive(name, fired[0], fired[1]);
    }

    public void removeEventObserver(String name, EventObserver o) {
        CopyOnWriteArrayList<EventObserver> os = mObservers.get(name);
        if (os != null) os.remove(o);
    }

    private void fire(String name, Object source, Object data) {
        CopyOnWriteArrayList<EventObserver> os = mObservers.get(name);
        if (os != null) {
            for (EventObserver o : os) o.onReceive(name, source, data);
        }
    }

    /**
     * Only the first call for a name notifies; with remember, observers added later are notified
     * as they subscribe.
     */
    public void fireOnce(String name, Object source, Object data, boolean remember) {
        synchronized (mFired) {
            if (mFired.containsKey(name)) return;
            mFired.put(name, remember ? new Object[]{source, data} : null);
        }
        fire(name, source, data);
    }

    public void fireAction(Object source, Intent it) {
        fire(EVT_BINCO_ACTION, source, it);
    }

    /**
     * An intent that starts this Service with the action and its case id.
     */
    public Intent newActionIntent(String action, int caseId) {
        Intent it = new Intent(this, Main.class).setAction(action);
        it.putExtra(EXTRA_ACTION, action);
        it.putExtra(EXTRA_CASE, caseId);
        return it;
    }

    public static boolean isActionFrom(String action, Intent it) {
        return action.equals(it.getStringExtra(EXTRA_ACTION));
    }

    public int getActionCaseId(Intent it) {
        return it.getIntExtra(EXTRA_CASE, 0);
    }

    /**
     * A PendingIntent that starts this Service with a copy of the intent.
     */
    public PendingIntent newPendIntent(Intent it, int requestCode, int flags) {
        Intent target = new Intent(it).setClass(this, Main.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getService(this, requestCode, target, flags);
    }

    public PendingIntent newPendIntent(String action, int caseId, int requestCode, int flags) {
        return newPendIntent(newActionIntent(action, caseId), requestCode, flags);
    }
}
