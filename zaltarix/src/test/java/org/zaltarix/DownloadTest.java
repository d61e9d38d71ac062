/*
 * Runs a DownloadTask through the Main that SdkHost starts, against a local server that serves
 * 200000 seeded random bytes. A listener on Main's action event records each state that a
 * DownloadTask sends, and until() waits for a given state. The cases cover finishing, reuse of a
 * finished file, resume from a partial ".tmp", redirects, too little storage and loss of the
 * network. Each case then checks the files and the notification.
 */
package org.zaltarix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** DownloadTask as the SDK's caller runs it, with the Main that the start created. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final int ID = 7;
    private SdkHost host;
    /**
     * Random(1) makes the served bytes the same on every run.
     */
    private byte[] served = new byte[200000];
    /**
     * The list is synchronized because states are added from the download's threads while the test
     * thread reads them.
     */
    private final List<Integer> states = Collections.synchronizedList(new ArrayList<Integer>());

    @Before
    public void setUp() throws Exception {
        File files = new File("target/served");
        files.mkdirs();
        new Random(1).nextBytes(served);
        Files.write(new File(files, "app.apk").toPath(), served);
        host = new SdkHost(files);
        host.start();
        // Only events whose source is a DownloadTask are counted, and the state is read from the
        // "downloadtaskstate" extra, with -1 when that extra is absent.
        host.main.on(Main.EVT_BINCO_ACTION, (n, source, it) -> {
            if (source instanceof DownloadTask) states.add(((Intent) it).getIntExtra("downloadtaskstate", -1));
        });
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    private DownloadTask download(String name) {
        DownloadTask.DownloadInfo info = new DownloadTask.DownloadInfo("App", "", host.server.url() + "files/" + name);
        info.id = ID;
        // The two intents give the notification's redownload action and the target of state
        // broadcasts. The case for too little storage checks the redownload action.
        DownloadTask task = new DownloadTask(host.main, info, null, new Intent("host.REDOWNLOAD"), new Intent("host.STATE"));
        task.start();
        return task;
    }

    private void until(int state) {
        host.until(() -> states.contains(state));
    }

    private Notification notice() {
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(ID);
    }

    @Test
    public void downloadsThroughMain() throws Exception {
        DownloadTask task = download("app.apk");
        until(DownloadTask.STATE_FINISHED);
        assertEquals(Arrays.asList(DownloadTask.STATE_DOWNLOADING, DownloadTask.STATE_RELOCATION, DownloadTask.STATE_FINISHED), states);
        assertArrayEquals(served, Files.readAllBytes(task.getFile().toPath()));
        // Once the download finishes, the data is moved from the ".tmp" file to its final name.
        assertFalse(new File(task.getFile() + ".tmp").exists());
        Intent install = shadowOf(notice().contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(task.getFile().getPath(), install.getData().getPath());

        // A file already complete is answered at once.
        states.clear();
        download("app.apk");
        until(DownloadTask.STATE_FINISHED);
        // The second download of the same URL finds the finished file and makes no new GET, so one
        // request in total.
        assertEquals(1, host.server.requests().stream().filter(r -> r.startsWith("GET /files")).count());

        // An empty ".tmp" is made first, to show that deleteFile removes the partial file as well
        // as the finished one.
        new FileOutputStream(task.getFile() + ".tmp").close();
        DownloadTask.deleteFile(task.geUrl());
        assertFalse(task.getFile().exists());
        assertFalse(new File(task.getFile() + ".tmp").exists());
    }

    @Test
    public void resumesFromPartialFile() throws Exception {
        // A 50000-byte prefix is placed where the task looks for its partial file, so the first
        // state is STATE_RESUME. When the server ignores the range, the whole body must still give
        // the exact served bytes.
        File tmp = new File(DownloadTask.getTmpFilePath(host.server.url() + "files/app.apk"));
        Util.createFileDir(tmp, true);
        // Then from a server that ignores the range and sends the whole file.
        for (boolean ignored : new boolean[]{false, true}) {
            host.server.ignoreRanges(ignored);
            Files.write(tmp.toPath(), Arrays.copyOf(served, 50000));
            states.clear();
            DownloadTask task = download("app.apk");
            until(DownloadTask.STATE_FINISHED);
            assertEquals(DownloadTask.STATE_RESUME, (int) states.get(0));
            assertArrayEquals(served, Files.readAllBytes(task.getFile().toPath()));
            task.getFile().delete();
        }
    }

    @Test
    public void followsRelocation() throws Exception {
        // After the redirect, the task's url is the target, and the file name is derived from that
        // url, not from the one requested.
        host.server.relocate("/files/old.apk", host.server.url() + "files/app.apk");
        DownloadTask task = download("old.apk");
        until(DownloadTask.STATE_FINISHED);
        assertEquals(host.server.url() + "files/app.apk", task.getInfo().url);
        assertEquals(new File(DownloadTask.getFilePath(task.getInfo().url)), task.getFile());
        assertArrayEquals(served, Files.readAllBytes(task.getFile().toPath()));
    }

    @Test
    public void notEnoughSpacePauses() {
        // The host reports too little free space for the file, so the task stops with
        // ERROR_NOT_ENOUGTH_SPACE, shows a toast and leaves an ongoing notification that offers a
        // redownload.
        host.space(10);
        DownloadTask task = download("app.apk");
        until(DownloadTask.STATE_EXCEPTION);
        host.idle();
        assertEquals(DownloadTask.ERROR_NOT_ENOUGTH_SPACE, task.getErrorCode());
        assertEquals("空间不足，删除点东东再试试吧!", ShadowToast.getTextOfLatestToast());
        assertEquals("host.REDOWNLOAD", shadowOf(notice().contentIntent).getSavedIntent().getAction());
        assertTrue(notice().extras.getString(Notification.EXTRA_TEXT).startsWith("下载暂停"));
        assertTrue((notice().flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void networkLossStops() {
        // Throttling keeps the transfer running long enough to remove the network in the middle of
        // it. The connectivity broadcast makes the task stop with STATE_INTERRUPTED, which leaves
        // a partial ".tmp" and no final file.
        host.server.throttle(50000);
        DownloadTask task = download("app.apk");
        until(DownloadTask.STATE_DOWNLOADING);
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until(DownloadTask.STATE_INTERRUPTED);
        assertTrue(task.isInterrupted());
        assertFalse(task.getFile().exists());
        assertTrue(new File(task.getFile() + ".tmp").length() < served.length);
    }
}
