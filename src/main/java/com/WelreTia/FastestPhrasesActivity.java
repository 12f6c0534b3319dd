/*
 * Screen holding a field for a new quick phrase; the image handled by onClick_ImageViewInPh opens
 * PhrasesActivity. The options menu inflates quick_phrase, and choosing action_settings is
 * consumed without further action.
 */
package com.WelreTia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

public class FastestPhrasesActivity extends Activity {
	EditText ed_phrase;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fastest_phrases);
		ed_phrase = (EditText) findViewById(R.id.ed_new_phrase);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.quick_phrase, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// Returning true marks the settings item as handled, so nothing else happens; other items
		// go to the default handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onClick_btnIP(View v) {
		
	}
	
	public void onClick_ImageViewInPh(View v) {
		Intent activity_phrases = new Intent(this, PhrasesActivity.class);

		startActivity(activity_phrases);
	}
}
