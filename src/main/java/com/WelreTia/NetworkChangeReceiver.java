package com.WelreTia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import com.WelreTia.Common.CleverPreferences;
import com.WelreTia.Core.CleverSiteManager;
import com.WelreTia.Core.NotificationServiceManager;
import com.WelreTia.Utils.Tools;

import java.io.IOException;
import java.util.Date;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

//BroadcastReceiver for connectivity changes: drops the connection when offline, relogins when back online.
public class NetworkChangeReceiver  extends BroadcastReceiver{
	@Override
    public void onReceive(final Context context, final Intent intent) {
		Date dt = new Date();
		int iStatus = CleverSiteManager.getConnectivityStatus(context);
        if (iStatus == CleverSiteManager.TYPE_NOT_CONNECTED) {
			Tools.writeConnectionLog(String.format("DATETIME: %s - Message: Нет интернет соединения\r\n", dt.toString()));
            Toast.makeText(context, "Нет интернет соединения", Toast.LENGTH_LONG).show();
            try {
	            // Disconnects and clears the singleton so the next getInstance() builds a fresh
	            // manager.
	            if(CleverSiteManager.connection != null)
	            {
	            	// The connection's close listener turns auto-login off, but a lost network is no
	            	// sign-out: the setting is kept for the relogin when the network is back.
	            	boolean autoLogin = CleverPreferences.getInstance().getAutoLogin(context);
	            	CleverSiteManager.connection.disconnect();
	            	CleverPreferences.getInstance().setAutoLogin(context, autoLogin);
					CleverSiteManager._instance = null;
	            }
            } catch (SmackException.NotConnectedException e) {
            	e.printStackTrace();
            } finally {
            	CleverSiteManager.connection = null;
            	CleverSiteManager._instance = null;
            }
        } else {
        	Tools.writeConnectionLog(String.format("DATETIME: %s - Message: Интернет соединение установлено\r\n", dt.toString()));
        	// The relogin makes network calls: it runs off the main thread, one background task at a time.
        	AsyncTask.execute(new Runnable() {
        	@Override
        	public void run() {
        	try {
				//Connection is back, try relogin
				if (CleverPreferences.getInstance().getAutoLogin(context)) {
					if (CleverSiteManager.isActive() == false) {
						// StrictMode is relaxed to allow the blocking login call on this thread.
						StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
						StrictMode.setThreadPolicy(policy);
						CleverSiteManager.getInstance();
						CleverSiteManager.getInstance().init();
						NotificationServiceManager.init(context);
						NotificationServiceManager.getInstance();
					}
					
					if (CleverSiteManager.getInstance().isAuthenticated() == false) {
						CleverSiteManager.getInstance().performLogin(CleverPreferences.getInstance().getUserLogin(context).replaceAll("\\W", "_"),
								CleverPreferences.getInstance().getUserPassword(context));
					}
					// Runs after a relogin attempt even if performLogin reported failure.
					CleverSiteManager.getInstance().reloadMessages();
				}
	
			} catch (XMPPException e1) {
				Tools.writeConnectionLog(Log.getStackTraceString(e1) + "\n");
			} catch (IOException e1) {
				Tools.writeConnectionLog(Log.getStackTraceString(e1) + "\n");
			}
        	}
        	});
        }
    }
}
