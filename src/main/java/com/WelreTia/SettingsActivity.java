/*
 * Shows the settings screen and opens its sub-screens. onStart reloads the log file path, away
 * time and notification sound each time the screen becomes visible, so values changed in the
 * sub-screens appear on return. onClick_btnOut logs out. When dialogs are open it first asks for
 * confirmation in a custom dialog, with a warning when any of them also has an init packet;
 * otherwise it shuts down at once. Both paths close the dialogs, stop the service, turn off
 * auto-login, destroy the managers and finish.
 */
package com.WelreTia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.WelreTia.Common.CleverPreferences;
import com.WelreTia.Core.CleverSiteManager;
import com.WelreTia.Core.NotificationServiceManager;
import com.WelreTia.Core.Objects.ClientDialog;
import com.WelreTia.Utils.Tools;

import java.util.Map;

public class SettingsActivity extends Activity {

	TextView tv_transit_time;
	TextView tv_sound_value;
	TextView logsPath;
	/**
	 * Confirmation dialog from onClick_btnOut; its buttons dismiss it through this field.
	 */
	AlertDialog dialog;
	
	int defTransittime;
	int defSound;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        

        tv_transit_time = (TextView)findViewById(R.id.tv_transit_time_value);
        tv_sound_value = (TextView)findViewById(R.id.tv_sn_value);
        logsPath   =  (TextView)findViewById(R.id.logsPath);

    }
    
    @Override
	public void onBackPressed() 
    {
		switch (TabMainFrameActivity.tabHost.getCurrentTab())
        {
            case 2:
                TabMainFrameActivity.tabHost.setCurrentTab(0);
                break;
 
            default:               
                break;
        }
		
	}


	/***
     * Show current transit time
     */
    private void ShowTransitTime()
    {
        // A stored value of -1 shows the "never" label; any other value is shown in minutes, so 5
        // becomes 5 followed by the minute suffix.
        defTransittime = CleverPreferences.getInstance().getAwayTime(getApplicationContext());
        
        if(defTransittime == -1)
        	tv_transit_time.setText("Никогда");
        else
        	tv_transit_time.setText(Integer.toString(defTransittime) + " мин");
    }

    
    private void ShowSound()
    {
        tv_sound_value.setText(CleverPreferences.getInstance().getSoundNotification(getApplicationContext()));
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
	{
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            // The settings item is consumed without further action; all other items go to the
            // default handling.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    public void clearLoginPassword()
    {
    }
    
    @SuppressLint("InflateParams")
	public void onClick_btnOut(View v) 
    {
    	if(CleverSiteManager.getInstance().openDialogs.size() > 0)
    	{
    		boolean hasInitDialogs = false;
    		// The scan holds the openDialogs lock and sets the warning flag when any open dialog's
    		// key is also in initPackets.
    		synchronized (CleverSiteManager.getInstance().openDialogs) {
    		for (Map.Entry<String, ClientDialog> entry : CleverSiteManager.getInstance().openDialogs.entrySet()) 
    		{
    		    if(CleverSiteManager.getInstance().initPackets.containsKey(entry.getKey()))
    		    	hasInitDialogs = true;    		    
    		}
    		}
    		
    		View dialoglayout = getLayoutInflater().inflate(R.layout.custom_alert_dialog, null);
            final Button okButton = (Button) dialoglayout.findViewById(R.id.Button02);
            final Button cancelButton = (Button) dialoglayout.findViewById(R.id.Button03);
            final TextView textDetail = (TextView)dialoglayout.findViewById(R.id.textView2);
            
            // When there are no init dialogs, the layout's own text and button label are kept.
            if(hasInitDialogs)
            {
            	textDetail.setText("Есть непринятые диалоги!");
            	okButton.setText("Все равно уйти");
            }
            
            okButton.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    	            try
    	            {
    	            	// Close all open dialogs
    	            	CleverSiteManager.getInstance().closeAllOpenedDialogs();
    	            	stopService(new Intent(getApplicationContext(), CleverSiteService.class));
        				NotificationServiceManager.getInstance().destroy();

    		            CleverPreferences.getInstance().setAutoLogin(getApplicationContext(), false);

        				CleverSiteManager.getInstance().destroy();	
        				
    	            }		
    		        catch (Resources.NotFoundException e)
    		        {
    		        	e.printStackTrace();
    		        	Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");
    		        }
    	            dialog.dismiss();
    	            finish();
    			}
    		});
            
            cancelButton.setOnClickListener(new View.OnClickListener() {
	 			@Override
	 			public void onClick(View v) 
	 			{
	 				if(dialog != null)
	 					dialog.dismiss();
	 			}
 			});
            
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this, AlertDialog.THEME_HOLO_LIGHT);
            builder.setView(dialoglayout);
            dialog = builder.show();
    	}
    	else
    	{
    		// Close all open dialogs
            try
            {
            	CleverSiteManager.getInstance().closeAllOpenedDialogs();
            	stopService(new Intent(getApplicationContext(), CleverSiteService.class));
				NotificationServiceManager.getInstance().destroy();

	            CleverPreferences.getInstance().setAutoLogin(getApplicationContext(), false);

				CleverSiteManager.getInstance().destroy();
				
            }		
	        catch (Resources.NotFoundException e)
	        {
	        	e.printStackTrace();
	        	Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");
	        }
            finish();
    	}
    	
    }

    public void onClick_LinearLayoutSpeedPhrase(View v)
    {
         Intent fastest_activity = new Intent(this, PhrasesActivity.class);
         startActivity(fastest_activity);
    }
    
    public void onClick_TransitTime(View v)
    {
         Intent transit_time_activity = new Intent(this, TransitTimeActivity.class);
         startActivity(transit_time_activity);
    }

    /**
     * Runs on every return to this screen, so the shown values are refreshed; the log path line is
     * set only when getLogFile returns a non-empty path.
     */
    protected void onStart() 
    {
        super.onStart();
        
        String logPath = Tools.getLogFile();
        if(!logPath.isEmpty())
        {
        	logsPath.setText("Путь к лог файлу: " + logPath);
        }

        ShowTransitTime();
        ShowSound();

    }
    
    public void onClick_SoundNotification(View v) {
    	        Intent sound_ntf_activity = new Intent(this, SoundNotificationActivity.class);
    	        startActivity(sound_ntf_activity);
    }    

}
