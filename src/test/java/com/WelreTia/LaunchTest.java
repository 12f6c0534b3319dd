package com.WelreTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Launch, and every screen opening with its layout. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	AppHost host = new AppHost();

	@After
	public void close() {
		host.close();
	}

	@Test
	public void launcherStartsServiceThenOpensLogin() throws Exception {
		host.open(MainActivity.class);
		AppHost.waitFor("service started", () -> {
			Intent service = shadowOf(host.app).peekNextStartedService();
			return service != null && service.getComponent().getClassName().equals(CleverSiteService.class.getName());
		});
		assertNotNull(host.openStarted(LoginActivity.class).findViewById(R.id.username));
	}

	@Test
	public void everyScreenOpensWithItsLayout() throws Exception {
		host.open(TabMainFrameActivity.class);
		Class<?>[] screens = { LoginActivity.class, SettingsActivity.class, PhrasesActivity.class,
				AddPhrasesActivity.class, FastestPhrasesActivity.class, TransitTimeActivity.class,
				SoundNotificationActivity.class, RedirectClientActivity.class };
		for (Class<?> screen : screens) {
			Activity activity = host.open(screen.asSubclass(Activity.class));
			assertEquals(screen.getSimpleName(), 1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
		}
	}
}
