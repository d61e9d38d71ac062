/*
 * Polls a server for notices on a repeating AlarmManager schedule, and runs delayed Runnables
 * through the same alarm broadcasts. onConnected listens for the "login" event, and login triggers
 * setup, which subscribes to network and action events and calls listenQuery to arm the first
 * alarm. Alarms come back through onReceive as Main action intents. A query alarm runs doQuery,
 * and its response or error arms the next alarm, so polling continues as a chain. Callback
 * observers are told on setup, may add parameters before each query and receive each response.
 */
package org.zaltarix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * ajax轮询服务
 */
public class Round implements AjaxRequest.Callback, Main.Component, Main.EventObserver{
    public static String TAG = "round";

	// 事件:首次查询触发.
	public static String EVT_FIRST_QUERY = "notice.firstquery";

	/**
	 * Case ids carried by this component's action intents. onReceive switches on them to tell a
	 * query alarm from a setTimeout alarm.
	 */
	private static final int ACTION_FROM_ALARM_QUERY = 1;

	private static final int ACTION_FROM_TIMED = 2;

	/**
	 * Default delay between queries, in seconds. The "interval" config key overrides it, and
	 * callers multiply by 1000 to get milliseconds.
	 */
	private static final int INTERVAL_SEC = 20 * 60; // 20min.

	/**
	 * 从首次运行开始的时间间隔. seconds.
	 */
	private static final int FROM_FIRST_RUN_DURATION_SEC = 3600 * 2; // 从首次运行起 2 小时

	/**
	 * Config keys read through getInt, with the constants above as fallbacks.
	 */
	private static String cfg_from_first_run_duration = "from_first_run_duration";

	private static String cfg_interval = "interval";

	private static final String THIS_ACTION = TAG;

	/**
	 * Wall-clock milliseconds of the last query start, persisted as notice.lastQueryTs. Zero means
	 * no query yet, which makes listenQuery use the first-run delay instead of the interval.
	 */
	private long mLastQueryTime;

	private long mStartupTime;

	private AlarmManager mAlarmMgr;

	/**
	 * The single armed query alarm, or null when none is armed. listenQuery only arms a new one
	 * while this is null.
	 */
	private PendingIntent mQueryTimerId;

	private boolean mFirstQueried;

	/**
	 * Set at the end of setup. Alarm queries that arrive earlier are ignored, and observers added
	 * later get onSetup at once.
	 */
	private boolean mSetupped;

	@Override
	public void onRequestOpen(AjaxRequest req) {
	}

	private Main mBinco;

	/**
	 * Parameters for the next query. doQuery clears this map before calling beforeQuery, so values
	 * added through setParam are sent only if they are added from beforeQuery or later.
	 */
	private HashMap<String, String> mParams = new HashMap<String, String>();

	/**
	 * Both timer maps are keyed by the same timer id and are created together by the first
	 * setTimeout(Runnable).
	 */
	private HashMap<Integer, PendingIntent> mTimerIds;

	private HashMap<Integer, Runnable> mTimers;

	private Event mEvent;

	private final String KEY_CFGTS = "cfgts";

	private Callback[] mCallbacks;

	/**
	 * Static counter shared by both setTimeout overloads and all instances, so every timer id is
	 * distinct within the process.
	 */
	private static int sTimerSeq = 1;

	/**
	 * Does nothing without network. Otherwise it stamps and persists the query time before
	 * sending, so a listenQuery after an error measures the interval from this attempt.
	 */
	private void doQuery() {
		boolean isNetAvail = mBinco.isNetworkAvaliable();
		try {
			if (isNetAvail) {

				// The first-query event fires only on this instance's first networked query.
				if (!mFirstQueried) {
					mBinco.fireOnce(EVT_FIRST_QUERY, this, null, true);
					mFirstQueried = true;
				}

                    /* update lastquery time. */
				mLastQueryTime = new Date().getTime();
				mBinco.getConfig().setCfg("notice.lastQueryTs",
						mLastQueryTime);

				if (mParams.size() > 0) {
					mParams.clear();
				}

                if (mCallbacks != null) {
                    for (int i = 0; i < mCallbacks.length; i++) {
                        mCallbacks[i].beforeQuery(this);
                    }
                }

				/* add query. */
				String evts = mEvent.fetch();
				// The pending event log is sent as "log" only when it is non-empty.
				if (!Util.isEmpty(evts)) {
					mParams.put("log", evts);
				}
				mParams.put("pkn", mBinco.getApplicationContext()
						.getPackageName());

				// The result arrives asynchronously at onResponse or onRequestError.
				AjaxRequest.rpcGet("notice", "q", this, mParams);
			}

		} catch (Exception error) {
		}
	}

