/*
 * Checks RateAppReminder.app_launched through its return value, the dialog it shows and the
 * apprater preferences launch_count, date_firstlaunch and dontshowagain. Each test varies the days
 * and launch thresholds and clicks the dialog's buttons through view.
 */
package valrarix._engine30;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RateAppReminderTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final SharedPreferences prefs = activity.getSharedPreferences("apprater", 0);

	private boolean launch(int days, int launches) {
		return RateAppReminder.app_launched(activity, "Demo", days, launches);
	}

	/** The dialog's text (0) or one of its three buttons (1 to 3). */
	private TextView view(int i) {
		// Relies on the dialog's layout: the content view's first child holds the message and then
		// the three buttons in order.
		ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		return (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(i);
	}

	@Test
	public void asksOnTheLaunchThatReachesTheCount() {
		// With 0 days required the count alone decides, and the stored count reaches 3 on the
		// launch that asks.
		assertFalse(launch(0, 3));
		assertFalse(launch(0, 3));
		assertTrue(launch(0, 3));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Rate Demo", ((TextView) dialog.findViewById(android.R.id.title)).getText().toString());
		assertEquals("If you enjoy using Demo please take a moment to rate it. Thanks for your support!", view(0).getText().toString());
		assertEquals("Rate Demo|Remind me later|No, thanks", view(1).getText() + "|" + view(2).getText() + "|" + view(3).getText());
		assertEquals(3, prefs.getLong("launch_count", 0));
	}

	@Test
	public void waitsTheDaysFromTheFirstLaunch() {
		assertFalse(launch(1, 1));
		assertTrue(prefs.getLong("date_firstlaunch", 0) > 0);
		// Moving the stored first-launch time back to 1, far earlier than the time just recorded,
		// makes the one-day wait count as passed.
		prefs.edit().putLong("date_firstlaunch", 1).commit();
		assertTrue(launch(1, 1));
	}

	@Test
	public void rateAndNoStopTheAskingWhileRemindStartsOver() {
		launch(0, 1);
		view(1).performClick();
		assertTrue(prefs.getBoolean("dontshowagain", false));
		assertEquals("market://details?id=valrarix.engine30", shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Once dontshowagain is set, launches return false and the count stays at 1, so counting
		// stops as well.
		assertFalse(launch(0, 1));
		assertEquals(1, prefs.getLong("launch_count", 0));

		prefs.edit().clear().commit();
		launch(0, 1);
		view(2).performClick();
		// Remind me later writes both values back as 0 instead of removing them, which the -1
		// defaults tell apart.
		assertEquals(0, prefs.getLong("launch_count", -1));
		assertEquals(0, prefs.getLong("date_firstlaunch", -1));
		assertFalse(prefs.getBoolean("dontshowagain", false));

		prefs.edit().clear().commit();
		launch(0, 1);
		view(3).performClick();
		assertTrue(prefs.getBoolean("dontshowagain", false));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// With no store app to open the link, rate still stops the asking.
		prefs.edit().clear().commit();
		// checkActivities(true) makes starting an activity fail when no activity resolves the
		// intent, so the rate click must survive that and still dismiss.
		shadowOf(activity.getApplication()).checkActivities(true);
		launch(0, 1);
		view(1).performClick();
		assertTrue(prefs.getBoolean("dontshowagain", false));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
