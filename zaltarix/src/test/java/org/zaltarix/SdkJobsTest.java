package org.zaltarix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's jobs that reach its server, run from Main against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
    private SdkHost host;

    @Before
    public void setUp() throws Exception {
        host = new SdkHost(new File("target"));
        // loggedIn waits for a non-empty interval, and polling expects this 600 s as the delay of
        // the second query alarm.
        host.server.setCfg("interval", "600");
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    /** Records what a request's callback saw, and on which thread. */
    static class Probe extends AjaxRequest.UICallback {
        /**
         * Each entry is "<on UI thread>:<response text or "error">", so a background response with
         * body {} reads "false:{}".
         */
        final List<String> seen = new ArrayList<String>();
        /**
         * True lets UICallback's own onResponse and onRequestError route the result, which the
         * tests expect to end on the UI thread; false calls the onUI methods directly on the
         * callback's thread.
         */
        final boolean ui;
        String url;

        Probe(boolean ui) {
            this.ui = ui;
        }

        @Override
        public void onRequestOpen(AjaxRequest req) {
            url = req.getUrl();
        }

        @Override
        public void onResponse(AjaxResponse res) {
            if (ui) super.onResponse(res);
            else onUIResponse(res);
        }

        @Override
        public void onRequestError(Exception ex) {
            if (ui) super.onRequestError(ex);
            else onUIRequestError(ex);
        }

        /**
         * Synchronized because the callback thread adds entries while the test thread reads them
         * through last().
         */
        @Override
        public synchronized void onUIResponse(AjaxResponse res) {
            seen.add(Util.isUIThread() + ":" + res.getText());
        }

        @Override
        public synchronized void onUIRequestError(Exception ex) {
            seen.add(Util.isUIThread() + ":error");
        }

        /**
         * Null until the first result arrives, which the until loops poll for.
         */
        synchronized String last() {
            return seen.isEmpty() ? null : seen.get(seen.size() - 1);
        }
    }

    @Test
    public void requests() throws Exception {
        Probe before = new Probe(false);
        host.create();
        // Sent before any login, so the URL has no _s; the "?" takes "a b", form-encoded as a+b,
        // and _v, di and _m come from the meta-data SdkHost set (dev1 and 7).
        AjaxRequest.rpcGet("device", "error", before, "c=?", "a b");
        host.until(() -> before.last() != null);
        assertEquals("false:{}", before.last());
        assertTrue(before.url, before.url.endsWith("/device/error?c=a+b&_v=1&di=dev1&_m=7"));

        // Once logged in, the session key is appended to every request as _s.
        String key = host.login().getIdentityKey();
        Probe ui = new Probe(true);
        AjaxRequest.get(host.server.url() + "notice/q", ui, "pkn=?", "p");
        host.until(() -> ui.last() != null);
        assertTrue(ui.last(), ui.last().startsWith("true:{\"cfgts\""));
        assertTrue(ui.url.endsWith("&_s=" + key));

        // setParam is merged into send's data; the constant params are appended once.
        Probe sent = new Probe(false);
        AjaxRequest r = AjaxRequest.create(host.server.url() + "notice/q", AjaxRequest.GET, sent);
        r.setParam("a", 1);
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("b", "2");
        r.send(data);
        host.until(() -> sent.last() != null);
        // Splitting on "_v=1" gives one more piece than there are occurrences, so one occurrence
        // yields 2 - 1 = 1.
        assertEquals(1, r.getUrl().split("_v=1").length - 1);
        Map<String, String> q = host.server.queries().get(host.server.queries().size() - 1);
        assertEquals("1", q.get("a"));
        assertEquals("2", q.get("b"));

        Probe missing = new Probe(true);
        AjaxRequest.rpcGet("no", "such", missing);
        host.until(() -> missing.last() != null);
        assertEquals("true:error", missing.last());
    }

    @Test
    public void deviceLogin() {
        List<Object> fired = new ArrayList<Object>();
        // Without the phone-state permission the device is saved without its phone ids.
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // The permission is denied both to the app and to TelephonyManager's own check.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        Device device = host.login();
        // Registered after the login, yet the assertion below shows it still gets the event's
        // data, true meaning a first login.
        host.main.on("login", (n, s, d) -> fired.add(d));
        assertEquals(1, host.count("device/login"));
        assertEquals(1, host.count("device/save"));
        assertEquals(true, fired.get(0));
        String imei = host.main.getConfig().getString("imei");
        assertEquals("robolectric", host.server.devices().get(imei).get("model"));

        // Later the same day, a new process replays the stored login.
        AjaxRequest.setSessionKey(null);
        // The replay gives the same identity key without a new device/login or device/save.
        assertEquals(device.getIdentityKey(), host.login().getIdentityKey());
        assertEquals(1, host.count("device/login"));
        assertEquals(1, host.count("device/save")); // not a first login again

        // A later day's login asks the server again and applies its settings.
        host.server.setCfg("greeting", "hello");
        host.main.getConfig().setCfg("today", "2000-01-01");
        AjaxRequest.setSessionKey(null);
        Device later = host.login();
        assertEquals(2, host.count("device/login"));
        assertFalse(later.isFirstLogin());
        assertEquals("hello", host.main.getConfig().getString("greeting"));
    }

    @Test
    public void settingsUpdate() {
        host.login();
        Config cfg = host.main.getConfig();
        List<String> changes = new ArrayList<String>();
        // Each change is recorded as key:old:new.
        cfg.addObserver((k, o, n) -> changes.add(k + ":" + o + ":" + n));
        host.server.setCfg("interval", "900");
        cfg.checkUpdate(host.server.cfgStamp());
        host.until(() -> cfg.getInt("interval", 0) == 900);
        cfg.getServerLastModified(); // waits out setCfg(data set), which calls the observers under the Config's lock
        assertEquals("[interval:600:900]", changes.toString());
        // The same stamp a second time fetches nothing, so device/cfg stays at one request.
        cfg.checkUpdate(host.server.cfgStamp());
        assertEquals(1, host.count("device/cfg"));
    }

    @Test
    public void polling() {
        host.login();
        Round round = (Round) host.main.getComponent(Round.TAG);
        round.addObserver(new Round.Callback() {
            public void onSetup(Round r) {
            }

            // Adds seen=yes to the query; returning true lets the query go out.
            public boolean beforeQuery(Round r) {
                r.setParam("seen", "yes");
                return true;
            }

            public void onResponse(AjaxResponse res) {
            }
        });
        // The first query alarm after a login waits 7200 s, checked to within 1 s.
        assertEquals(7200 * 1000, host.fireNextAlarm(), 1000);
        // The query's cfgts makes Main fetch device/cfg, and the next query alarm is set only
        // after that.
        host.until(() -> host.count("device/cfg") == 1 && host.alarms().peekNextScheduledAlarm() != null);
        Map<String, String> q = host.server.queries().get(0);
        assertEquals("org.zaltarix", q.get("pkn"));
        assertEquals("yes", q.get("seen"));
        assertEquals(host.server.cfgStamp(), host.main.getConfig().getServerLastModified());
        // Later queries wait the served interval, 600 s.
        assertEquals(600 * 1000, host.fireNextAlarm(), 1000);

        // Timers run their Runnable when their action arrives; a cancelled one never does.
        AtomicInteger runs = new AtomicInteger();
        int cancelled = round.setTimeout(runs::incrementAndGet, 5000);
        // The cancelled timer's Intent is captured before cancelTimeout, so it can still be
        // delivered afterwards.
        Intent cancelledIntent = shadowOf(host.alarms().getScheduledAlarms().get(0).operation).getSavedIntent();
        round.cancelTimeout(cancelled);
        round.setTimeout(runs::incrementAndGet, 1000);
        // Runs the 1 s timer; the cancelled Intent delivered next must not run its Runnable,
        // leaving runs at 1.
        host.fireNextAlarm();
        host.deliver(cancelledIntent);
        assertEquals(1, runs.get());
    }

    @Test
    public void crashReports() throws Exception {
        host.start();
        Thread t = new Thread(() -> {
            throw new IllegalStateException("crashed here");
        });
        t.start();
        t.join();
        // The uncaught exception is written under crash/, uploaded, and its file removed, so the
        // wait needs both one report and an empty directory.
        host.until(() -> host.server.reports().size() == 1 && new File(Util.getAppRoot() + "crash").list().length == 0);
        assertTrue(host.server.reports().get(0).contains("IllegalStateException: crashed here"));
        // After the crash, Main is started again as a service.
        host.until(() -> shadowOf(host.app).peekNextStartedService() != null);
        assertEquals(Main.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void loginRetriesStopAfterFive() throws Exception {
        AtomicInteger tries = new AtomicInteger();
        // A local socket answers every connection with HTTP 500 and counts the tries.
        try (ServerSocket failing = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    while (true) {
                        try (Socket s = failing.accept()) {
                            tries.incrementAndGet();
                            s.getOutputStream().write("HTTP/1.1 500 Failed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                        }
                    }
                } catch (Exception e) {
                }
            }).start();
            // The server URL in the meta-data is switched to the failing socket before Main is
            // created on the next line.
            shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName())
                    .applicationInfo.metaData.putString("zaltarix.SERVER", "http://127.0.0.1:" + failing.getLocalPort() + "/");
            // Yesterday's stored login is not replayed by the retries of today's.
            host.create().getConfig().setCfg("today", "2000-01-01");
            host.main.getConfig().setCfg("loginData", "{\"k\":\"yesterday\"}");
            host.deliver(null);
            // Six tries are the first login plus five retries; after 500 ms more the count must
            // still be 6, showing the retries stopped.
            host.until(() -> tries.get() >= 6);
            long end = System.currentTimeMillis() + 500;
            host.until(() -> System.currentTimeMillis() > end);
            assertEquals(6, tries.get());
            assertFalse(((Device) host.main.getComponent("device")).isLogined());
        }
    }

    @Test
    public void networkLossCancelsQueryAlarm() {
        host.login();
        assertNotNull(host.alarms().peekNextScheduledAlarm());
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        // No active network plus the connectivity broadcast makes Main cancel its pending query
        // alarm.
        shadowOf(cm).setActiveNetworkInfo(null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.idle();
        assertNull(host.alarms().peekNextScheduledAlarm());
    }

    @Test
    public void alarmsBeforeSetupAreDropped() {
        Main main = host.create();
        // Main was only created, not started with deliver(null), so Round actions arriving now
        // send no query.
        host.deliver(main.newActionIntent(Round.TAG, 1));
        host.deliver(main.newActionIntent(Round.TAG, 1));
        assertEquals(0, host.count("notice/q"));
    }

    @Test
    public void fireOnceRemembers() {
        Main main = host.create();
        List<Object> got = new ArrayList<Object>();
        // With true, the first data is remembered for later listeners and the second call adds
        // nothing; with false nothing is kept, so only "first" reaches the late listeners.
        main.fireOnce("once", this, "first", true);
        main.fireOnce("once", this, "second", true);
        main.fireOnce("quiet", this, "x", false);
        main.on("once", (n, s, d) -> got.add(d));
        main.on("quiet", (n, s, d) -> got.add(d));
        assertEquals("[first]", got.toString());
    }
}
