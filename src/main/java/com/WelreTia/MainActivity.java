/*
 * Records chat-routing flags from the incoming intent in static fields, installs a process-wide
 * crash handler and then hands off to the login screen. With a mobile or Wi-Fi connection, onStart
 * runs InitXMPPTask, which starts the background service if the manager is not authenticated, then
 * opens LoginActivity and finishes this screen. Without a connection it opens LoginActivity
 * directly and this activity stays. The static main_context lets startBDC and the crash handler
 * reach a context from outside the instance. handleUncaughtException tries to rebuild the manager
 * and log in again with the stored credentials when auto-login is on.
 */
package com.WelreTia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import com.WelreTia.Common.CleverPreferences;
import com.WelreTia.Core.CleverSiteManager;
import com.WelreTia.Core.NotificationServiceManager;
import com.WelreTia.Utils.Tools;

import java.io.IOException;

import org.jivesoftware.smack.XMPPException;

public class MainActivity extends Activity {

	/**
	 * Set in onCreate to the latest instance; static so that startBDC and the crash handler can
	 * use it without an instance.
	 */
	public static Activity main_activity;
	public static Context main_context; 
	/**
	 * Filled from the intent extras in onCreate; ShowUserChat and NewDialog are reset first, but
	 * RedirectDialog keeps its previous value when the extra is absent.
	 */
	public static String ShowUserChat = null;
	public static boolean NewDialog = false;
	public static boolean RedirectDialog = false;
	/** The process's own handler, taken before the first onStart replaces it. */
	static Thread.UncaughtExceptionHandler defaultHandler = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_main);
		Intent incomeIntent = getIntent();
		main_activity = this;
		main_context = this;
		
		if (ShowUserChat != null) {
			ShowUserChat = null;
		}

		NewDialog = false;
		if (incomeIntent != null) {
			if (incomeIntent.getExtras() != null) {
				if (incomeIntent.getExtras().containsKey("ShowUserChat")) {
					ShowUserChat = getIntent().getExtras().getString("ShowUserChat");
				}
				if (incomeIntent.getExtras().containsKey("NewDialog")) {
					NewDialog = getIntent().getExtras().getBoolean("NewDialog");
				}
				if (incomeIntent.getExtras().containsKey("RedirectDialog")) {
					RedirectDialog = getIntent().getExtras().getBoolean("RedirectDialog");
				}
			}
			System.out.println("NewDialog = " + NewDialog);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	/**
	 * Finishes after starting the login screen, so going back from login does not return here.
	 */
	public void StartLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		this.finish();
	}

	protected class InitXMPPTask extends AsyncTask<Void, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean bSuccess = true;
			try {
				if(CleverSiteManager.getInstance().isAuthenticated() == false)
				{
					startService(new Intent(MainActivity.this, CleverSiteService.class));
				}
			} catch (Throwable ex) {
				// Any Throwable is logged and turns the result false; onPostExecute ignores the
				// result and opens the login screen either way.
				bSuccess = false;
				Tools.writeConnectionLog(Log.getStackTraceString(ex) + "\n");
			}
			return bSuccess;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try
			{
				// For example, when not authenticated the wait is 4000 ms before StartLogin; when
				// authenticated it is 0 ms, posted to the main thread's queue.
				int nDelay = 0;
				if (CleverSiteManager.getInstance().isAuthenticated() == false) {
					nDelay = 4000;
				}
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						StartLogin();
					}
				}, nDelay);
			}
			catch(Exception e)
			{
				Tools.writeConnectionLog(Log.getStackTraceString(e) + "\n");
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// A default handler is installed on every onStart, so any uncaught exception in the
		// process goes to the relogin logic below. The main thread cannot go on after a crash, so
		// its crash then goes on to the process's own handler.
		if (defaultHandler == null)
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				handleUncaughtException (thread, e);
				// Only crashes on the main thread are passed on to the saved handler; a crash on
				// another thread ends after the relogin attempt.
				if (thread == Looper.getMainLooper().getThread() && defaultHandler != null)
					defaultHandler.uncaughtException(thread, e);
			}
		});
		
		// Lifts all StrictMode thread checks on the UI thread so that blocking network calls made
		// there do not raise a policy violation.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		// When offline, the login screen opens without this activity being finished.
		if (CleverSiteManager.getConnectivityStatus(getApplicationContext()) == CleverSiteManager.TYPE_MOBILE
				|| CleverSiteManager.getConnectivityStatus(getApplicationContext()) == CleverSiteManager.TYPE_WIFI) {
			InitXMPPTask initXMPPTask = new InitXMPPTask();
			initXMPPTask.execute();
		} else {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}
	}
	
	public void handleUncaughtException (Thread thread, Throwable e)
	{
		// Runs on the thread that crashed and acts only when stored auto-login is on: it rebuilds
		// the manager and notification service if no manager is active, logs in with the same
		// underscore-converted name as LoginActivity, then reloads messages.
		try
		{
			//If crash then try relogin
			if (CleverPreferences.getInstance().getAutoLogin(main_context)) {
				if (CleverSiteManager.isActive() == false) {
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					// The policy is set on the crashing thread itself because the relogin below
					// makes blocking network calls there.
					StrictMode.setThreadPolicy(policy);
					CleverSiteManager.getInstance();
					CleverSiteManager.getInstance().init();
					NotificationServiceManager.init(getApplicationContext());
					NotificationServiceManager.getInstance();
				}
				
				if (CleverSiteManager.getInstance().isAuthenticated() == false) {
					CleverSiteManager.getInstance().performLogin(CleverPreferences.getInstance().getUserLogin(getApplicationContext()).replaceAll("\\W", "_"),
							CleverPreferences.getInstance().getUserPassword(getApplicationContext()));
				}
				CleverSiteManager.getInstance().reloadMessages();
			}

		} catch (XMPPException e1) {
			// A failed relogin is logged and the method returns normally, so the crash handler set
			// in onStart carries on.
			e1.printStackTrace();
			Tools.writeConnectionLog(Log.getStackTraceString(e1) + "\n");
		} catch (IOException e1) {
			e1.printStackTrace();
			Tools.writeConnectionLog(Log.getStackTraceString(e1) + "\n");
		}
	}
	
	/** Запускает сервис */
	public static void startBDC() {
		Log.v("Receiver", "startBDC");
		// Does nothing until onCreate has run and set main_context.
		if(main_context != null)
		{
			main_context.startService(new Intent(main_context, CleverSiteService.class));
		}
	}
}
