/*
 * Downloads one URL into a local file under the app's download directory, resuming from a partly
 * written ".tmp" file and showing progress in a status-bar notification. start() shows the first
 * notice and runs downloadBackground() on a new thread, which repeats download() for retryable
 * errors and then calls onStopped(). download() resolves the final URL and length with HEAD
 * requests, checks existing files and free space, then streams a ranged GET through copy(), which
 * reports progress via publishProgress(). Stop requests, errors and state changes share the task's
 * fields across threads, and states are broadcast through the caller's state-changed Intent.
 */
package org.zaltarix;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Registered as a network-state observer only when no notification is passed in, and removed again
 * in onStopped().
 */
public class DownloadTask implements Main.EventObserver {
	private static String TAG = "DownloadTask";

	private static String DOWNLOAD_DIR = "download/";

	public static final int STATE_EXCEPTION = 0;
	public static final int STATE_DOWNLOADING = 1;
	public static final int STATE_INTERRUPTED = 2;
	public static final int STATE_RESUME = 3;
	public static final int STATE_FINISHED = 4;
	public static final int STATE_PENDING = 5;
	public static final int STATE_RELOCATION = 6;

	public static final int ERROR_UNKNOWN = -1;
	public static final int ERROR_TIMEOUT = 1;
	public static final int ERROR_NOT_ENOUGTH_SPACE = 2;
	public static final int ERROR_FILE_ALREADY_EXISTED = 3;
	public static final int ERROR_FILE_ERROR = 4;
	public static final int ERROR_FILE_NOT_FOUND = 5;

	private static final int MAX_ERROR_COUNT = 5;
	private static final int BUFFER_SIZE = 16 * 1024;
	private static final long CAL_SPEED_INTERVAL = 1000;

	private String mUrl;
	private String mFixedUrl;
	private File mFile, mTmpFile;
	/**
	 * mTotalSize comes from Content-Length, and -1 means unknown; mStartSize is the byte count
	 * already present in the temp file when the GET begins.
	 */
	private long mTotalSize = -1, mStartSize;
	/**
	 * Volatile because stop() and onReceive() set these flags while the worker thread reads
	 * mInterrupted in copy().
	 */
	private volatile boolean mInterrupted, mStopping, mStopped;
	private int mAfterInterruptedState = -1;
	private boolean mOverride = true, mClearCached;
	/**
	 * mDownloadBytes counts only bytes written by the current copy() call and stays -1 until a
	 * copy starts; the speed counter is reset by checkSpeed().
	 */
	private long mDownloadBytes = -1, mStartTime, mPrevCalTime = 0,
			mCurDownloadBytesFromPrevCalTime = 0;
	private long mNetworkSpeed;
	private Info mNotice;
	private PendingIntent mPendingIntent;
	private int mNoticeId;
	private InfoMgr mNoticeMgr;
	private int mProgressPercent, mErrorCount;
	private Main mBinco;
	private DownloadInfo mInfo;
	private Intent mRedownloadIntent, mStateChangedIntent;
	private boolean mWifiState;
	private int mErrorCode;
	private Exception mException;

