/*
 * Starts MainActivity and then loops forever. Each pass advances the main looper, starts any
 * services and activities the app requested, opens the first tab when the tabbed screen starts,
 * and prints the screen only when its text changes.
 */
package com.WelreTia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README): runs the app as Android would, until stopped, printing each screen's
 * visible text when it changes. -Dlogin and -Dpassword are typed into the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void run() throws Exception {
		AppHost host = new AppHost(false);
		String login = System.getProperty("login");
		String password = System.getProperty("password");
		Activity screen = host.open(MainActivity.class);
		String shown = "";
		while (true) {
			// The looper clock moves 100 ms, then the thread sleeps 100 ms of real time, so
			// network work on other threads can make progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
			Intent intent;
			// Each requested service is created and given one start command, in the order they
			// were requested.
			while ((intent = shadowOf(host.app).getNextStartedService()) != null)
				Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
						.create().startCommand(0, 1);
			while ((intent = shadowOf(host.app).getNextStartedActivity()) != null) {
				if (intent.getComponent() == null)
					continue;
				// The newest started activity becomes the screen that is printed.
				screen = host.open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
				// The tab host does not start its tabs by itself here, so the clients tab is
				// opened explicitly.
				if (screen instanceof TabMainFrameActivity)
					screen = host.openTab(0);
				// Sign-in is automatic only when -Dlogin is given. Otherwise the login screen
				// stays as shown.
				if (screen instanceof LoginActivity && login != null) {
					((TextView) screen.findViewById(R.id.username)).setText(login);
					((TextView) screen.findViewById(R.id.password)).setText(password);
					((LoginActivity) screen).onClick_btnSignIn(null);
				}
			}
			// The text covers the title, the screen's views, any shown dialogs and the latest
			// toast.
			String text = "=== " + screen.getClass().getSimpleName() + " «" + screen.getTitle() + "»\n"
					+ AppHost.visibleText(screen.getWindow().getDecorView()) + AppHost.visibleText(null)
					+ (ShadowToast.getLatestToast() == null ? "" : "(" + ShadowToast.getTextOfLatestToast() + ")\n");
			// Prints only when the text changes, and remembers what was printed so a repeated
			// screen prints once.
			if (!text.equals(shown))
				System.out.print(shown = text);
		}
	}
}
