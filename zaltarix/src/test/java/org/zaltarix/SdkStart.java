package org.zaltarix;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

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
        File files = new File("target/served");
        files.mkdirs();
        // Every byte is 7, and the file is compared with the download at the end.
        byte[] apk = new byte[300000];
        Arrays.fill(apk, (byte) 7);
        Files.write(new File(files, "app.apk").toPath(), apk);
        SdkHost host = new SdkHost(files);
        host.server.setCfg("interval", "600");
        System.out.println("server stand-in at " + host.server.url());

        Main main = host.create();
        main.on("login", (name, source, data) -> System.out.println("fired \"login\", first login: " + data));
        main.getConfig().addObserver((k, o, n) -> System.out.println("setting changed: " + k + " '" + o + "' -> '" + n + "'"));
        host.deliver(null);
        Device device = host.loggedIn();
        System.out.println("login: session key " + device.getIdentityKey());
        System.out.println("device saved on the server: " + host.server.devices());

        host.server.setCfg("interval", "900");
        // fireNextAlarm returns the delay in ms, printed in seconds.
        System.out.println("first-run wait: query alarm after " + host.fireNextAlarm() / 1000 + " s, delivered to Main");
        host.until(() -> host.count("device/cfg") == 1 && main.getConfig().getInt("interval", 0) == 900);
        System.out.println("query sent with " + host.server.queries().get(0) + ", its cfgts fetched the settings");
        host.until(() -> host.alarms().peekNextScheduledAlarm() != null);
        System.out.println("next query alarm in " + (host.alarms().peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime()) / 1000 + " s");

        Round round = (Round) main.getComponent(Round.TAG);
        round.setTimeout(() -> System.out.println("timer ran"), 5000);
        host.fireNextAlarm();

        Thread crash = new Thread(() -> {
            throw new IllegalStateException("crash from the start");
        });
        crash.start();
        crash.join();
        host.until(() -> host.server.reports().size() == 1);
        // Only the report's first line is printed, with newlines turned into spaces.
        System.out.println("crash report written and uploaded: " + host.server.reports().get(0).split("\n\t")[0].replace('\n', ' '));
        System.out.println("files left under crash/: " + new File(Util.getAppRoot() + "crash").list().length);

        DownloadTask.DownloadInfo info = new DownloadTask.DownloadInfo("App", "", host.server.url() + "files/app.apk");
        info.id = 1;
        // Indexed by the downloadtaskstate extra, so the order must follow DownloadTask's state
        // values.
        String[] names = {"EXCEPTION", "DOWNLOADING", "INTERRUPTED", "RESUME", "FINISHED", "PENDING", "RELOCATION"};
        AtomicInteger last = new AtomicInteger(-1);
        main.on(Main.EVT_BINCO_ACTION, (n, source, it) -> {
            // Main's action event also carries other sources, and only DownloadTask's are shown.
            if (source instanceof DownloadTask) {
                last.set(((Intent) it).getIntExtra("downloadtaskstate", -1));
                System.out.println("download state " + names[last.get()]);
            }
        });
        DownloadTask task = new DownloadTask(main, info, null, null, new Intent("host.DOWNLOAD_STATE"));
        task.start();
        host.until(() -> last.get() == DownloadTask.STATE_FINISHED);
        System.out.println("downloaded " + task.getFile() + ", same bytes as served: "
                + Arrays.equals(apk, Files.readAllBytes(task.getFile().toPath())));
        host.server.stop();
    }
}
