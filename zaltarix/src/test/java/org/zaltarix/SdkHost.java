package org.zaltarix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.SdkServer;

/**
 * Does the host app's part for the SDK under Robolectric, and no more: starts the server
 * stand-in, points the app's meta-data at it, grants the manifest's permissions, mounts external
 * storage, starts Main and hands it the Intents that its alarms would deliver.
 */
class SdkHost {
    final Application app = RuntimeEnvironment.getApplication();
    final SdkServer server;
    Main main;
    private int mStarts;

    SdkHost(File files) throws IOException {
        server = new SdkServer(files);
        server.start(0);
        Bundle meta = new Bundle();
        meta.putString("zaltarix.SERVER", server.url());
        meta.putString("zaltarix.DEVELOPER_ID", "dev1");
        meta.putString("zaltarix.MARKET_ID", "7");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        space(1 << 20);
        AjaxRequest.setSessionKey(null); // a new process starts without one
    }

    /** Creates Main as the system would, then starts it as the host app does. */
    Main start() {
        create();
        deliver(null);
        return main;
    }

    Main create() {
        return main = Robolectric.buildService(Main.class).create().get();
    }

    Device login() {
        start();
        return loggedIn();
    }

    /** Waits for the login and until the server's settings are kept. */
    Device loggedIn() {
        Device device = (Device) main.getComponent("device");
        until(() -> device.isLogined() && alarms().peekNextScheduledAlarm() != null
                && !main.getConfig().getString("interval").isEmpty());
        main.getConfig().getServerLastModified(); // waits out setCfg(data set), which holds the Config's lock
        return device;
    }

    int count(String path) {
        return (int) server.requests().stream().filter(r -> r.contains(" /" + path)).count();
    }

    /** The free blocks (of 4 KB) that the device reports for external storage. */
    void space(int blocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, blocks, blocks);
    }

    void deliver(Intent it) {
        main.onStartCommand(it, 0, ++mStarts);
        idle();
    }

    ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** Delivers the next alarm's Intent to Main; returns its delay in ms. */
    long fireNextAlarm() {
        ShadowAlarmManager.ScheduledAlarm a = alarms().getNextScheduledAlarm();
        long delay = a.triggerAtTime - SystemClock.elapsedRealtime();
        deliver(shadowOf(a.operation).getSavedIntent());
        return delay;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