	/**
	 * Target and temp file paths are derived from info.url here, and they are recomputed if
	 * download() later settles on a different URL.
	 */
	public DownloadTask(Main binco, DownloadInfo info, Info notification,
			Intent redownloadIntent, Intent stateChangedIntent) {
		mUrl = info.url;
		mInfo = info;
		mBinco = binco;
		createFile();
		mNoticeMgr = InfoMgr.getInstance(binco.getApplicationContext());
		mNoticeId = info.id;
		mNotice = notification;
		mRedownloadIntent = redownloadIntent;
		mStateChangedIntent = stateChangedIntent;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public Exception getException() {
		return mException;
	}

	public Intent getRedownloadIntent() {
		return mRedownloadIntent;
	}

	/**
	 * The first call only raises the flags so copy() leaves its loop; a second call while still
	 * stopping runs onStopped() directly on the caller's thread.
	 */
	public void stop() {
		if (!mStopping) {
			mStopping = true;
			mInterrupted = true;
		} else
			onStopped();
	}

	public boolean isStopping() {
		return mStopping;
	}

	/**
	 * Builds a default ongoing notice only when none was supplied, and in that same case
	 * subscribes to network changes. The notice's tap target is the redownload intent or an empty
	 * Intent.
	 */
	private void onPreExecute() {
		Log.d(TAG, "onPreExecute");
		if (mNotice == null) {
			int icon = (mInfo.noticeIcon == 0) ? android.R.drawable.stat_sys_download
					: mInfo.noticeIcon;
			mNotice = new Info(icon, mInfo.name + " 开始下载,稍候..", System.currentTimeMillis());
			mNotice.setFlags(Notification.FLAG_ONGOING_EVENT);
			mBinco.on(Main.EVT_NETWORK_STATE_CHANGED, this);
		}
		Intent it = mRedownloadIntent;
		if (it == null)
			it = new Intent();
		mPendingIntent = mBinco.newPendIntent(it, mNoticeId, 0);
		mNotice.setInfo(mBinco.getApplicationContext(), mInfo.name, "开始下载,稍候..",
				mPendingIntent);
		mNoticeMgr.notify(mNoticeId, mNotice);
	}

	/**
	 * A state of -1 means a progress update only: it stores the percent and rewrites the notice
	 * text, adding the speed only when copy() found WiFi. Any other value is stored as mInfo.state
	 * and broadcast at the end.
	 */
	protected void publishProgress(int percent, int state) {
		if (state == -1) {
			mInfo.percent = percent;
			mNotice.setInfo(mBinco.getApplicationContext(), mInfo.name + " 下载...",
					percent
							+ "%"
							+ (mWifiState ? "," + Util.size(mNetworkSpeed)
									+ "/秒" : ""), mPendingIntent);
			mNoticeMgr.notify(mNoticeId, mNotice);
		} else {
			mInfo.state = state;
			switch (state) {
			// The running notice is replaced by one whose tap opens the installer for mFile;
			// RELOCATION is broadcast before FINISHED.
			case STATE_FINISHED:
				mNoticeMgr.cancel(mNoticeId);
				int icon = (mInfo.noticeIcon == 0) ? android.R.drawable.ic_menu_directions
						: mInfo.noticeIcon;
				mNotice = new Info(icon, "下载完成 " + mInfo.name,
						System.currentTimeMillis());
				mPendingIntent = Util.getInstallPendingIntent(mNoticeId, mFile);
				mNotice.setInfo(mBinco.getApplicationContext(), "下载完成 "
						+ mInfo.name, "点击安装 " + mInfo.name, mPendingIntent);
				mNotice.setFlags(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL);
				mNoticeMgr.notify(mNoticeId, mNotice);
				fireState(STATE_RELOCATION);
				if (mInfo.openOnFinish) {
					switch (mInfo.openType) {
					case DownloadInfo.APK:
						boolean autoInstall = mBinco.getConfig().getBoolean(
								"autoInstall", false);
						if (autoInstall)
							Util.installApk(getFile());
						break;
					}
				}
			// STATE_FINISHED falls through to here, so a finished download also runs onStopped().
			case STATE_EXCEPTION:
			case STATE_INTERRUPTED:
				onStopped();
				break;
			}
			fireState(state);
		}

	}

	/**
	 * The same Intent object is reused for every broadcast, so its "downloadtaskstate" extra is
	 * overwritten each time.
	 */
	private void fireState(int state) {
		if (mStateChangedIntent != null) {
			mStateChangedIntent.putExtra("downloadtaskstate", state);
			mBinco.fireAction(this, mStateChangedIntent);
		}
	}

	public boolean isState(Intent action, int state) {
		return action.getExtras().getInt("downloadtaskstate") == state;
	}

	/**
	 * Runs at most once per start(), because mStopped is cleared only in start(). With an
	 * exception, the notice becomes a tap-to-resume notice when a redownload intent exists and the
	 * error is a known code; otherwise it is cancelled.
	 */
	protected void onStopped() {
		if (!mStopped) {
			if (mException != null) {
				mInterrupted = true;
				mStopping = false;
				String tip = null;
				if (mErrorCode == ERROR_NOT_ENOUGTH_SPACE)
					tip = "空间不足，删除点东东再试试吧!";
				else if (mErrorCode == ERROR_TIMEOUT)
					tip = "网络不给力";
				if (tip != null)
					Util.quickTip(tip);
				if (mRedownloadIntent != null && mErrorCode != ERROR_UNKNOWN) {
					mPendingIntent = mBinco.newPendIntent(mRedownloadIntent,
							mNoticeId, 0);
					int icon = (mInfo.noticeIcon == 0) ? android.R.drawable.ic_menu_share
							: mInfo.noticeIcon;
					mNotice = new Info(icon, mInfo.name,
							System.currentTimeMillis());
					mNotice.setInfo(mBinco.getApplicationContext(), mInfo.name,
							"下载暂停，点击继续。" + (tip == null ? "" : tip),
							mPendingIntent);
					// The paused notice stays ongoing unless the "ongoOnPause" config value is
					// false.
					if (mBinco.getConfig().getBoolean("ongoOnPause", true)) {
						mNotice.setFlags(mNotice.getFlags()
								| Notification.FLAG_ONGOING_EVENT);
					}
					mNoticeMgr.notify(mNoticeId, mNotice);
				} else {
					mNoticeMgr.cancel(mNoticeId);
				}
				boolean reportEnable = mBinco.getConfig().getBoolean(
						"reportDownloadError", true);
				if(reportEnable){
					mBinco.report(mException);
				}
			}
			mBinco.removeEventObserver(Main.EVT_NETWORK_STATE_CHANGED, this);
			mWifiState = false;
			mStopped = true;
		}
	}

	/**
	 * Download work flow:<br>
	 * <li>Check is target (mFile) file already exists?<br>
	 * <li>Calculate content length
	 * 
	 * */
	private void downloadBackground() {
		// Only ERROR_TIMEOUT and ERROR_FILE_ERROR are retried, each after a 10 s pause and only
		// while the network is up; five such failures end the loop.
		while (mErrorCount < MAX_ERROR_COUNT) {
			mException = null;
			mErrorCode = 0;
			download();
			if (mException != null
					&& (mErrorCode == ERROR_TIMEOUT || mErrorCode == ERROR_FILE_ERROR)) {
				mErrorCount++;
				if (mBinco.isNetworkAvaliable()) {
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
					}
				} else
					break;
			} else
				break;
		}
		// An interrupt takes precedence, so a stopped task reports INTERRUPTED even if the last
		// attempt also failed.
		if (mInterrupted || mException != null) {
			if (mInterrupted)
				publishProgress(0, STATE_INTERRUPTED);
			else
				publishProgress(0, STATE_EXCEPTION);

		}
	}

