/*
 * Opens TabMainFrameActivity and its child screens through AppHost. It checks the tab order and
 * titles, and that a chosen away time or notification sound is stored in CleverPreferences and
 * shown on the Settings tab. It also checks that the sound list plays one sound at a time. Sounds
 * supplies the rows a media provider would, so SoundNotificationActivity has a list under
 * Robolectric. ShadowMediaPlayer is given a duration for each played URI so its players can start
 * and finish.
 */
package com.WelreTia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.WelreTia.Common.CleverPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The main tabs, the away time and the notification sound screens. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
	AppHost host = new AppHost();

	@After
	public void close() {
		host.close();
	}

	@Test
	public void tabsInOrderWithTheirTitles() throws Exception {
		host.open(TabMainFrameActivity.class);
		Activity clients = host.openTab(0);
		assertEquals("Клиенты", ((TextView) clients.findViewById(R.id.textView2)).getText().toString());
		// Tab 1 is ListClientOperatorActivity with Операторы in textView2, where tab 0 shows
		// Клиенты in the same view; tab 2 is SettingsActivity.
		Activity operators = host.openTab(1);
		assertEquals(ListClientOperatorActivity.class, operators.getClass());
		assertEquals("Операторы", ((TextView) operators.findViewById(R.id.textView2)).getText().toString());
		assertEquals(SettingsActivity.class, host.openTab(2).getClass());
	}

	@Test
	public void awayTimePickedIsShownInSettings() throws Exception {
		host.open(TabMainFrameActivity.class);
		TransitTimeActivity transit = host.open(TransitTimeActivity.class);
		ListView list = (ListView) transit.findViewById(R.id.listView_transit_time);
		// Item 2, the third choice, must finish the screen and show as 5 мин on the Settings tab.
		shadowOf(list).performItemClick(2);
		assertEquals(true, transit.isFinishing());
		SettingsActivity settings = (SettingsActivity) host.openTab(2);
		assertEquals("5 мин", ((TextView) settings.findViewById(R.id.tv_transit_time_value)).getText().toString());

		// Item 0, the first choice, is stored as an away time of -1.
		shadowOf((ListView) host.open(TransitTimeActivity.class).findViewById(R.id.listView_transit_time)).performItemClick(0);
		assertEquals(-1, CleverPreferences.getInstance().getAwayTime(host.app));
	}

	/** The device's notification sounds, as the media provider lists them. */
	public static class Sounds extends ContentProvider {
		static final String[] TITLES = { "Bell", "Chime", "Drum" };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			if (uri.toString().contains("internal"))
				for (int i = 0; i < TITLES.length; i++)
					cursor.addRow(new Object[] { i + 1, TITLES[i], "content://media/internal/audio/media", TITLES[i] });
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void soundPickedIsShownAndNotifies() throws Exception {
		Robolectric.setupContentProvider(Sounds.class, "media");
		host.open(TabMainFrameActivity.class);
		SoundNotificationActivity sounds = host.open(SoundNotificationActivity.class);
		ListView list = (ListView) sounds.findViewById(R.id.listView_sound);
		// populateItems lays out the rows so getChildAt returns real row views.
		shadowOf(list).populateItems();
		list.getChildAt(2).findViewById(R.id.nameSound).performClick();

		SettingsActivity settings = (SettingsActivity) host.openTab(2);
		assertEquals("Drum", ((TextView) settings.findViewById(R.id.tv_sn_value)).getText().toString());
		assertEquals("content://media/internal/audio/media/3",
				CleverPreferences.getInstance().getSoundNotificationUri(host.app).toString());
	}

	@Test
	public void soundPlaysStopsAndReleasesItsPlayer() throws Exception {
		Robolectric.setupContentProvider(Sounds.class, "media");
		// ids 1 and 2 are the two sounds played below; MediaInfo gives each a 1000 ms duration and
		// no preparation delay, which ShadowMediaPlayer needs for the source.
		for (int id = 1; id <= 2; id++)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, Uri.parse("content://media/internal/audio/media/" + id)),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
		host.open(TabMainFrameActivity.class);
		SoundNotificationActivity sounds = host.open(SoundNotificationActivity.class);
		ListView list = (ListView) sounds.findViewById(R.id.listView_sound);
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.btnPlay).performClick();
		// mViewAdapter.mediaPlayer holds the current player; pressing another row's play releases
		// it, reaching END, and starts a new one.
		MediaPlayer bell = sounds.mViewAdapter.mediaPlayer;
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(bell).getState());
		list.getChildAt(1).findViewById(R.id.btnPlay).performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(bell).getState());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sounds.mViewAdapter.mediaPlayer).getState());
		// Pressing the playing row again releases its player rather than pausing it.
		list.getChildAt(1).findViewById(R.id.btnPlay).performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sounds.mViewAdapter.mediaPlayer).getState());
		// played to its end, it plays again on the next press
		list.getChildAt(1).findViewById(R.id.btnPlay).performClick();
		// Moving the clock 2 s passes the 1000 ms duration, so the player has finished and been
		// released by the time of the assertion.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sounds.mViewAdapter.mediaPlayer).getState());
		list.getChildAt(1).findViewById(R.id.btnPlay).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sounds.mViewAdapter.mediaPlayer).getState());
	}
}
