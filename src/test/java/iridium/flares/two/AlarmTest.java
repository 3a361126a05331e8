/*
 * Drives the alarm feature end to end in Robolectric: a flare chosen from the downloaded list is
 * stored through the content provider and scheduled with AlarmManager. The scheduled PendingIntent
 * is then fired to post a notification, and the notification opens the flare screen. The tests
 * check their results through row counts in the flare and position tables and through the shadow
 * AlarmManager's schedule. A boot broadcast test stores flares directly and checks that only
 * future ones are scheduled again.
 */
package iridium.flares.two;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import heavensabove.HeavensAboveServer;

import java.net.ServerSocket;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/** Setting an alarm, the alarm going off, and re-arming after a restart. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	private Context context;
	private ShadowAlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		// FlareAlarm keeps the first AlarmManager it sees; each test has a new one.
		ReflectionHelpers.setStaticField(FlareAlarm.class, "alarmManager", null);
		context = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Counts every row of a table URI, with no selection, and closes the cursor afterwards.
	 */
	private int count(android.net.Uri table) {
		try (Cursor cursor = context.getContentResolver().query(table, null, null, null, null)) {
			return cursor.getCount();
		}
	}

	@Test
	public void anAlarmIsSetThenGoesOffAndOpensTheFlare() throws Exception {
		// The site is needed only to list and detail the flares; it is stopped before the alarm is
		// set, so everything after that depends on the stored rows alone.
		HeavensAboveServer heavensAbove = HeavensAboveServer.startAsProxy();
		FlareActivity activity;
		Flare flare;
		try {
			IridiumFlaresTwoActivity list = RunFlares.launchWithFix(51.5, -0.12).get();
			RunFlares.waitFor(() -> RunFlares.downloaded(list));
			List<Flare> flares = ((IridiumFlaresApp) list.getApplication()).getFlares();
			flare = flares.get(flares.size() - 1);
			ListView listView = list.getListView();
			// Row 0 of the list is the header, so the last flare, at index flares.size() - 1, is
			// row flares.size().
			listView.performItemClick(listView.getAdapter().getView(flares.size(), null, listView), flares.size(), flares.size());
			activity = Robolectric.buildActivity(FlareActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		} finally {
			heavensAbove.stop();
		}

		shadowOf(activity).clickMenuItem(Global.MENU_ALARM);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(RunFlares.toasts().contains("Alarm set for five minutes before the flare."));
		// Setting one alarm adds two flare rows, the flare and its centre, and two position rows.
		assertEquals(2, count(Flare.CONTENT_URI));
		assertEquals(2, count(Position.CONTENT_URI));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The alarm is due FIVE_MINUTES before the flare's own time.
		assertEquals(flare.getDateTimeMilliseconds() - FlareActivity.FIVE_MINUTES, alarm.triggerAtTime);
		// The stored flare reads back with its path direction.
		int id = Integer.parseInt(shadowOf(alarm.operation).getSavedIntent().getData().getLastPathSegment());
		Flare stored = new Flare().readFromContentProvider(context.getContentResolver(), id);
		assertEquals(flare.getFlarePathDirection(), stored.getFlarePathDirection(), 0);
		assertEquals(flare.getFlareAtCenter().getFlarePathDirection(), stored.getFlareAtCenter().getFlarePathDirection(), 0);

		// Sending the PendingIntent directly has the same effect as the alarm going off; idling
		// the main looper lets its receiver post the notification.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals(1, posted.size());
		Notification notification = posted.get(0);
		assertEquals(FlareAlarm.ALARM_MESSAGE_FIVE, notification.tickerText.toString());
		assertEquals("A flare is visible at " + flare.getTime() + ".", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Going off does not delete the stored rows.
		assertEquals(2, count(Flare.CONTENT_URI));

		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		FlareActivity alarmScreen = Robolectric.buildActivity(FlareActivity.class, open).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, alarmScreen.findViewById(R.id.flareDetails).getVisibility());
		assertEquals(flare.getSatelliteName(), ((TextView) alarmScreen.findViewById(R.id.satelliteName)).getText().toString());
		assertEquals(flare.getTime(), ((TextView) alarmScreen.findViewById(R.id.timeYou)).getText().toString());
		// Opening the flare from the notification removes the notification.
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void noAlarmForAFlareWithoutDetails() throws Exception {
		// Binding port 0 and closing the socket leaves a free port with nothing listening, so any
		// download through this proxy fails and the flare never gets its details.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
		}
		// The flare screen is started with no intent; it takes the flare, the list and the
		// position from the application fields set here.
		IridiumFlaresApp app = (IridiumFlaresApp) context;
		Flare flare = new Flare();
		flare.setSatelliteName("Iridium 7");
		flare.setDateTimeParcel("01 01 2099 20:00:00");
		Vector<Flare> flares = new Vector<Flare>();
		flares.add(flare);
		app.setMyPosition(new Position(51.5, -0.12));
		app.setIntentDetailsMode(true);
		app.setIntentFlares(flares);
		app.setIntentSelectedFlare(flare);
		FlareActivity activity = Robolectric.buildActivity(FlareActivity.class).setup().get();

		shadowOf(activity).clickMenuItem(Global.MENU_ALARM);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(RunFlares.toasts().contains("Cannot set the alarm. The flare details have not downloaded yet. "));
		// Refusing the alarm stores nothing and schedules nothing.
		assertEquals(0, count(Flare.CONTENT_URI));
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	/** A detailed flare at time, stored with its centre as FlareActivity stores an alarm. */
	private int store(long time) throws IridiumException {
		Flare flare = new Flare();
		flare.setSatelliteName("Iridium 9");
		// The parcel format keeps whole seconds, so the stored time loses its milliseconds; the
		// centre is set two seconds later.
		flare.setDateTimeParcel(Global.dateTimeFormatParcel.format(time));
		flare.getFlareAtCenter().setDateTimeParcel(Global.dateTimeFormatParcel.format(time + 2000));
		flare.setDetailed(true);
		// Returns the id of the flare's own row, not its centre's.
		return flare.writeToContentProvider(context.getContentResolver(), new Position(51.5, -0.12));
	}

	@Test
	public void aRestartRearmsFutureAlarmsAndDeletesPastOnes() throws Exception {
		// Away from UTC, so that an alarm time shifted by the zone shows.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			long now = System.currentTimeMillis();
			store(now - 3600000);
			int future = store(now + 3600000);
			// Two flares, each stored with its centre, make four rows.
			assertEquals(4, count(Flare.CONTENT_URI));

			context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			shadowOf(Looper.getMainLooper()).idle();

			// The past flare and its centre are gone; only the future flare's own row is re-armed.
			assertEquals(2, count(Flare.CONTENT_URI));
			List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
			assertEquals(1, scheduled.size());
			Intent alarmIntent = shadowOf(scheduled.get(0).operation).getSavedIntent();
			assertEquals(future, Integer.parseInt(alarmIntent.getData().getLastPathSegment()));
			// Milliseconds are dropped as in store: with now at 10,000,456 ms the expected trigger
			// is 10,000,000 + 3,600,000 - FIVE_MINUTES.
			assertEquals(now / 1000 * 1000 + 3600000 - FlareActivity.FIVE_MINUTES, scheduled.get(0).triggerAtTime);
		} finally {
			// The default zone is global to the JVM, so it is restored for the tests that follow.
			TimeZone.setDefault(zone);
		}
	}
}
