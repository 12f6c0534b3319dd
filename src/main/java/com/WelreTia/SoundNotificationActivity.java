/*
 * Lists the keys of the notification sound map from preferences, one row each; the adapter handles
 * picking and playing a sound. The static mActivity lets onRefreshList reach this screen.
 */
package com.WelreTia;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.WelreTia.Common.CleverPreferences;

/**
 * Список звуков уведомления устройства: выбор (его сохраняет адаптер) и прослушивание.
 */
public class SoundNotificationActivity extends Activity {
	public static Activity mActivity;
	NotificationSoundListAdapter mViewAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sound_notification);
		mActivity = this;

		mViewAdapter = new NotificationSoundListAdapter(this);
		for (String sound : CleverPreferences.getInstance().getNotificationLists(this).keySet())
			mViewAdapter.addItem(sound);
		((ListView) findViewById(R.id.listView_sound)).setAdapter(mViewAdapter);
	}

	/** Перерисовывает список, чтобы отметить выбранный звук. */
	public void onRefreshList() {
		// The rows are kept as they are and only redrawn.
		mViewAdapter.notifyDataSetChanged();
	}
}
