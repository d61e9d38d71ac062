/*
 * Gathers static helpers that share the context, database and server address that init sets once.
 * They build request URLs and query strings, fill "?" placeholders in URL and SQL templates, check
 * network, storage and permissions, name download files, and start an APK install. Before init,
 * getVersionCode gives 0 and hasPermission and the network checks give false, while apiUrl throws.
 * getThreadPool creates its pool on first use and returns the same pool after that.
 */
package org.zaltarix;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static helpers of the SDK. {@link #init(Context, String)} must run first.
 */
@SuppressWarnings("deprecation")
public class Util {
    public static final SimpleDateFormat DATE_DB_YMDHMS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());
    public static final String PERMISSION_READ_PHONE_STATE = Manifest.permission.READ_PHONE_STATE;

    private static Context sContext;
    private static DB sDB;
    private static String sServer;
    private static ExecutorService sPool;

    /** Keeps the application context, creates the database and keeps the server's address. */
    public static void init(Context context, String server) {
        // getApplicationContext() may return null, so the passed context is kept in that case;
        // otherwise the application context is kept, which lives as long as the process.
        Context app = context.getApplicationContext();
        sContext = app != null ? app : context;
        sDB = new DB(sContext);
        sServer = server;
    }

    public static Context getApplicationContext() { return sContext; }

    public static DB getDB() { return sDB; }

    public static boolean isEmpty(Object o) {
        return o == null || o.toString().length() == 0;
    }

    public static boolean isUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** The pool the requests run on. */
    public static synchronized ExecutorService getThreadPool() {
        // The method is synchronized so that two first callers on different threads cannot each
        // create a pool. The cached pool grows a thread for each waiting task and reuses idle
        // ones.
        if (sPool == null) sPool = Executors.newCachedThreadPool();
        return sPool;
    }

    /** server + resource + "/" + method, with exactly one "/" between server and resource. */
    public static String apiUrl(String resource, String method) {
        if (sServer == null) throw new IllegalStateException("Util.init has not run");
        return sServer.replaceAll("/+$", "") + "/" + resource.replaceAll("^/+", "") + "/" + method;
    }

    /** Trimmed, with spaces encoded, so that java.net.URL takes it. */
    public static String normalizeUrl(String url) {
        return url == null ? null : url.trim().replace(" ", "%20");
    }

    public static String appendQueryParams(String url, String query) {
        if (isEmpty(query)) return url;
        // With no "?", the query starts one. Otherwise a trailing "?" or "&" already separates it,
        // as in "a?" + "x=1" giving "a?x=1", and any other ending gets "&".
        if (url.indexOf('?') < 0) return url + "?" + query;
        return url.endsWith("?") || url.endsWith("&") ? url + query : url + "&" + query;
    }

    public static String appendQueryParams(String url, Map<?, ?> params) {
        return appendQueryParams(url, toQueryString(params));
    }

    /** URL-encoded (UTF-8) "k=v&..."; null values as empty. */
    public static String toQueryString(Map<?, ?> params) {
        if (params == null) return "";
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<?, ?> e : params.entrySet()) {
                if (sb.length() > 0) sb.append('&');
                // Keys and values both pass through enc, so a space becomes "+" and "&" or "="
                // inside a value cannot split the pair.
                sb.append(enc(e.getKey())).append('=').append(e.getValue() == null ? "" : enc(e.getValue()));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /** A template such as "imei=?&pkn=?", then its values, each URL-encoded; no arguments give null. */
    public static String fillUrlParams(Object... templateThenValues) throws UnsupportedEncodingException {
        if (templateThenValues == null || templateThenValues.length == 0 || templateThenValues[0] == null) return null;
        String t = templateThenValues[0].toString();
        StringBuilder sb = new StringBuilder();
        int v = 1;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // Placeholders beyond the last value stay as literal "?", so fillUrlParams("a=?&b=?",
            // "x y") gives "a=x+y&b=?".
            if (c == '?' && v < templateThenValues.length) sb.append(enc(templateThenValues[v++]));
            else sb.append(c);
        }
        return sb.toString();
    }

    /** Each "?" outside quoted text becomes the next value as an SQL literal. */
    public static String fillSqlParams(String sql, Object... params) {
        if (sql == null || params == null || params.length == 0) return sql;
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        int p = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            // A doubled quote inside a literal toggles the flag twice, so the flag is right again
            // after it. A "?" between quotes is copied and uses no value, as in e='?'.
            if (c == '\'') quoted = !quoted;
            if (c != '?' || quoted || p >= params.length) {
                sb.append(c);
                continue;
            }
            Object o = params[p++];
            // Null becomes NULL and numbers go in bare. Any other value is quoted with its quotes
            // doubled, so "O'Brien" becomes 'O''Brien'.
            if (o == null) sb.append("NULL");
            else if (o instanceof Number) sb.append(o);
            else sb.append('\'').append(o.toString().replace("'", "''")).append('\'');
        }
        return sb.toString();
    }

    public static boolean isNetworkAvaliable() {
        NetworkInfo ni = activeNetwork();
        return ni != null && ni.isConnected();
    }

    public static boolean isWiFiAvaliable() {
        NetworkInfo ni = activeNetwork();
        return ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI && ni.isConnected();
    }

    public static boolean isSDCardReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The SDK's folder on external storage, ending in "/". */
    public static String getAppRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/zaltarix/";
    }

    /** Reads the stream to its end; the caller closes it. */
    public static String inputStreamToString(InputStream in, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read returns -1 only at end of stream, and each pass copies only the n bytes just read.
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toString(charset == null ? "UTF-8" : charset);
    }

    /** Characters above 0x7f as "\\uXXXX". */
    public static String toUnicode(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > 0x7f) sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    public static int getVersionCode() {
        if (sContext == null) return 0;
        try {
            return sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** Today as "yyyy-MM-dd". */
    public static String currentDateLogString() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static boolean hasPermission(String permission) {
        return sContext != null
                && sContext.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Human readable size with one decimal: "512B", "1.5K", "1.0M", "2.3G". */
    public static String size(long bytes) {
        if (bytes < 1024) return bytes + "B";
        // The top bit's index divided by 10 picks the unit. For 1536 the top bit is 10, so u is 1
        // and the result is 1536/1024 = "1.5K".
        int u = (63 - Long.numberOfLeadingZeros(bytes)) / 10;
        // "BKMG" has no unit above G, so terabytes show as a large G count.
        if (u > 3) u = 3;
        return String.format(Locale.US, "%.1f%c", bytes / Math.pow(1024, u), "BKMG".charAt(u));
    }

    public static void quickTip(final String text) {
        // Posting to the main looper lets any thread call this, since a Toast must be shown on the
        // UI thread.
        UI_HANDLER.post(() -> Toast.makeText(sContext, text, Toast.LENGTH_SHORT).show());
    }

    /** Makes f's parent (isFile) or f itself; true when the directory exists. */
    public static boolean createFileDir(File f, boolean isFile) {
        File dir = isFile ? f.getParentFile() : f;
        // A file with no parent counts as success, and mkdirs runs only when the directory is
        // missing.
        return dir == null || dir.isDirectory() || dir.mkdirs();
    }

    /** Free bytes on external storage, where downloads go. */
    public static long getAvailableStorage() {
        try {
            StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // The free block count times the block size gives bytes. StatFs throws
            // IllegalArgumentException for a path it cannot stat, and that case reads as 0.
            return fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /** A download file name: the url's hex hash, "_" and its last path segment made safe. */
    public static String convertFilePathFromUrl(String url) {
        String hash = Integer.toHexString(url.hashCode());
        String path = url.replaceAll("[?#].*", "");
        String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return name.isEmpty() ? hash : hash + "_" + name;
    }

    public static PendingIntent getInstallPendingIntent(int id, File apk) {
        // FLAG_UPDATE_CURRENT replaces the intent held under the same id, so each download id
        // keeps only its latest install intent.
        return PendingIntent.getActivity(sContext, id, installIntent(apk),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void installApk(File apk) {
        sContext.startActivity(installIntent(apk));
    }

    private static Intent installIntent(File apk) {
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return it;
    }

    private static NetworkInfo activeNetwork() {
        // Before init there is no context, so the network checks read as offline.
        if (sContext == null) return null;
        ConnectivityManager cm = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    private static String enc(Object o) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(o), "UTF-8");
    }
}
