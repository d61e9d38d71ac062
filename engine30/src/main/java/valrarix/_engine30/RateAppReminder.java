/*
 * Decides on each app launch whether to ask the user to rate the app, and shows that request as a
 * dialog built in code. app_launched counts launches and records the first-launch time in the
 * "apprater" preferences, then opens showRateDialog once both the launch and day thresholds are
 * met. The static fields carry the title and thresholds from app_launched to the dialog, so
 * app_launched must run first to set them. The dialog's buttons either stop future prompts through
 * the "dontshowagain" flag or clear the counters so the wait starts over.
 */
package valrarix._engine30;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RateAppReminder {

	private static int DAYS_UNTIL_PROMPT;
	private static int LAUNCHES_UNTIL_PROMPT;
	private static String APP_TITLE = "";

	/**
	 * Returns true only when the dialog was opened on this call; once "dontshowagain" is set it
	 * returns false at once without touching the counters.
	 */
	public static boolean app_launched(Context mContext, String app_name, int nDays, int nLaunches) {
		boolean shown = false;
		// Multi-process mode is requested on Honeycomb and later so other processes see the same
		// counters; older versions use private mode.
		SharedPreferences prefs = mContext.getSharedPreferences(
				"apprater", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
		if (prefs.getBoolean("dontshowagain", false)) { return shown; }

		SharedPreferences.Editor editor = prefs.edit();

		APP_TITLE = app_name;
		DAYS_UNTIL_PROMPT = nDays;
		LAUNCHES_UNTIL_PROMPT = nLaunches;

		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// A stored zero means no first launch is recorded, which is also what resetUsage writes,
		// so the clock restarts on the next launch.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Wait for enough launches and at least n days before opening
		if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
			// Days are converted to milliseconds with a long factor; for example 3 days adds 3 ×
			// 86,400,000 = 259,200,000 ms to the first-launch time.
			if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000)) {
				shown = true;
				showRateDialog(mContext, editor);
			}
		}

		// Commits after the dialog is opened; the dialog's buttons reuse this same editor and
		// commit again when pressed.
		editor.commit();
		return shown;   
	}

	public static void showRateDialog(final Context mContext, final Editor editor) {
		final Dialog dialog = new Dialog(mContext);
		final Resources res = mContext.getResources();
		final String title = APP_TITLE;
		final String package_name = mContext.getPackageName();
		dialog.setTitle("Rate " + title);
		TextView tv = (TextView)dialog.findViewById(android.R.id.title);
		tv.setSingleLine(false);

		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT)); 
		TextView tv1 = new TextView(mContext);
		tv1.setText(res.getString(R.string.rate_enjoy) + " " + title + " " + res.getString(R.string.rate_support));
		tv1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		tv1.setPadding(7, 0, 7, 5); 
        tv1.setTextColor(Color.WHITE);
        tv1.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		ll.addView(tv1);

		Button b1 = new Button(mContext);
		b1.setText("Rate " + title);
		b1.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try {
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name)));
				} catch (ActivityNotFoundException e) {
					// No store app handles the link; the asking still stops.
				}
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});
		b1.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		ll.addView(b1);

		Button b2 = new Button(mContext);
		b2.setText(res.getString(R.string.rate_remind));
		b2.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Both counters go back to zero, so the next prompt needs the full launch count
				// and day wait again.
				resetUsage(editor);
				dialog.dismiss();
			}
		});
		b2.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		ll.addView(b2);

		Button b3 = new Button(mContext);
		b3.setText(res.getString(R.string.rate_no));
		b3.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});
		b3.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		ll.addView(b3);

		dialog.setContentView(ll);        
		dialog.show();        
	}

	private static void resetUsage(Editor e) {
		if (e != null) {
			e.putLong("launch_count", 0);
			e.putLong("date_firstlaunch", 0);
			e.commit();
		}
	}
}
