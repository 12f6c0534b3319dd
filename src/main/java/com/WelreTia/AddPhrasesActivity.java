/*
 * Lets the user type a phrase and save it through CleverPreferences, either as a new entry or as a
 * replacement for an existing one. onCreate decides the mode: when the launching intent carries
 * INPUT_EXTRA_TO_EDIT, that text is kept in originalValue and prefilled, and onClick_SavePhrase
 * later edits instead of adding. The back button simply finishes the activity, and so does a save
 * once it has stored the phrase.
 */
package com.WelreTia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.WelreTia.Common.CleverPreferences;

public class AddPhrasesActivity extends Activity {
	Button backButtonAddPhrase = null;
	/**
	 * Extra key read in onCreate; its presence switches the screen to edit mode.
	 */
	public static String INPUT_EXTRA_TO_EDIT = "INPUT_EXTRA_TO_EDIT";
	EditText edit_text_phrase;
	/**
	 * Null means add mode; otherwise it holds the phrase text as it was before editing, which
	 * editPhrases uses to find the entry to replace.
	 */
	private String originalValue = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_phrases);

		edit_text_phrase = (EditText) findViewById(R.id.edit_text_phrase);

		backButtonAddPhrase = (Button) findViewById(R.id.backButtonAddPhrase);
		backButtonAddPhrase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Intent intent = this.getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null && bundle.containsKey(INPUT_EXTRA_TO_EDIT)) {
				originalValue = (String) intent.getExtras().getCharSequence(
						INPUT_EXTRA_TO_EDIT);
				edit_text_phrase.setText(originalValue);
			}
		}

		// Focus must land on the field before showSoftInput, since the keyboard attaches to the
		// focused view; SHOW_IMPLICIT lets the input method decline the request.
		edit_text_phrase.setFocusableInTouchMode(true);
		edit_text_phrase.setFocusable(true);
		edit_text_phrase.requestFocus();

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(edit_text_phrase, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_phrases, menu);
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

	public void onClick_SavePhrase(View v) {
		if (originalValue == null) {
			CleverPreferences.getInstance().addPhrases(
					getApplicationContext(), edit_text_phrase.getText().toString());
		} else {
			CleverPreferences.getInstance().editPhrases(getApplicationContext(), edit_text_phrase.getText().toString(), originalValue);
		}

		finish();
	}

}
