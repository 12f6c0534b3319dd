/*
 * Background service that keeps the chat connection alive and pulls messages on a schedule.
 * onCreate calls onStartService, which registers mReceiver for connectivity and Wi-Fi changes,
 * initializes NotificationServiceManager and arms a repeating alarm aimed at SyncReceiver. When
 * the network comes back, the receiver re-initializes the managers if needed, logs in again and
 * reloads messages on a background thread. onStartCommand pins the service in the foreground, and
 * onDestroy undoes what onStartService set up: it unregisters the receiver, cancels the alarm and
 * tears down both managers.
 */
package com.WelreTia;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;

import com.WelreTia.Common.CleverPreferences;
import com.WelreTia.Core.CleverSiteManager;
import com.WelreTia.Core.NotificationServiceManager;
import com.WelreTia.Utils.Tools;

import java.io.IOException;

import org.jivesoftware.smack.XMPPException;

public class CleverSiteService extends Service {
	public static AlarmManager alarmManager = null;
	/**
	 * Reacts to every connectivity or Wi-Fi broadcast; with no connection it does nothing,
	 * otherwise it queues the relogin work below.
	 */
	public static BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int netType = CleverSiteManager.getConnectivityStatus(context);

			if (netType == CleverSiteManager.TYPE_NOT_CONNECTED)
				return;

			// The relogin makes network calls: it runs off the main thread, one background task at
			// a time.
			AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
			try {
				if (CleverPreferences.getInstance().getAutoLogin(context)) {
					if (!CleverSiteManager.isActive()) {
						// StrictMode is relaxed first to permit the network calls below on this
						// thread.
						StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
								.permitAll().build();
						StrictMode.setThreadPolicy(policy);

						CleverSiteManager.getInstance();
						CleverSiteManager.getInstance().init();

						NotificationServiceManager.init(context);
						NotificationServiceManager.getInstance();
					}

					// The login name has every non-word character replaced by an underscore, so
					// "john.doe@mail" becomes "john_doe_mail"; the password is passed unchanged.
					if (!CleverSiteManager.getInstance().isAuthenticated()) {
						CleverSiteManager.getInstance()
								.performLogin(
										CleverPreferences.getInstance()
												.getUserLogin(context)
												.replaceAll("\\W", "_"),
										CleverPreferences.getInstance()
												.getUserPassword(context));
					}

					CleverSiteManager.getInstance().reloadMessages();
				}
			} catch (XMPPException e) {
				Tools.writeConnectionLog(e.getMessage());
			} catch (IOException e) {
				Tools.writeConnectionLog(e.getMessage());
			}
			}
			});
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		Log.v("CleverSiteService", "onBind");
		return null;
	}

	@Override
	public void onCreate() {
		Log.v("CleverSiteService", "onCreate");

		this.onStartService();
	}

	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Notification note = new Notification(R.drawable.ic_launcher,
				getApplicationContext()
						.getString(R.string.app_name),
				System.currentTimeMillis());
		Intent i = new Intent(this, MainActivity.class);

		PendingIntent pi = PendingIntent.getActivity(this, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);

		note.setLatestEventInfo(
				this,
				getApplicationContext().getString(R.string.app_name),
				"Приложение запущено", pi);

		// Notification id 1 ties this notification to the foreground state, and tapping it opens
		// MainActivity; START_STICKY asks the system to recreate the service after killing it.
		startForeground(1, note);
		Log.v("CleverSiteService", "onStartCommand");
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		Log.v("CleverSiteService", "onDestroy");
		NotificationServiceManager.getInstance().destroy();
		if (alarmManager != null) {
			Intent i = new Intent(this, SyncReceiver.class);
			// The request code and SyncReceiver intent must match those used in onStartService for
			// cancel to find the same PendingIntent.
			alarmManager.cancel(PendingIntent.getBroadcast(this, 1122334455, i,
					0));
		}
		try {
			CleverSiteManager.getInstance().destroy();
		} catch (Resources.NotFoundException e) {
			Tools.writeConnectionLog(e.getMessage());
		}
	}

	public void onStartService() {
		IntentFilter theFilter = new IntentFilter();
		theFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		theFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

		this.registerReceiver(mReceiver, theFilter);

		Log.v("CleverSiteService", "onStart");
		NotificationServiceManager.init(this);
		NotificationServiceManager.getInstance();

		// Periodic sync broadcast every 10 seconds
		Intent i = new Intent(this, SyncReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(this, 1122334455, i, 0);
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the device; the first broadcast
		// fires 10000 ms after registration.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + 10000, 10000, pi);
	}

}
