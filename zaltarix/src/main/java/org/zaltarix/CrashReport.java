/*
 * A process-wide singleton that makes itself the default uncaught-exception handler when
 * constructed. Each crash or reported error is written as a UTF-8 log file in the app root's crash
 * directory. Pending files are then uploaded through the device/error RPC and deleted.
 * mReportCount counts uploads still in flight. After an uncaught exception sets mWaitExit, exit()
 * runs once no upload is pending, or at once if none was started, and starts the Main service.
 */
package org.zaltarix;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.pls.Mgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashReport implements Thread.UncaughtExceptionHandler, AjaxRequest.Callback, Mgr.CrashReport {
    public static String TAG = "CrashReport";
    /**
     * Created by the first getInstance call; any context passed later is ignored.
     */
    private static CrashReport sInst; 
    private Context mContext;
    // 用来格式化日期，作为日志文件名的一部分
    private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    private boolean mEnabled = true;
    private int mReportCount;
    private boolean mWaitExit;
    
    private CrashReport(Context ctx) {
        mContext = ctx;
        Thread.setDefaultUncaughtExceptionHandler(this);
        // Files left by earlier runs are uploaded as soon as the handler is installed.
        checkReport();
    }
    
    public static CrashReport getInstance(Context ctx) {
        if(sInst == null) sInst = new CrashReport(ctx);
        return sInst;
    }
    
    public void enable(boolean b) {
        mEnabled = b;
    }
    
    private void checkReport() {
        // Both the SD card and the network must be available; otherwise files stay on disk for a
        // later call.
        if(Util.isSDCardReady() && Util.isNetworkAvaliable()) {
            File d = new File( Util.getAppRoot() + "/crash/");
            if(d.exists() && d.isDirectory()) {
                File[] files = d.listFiles();
                for(int i = 0; i < files.length; i++) {
                    if(files[i].isFile()) {
                        FileInputStream fis = null;
                        try {
                            fis = new FileInputStream(files[i]);
                            String content = Util.inputStreamToString(fis, "UTF-8");
                            fis.close();
                            fis = null;
                            // The file content goes as the value of the "c=?" pair. The file is
                            // deleted once the request is queued, and the count rises only if
                            // nothing above threw.
                            AjaxRequest.rpcGet("device", "error", this, "c=?", content);
                            files[i].delete();
                            mReportCount ++;
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }
                        finally {
                            if(fis != null) {
                                try {
                                    fis.close();
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
            }
        }
        // When nothing was queued on this pass, exit happens here; otherwise the upload callbacks
        // call it.
        if(mReportCount == 0 && mWaitExit) {
            exit();
        }
    }
    
    /**
     * Starts the Main service with the application context; failures are only logged.
     */
    private void exit() {
        try {
            Context c = Util.getApplicationContext();
            if(c != null) {
                Intent intent = new Intent();
                intent.setClass(c, Main.class);
                c.startService(intent);
            }
        }
        catch(Exception ex) {
            Log.e(TAG, "", ex);
        }
    }
    
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Set before report so the final checks in checkReport and the callbacks can call exit.
        mWaitExit = true;
        report(ex);
    }
    
    public void report(Throwable ex) {
        if(mEnabled) {
            saveCrashInfo2File(ex, null);
            checkReport();
        }
    }
    
    public void reportError(String desc) {
        if(mEnabled) {
            saveCrashInfo2File(null, desc);
            checkReport();
        }
    }
    
    /**
     * 保存错误信息到文件中
     * 
     * @param ex
     * @return  返回文件名称,便于将文件传送到服务器
     */
    private String saveCrashInfo2File(Throwable ex, String msg) {
        // Header example: "binco:1,model:X,sdk:N,release:R,net:true,wifi", then the app label,
        // package and version code on the next line.
        StringBuilder sb = new StringBuilder();
        sb.append("binco:1");
        sb.append(",model:" + Build.MODEL);
        sb.append(",sdk:" + Build.VERSION.SDK_INT);
        sb.append(",release:" + Build.VERSION.RELEASE);
        if (Util.getApplicationContext() != null) {
            boolean ns = Util.isNetworkAvaliable();
            sb.append(",net:" + ns);
            if(ns) {
                if(Util.isWiFiAvaliable()) {
                    sb.append(",wifi");
                }
            }
        }
        if(mContext != null) {
            sb.append("\n" + Util.toUnicode(
                    mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString()));
            sb.append(",package:" + mContext.getPackageName()
                    + ", ver:" + Util.getVersionCode() + "\n");
        }
        
        if(ex != null) {
            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            ex.printStackTrace(printWriter);
            printWriter.close();
            sb.append(writer.toString());
        }
        if(msg != null) sb.append("\n" + msg);
        try {
            long timestamp = System.currentTimeMillis();
            String time = formatter.format(new Date());
            // The formatted time has one-second resolution; the millisecond timestamp keeps names
            // from the same second distinct.
            String fileName = "crash-" + time + "-" + timestamp + ".log";
            // Without an SD card nothing is written, but the name is still returned.
            if (Util.isSDCardReady()) {
                String path = Util.getAppRoot() + "crash/";
                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(path + fileName);
                try {
                    fos.write(sb.toString().getBytes("UTF-8"));
                } finally {
                    fos.close();
                }
            }
            return fileName;
        } catch (Exception e) {
            Log.e(TAG, "an error occured while writing file...", e);
            return null;
        }
    }

    @Override
    public void onRequestOpen(AjaxRequest req) {
    }

    @Override
    public void onResponse(AjaxResponse resNeededCycled) {
        // Each finished upload lowers the count; the last one pending triggers exit if a crash is
        // waiting.
        mReportCount --;
        resNeededCycled.getText(); // 读取完整响应后再释放
        resNeededCycled.cycle();
        if(mReportCount <= 0 && mWaitExit) exit();
    }

    @Override
    public void onRequestError(Exception ex) {
        Log.d(TAG, "Upload error report error.", ex);
        // A failed upload also counts as finished, so a pending exit is not blocked by network
        // errors.
        mReportCount--;
        if(mReportCount <= 0 && mWaitExit) exit();
    }
}