	private void download() {
		mStartTime = System.currentTimeMillis();
		InputStream in = null;
		RandomAccessFile out = null;
		boolean outOpened = false, inOpened = false;
		HttpURLConnection conn = null;
		try {
			URL urlConn = new URL(Util.normalizeUrl(mUrl));
			conn = (HttpURLConnection) urlConn.openConnection();
			conn.setConnectTimeout(30000);// 建立链接超时
			conn.setReadTimeout(30000);// 从主机读取数据超时
			// Redirects are disabled on this first HEAD so a Location header can be read; reading
			// a header field sends the request.
			conn.setRequestMethod("HEAD");
			conn.setUseCaches(false);// 返回进行处理,以确定是否它来自缓存
			conn.setInstanceFollowRedirects(false);
			conn.setRequestProperty("Accept-Encoding", "identity");
			conn.setRequestProperty("reloc", "BincoAddr");
			// A "BincoAddr" response header is preferred over Location as the relocated address.
			String bincoAddr = conn.getHeaderField("BincoAddr");
			String location = !Util.isEmpty(bincoAddr) ? bincoAddr : conn
					.getHeaderField("Location");
			if (!Util.isEmpty(location)) {
				// Only the first resolved address is kept across retries, so later attempts reuse
				// the same file names.
				if (mFixedUrl == null)
					mFixedUrl = location;
				conn.disconnect();
				urlConn = new URL(Util.normalizeUrl(location));
				conn = (HttpURLConnection) urlConn.openConnection();
				conn.setConnectTimeout(30000);// 建立链接超时
				conn.setReadTimeout(30000);// 从主机读取数据超时
				conn.setRequestMethod("HEAD");
				conn.setUseCaches(false);// 返回进行处理,以确定是否它来自缓存
				conn.setRequestProperty("Accept-Encoding", "identity");
				conn.setInstanceFollowRedirects(true);
			} else {
				if (mFixedUrl == null)
					mFixedUrl = mUrl;
			}
			mTotalSize = conn.getContentLength();
			// retry the HEAD request up to 3 times until the length is known
			int index = 0;
			// Up to three more HEAD requests are made while the length stays unknown; after that a
			// SocketTimeoutException or ConnectException is thrown, both caught as IOException and
			// treated as ERROR_TIMEOUT, so they are retried.
			while (mTotalSize == -1) {
				conn.disconnect();
				if (index < 3) {
					conn = (HttpURLConnection) urlConn.openConnection();
					conn.setConnectTimeout(30000);// 建立链接超时
					conn.setReadTimeout(30000);// 从主机读取数据超时
					conn.setRequestMethod("HEAD");
					conn.setUseCaches(false); // 返回进行处理,以确定是否它来自缓存
					conn.setRequestProperty("Accept-Encoding", "identity");
					conn.setInstanceFollowRedirects(true);
					mTotalSize = conn.getContentLength();
					index++;
				} else {
					if (!mBinco.isNetworkAvaliable())
						throw new SocketTimeoutException("No network");
					throw new ConnectException("不能获得" + urlConn + "长度.");
				}
			}
			String url = conn.getURL().toExternalForm();
			conn.disconnect();
			if (!mUrl.equals(url)) {
				url = Util.normalizeUrl(url);
				urlConn = new URL(url);
			}
			// Switching to the resolved address moves the task to new file paths and writes the
			// address back into mInfo.
			if (!mUrl.equals(mFixedUrl)) {
				mUrl = mFixedUrl;
				createFile();
				mInfo.url = mUrl;
			}
			if (mClearCached) {
				if (mTmpFile.exists())
					mTmpFile.delete();
				if (mFile.exists())
					mFile.delete();
			}
			// A finished file whose length equals the server length counts as done with no
			// transfer; a different length is deleted when overriding, or fails as
			// ERROR_FILE_ALREADY_EXISTED.
			if (mFile.exists()) {
				if (mFile.length() == mTotalSize) {
					publishProgress(0, STATE_FINISHED);
					return;
				} else if (mOverride)
					mFile.delete();
				else {
					throw new DownloadException(ERROR_FILE_ALREADY_EXISTED);
				}
			}
			if (!mTmpFile.exists()) {
				Util.createFileDir(mTmpFile, true);
				try {
					mTmpFile.createNewFile();
				} catch (IOException e) {
					CrashReport.getInstance(mBinco.getApplicationContext())
							.reportError(
									"Can not create file " + mTmpFile + "," + mUrl);
					mErrorCode = ERROR_FILE_ERROR;
					throw new DownloadException(ERROR_FILE_ERROR);
				}
			} else {
				// A directory at the temp path is removed and replaced by an empty file.
				if (mTmpFile.isDirectory()) {
					mTmpFile.delete();
					Util.createFileDir(mTmpFile, true);
					try {
						mTmpFile.createNewFile();
					} catch (IOException e) {
						CrashReport.getInstance(mBinco.getApplicationContext())
								.reportError(
										"Can not create file " + mTmpFile + "," + mUrl);
						mErrorCode = ERROR_FILE_ERROR;
						throw new DownloadException(ERROR_FILE_ERROR);
					}
				}
				mStartSize = mTmpFile.length();
			}
			// Only the missing part must fit: with 10 MB total and 4 MB already in the temp file,
			// 6 MB of free storage is required.
			if(mTotalSize - mStartSize> Util.getAvailableStorage()){
				mErrorCode = ERROR_NOT_ENOUGTH_SPACE;
				throw new DownloadException(ERROR_NOT_ENOUGTH_SPACE);
			}
			// A temp file that already holds every byte is renamed without any GET.
			if (mStartSize == mTotalSize) {
				onTmpFileOk();
				return;
			}
			if (mStartSize > 0)
				publishProgress(0, STATE_RESUME);
			else
				publishProgress(0, STATE_DOWNLOADING);
			conn = (HttpURLConnection) urlConn.openConnection();
			// Asks for the bytes from mStartSize onward, for example "bytes=4194304-" after 4 MB.
			conn.setRequestProperty("Range", "bytes=" + mStartSize + "-");
			conn.setConnectTimeout(30000);// 建立链接超时
			conn.setReadTimeout(30000);// 从主机读取数据超时
			conn.setRequestMethod("GET");
			conn.setUseCaches(false);// 返回进行处理,以确定是否它来自缓存
			conn.setInstanceFollowRedirects(true);
			conn.setRequestProperty("Accept-Encoding", "identity");
			conn.connect();
			// A server that ignores the range sends the whole file, written again from the start.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
				mStartSize = 0;
			out = new RandomAccessFile(mTmpFile, "rw");
			outOpened = true;
			// Truncates the temp file when starting from zero, including after a 200 reply to a
			// range request.
			if (mStartSize == 0)
				out.setLength(0);
			in = conn.getInputStream();
			inOpened = true;
			copy(in, out);
			out.close();
			outOpened = false;
			out = null;
			in.close();
			inOpened = false;
			in = null;
			conn.disconnect();
			conn = null;
		} catch (IOException e) {
			// Any I/O failure, including read and connect timeouts, becomes ERROR_TIMEOUT.
			mErrorCode = ERROR_TIMEOUT;
			mException = e;
		} catch (Exception e) {
			// DownloadException is a RuntimeException, so it lands here and its type becomes the
			// error code; anything else is ERROR_UNKNOWN.
			mErrorCode = e instanceof DownloadException ? ((DownloadException) e).getType() : ERROR_UNKNOWN;
			mException = e;
		} finally {
			try {
				if (outOpened)
					out.close();
			} catch (Exception e) {
			}
			try {
				if (inOpened)
					in.close();
			} catch (Exception e) {
			}
			if (conn != null)
				conn.disconnect();
			// Completion is judged by the byte count: copy() must have written exactly the
			// remaining mTotalSize - mStartSize bytes with no exception.
			if (mException == null && mDownloadBytes == (mTotalSize - mStartSize)) {
				onTmpFileOk();
			}
		}
	}

