/*
 * Exercises the flare screen opened from a downloaded list. A list tap opens one flare with its
 * details and map, and the map button opens every flare on a map where touches select one. The
 * menu and the back key step from a selection back to the list. Each test starts from a list
 * filled through the local heavens-above proxy in listTheFlares, and the proxy is stopped
 * afterwards. Screens are built from the intent the list started, and the main looper is idled so
 * that posted work finishes before the checks.
 */
package iridium.flares.two;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;

import heavensabove.HeavensAboveServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** One flare's details, the map of all flares, the menu and recreation on the flare screen, opened from the list screen. */
@RunWith(RobolectricTestRunner.class)
public class FlareScreenTest {
	private HeavensAboveServer heavensAbove;
	private IridiumFlaresTwoActivity list;
	private List<Flare> flares;

	/** Counts what MapDrawings draws. */
	static class CountingCanvas extends Canvas {
		/**
		 * Circles and lines are counted rather than drawn, so they can be compared with the number
		 * of flares.
		 */
		int circles;
		int lines;

		CountingCanvas() {
			// The bitmap only gives the canvas a size; nothing is read back from it.
			super(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawCircle(float x, float y, float radius, Paint paint) {
			circles++;
		}

		@Override
		public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
			lines++;
		}
	}

	@Before
	public void listTheFlares() throws Exception {
		heavensAbove = HeavensAboveServer.startAsProxy();
		list = RunFlares.launchWithFix(51.5, -0.12).get();
		RunFlares.waitFor(() -> RunFlares.downloaded(list));
		flares = ((IridiumFlaresApp) list.getApplication()).getFlares();
	}

	@After
	public void stopTheSite() {
		heavensAbove.stop();
	}

	/**
	 * Takes the intent the list last started, checks that it targets FlareActivity, and runs that
	 * activity through setup with its posted work done.
	 */
	private ActivityController<FlareActivity> startedFlareScreen() {
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(FlareActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<FlareActivity> controller = Robolectric.buildActivity(FlareActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static String text(FlareActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The bounds are inclusive, so a point exactly on the map's edge counts as on screen.
	 */
	private static boolean onScreen(MapView map, Positionable place) {
		Point point = Global.getCanvasCoordinates(map, place);
		return point.x >= 0 && point.x <= map.getWidth() && point.y >= 0 && point.y <= map.getHeight();
	}

	@Test
	public void tappingAFlareShowsItsDetailsOnTheMap() throws Exception {
		ListView listView = list.getListView();
		// List row 2 is flares.get(1), since row 0 is the header.
		View row = listView.getAdapter().getView(2, null, listView);
		listView.performItemClick(row, 2, 2);
		FlareActivity activity = startedFlareScreen().get();
		Flare flare = flares.get(1);

		assertEquals(View.VISIBLE, activity.findViewById(R.id.flareDetails).getVisibility());
		assertEquals(flare.getSatelliteName(), text(activity, R.id.satelliteName));
		Position centre = flare.getFlareAtCenter().getLocation();
		assertEquals(Global.decimalFormat.format(centre.getLatitude()) + "\u00b0 N", text(activity, R.id.latitude));
		// The test expects a western centre, whose negative longitude is shown negated and
		// followed by W.
		assertEquals(Global.decimalFormat.format(-centre.getLongitude()) + "\u00b0 W", text(activity, R.id.longitude));
		assertEquals(Global.decimalFormatDistance.format(flare.getDistanceToCenter()) + " km", text(activity, R.id.distanceKm));
		// Miles are the kilometre distance times 0.621371192, so 10 km gives 6.21371192 before
		// formatting.
		assertEquals(Global.decimalFormatDistance.format(flare.getDistanceToCenter() * 0.621371192) + " mi", text(activity, R.id.distanceMi));
		assertEquals(flare.getDate(), text(activity, R.id.dateYou));
		assertEquals(flare.getFlareAtCenter().getTime(), text(activity, R.id.timeCenter));
		assertEquals(Integer.toString(flare.getMagnitude()), text(activity, R.id.magnitudeYou));
		assertEquals(Integer.toString(flare.getFlareAtCenter().getAzimuth()), text(activity, R.id.azimuthCenter));
		assertEquals(Integer.toString(flare.getFlareAtCenter().getElevation()), text(activity, R.id.elevationCenter));

		MapView map = (MapView) activity.findViewById(R.id.theMap);
		assertTrue(map.getWidth() > 0);
		// Both the selected flare and the user's position must project inside the map.
		assertTrue(onScreen(map, flare));
		assertTrue(onScreen(map, ((IridiumFlaresApp) activity.getApplication()).getMyPosition()));
	}

	@Test
	public void theMapShowsEveryFlareAndATouchSelectsOne() throws Exception {
		list.findViewById(R.id.mapButton).performClick();
		ActivityController<FlareActivity> controller = startedFlareScreen();
		FlareActivity activity = controller.get();
		assertEquals(View.GONE, activity.findViewById(R.id.flareDetails).getVisibility());

		MapView map = (MapView) activity.findViewById(R.id.theMap);
		// paths counts flares whose centre has a path direction in [0, 2π); the map is expected to
		// draw one line for each of these and none for the rest.
		int paths = 0;
		for (Flare flare : flares) {
			assertTrue(onScreen(map, flare));
			double direction = flare.getFlareAtCenter().getFlarePathDirection();
			paths += direction >= 0 && direction < 2 * Math.PI ? 1 : 0;
		}
		assertTrue(paths > 0);
		CountingCanvas canvas = new CountingCanvas();
		map.draw(canvas);
		// Two circles plus two per flare: with 7 flares that is 16 circles.
		assertEquals(2 + 2 * flares.size(), canvas.circles);
		assertEquals(paths, canvas.lines);

		// A touch far from every flare selects none; one on a flare shows its box.
		Flare flare = flares.get(3);
		Point point = Global.getCanvasCoordinates(map, flare);
		// MotionEvent.obtain takes down time, event time, action, x, y and meta state; (-100,
		// -100) lies off the map, away from every flare.
		map.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, -100, -100, 0));
		assertEquals(View.GONE, activity.findViewById(R.id.flareDetails).getVisibility());
		// A touch 20 pixels to the right of the flare still selects it, so the hit area reaches at
		// least that far.
		map.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, point.x + 20, point.y, 0));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.flareDetails).getVisibility());
		assertEquals(flare.getSatelliteName(), text(activity, R.id.satelliteName));

