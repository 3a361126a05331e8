package iridium.flares.two;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@Test
	public void launcherShowsListAndButtons() {
		IridiumFlaresTwoActivity activity = Robolectric.buildActivity(IridiumFlaresTwoActivity.class).setup().get();
		assertTrue(activity.getListView() instanceof FlareListView);
		assertTrue(activity.findViewById(R.id.mapButton).isShown());
		assertTrue(activity.findViewById(R.id.helpButton).isShown());
	}
}
