package org.zaltarix;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the SDK from Main as a host app starts it, against the server stand-in, and
 * prints what it does.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkStart {
    @Test
    public void run() throws Exception {
        SdkHost host = new SdkHost(new File("target"));
        host.server.setCfg("interval", "600");
        System.out.println("server stand-in at " + host.server.url());

        Main main = host.start();
        main.on("login", (name, source, data) -> System.out.println("fired \"login\", first login: " + data));
        main.getConfig().addObserver((k, o, n) -> System.out.println("setting changed: " + k + " " + o + " -> " + n));
        Device device = (Device) main.getComponent("device");
        host.until(() -> host.server.devices().values().stream().anyMatch(d -> d.containsKey("model")));
        host.until(device::isLogined);
        System.out.println("login: session key " + device.getIdentityKey() + ", first login " + device.isFirstLogin());
        System.out.println("device saved: " + host.server.devices());

        host.until(() -> host.alarms().peekNextScheduledAlarm() != null);
        System.out.println("first-run wait: query alarm in " + host.fireNextAlarm() / 1000 + " s, delivered");
        host.until(() -> host.server.queries().size() == 1 && host.alarms().peekNextScheduledAlarm() != null);
        System.out.println("query sent: " + host.server.queries().get(0));
        host.until(() -> main.getConfig().getServerLastModified().equals(host.server.cfgStamp()));
        System.out.println("settings fetched: interval " + main.getConfig().getInt("interval", 0));
        System.out.println("next query alarm in " + (host.alarms().peekNextScheduledAlarm().triggerAtTime - android.os.SystemClock.elapsedRealtime()) / 1000 + " s");

        CrashReport.getInstance(main).reportError("a report from the start");
        host.until(() -> host.server.reports().size() == 1);
        List<String> reports = host.server.reports();
        System.out.println("crash report uploaded: " + reports.get(0).replace('\n', ' '));
        System.out.println("crash/ left: " + new File(Util.getAppRoot() + "crash").list().length + " files");
        System.out.println("requests: " + host.server.requests().size());
        host.server.stop();
    }
}
