/*
 * Checks the launcher screen from start to a filled list, and the ways a download ends in an error
 * toast. Network access goes through the http.proxyHost and http.proxyPort properties. These point
 * at the heavens-above proxy, at a closed port, or at a local server that sends a page with no
 * flare table. Each check reads the toasts in order, the list rows, and whether the window's
 * progress spinner is showing.
 */
package iridium.flares.two;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import heavensabove.HeavensAboveServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Flares near me, and a failed download, from the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class FlaresNearMeTest {

	static boolean spinnerShown(IridiumFlaresTwoActivity activity) {
		// Looks up the platform's progress_circular view in the window decor by its android id; a
		// missing view counts as hidden.
		View spinner = activity.getWindow().getDecorView().findViewById(Resources.getSystem().getIdentifier("progress_circular", "id", "android"));
		return spinner != null && spinner.getVisibility() == View.VISIBLE;
	}

	@Test
	public void launcherShowsTheListAndButtons() {
		IridiumFlaresTwoActivity activity = Robolectric.buildActivity(IridiumFlaresTwoActivity.class).setup().get();
		assertTrue(activity.getListView() instanceof FlareListView);
		assertTrue(activity.findViewById(R.id.mapButton).isShown());
		assertTrue(activity.findViewById(R.id.helpButton).isShown());
		// The spinner is already showing before a fix arrives.
		assertTrue(spinnerShown(activity));
	}

	@Test
	public void aFixListsTheFlaresThenTheirDetails() throws Exception {
		HeavensAboveServer heavensAbove = HeavensAboveServer.startAsProxy();
		try {
			IridiumFlaresTwoActivity activity = RunFlares.launchWithFix(51.5, -0.12).get();
			RunFlares.waitFor(() -> RunFlares.downloaded(activity));
			assertEquals(Arrays.asList("Determining your location...", "Your location is 51.5\u00b0 N, 0.12\u00b0 W", "Downloading flares..."),
					RunFlares.toasts());
			List<Flare> flares = ((IridiumFlaresApp) activity.getApplication()).getFlares();
			List<String> rows = RunFlares.rows(activity.getListView());
			assertTrue(flares.size() >= 7);
			// There is one more row than there are flares, because row 0 is the column header.
			assertEquals(flares.size() + 1, rows.size());
			assertEquals("DATE TIME MAG. EL. AZ. SAT.", rows.get(0));
			Flare first = flares.get(0);
			assertEquals(first.getDate() + " " + first.getTime() + " " + first.getMagnitude() + " " + first.getElevation() + " "
					+ first.getAzimuth() + " " + first.getSatelliteName().replace("Iridium", "Ir."), rows.get(1));
			// The pattern requires a three-letter month, a one- or two-digit day, a time with
			// seconds, a single-digit negative magnitude, and the satellite shortened to Ir. plus
			// its number.
			assertTrue(rows.get(1).matches("\\w{3} \\d{1,2} \\d\\d:\\d\\d:\\d\\d -\\d \\d+ \\d+ Ir\\. \\d+"));
			// The details place the flare centre near you and give its time on the same day.
			Flare centre = first.getFlareAtCenter();
			// Tolerances of 0.3 and 0.5 degrees allow for the centre lying some way from the
			// observer.
			assertEquals(51.5, centre.getLocation().getLatitude(), 0.3);
			assertEquals(-0.12, centre.getLocation().getLongitude(), 0.5);
			assertEquals(first.getDate(), centre.getDate());
			assertFalse(spinnerShown(activity));
		} finally {
			heavensAbove.stop();
		}
	}

	@Test
	public void anUnreachableSiteShowsTheErrorAndHidesTheSpinner() throws Exception {
		int port;
		// The port is freed again on close, so a connection through the proxy is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
		IridiumFlaresTwoActivity activity = RunFlares.launchWithFix(51.5, -0.12).get();
		// The fourth toast is the error, after the three progress toasts.
		RunFlares.waitFor(() -> RunFlares.toasts().size() == 4);
		assertTrue(RunFlares.toasts().get(3), RunFlares.toasts().get(3).contains("Connection refused"));
		assertFalse(spinnerShown(activity));
		// No adapter is set when the download fails.
		assertNull(activity.getListAdapter());
	}

	@Test
	public void twoErrorsBeforeTheHandlerRunsAreBothShown() {
		IridiumFlaresTwoActivity activity = Robolectric.buildActivity(IridiumFlaresTwoActivity.class).setup().get();
		// Both errors are queued before the main looper runs, and both must be shown; toast 0 is
		// the launch's locating toast, so the errors are at 1 and 2.
		ErrorHandler errors = new ErrorHandler(activity, new Handler(Looper.getMainLooper()));
		errors.processError(new IOException("first"));
		errors.processError(new IOException("second", new IOException("cause")));
		shadowOf(Looper.getMainLooper()).idle();
		// Each message is followed by a space, and a cause's message is appended after it, so
		// second with cause gives "second cause ".
		assertEquals(Arrays.asList("first ", "second cause "), RunFlares.toasts().subList(1, 3));
		assertFalse(spinnerShown(activity));
	}

	@Test
	public void aPageWithoutTheFlareTableCannotBeParsed() throws Exception {
		// Port 0 lets the system pick a free port; the server replies 200 with the same body to
		// any path.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] page = "<html><body>No flares here.</body></html>".getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
			IridiumFlaresTwoActivity activity = RunFlares.launchWithFix(51.5, -0.12).get();
			RunFlares.waitFor(() -> RunFlares.toasts().size() == 4);
			assertEquals("Could not parse the html. ", RunFlares.toasts().get(3));
			assertFalse(spinnerShown(activity));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aShortDateBeforeTodayMovesToNextYear() throws Exception {
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		Flare flare = new Flare();
		// A day-and-month date already past this year is taken as next year, so yesterday's date
		// gives next year's year.
		flare.setDateTimeShort(new java.text.SimpleDateFormat("d MMM").format(yesterday.getTime()), "23:59:59");
		Calendar parsed = Calendar.getInstance();
		parsed.setTimeInMillis(flare.getDateTimeMilliseconds());
		assertEquals(yesterday.get(Calendar.YEAR) + 1, parsed.get(Calendar.YEAR));

		Calendar today = Calendar.getInstance();
		// A date of today at midnight stays in the current year and on the same day, so only
		// earlier days move forward.
		flare.setDateTimeShort(new java.text.SimpleDateFormat("d MMM").format(today.getTime()), "00:00:00");
		parsed.setTimeInMillis(flare.getDateTimeMilliseconds());
		assertEquals(today.get(Calendar.YEAR), parsed.get(Calendar.YEAR));
		assertEquals(today.get(Calendar.DAY_OF_YEAR), parsed.get(Calendar.DAY_OF_YEAR));
	}
}