	/**
	 * The temp file becomes the target only through this rename, after a 100% progress update.
	 */
	private void onTmpFileOk() {
		publishProgress(100, -1);
		mTmpFile.renameTo(mFile);
		publishProgress(0, STATE_FINISHED);
	}

	private void copy(InputStream input, RandomAccessFile output)
			throws IOException {
		mWifiState = Util.isWiFiAvaliable();
		int n = 0;
		byte[] buffer = new byte[BUFFER_SIZE];
		input = new BufferedInputStream(input, BUFFER_SIZE);
		mDownloadBytes = 0;
		int lastPercent = 0;
		int dp = buffer.length;
		long es = (mTotalSize - mStartSize);
		// Progress is recomputed every delta reads. Example: 100 MB remaining at 0% gives
		// 104857600 / 100 / 16384 = 64 reads; a small file gives 0, and then every read updates.
		int delta = (int) Math.ceil(es / (100 - mProgressPercent) / dp);
		int d = delta;
		// Writing starts at the current end of the temp file, which is byte 0 after truncation.
		output.seek(output.length());
		while (!mInterrupted) {
			n = input.read(buffer, 0, BUFFER_SIZE);
			if (n == -1) {
				// A stream that ends early is reported, and the short byte count then keeps
				// download() from renaming the file.
				if (mDownloadBytes != es)
					CrashReport.getInstance(mBinco.getApplicationContext())
							.reportError("文件下载大小小于实际大小." + mFile);
				break;
			}
			output.write(buffer, 0, n);
			mDownloadBytes += n;
			mCurDownloadBytesFromPrevCalTime += n;
			if (--d <= 0) {
				// The percent covers bytes already present plus new ones: 4 MB + 1 MB of 10 MB
				// gives 50.
				mProgressPercent = (int) Math.floor(((float) (mStartSize + mDownloadBytes) / (float) mTotalSize) * 100);
				if (lastPercent != mProgressPercent) {
					checkSpeed();
					publishProgress(mProgressPercent, -1);
					lastPercent = mProgressPercent;
				}
				d = delta;
			}
			// Once the expected count is reached, one more read is made with its result discarded
			// and any failure only logged, and the loop ends without waiting for -1.
			if (mDownloadBytes == es) {
				try {
					input.read(buffer, 0, BUFFER_SIZE);
				} catch (Exception e) {
					Log.e(TAG, null, e);
				}
				break;
			}
		}
	}

