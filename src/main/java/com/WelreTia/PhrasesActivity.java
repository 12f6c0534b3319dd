/*
 * Shows the quick phrases saved in CleverPreferences through a QuickPhrasesListAdapter. Tapping a
 * row toggles its edit and delete buttons, and a long press opens a context menu with the same two
 * actions. Edits and new phrases go to AddPhrasesActivity. onLoadResult rebuilds the list from
 * preferences after each change, and onRestart installs a new adapter so that the list shows the
 * phrases as they are after another screen has saved changes. The long-press position is kept in
 * iSelectedItem for the context menu to read.
 */
package com.WelreTia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.WelreTia.Common.CleverPreferences;
import com.WelreTia.Utils.Tools;

import java.util.ArrayList;

public class PhrasesActivity extends Activity {
    public ListView lv_phrases;


    Button backButtonPhrases = null;
	/**
	 * Set to -1 until the first long press; after that it keeps the last long-pressed position,
	 * even after the list has been reloaded.
	 */
	private int iSelectedItem = -1;
	protected QuickPhrasesListAdapter mViewAdapter;
	Activity mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phrases);

		mContext=this;

        lv_phrases =(ListView) findViewById(R.id.listView_phrases);

        backButtonPhrases = (Button) findViewById(R.id.backButtonPhrases);

        backButtonPhrases.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );

        lv_phrases.setTextFilterEnabled(true);
		// Each tap binds new listeners to that row's buttons, capturing the tapped item, and flips
		// each button between visible and invisible.
		lv_phrases.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                final Object row_item = parent.getAdapter().getItem(position);

                Button currentDeleteButton=(Button)view.findViewById(R.id.btnDelete);
                currentDeleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The phrase is matched by its text, and the list is reloaded so the
                        // deleted row disappears.
                        CleverPreferences.getInstance().deletePhrases(mContext,row_item.toString());
                        onLoadResult();
                    }
                });
                if(currentDeleteButton.getVisibility()==View.INVISIBLE) {
                    currentDeleteButton.setVisibility(View.VISIBLE);
                }else{
                    currentDeleteButton.setVisibility(View.INVISIBLE);
                }

                Button currentEditButton=(Button)view.findViewById(R.id.btnEdit);
                currentEditButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent activity_edit_phrases = new Intent(PhrasesActivity.this, AddPhrasesActivity.class);
                        activity_edit_phrases.putExtra(AddPhrasesActivity.INPUT_EXTRA_TO_EDIT, row_item.toString());
                        startActivity(activity_edit_phrases);
                        // startActivity returns at once, so this reload shows the list before the
                        // edit; onRestart reloads again when the editor closes.
                        onLoadResult();
                    }
                });
                if(currentEditButton.getVisibility()==View.INVISIBLE) {
                    currentEditButton.setVisibility(View.VISIBLE);
                }else{
                    currentEditButton.setVisibility(View.INVISIBLE);
                }
            }
        });
		registerForContextMenu(lv_phrases);
		// The long press records the row and opens the context menu by hand; returning true marks
		// the press as handled.
		lv_phrases.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {
			@Override
        	public boolean onItemLongClick(AdapterView<?> adapter, View view, int position,long id ) {
				iSelectedItem = position;
				mContext.openContextMenu(lv_phrases);
				return true;
            }
	    });
		mViewAdapter = new QuickPhrasesListAdapter(PhrasesActivity.this);
	    lv_phrases.setAdapter(mViewAdapter);
	    onLoadResult();
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.listView_phrases) {
            getMenuInflater().inflate(R.menu.list_phrases_action, menu);
        } 
    }	
	
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	if (iSelectedItem == -1 ) { return false; } // nothing selected
    	
    	// Reads the item at the long-pressed position as the list stands now.
    	String row_item = mViewAdapter.getItem(iSelectedItem);
        switch (item.getItemId()) {
            case R.id.edit_phrase:
                Intent activity_edit_phrases = new Intent(PhrasesActivity.this, AddPhrasesActivity.class);
    			activity_edit_phrases.putExtra(
    					AddPhrasesActivity.INPUT_EXTRA_TO_EDIT,
    					row_item.toString());
    			startActivity(activity_edit_phrases);
    			onLoadResult();
                return true;
            case R.id.delete_phrase:
            	// Удалить выбранную фразу
            	CleverPreferences.getInstance().deletePhrases(mContext,row_item.toString());
    			onLoadResult();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
    
	/**
	 * Empties the adapter, adds every saved phrase in preference order and redraws the list. An
	 * exception is logged and ends the reload, and the list keeps whatever had been added by then.
	 */
	private void onLoadResult() {
		try {
			mViewAdapter.clear();
			ArrayList<String> list=CleverPreferences.getInstance().getPhrases(getApplicationContext());
			if(list.size()>0) {
			    for(String key:list) {
				    mViewAdapter.addItem(key);
				}
			}
			mViewAdapter.updateIndexes();			
		    mViewAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
			Tools.writeConnectionLog(Log.getStackTraceString(e) +"\n");
		}
	}		

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.pfrases, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Обработчик нажатия на кнопку добавления фразы
	 */
	public void onClick_ImageViewInPh(View v)
	{		
		// Opens AddPhrasesActivity with no extra, so a new phrase is added; the list is refreshed
		// in onRestart on return.
		Intent activity_add_phrases = new Intent(PhrasesActivity.this, AddPhrasesActivity.class);
		startActivity(activity_add_phrases);
	}	

	@Override
	protected void onRestart() {
		super.onRestart();
		// A new adapter replaces the old one so rows and their button states start fresh before
		// the list is reloaded.
		mViewAdapter = null;
		mViewAdapter = new QuickPhrasesListAdapter(PhrasesActivity.this);
	    lv_phrases.setAdapter(mViewAdapter);
	    onLoadResult();		
	}	
   
}
