/*
 * Checks start-up: the launcher starts CleverSiteService and then the login screen; crash handling
 * passes only main-thread crashes on to the handler set before launch; and every listed screen
 * opens with one root view.
 */
package com.WelreTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.WelreTia.Common.CleverPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
			// Peeks at the next started service without consuming it, polling until it names
			// CleverSiteService.
			Intent service = shadowOf(host.app).peekNextStartedService();
			return service != null && service.getComponent().getClassName().equals(CleverSiteService.class.getName());
		});
		assertNotNull(host.openStarted(LoginActivity.class).findViewById(R.id.username));
	}

	@Test
	public void mainThreadCrashGoesOnToTheProcessHandler() throws Exception {
		final List<Throwable> ended = new ArrayList<Throwable>();
		// Saved so it can be restored in finally and the recording handler does not outlive this
		// test.
		Thread.UncaughtExceptionHandler process = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> ended.add(e));
		try {
			CleverPreferences.getInstance().setAutoLogin(host.app, false);
			// Whatever default handler is in force after the launch must pass the main-thread
			// crash on and drop the background one, so ended holds only crash.
			host.open(MainActivity.class);
			RuntimeException crash = new RuntimeException("main thread");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), crash);
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread(), new RuntimeException("background"));
			assertEquals(Arrays.asList(crash), ended);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(process);
		}
	}

	@Test
	public void everyScreenOpensWithItsLayout() throws Exception {
		host.open(TabMainFrameActivity.class);
		Class<?>[] screens = { LoginActivity.class, SettingsActivity.class, PhrasesActivity.class,
				AddPhrasesActivity.class, FastestPhrasesActivity.class, TransitTimeActivity.class,
				SoundNotificationActivity.class, RedirectClientActivity.class };
		for (Class<?> screen : screens) {
			Activity activity = host.open(screen.asSubclass(Activity.class));
			// Exactly one child under android.R.id.content means the screen set its layout.
			assertEquals(screen.getSimpleName(), 1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
		}
	}
}