	/**
	 * Speed is refreshed at most once per second, in bytes per second with integer division:
	 * 250000 bytes over 1250 ms gives 200 * 1000 = 200000. The first call measures from time 0,
	 * which yields 0 and resets the counter.
	 */
	private void checkSpeed() {
		long now = System.currentTimeMillis();
		long interval = now - mPrevCalTime;
		if (interval >= CAL_SPEED_INTERVAL) {
			mNetworkSpeed = ((mCurDownloadBytesFromPrevCalTime / interval) * 1000);
			mPrevCalTime = now;
			mCurDownloadBytesFromPrevCalTime = 0;
		}
	}

	private void createFile() {
		mFile = new File(getFilePath(mUrl));
		mTmpFile = new File(getTmpFilePath(mUrl));
	}

	public void clearNotice() {
		if (mNotice != null)
			mNoticeMgr.cancel(mNoticeId);
	}

	public final class DownloadException extends RuntimeException {

		private static final long serialVersionUID = 1L;
		int mType;

		public DownloadException(int type) {
			super("ERROR CODE:" + type);
			mType = type;
		}

		public DownloadException(int type, Throwable throwable) {
			super("ERROR CODE:" + type, throwable);
			mType = type;
		}

		public DownloadException(int type, String msg) {
			super("ERROR CODE:" + type + "," + msg);
			mType = type;
		}

