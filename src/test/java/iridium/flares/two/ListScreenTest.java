/*
 * Covers the list screen's navigation and lifecycle: the About page and its links, the menu,
 * recreation before and after a fix, and the two reset calls. Intents started by a screen are read
 * back from its shadow one at a time. Toasts are counted across the run to show whether a step
 * located, downloaded or failed again. The last test drives FlaresData directly, with threads that
 * remove themselves while being interrupted.
 */
package iridium.flares.two;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import heavensabove.HeavensAboveServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The About screen, the list screen's menu, recreating the list screen and resetting it. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {

	private static Intent startedBy(android.app.Activity activity) {
		// Returns and consumes the oldest started intent not yet read, or null when there is none.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void assertView(String uri, Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(uri), intent.getData());
	}

	@Test
	public void aboutShowsThePageAndOpensItsLinks() throws Exception {
		IridiumFlaresTwoActivity list = Robolectric.buildActivity(IridiumFlaresTwoActivity.class).setup().get();
		list.findViewById(R.id.helpButton).performClick();
		Intent intent = startedBy(list);
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();

		WebView page = (WebView) about.findViewById(R.id.aboutHtml);
		// The page is read from the asset itself to check the links it holds.
		assertEquals("file:///android_asset/about.htm", shadowOf(page).getLastLoadedUrl());
		String html;
		try (InputStream in = about.getAssets().open("about.htm")) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		String otherApps = about.getString(R.string.uri_other_apps);
		String pro = about.getString(R.string.uri_pro);
		assertTrue(html.contains("href=\"http://www.heavens-above.com/\""));
		assertTrue(html.contains("href=\"" + otherApps + "\""));
		assertTrue(html.contains("href=\"" + pro + "\""));

		// Without a position the heavens-above link stays in the page; with one it opens there.
		WebViewClient client = shadowOf(page).getWebViewClient();
		// Returning false lets the WebView follow the link itself, and nothing is started.
		assertFalse(client.shouldOverrideUrlLoading(page, "http://www.heavens-above.com/"));
		assertNull(startedBy(about));
		((IridiumFlaresApp) about.getApplication()).setMyPosition(new Position(51.5, -0.12, 35.0));
		assertTrue(client.shouldOverrideUrlLoading(page, "http://www.heavens-above.com/"));
		// With a position set, the link is rebuilt with lat, lng, a fixed location name, the
		// altitude and the short name of the default time zone, URL-encoded.
		assertView("http://www.heavens-above.com/?lat=51.5&lng=-0.12&loc=Unnamed+Location&alt=35.0&tz="
				+ Uri.encode(TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT)), startedBy(about));
		assertTrue(client.shouldOverrideUrlLoading(page, otherApps));
		assertView(otherApps, startedBy(about));
		assertTrue(client.shouldOverrideUrlLoading(page, pro));
		assertView(pro, startedBy(about));

		shadowOf(about).clickMenuItem(Global.MENU_BACK);
		assertTrue(about.isFinishing());
	}

	@Test
	public void theMenuOpensAboutAndOtherAppsAndGoesBack() {
		IridiumFlaresTwoActivity list = Robolectric.buildActivity(IridiumFlaresTwoActivity.class).setup().get();
		shadowOf(list).clickMenuItem(Global.MENU_ABOUT);
		assertEquals(AboutActivity.class.getName(), startedBy(list).getComponent().getClassName());
		shadowOf(list).clickMenuItem(Global.MENU_OTHER_APPS);
		assertView(list.getString(R.string.uri_other_apps), startedBy(list));
		assertFalse(list.isFinishing());
		shadowOf(list).clickMenuItem(Global.MENU_BACK);
		assertTrue(list.isFinishing());
	}

	@Test
	public void recreatedAfterTheFlaresTheListComesBackWithoutADownload() throws Exception {
		HeavensAboveServer heavensAbove = HeavensAboveServer.startAsProxy();
		ActivityController<IridiumFlaresTwoActivity> controller;
		List<String> rows;
		try {
			controller = RunFlares.launchWithFix(51.5, -0.12);
			IridiumFlaresTwoActivity list = controller.get();
			RunFlares.waitFor(() -> RunFlares.downloaded(list));
			rows = RunFlares.rows(list.getListView());
		} finally {
			heavensAbove.stop();
		}
		// The site is gone: a download would end in an error toast.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(rows, RunFlares.rows(controller.get().getListView()));
		// The three toasts are those of the first run; the recreated screen adds none, so it
		// neither located again nor tried the stopped site.
		assertEquals(3, RunFlares.toasts().size());
		assertFalse(FlaresNearMeTest.spinnerShown(controller.get()));
	}

	@Test
	public void recreatedBeforeTheFixItLocatesAgain() {
		ActivityController<IridiumFlaresTwoActivity> controller = Robolectric.buildActivity(IridiumFlaresTwoActivity.class).setup();
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// Toast 0 comes from the first screen; the recreated screen shows the locating toast again
		// and still has no position.
		assertEquals(2, RunFlares.toasts().size());
		assertEquals("Determining your location...", RunFlares.toasts().get(1));
		assertNull(((IridiumFlaresApp) controller.get().getApplication()).getMyPosition());
	}

	@Test
	public void resetDropsTheFlaresAndPositionSoTheNextRunLocatesAgain() throws Exception {
		HeavensAboveServer heavensAbove = HeavensAboveServer.startAsProxy();
		try {
			// The loop runs once with cleanUp and once with reInitialize, and both must drop the
			// flares and the position.
			for (boolean clean : new boolean[] {true, false}) {
				IridiumFlaresTwoActivity list = RunFlares.launchWithFix(51.5, -0.12).get();
				RunFlares.waitFor(() -> RunFlares.downloaded(list));
				IridiumFlaresApp app = (IridiumFlaresApp) list.getApplication();
				assertNotNull(app.getMyPosition());
				if (clean) {
					list.cleanUp();
				} else {
					list.reInitialize();
				}
				assertNull(app.getFlares());
				assertNull(app.getMyPosition());
			}
			// Each run adds three toasts; toast 4 is the second run's position toast, so that run
			// located afresh after the reset.
			assertEquals(6, RunFlares.toasts().size());
			assertTrue(RunFlares.toasts().get(4).startsWith("Your location is"));
		} finally {
			heavensAbove.stop();
		}
	}

	@Test
	public void resetInterruptsEveryDownloadWhileOneEnds() {
		FlaresData data = new FlaresData();
		List<Thread> interrupted = new ArrayList<Thread>();
		for (int i = 0; i < 3; i++) {
			// These threads are never started; only interrupt is called on them.
			data.threads.add(new Thread() {
				@Override
				public void interrupt() {
					// A download that ends as it is interrupted takes itself off the list.
					interrupted.add(this);
					// Removing itself during interrupt shrinks the list while cleanUp is going
					// through it, yet all three threads must still be interrupted.
					data.removeThread(this);
				}
			});
		}
		data.cleanUp();
		assertEquals(3, interrupted.size());
		assertTrue(data.threads.isEmpty());
	}
}