	/**
	 * Hands the cfgts value to the config for an update check. Each observer then sees the
	 * response, and any exception it throws is reported instead of breaking the loop. Finally the
	 * next query is armed one interval from now.
	 */
	@Override
	public void onResponse(AjaxResponse res) {

		/* clear request params. */
		mParams.clear();

		String cfgts = res.getRaw().optString(KEY_CFGTS);
		mBinco.getConfig().checkUpdate(cfgts);

        if (mCallbacks != null) {
            for (int i = 0; i < mCallbacks.length; i++) {

                try {
                    mCallbacks[i].onResponse(res);
                } catch (Exception ex) {
                    mBinco.report(ex);
                }
            }
        }

		res.cycle();
		setQueryAlarm(mBinco.getConfig().getInt(cfg_interval, INTERVAL_SEC) * 1000);


	}

	/**
	 * A retry is planned only while the network is up. The query alarm was cancelled before
	 * doQuery ran and lastQueryTime was just stamped, so listenQuery arms a fresh alarm about one
	 * interval later.
	 */
	@Override
	public void onRequestError(Exception ex) {
		mParams.clear();

		if (Util.isNetworkAvaliable()) {
			listenQuery();
		}
	}

	@Override
	public void onConnected(Main binco) {
		mBinco = binco;
		mEvent = (Event) mBinco.getComponent(Event.TAG);

		binco.on("login", this);
	}

	/**
	 * Runs on login. Observers get onSetup before listenQuery, so they are prepared before the
	 * first query can run.
	 */
	private void setup() {
		mBinco.on(Main.EVT_NETWORK_STATE_CHANGED, this);
		mBinco.on(Main.EVT_BINCO_ACTION, this);

		mLastQueryTime = mBinco.getConfig().getLong("notice.lastQueryTs", 0);

        if (mCallbacks != null) {
            for (int i = 0; i < mCallbacks.length; i++) {
                mCallbacks[i].onSetup(this);
            }
        }


		listenQuery();

		mSetupped = true;
	}

	@Override
	public void onReceive(String name, Object source, Object data) {
		// Event names are matched by reference against Main's constants. Network state 1 resumes
		// polling and 0 cancels the query alarm.
		if (Main.EVT_NETWORK_STATE_CHANGED == name) {
			int nstate = ((Integer) data).intValue();
			if (nstate == 1) {
				listenQuery();
			} else if (nstate == 0) {
				cancelQueryTimer();
			}
		} else if (Main.EVT_BINCO_ACTION == name) {
			Intent it = (Intent) data;
			if (Main.isActionFrom(THIS_ACTION, it)) {
				int from = mBinco.getActionCaseId(it);
				switch (from) {
				case ACTION_FROM_ALARM_QUERY:
					// remove timer alarm if exist.
					if (mSetupped) {
						cancelQueryTimer();

						doQuery();
					}
					break;
				case ACTION_FROM_TIMED:
					// For a Runnable timer, the entry is removed under the lock and run outside
					// it. Each timer therefore runs at most once, and it may schedule further
					// timers.
					int tid = it.getExtras().getInt("timerid");
					if (mTimers != null) {
						Runnable r;
						synchronized (this) {
							r = mTimers.remove(tid);
							mTimerIds.remove(tid);
						}
						if (r != null) {
							r.run();
						}
					}
					break;
				}
			}
		} else if (Main.EVT_ACTIVE_STATE_COME != name && "login".equals(name)) {
			setup();
		}
	}

	/**
	 * Cancels both the alarm and the PendingIntent itself, then clears the handle so listenQuery
	 * may arm again.
	 */
	public void cancelQueryTimer() {
		if (mQueryTimerId != null) {
			mAlarmMgr.cancel(mQueryTimerId);
			mQueryTimerId.cancel();
			mQueryTimerId = null;
		}
	}