		public int getType() {
			return mType;
		}
	}

	public void start() {
		onPreExecute();
		mStopped = false;
		new Thread(new Runnable() {

			@Override
			public void run() {
				downloadBackground();
				onStopped();
			}
		}).start();
	}

	public void setOverrideEnabled(boolean el) {
		mOverride = el;
	}

	public boolean isOverrideEnabled() {
		return mOverride;
	}

	/**
	 * Returns the current URL, which can differ from the constructor's after download() resolves a
	 * redirect.
	 */
	public String geUrl() {
		return mUrl;
	}

	public boolean isInterrupted() {
		return mInterrupted;
	}

	/**
	 * Also refreshes the speed, so calling this resets the byte counter once a second has passed.
	 */
	public long getNetworkSpeed() {
		checkSpeed();
		return mNetworkSpeed;
	}

	public long getTimeEclipsed() {
		return System.currentTimeMillis() - mStartTime;
	}

	public long getBytesDownloaded() {
		return mDownloadBytes;
	}

	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	public int getAfterInterruptedState() {
		return mAfterInterruptedState;
	}

	public void setAfterInterruptedState(int afterInterruptedState) {
		mAfterInterruptedState = afterInterruptedState;
	}

	public File getFile() {
		if (mFile == null) {
			throw new IllegalStateException("target file not yet setted.");
		}
		return mFile;
	}

