package iridium.flares.two;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import heavensabove.HeavensAboveServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: mvn -q test -Dtest=RunFlares -Dlat=48.85 -Dlng=2.35. Under Robolectric, the phone,
 * it starts the heavens-above stand-in as the proxy, opens the launcher screen, gives the network
 * provider a fix at lat, lng, waits for the flares and their details, and prints the toasts and
 * the list's rows. The tests use its steps too.
 */
@RunWith(RobolectricTestRunner.class)
public class RunFlares {

	@Test
	public void run() throws Exception {
		HeavensAboveServer heavensAbove = HeavensAboveServer.startAsProxy();
		try {
			IridiumFlaresTwoActivity activity = launchWithFix(Double.parseDouble(System.getProperty("lat", "51.5")),
					Double.parseDouble(System.getProperty("lng", "-0.12"))).get();
			waitFor(() -> downloaded(activity));
			for (String toast : toasts()) {
				System.out.println("Toast: " + toast);
			}
			for (String row : rows(activity.getListView())) {
				System.out.println(row);
			}
		} finally {
			heavensAbove.stop();
		}
	}

	/** Opens the launcher screen and gives the network provider a fix at latitude, longitude. */
	static ActivityController<IridiumFlaresTwoActivity> launchWithFix(double latitude, double longitude) {
		ActivityController<IridiumFlaresTwoActivity> controller = Robolectric.buildActivity(IridiumFlaresTwoActivity.class).setup();
		giveFix(controller.get(), latitude, longitude);
		return controller;
	}

	/** Gives the network provider a fix at latitude, longitude. */
	static void giveFix(android.app.Activity activity, double latitude, double longitude) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(500);
		location.setTime(System.currentTimeMillis());
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** True once the list is bound and every flare has its details. */
	static boolean downloaded(IridiumFlaresTwoActivity activity) {
		List<Flare> flares = ((IridiumFlaresApp) activity.getApplication()).getFlares();
		if (flares == null || activity.getListAdapter() == null) {
			return false;
		}
		for (Flare flare : flares) {
			if (!flare.isDetailed()) {
				return false;
			}
		}
		return true;
	}

	/** Runs the main looper until condition holds; fails after 30 seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	static List<String> toasts() {
		List<String> texts = new ArrayList<String>();
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			texts.add(ReflectionHelpers.getField(Shadow.extract(toast), "text"));
		}
		return texts;
	}

	/** Each row of the list as its cells' texts joined by spaces. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			StringBuilder text = new StringBuilder();
			for (View cell : ((ListItemParts) row.getTag()).getViewList()) {
				text.append(text.length() == 0 ? "" : " ").append(((TextView) cell).getText());
			}
			rows.add(text.toString());
		}
		return rows;
	}
}