	/**
	 * Arms the query alarm for the remaining wait, or queries at once when the wait has already
	 * passed. Before any query has run, the wait counts from the persisted first start time;
	 * afterwards, from the last query. Example: a last query 5 min ago with the 1200 s default
	 * gives left = 1,200,000 - 300,000 = 900,000 ms, so the alarm fires in 15 min.
	 */
	public void listenQuery() {
		long now = (new Date()).getTime();
		if (mLastQueryTime == 0) {
			long runDurationMs = mBinco.getConfig().getInt(
					cfg_from_first_run_duration,
					FROM_FIRST_RUN_DURATION_SEC) * 1000;
			mStartupTime = mBinco.getConfig().getLong("notice.starttime", 0);
			// On the very first run, the start time is recorded and the full first-run duration is
			// awaited (default 7200 s).
			if (mStartupTime == 0) {
				// first time
				mStartupTime = now;
				mBinco.getConfig().setCfg("notice.starttime", now);
				setQueryAlarm(runDurationMs);
			} else {
				if (mQueryTimerId == null) {
					// Example: a start stored 30 min ago with the 2 h default gives dt = 7,200,000
					// - 1,800,000 = 5,400,000 ms.
					long dt = mStartupTime + runDurationMs - now;
					if (dt > 0) {
						setQueryAlarm(dt);
					} else {
						doQuery();
					}
				}
			}

		} else {
			if (mQueryTimerId == null) {
				long past = now - mLastQueryTime;

				long left = mBinco.getConfig().getInt(cfg_interval,
						INTERVAL_SEC) * 1000 - past;
				if (left > 0) {
					setQueryAlarm(left);
				} else {
					doQuery();
				}
			}
		}
	}

	private Intent newLocalIntent(int caseid) {
		return mBinco.newActionIntent(THIS_ACTION, caseid);
	}

	/**
	 * Schedules an arbitrary action intent after delay milliseconds of elapsed realtime and
	 * returns its PendingIntent for cancelTimeout(PendingIntent). Nothing is recorded in the timer
	 * maps.
	 */
	public synchronized PendingIntent setTimeout(Intent actionIntent, long delay){
		int tid = sTimerSeq;
		sTimerSeq++;

		/* fire pending broadcast. */
		PendingIntent sender = mBinco.newPendIntent(actionIntent,  tid, PendingIntent.FLAG_UPDATE_CURRENT);
		long triggerAtTime = SystemClock.elapsedRealtime() + delay;
		if (mAlarmMgr == null){
			mAlarmMgr = (AlarmManager) mBinco.getApplicationContext().getSystemService(
					Context.ALARM_SERVICE);
		}
		mAlarmMgr.set(AlarmManager.ELAPSED_REALTIME, triggerAtTime, sender);

		return sender;
	}


    /**
     * Uses the AlarmManager that one of the scheduling methods creates lazily, so one of them must
     * have run first.
     */
    public void cancelTimeout(PendingIntent pi){
        mAlarmMgr.cancel(pi);
    }

	/**
	 * Cancels any armed query alarm first, which keeps at most one query alarm per instance.
	 */
	private void setQueryAlarm(long delay) {
		cancelQueryTimer();

		mQueryTimerId = mBinco.newPendIntent(THIS_ACTION, ACTION_FROM_ALARM_QUERY,
				0, PendingIntent.FLAG_UPDATE_CURRENT);
		/*
		 * elapsed realtime is used, so changes of the system date don't affect the alarm.
		 */
		long triggerAtTime = SystemClock.elapsedRealtime() + delay;
		if (mAlarmMgr == null) {

			mAlarmMgr = (AlarmManager) mBinco.getApplicationContext().getSystemService(
					Context.ALARM_SERVICE);
		}
		// ELAPSED_REALTIME alarms do not wake the device; a due alarm is delivered once the device
		// is awake.
		mAlarmMgr.set(AlarmManager.ELAPSED_REALTIME, triggerAtTime,
				mQueryTimerId);

	}

	public Round setParam(String k, String v) {
		mParams.put(k, v);
		return this;
	}