	/**
	 * createFile() replaces this value when download() switches to a resolved URL.
	 */
	public void setFile(File file) {
		mFile = file;
	}

	/**
	 * The next download() deletes both the temp and final files before checking them.
	 */
	public void clearFileCache() {
		mClearCached = true;
	}

	public DownloadInfo getInfo() {
		return mInfo;
	}

	public static String getDownloadDir() {
		return Util.getAppRoot() + DOWNLOAD_DIR;
	}

	public static String getFilePath(String srcUrl) {
		return getDownloadDir() + Util.convertFilePathFromUrl(srcUrl);
	}

	public static String getTmpFilePath(String srcUrl) {
		return getFilePath(srcUrl) + ".tmp";
	}

	/**
	 * Normalises the URL first, so the paths match downloads whose URL was stored in normalised
	 * form.
	 */
	public static void deleteFile(String url) {
		url = Util.normalizeUrl(url);
		File tmpFile = new File(getTmpFilePath(url));
		if (tmpFile.exists()) {
			tmpFile.delete();
		}
		File file = new File(getFilePath(url));
		if (file.exists()) {
			file.delete();
		}
	}

	public static class DownloadInfo {
		public static final int APK = 0;
		public static final int LINK = 2;

		public int id, noticeIcon, state;
		public String name, icon, url, spm, meta;
		public int percent;
		public long length;
		public boolean openOnFinish;
		public int openType;

		public DownloadInfo(String name, String icon, String url) {
			this.name = name;
			this.icon = icon;
			this.url = url;
			state = STATE_PENDING;
			percent = 0;
		}

		public DownloadInfo(String url) {
			this("Download#", "", url);
		}

		/**
		 * The id is put as a direct extra and the rest through a Bundle merged into the same
		 * extras, so readFromIntent() finds all of them; percent and length are not written.
		 */
		public void writeToIntent(Intent it) {
			it.putExtra("id", id);
			Bundle b = new Bundle();
			b.putString("name", name);
			b.putString("icon", icon);
			b.putString("url", url);
			b.putString("spm", spm);
			b.putString("meta", meta);
			b.putInt("noticeIcon", noticeIcon);
			b.putBoolean("openOnFinish", openOnFinish);
			b.putInt("openType", openType);
			b.putInt("state", state);
			it.putExtras(b);
		}

		/**
		 * Returns false when the Intent has no extras or a read throws; missing keys read as
		 * defaults.
		 */
		public boolean readFromIntent(Intent it) {
			Bundle b = it.getExtras();
			if (b != null) {
				try {
					id = b.getInt("id");
					name = b.getString("name");
					icon = b.getString("icon");
					url = b.getString("url");
					spm = b.getString("spm");
					meta = b.getString("meta");
					noticeIcon = b.getInt("noticeIcon");
					openOnFinish = b.getBoolean("openOnFinish");
					openType = b.getInt("openType");
					state = b.getInt("state");
					return true;
				} catch (Exception e) {
				}
			}
			return false;
		}
	}

	@Override
	public void onReceive(String event, Object source, Object data) {
		if (Main.EVT_NETWORK_STATE_CHANGED == event) {
			int state = (Integer) data;
			if (state == 0 && mInfo.state == STATE_DOWNLOADING)
				stop();
		}
	}
}
