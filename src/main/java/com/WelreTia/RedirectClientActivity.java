/*
 * Lets the user hand the current client over to another operator. onCreate fills a spinner with
 * the operators whose presence is available and preselects the first, and the spinner listener
 * keeps selectedRoster in step with the choice. Pressing send calls actionSendUser and starts a
 * Timer whose ticks, posted through handler to the UI thread, count iLooperCount down inside a
 * modal dialog. When the count runs out, or a cancel button is pressed, actionCancelSendUser
 * withdraws the offer and the send button is enabled again. While no transfer is pending, the
 * cancel button finishes through redirectComplete instead, and redirectIgnore stops the countdown
 * and rewrites the dialog text.
 */
package com.WelreTia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.WelreTia.Core.CleverSiteManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;

public class RedirectClientActivity extends Activity 
{
	/**
	 * Static handles assigned in every onCreate, so they point at the most recently created
	 * instance of this activity.
	 */
	public static Context mContext;
	public static Activity mActivity;
	Spinner spinnerOperator;
	AlertDialog.Builder alertDialogs;
	
    EditText redirectOperatorMessage;
	Button btnRedirectCancel;
	Button btnRedirectSuccess;
	Button backButtonRedirect;
	
	List<String> list = new ArrayList<String>();
	Timer timer;
	TimerTask timerTask;
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted from the
	 * Timer thread run on the UI thread, where views may be touched.
	 */
	final Handler handler = new Handler();
	/**
	 * Seconds left in the transfer countdown; it is reset to 15 on each send and decremented once
	 * per timer tick.
	 */
	int iLooperCount = 15;
	
	/**
	 * Operator the client will be sent to; it stays null when no operator is available, and the
	 * send button checks for that before doing anything.
	 */
	RosterEntry selectedRoster = null;
	/**
	 * Built on the first send and reused afterwards; the timer ticks show it again if it has been
	 * dismissed.
	 */
	AlertDialog cancelAlertDialog = null;
	