	/**
	 * timeout through AlarmManager.
	 * @param r Runnable carried timeout function.
	 * @param wakeup run when timeout msec later.
	 * @return timerid, use to cancelTimeout(timerid)
	 */
	public synchronized int setTimeout(final Runnable r, long wakeup) {
		// The id goes into the intent extra that onReceive reads back, and it is also passed to
		// newPendIntent.
		int tid = sTimerSeq;
		sTimerSeq++;
		/* fire pending broadcast. */
		Intent intent = newLocalIntent(ACTION_FROM_TIMED);
		intent.putExtra("timerid", tid);
		PendingIntent sender = mBinco.newPendIntent(intent,  tid, PendingIntent.FLAG_UPDATE_CURRENT);
		long triggerAtTime = SystemClock.elapsedRealtime() + wakeup;
		if (mAlarmMgr == null){
			mAlarmMgr = (AlarmManager) mBinco.getApplicationContext().getSystemService(
					Context.ALARM_SERVICE);
		}
		mAlarmMgr.set(AlarmManager.ELAPSED_REALTIME, triggerAtTime, sender);

		if (mTimers == null) {
			mTimers = new HashMap<Integer, Runnable>();
			mTimerIds = new HashMap<Integer, PendingIntent>();
		}

		/* may be called from other threads, so lock the timer maps. */
		synchronized (mTimers) {
			mTimers.put(tid, r);
			mTimerIds.put(tid, sender);
		}

		return tid;
	}

	/**
	 * Unknown or already-run ids are ignored. The Runnable is dropped even if its alarm has fired
	 * but has not yet been handled.
	 */
	public synchronized void cancelTimeout(int tid) {
		if (mTimers != null) {
			PendingIntent pi = mTimerIds.get(tid);
			if (pi != null) {
				mAlarmMgr.cancel(pi);
			}
			mTimers.remove(tid);
			mTimerIds.remove(tid);
		}
	}

	public static interface Callback {

        /**
         * invoked when round is set up.
         * @param round
         */
        void onSetup(Round round);

		/**
		 * invoked before each query is sent.
		 */
		boolean beforeQuery(Round round);

        /**
         * invoked with the query response.
         * @param res
         */
        void onResponse(AjaxResponse res);

	}

	/**
	 * Grows the observer array by copying, so a loop already iterating the old array is
	 * unaffected.
	 */
	public void addObserver(Callback call) {
		if (mCallbacks == null) {
			mCallbacks = new Callback[]{call};
		} else {
			Callback[] cs = new Callback[mCallbacks.length + 1];
			System.arraycopy(mCallbacks, 0, cs, 0, mCallbacks.length);
			cs[cs.length -1] = call;
			mCallbacks = cs;
		}
		// already set up: notify the new observer immediately.
		if (mSetupped){
			call.onSetup(this);
		}
	}

    /**
     * @param hh hours
     * @param min mins
     * @param fixed if fixed, until the next hh:min of day. otherwise hh hours and min mins from now.
     * @return timeout
     */
	public static long calculateTimeout(int hh, int min, boolean fixed){
        // In fixed mode the target is today's hh:min with the current seconds kept, moved to
        // tomorrow once that minute has passed. Example: at 14:30 with hh=9 and min=0, 14 > 9
        // gives 09:00 tomorrow, a timeout of 18.5 h. At exactly hh:min the result is 0. Otherwise
        // hh=1 and min=30 give 3,600,000 + 1,800,000 = 5,400,000 ms.
        long timeout;
        if (fixed){
            Calendar c = Calendar.getInstance();
            long nowms = c.getTimeInMillis();
            int currhh = c.get(Calendar.HOUR_OF_DAY);
            int currmin = c.get(Calendar.MINUTE);
            c.set(Calendar.HOUR_OF_DAY, hh);
            c.set(Calendar.MINUTE, min);
            // already past today, use tomorrow.
            if (currhh > hh || (currhh == hh && currmin > min)){
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
            long tarms = c.getTimeInMillis();
            timeout = tarms - nowms;
        }else {
            timeout  = (3600000 * hh) + (1000 * 60 * min);
        }
        return timeout;
    }

}
