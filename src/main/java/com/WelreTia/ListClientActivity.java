/*
 * Client list screen inside the tabbed main frame; on creation it highlights its own tab. It reads
 * the static TabMainFrameActivity.tabHost, so that host must already exist when this activity is
 * created.
 */
package com.WelreTia;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

public class ListClientActivity extends Activity {
	ListView list_client;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_client);	
		
		// The tab background is swapped to client_on only when tab 0 is the current tab.
		if (TabMainFrameActivity.tabHost.getCurrentTab() == 0) {
			TabMainFrameActivity.tabHost.setCurrentTab(0);

			TabMainFrameActivity.tabHost.getTabWidget()
					.getChildAt(TabMainFrameActivity.tabHost.getCurrentTab())
					.setBackgroundResource(R.drawable.client_on);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.list_client_operator, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