	String user_activity = "";
	String Thread = "";
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.action_redirect_client);
        
        mContext = getApplicationContext();
        mActivity = this;
        
        // An absent extra comes back as null from getStringExtra, and that null is then passed on
        // to the manager calls.
        Intent intent = getIntent();
        if(intent != null)
        {
        	user_activity = intent.getStringExtra("user_activity");
        	Thread = intent.getStringExtra("Thread");
        }
        
        spinnerOperator = (Spinner) findViewById(R.id.spinnerOperator);
        redirectOperatorMessage = (EditText) findViewById(R.id.redirectOperatorMessage);
        
		list.clear();
		int iCount = 0;
		// Only operators reported as available are listed, so list positions match spinner
		// positions; the first one becomes the default selection, matching the spinner's initial
		// position 0.
		for(RosterEntry iterOperator:CleverSiteManager.getInstance().operators){
			Presence presence = CleverSiteManager.getInstance().getUserStatus(iterOperator.getUser());
	    	if(presence.getType() == Presence.Type.available)
	    	{
	    		// A missing display name falls back to the bare user ID with the resource after
	    		// "/" removed; the spinner selection listener matches such entries by that ID.
	    		if(iterOperator.getName() != null)
	    			list.add(iterOperator.getName());
	    		else
	    			list.add(iterOperator.getUser().split("/")[0]);
	    		
	    		if(iCount == 0)
	    			selectedRoster = iterOperator;
	    		
	    		++iCount;
	    	}
		}
		
		// Creating adapter for spinner
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		// Drop down layout style - list view with radio button
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// attaching data adapter to spinner
		spinnerOperator.setAdapter(dataAdapter);
		
		addListenerOnSpinnerItemSelection();
		
		btnRedirectCancel = (Button) findViewById(R.id.btnRedirectCancel);
		btnRedirectCancel.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View arg0) {
  				// The send button is disabled only while a transfer is pending, so its state picks
  				// this button's action: finish when idle, withdraw the offer otherwise.
  				if(btnRedirectSuccess.isEnabled())
  				{
  					// Завершение перидачи
  					redirectComplete();
  				}
  				else
  				{
  					// Отменяем передачу
	              	btnRedirectSuccess.setEnabled(true);
	  				stoptimertask();
	  				btnRedirectCancel.setText("Отменить");
	  				// The resource part after "/" is stripped so the manager receives the
	  				// operator's bare ID.
	  				CleverSiteManager.getInstance().actionCancelSendUser(selectedRoster.getUser().split("/")[0], user_activity);
  				}
  			}
  		});
		
		btnRedirectSuccess = (Button) findViewById(R.id.btnRedirectSuccess);
		btnRedirectSuccess.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View arg0) {
  				if(selectedRoster == null)
  				{
  					Toast.makeText(mContext, "Выберите оператора", Toast.LENGTH_LONG).show();
  				}
  				else
  				{
  					// Начинаем перидачу
	 				if(cancelAlertDialog == null)
	 				{
		 				// The dialog is not cancelable, so it closes only through its button or
		 				// the dismiss on timeout.
		 				alertDialogs = new AlertDialog.Builder(RedirectClientActivity.this);
		 		        alertDialogs.setTitle(getResources().getString(R.string.info));
		 		        alertDialogs.setIcon(android.R.drawable.ic_dialog_info);
		 		        alertDialogs.setMessage("Передача клиента " + iLooperCount + " сек");
		 		        alertDialogs.setCancelable(false);
		 		        
		 		        alertDialogs.setPositiveButton("Отменить", new DialogInterface.OnClickListener()
		 		        {
		 		        	public void onClick(DialogInterface dialog, int id) 
		 		        	{
		 		        		btnRedirectSuccess.setEnabled(true);
		 		  				stoptimertask();
		 		  				btnRedirectCancel.setText("Отменить");
		 		  				CleverSiteManager.getInstance().actionCancelSendUser(selectedRoster.getUser().split("/")[0], user_activity);
		 		        	}
		 		        });
		 		        
		 		        cancelAlertDialog = alertDialogs.create();
		 		        cancelAlertDialog.show();
	 				}
	 		        
		        	// Начинаем перидачу
		 			iLooperCount = 15;
	  				btnRedirectSuccess.setEnabled(false);
	  				startTimer();
	  				
	  				// The offer goes to the selected operator's bare ID together with the typed
	  				// note and the thread taken from the intent.
	  				CleverSiteManager.getInstance().actionSendUser(selectedRoster.getUser().split("/")[0], user_activity, redirectOperatorMessage.getText().toString(), "", Thread);
  				}
  			}
  		});
		
		backButtonRedirect = (Button) findViewById(R.id.backButtonRedirect);
		backButtonRedirect.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View arg0) {
  				RedirectClientActivity.this.finish();
  			}
  		});
    }
    
    public void addListenerOnSpinnerItemSelection()
    {
    	class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener 
    	{
    		/**
    		 * Maps the chosen spinner position back to an operator by comparing display names (or
    		 * bare IDs of operators without one) against getOperatorsList; on duplicate names the
    		 * last match wins.
    		 */
    		public void onItemSelected(AdapterView<?> vAdapter, View mView, int iPosition, long arg3) 
    		{
    			// iPosition indexes list, which was built in the same order as the spinner
    			// adapter.
    			final String localSelectedOperator = list.get(iPosition);
    			for(RosterEntry iterOperator:CleverSiteManager.getInstance().getOperatorsList())
    			{
    				if(iterOperator.getName() != null)
    				{
    					if(iterOperator.getName().equals(localSelectedOperator))
    						selectedRoster = iterOperator;
    				}
    				else if(iterOperator.getUser().split("/")[0].equals(localSelectedOperator))
    					selectedRoster = iterOperator;
    			}
    		}
    		
    		public void onNothingSelected(AdapterView<?> arg0) 
    		{
    			
    		}
    	}
    	spinnerOperator.setOnItemSelectedListener(new MyOnItemSelectedListener());
    }
    
    
    /**
     * Raises the session screen's static refresh flag and stops the timer, so no further ticks are
     * scheduled, before the activity finishes.
     */
    public void redirectComplete()
    {
    	SessionQuestionsClientActivity.STATE_REFRESHING = true;
    	stoptimertask();
    	this.finish();
    }
    
    /**
     * The dialog update goes through runOnUiThread so it lands on the UI thread whichever thread
     * calls this; the dialog stays open and the send button stays disabled.
     */
    public void redirectIgnore()
    {
    	stoptimertask();
    	runOnUiThread(new Runnable() 
    	{
			@Override
			public void run() 
			{
				if(cancelAlertDialog != null)
					cancelAlertDialog.setMessage("Передача отклонена оператором");
			}
		});
    }
    
    /**
     * Each tick hops to the UI thread via handler. Starting from 15, the ticks at 0 to 14 s show
     * 15 down to 1 and decrement. The tick at 15 s finds 0, dismisses the dialog, restores the
     * buttons and cancels the offer.
     */
    public void initializeTimerTask() {

	    timerTask = new TimerTask() {
	        public void run() {
	            handler.post(new Runnable() {
	                public void run() 
	                {
	                	if(iLooperCount <= 0)
	                    {
	                    	if(cancelAlertDialog != null)
								cancelAlertDialog.dismiss();
	                    	btnRedirectSuccess.setEnabled(true);
	                    	stoptimertask();
		                    btnRedirectCancel.setText("Отменить");
		                    CleverSiteManager.getInstance().actionCancelSendUser(selectedRoster.getUser().split("/")[0], user_activity);
	                    }
	                    else
	                    {
	                    	// When the reused dialog is hidden, this tick only shows it again; the
	                    	// message is refreshed from the next tick on.
	                    	if(!cancelAlertDialog.isShowing())
	                    		cancelAlertDialog.show();
	                    	else
	                    		cancelAlertDialog.setMessage("Передача клиента "+iLooperCount+" сек");
	                    	--iLooperCount;
	                    }
	                }
	            });
	        }
	    };
	}

	/**
	 * Nulling the field makes repeated calls harmless and lets startTimer create a new Timer,
	 * since a cancelled Timer cannot be scheduled again.
	 */
	public void stoptimertask() {
	    if(timer != null) {
	        timer.cancel();
	        timer = null;
	    }
	}

	public void startTimer() {
	    timer = new Timer();
	    // A new TimerTask is needed for each run because a TimerTask can be scheduled only once.
	    initializeTimerTask();
	    // A delay of 0 fires the first tick at once, then one every 1000 ms.
	    timer.schedule(timerTask, 0, 1000);
	}
}