		// Recreated, the screen keeps the selection.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// After recreate, controller.get() returns the new instance, so the reference is taken
		// again.
		activity = controller.get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.flareDetails).getVisibility());
		assertEquals(flare.getSatelliteName(), text(activity, R.id.satelliteName));

		// Back first clears the selection, then closes.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, activity.findViewById(R.id.flareDetails).getVisibility());
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void recreatedBeforeTheFixTheMapWaitsForIt() {
		list.findViewById(R.id.mapButton).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		((IridiumFlaresApp) list.getApplication()).setMyPosition(null);
		ActivityController<FlareActivity> controller = Robolectric.buildActivity(FlareActivity.class, intent).setup();
		controller.recreate();
		RunFlares.giveFix(controller.get(), 51.5, -0.12);
		MapView map = (MapView) controller.get().findViewById(R.id.theMap);
		// Once the fix arrives the map has exactly one overlay, so recreation has not added a
		// second one, and nothing is selected.
		assertEquals(1, map.getOverlays().size());
		assertEquals(View.GONE, controller.get().findViewById(R.id.flareDetails).getVisibility());
	}

	@Test
	public void theMenuGoesBackAboutAndToOtherApps() throws Exception {
		list.findViewById(R.id.mapButton).performClick();
		FlareActivity activity = startedFlareScreen().get();
		MapView map = (MapView) activity.findViewById(R.id.theMap);
		Point point = Global.getCanvasCoordinates(map, flares.get(0));
		// A touch exactly on the first flare selects it, so the first MENU_BACK below has a
		// selection to clear.
		map.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, point.x, point.y, 0));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.flareDetails).getVisibility());

		shadowOf(activity).clickMenuItem(Global.MENU_ABOUT);
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(Global.MENU_OTHER_APPS);
		Intent other = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, other.getAction());
		assertEquals(Uri.parse(activity.getString(R.string.uri_other_apps)), other.getData());

		// Like the back key, the first MENU_BACK only clears the selection; the second one
		// finishes the screen.
		shadowOf(activity).clickMenuItem(Global.MENU_BACK);
		assertEquals(View.GONE, activity.findViewById(R.id.flareDetails).getVisibility());
		assertFalse(activity.isFinishing());
		shadowOf(activity).clickMenuItem(Global.MENU_BACK);
		assertTrue(activity.isFinishing());
	}
}
