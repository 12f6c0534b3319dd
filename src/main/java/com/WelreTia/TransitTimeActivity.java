/*
 * Offers the idle times in minutes, stores the one the operator taps as the away time, and closes.
 */
package com.WelreTia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.WelreTia.Common.CleverPreferences;

/**
 * Выбор времени без действий, после которого статус меняется на "Отошёл" (-1 - никогда).
 */
public class TransitTimeActivity extends Activity {
	/**
	 * Values are minutes, and -1 means never. The row labels are built from this array in the same
	 * order.
	 */
	static final int[] AWAY_TIMES = { -1, 1, 5, 10, 15, 30, 60 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transit_time);

		String[] names = new String[AWAY_TIMES.length];
		for (int i = 0; i < AWAY_TIMES.length; i++)
			names[i] = AWAY_TIMES[i] == -1 ? "Никогда" : AWAY_TIMES[i] + " мин";

		ListView list = (ListView) findViewById(R.id.listView_transit_time);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position indexes the array directly. For example, the third row stores
				// 5.
				CleverPreferences.getInstance().setAwayTime(getApplicationContext(), AWAY_TIMES[position]);
				finish();
			}
		});
	}
}
