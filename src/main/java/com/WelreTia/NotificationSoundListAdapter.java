/*
 * Backs a list of notification sounds in which each row has a name and a play button. Tapping a
 * name saves that entry in CleverPreferences as the notification sound, highlights it green and
 * asks SoundNotificationActivity to refresh. Tapping play previews the system notification
 * ringtone at the same position through one shared MediaPlayer, and a second tap stops it. The row
 * position indexes three lists: the adapter's elements, the key order of the preference map and
 * the RingtoneManager's list, so their orders must match for a name and its preview to be the same
 * sound.
 */
package com.WelreTia;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.WelreTia.Common.CleverPreferences;
import com.WelreTia.Utils.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.jivesoftware.smack.RosterEntry;

public class NotificationSoundListAdapter extends BaseAdapter {
	
	/**
	 * Two view types are reported, but getView fills rows only for TYPE_ITEM; separator positions
	 * get the inflated or recycled row back unchanged.
	 */
	private static final int TYPE_MAX_COUNT = 2;
	public static final int TYPE_ITEM = 0;
	public static final int TYPE_SEPARATOR = 1;
	private ArrayList<String> mOriginalValues;
	/**
	 * Holds the positions in mElements that addSeparatorItem marked; clear() empties only this
	 * set, and mElements keeps its entries.
	 */
	private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();
	   String[] sections;
	
	String[] sectionsFile;
	/**
	 * Backs getCount and getItem; addItem appends here whenever mOriginalValues is null.
	 */
	private List<String> mElements = Collections.synchronizedList(new ArrayList<String>());
	private final Object mLock = new Object();
	
	LayoutInflater mInflater;
	Context  mContext;

	/**
	 * Leaves ringtoneManager null, and the play listener depends on it, so sound previews need the
	 * Context-only constructor.
	 */
	public NotificationSoundListAdapter(Context context, int textViewResourceId, List<RosterEntry> objects) {
		updateIndexes();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		init();
	}

	RingtoneManager ringtoneManager = null;
	int intSelectedPosition = -1;
	/**
	 * Play button of the sound now playing, or null; its tag holds that row's position, and a
	 * second press on the same position stops playback.
	 */
	Button btnSelectedPosition = null;
	Cursor currentCursor = null;

	MediaPlayer mediaPlayer = null;

	/**
	 * Name view now drawn green; getView points it at the row that matches the stored preference,
	 * and the name listener turns it black again before picking a new one.
	 */
	TextView currentSelectedItem = null;

	/**
	 * Sets up a RingtoneManager limited to notification sounds; the play listener maps a row
	 * position straight to getRingtoneUri on it.
	 */
	public NotificationSoundListAdapter(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		ringtoneManager = new RingtoneManager(mContext);
		ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
		currentCursor = ringtoneManager.getCursor();

		init();

	}
	private void init() {
	}
	
	
	public void clear() {
		mSeparatorsSet.clear();
	}
	
	public void updateIndexes() {
	}

	/**
	 * Colours the previous choice black and the tapped name green, then stores the preference key
	 * found at the tapped row's position.
	 */
	private View.OnClickListener selectTextClickListener = new View.OnClickListener()
	{
		@Override public void onClick(View view)
		{
			if(currentSelectedItem != null ){
				currentSelectedItem.setTextColor(mContext.getResources().getColor(R.color.black));
				currentSelectedItem.refreshDrawableState();
			}
			currentSelectedItem=(TextView)view;
			currentSelectedItem.setTextColor(mContext.getResources().getColor(R.color.text_dialog_green));
			// The tag holds the row position, so a tag of 2 selects the third key in the keySet
			// order of getNotificationLists.
			CleverPreferences.getInstance().setSoundNotification(mContext,CleverPreferences.getInstance().getNotificationLists(mContext).keySet().toArray()[Integer.parseInt(currentSelectedItem.getTag().toString())].toString());
			((SoundNotificationActivity)SoundNotificationActivity.mActivity).onRefreshList();
		}
	};
	private View.OnClickListener playButtonClickListener = new View.OnClickListener()
	{
		@Override public void onClick(View view)
		{
			int currentPosition = Integer.parseInt(view.getTag().toString());
			// A value of -1 means no button is playing, so it never equals a real row position.
			int selectedPosition = btnSelectedPosition == null ? -1 : Integer.parseInt(btnSelectedPosition.getTag().toString());
			if(mediaPlayer != null && btnSelectedPosition != null){
				btnSelectedPosition.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.ic_play));
			}
			// The sound playing, if any, stops; a press on its own button only stops it.
			if(mediaPlayer != null){
				mediaPlayer.release();
			}
			// With row 3 playing, pressing row 3 releases the player and forgets the button, while
			// pressing row 5 releases it and starts row 5's sound.
			if(currentPosition != selectedPosition){
				ringtoneManager.setStopPreviousRingtone(true);
				Uri uri = ringtoneManager.getRingtoneUri(currentPosition);
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				try {
					// A failure here is only logged; prepare() below then throws on the unset
					// player and that is logged as well.
					mediaPlayer.setDataSource(mContext,uri);
				} catch (IllegalArgumentException e) {
					Tools.writeConnectionLog(Log.getStackTraceString(e) +"\n");
				} catch (SecurityException e) {
					Tools.writeConnectionLog(Log.getStackTraceString(e) +"\n");
				} catch (IllegalStateException e) {
					Tools.writeConnectionLog(Log.getStackTraceString(e) +"\n");
				} catch (IOException e) {
					Tools.writeConnectionLog(Log.getStackTraceString(e) +"\n");
				}

				mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
					public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
					}
				});
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mediaPlayer) {
					}
				});
				mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					public void onSeekComplete(MediaPlayer mediaPlayer) {
					}
				});
				// When a sound ends, the play icon comes back and the button is forgotten, so the
				// next press on it starts playback again.
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mediaPlayer) {
						mediaPlayer.release();
						if(btnSelectedPosition != null){
							btnSelectedPosition.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.ic_play));
							btnSelectedPosition = null;
						}
					}
				});

				// The pressed button becomes the current one and shows the stop icon until
				// playback ends or another press arrives.
				btnSelectedPosition=(Button)view;
				btnSelectedPosition.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.ic_stop));
				try {
					// prepare() loads the sound synchronously on this thread before start().
					mediaPlayer.prepare();
					mediaPlayer.start();
				} catch (IllegalStateException e) {
					Tools.writeConnectionLog(Log.getStackTraceString(e) +"\n");
				} catch ( IOException e) {
					Tools.writeConnectionLog(Log.getStackTraceString(e) +"\n");
				}
			} else {
				// A press on the playing button only stops it: the player was already released
				// above.
				btnSelectedPosition = null;
			}
		}
	};

	
	/**
	 * Returns null for a position past the end. Recycled rows get their colour, tag and listeners
	 * set again on every bind, so nothing carries over from an earlier position.
	 */
	@Override public View getView(int position, View convertView, ViewGroup parent) {
		String detail = getItem(position);
		View view = null;
		if (detail == null) {
			return view;
		}

		if (convertView == null) {
			view = mInflater.inflate(R.layout.list_row_sound, parent, false);
		} else {
			view = convertView;
		}

		int type = getItemViewType(position);

		switch (type) {
			case TYPE_ITEM:
				view.findViewById(R.id.item_rowSound).setVisibility(View.VISIBLE);
				String currentSoundPreference=CleverPreferences.getInstance().getSoundNotification(mContext);
				TextView vName = (TextView) view.findViewById(R.id.nameSound);
				// The name matches the saved preference case-insensitively, which makes this row
				// the current selection.
				if (currentSoundPreference.equalsIgnoreCase(detail) ){
					vName.setTextColor(mContext.getResources().getColor(R.color.text_dialog_green));
					currentSelectedItem=vName;
				}else{
					vName.setTextColor(mContext.getResources().getColor(R.color.black));
				}
				// Html.fromHtml strips markup for display only; the tag keeps the row position and
				// not the text.
				String txtName = Html.fromHtml(detail).toString();
				vName.setText(txtName);
				vName.setTag(position);
				vName.setVisibility(View.VISIBLE);

				vName.setOnClickListener(selectTextClickListener);

				Button currentPlayButton=(Button)view.findViewById(R.id.btnPlay);
				currentPlayButton.setTag(position);
				currentPlayButton.setOnClickListener(playButtonClickListener);
				break;
			default:
				break;
		}

		return view;
	}
	public void addItem(final String object) {
		if(mOriginalValues != null) {
			synchronized (mLock) {
				mOriginalValues.add(object);
			}
		} else {
			mElements.add(object);
		}
	}
	
	/**
	 * The separator index is the new element's index: adding to a list of two elements marks
	 * position 2.
	 */
	public void addSeparatorItem(final String item) {
		mElements.add(item);
		mSeparatorsSet.add(mElements.size() - 1);
	}
	
	@Override
	public int getItemViewType(int position) {
		return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}
	
	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}


	@Override public int getCount() {
		return mElements.size();
	}

	/**
	 * Returns null for a position at or past the end; a negative position throws, the error is
	 * logged, and null is returned.
	 */
	@Override public String getItem(int position) {
		try {
			if (position < mElements.size() ){
				return mElements.get(position);
			} 
		} catch (Exception e) {
			e.printStackTrace();
			Tools.writeConnectionLog(Log.getStackTraceString(e) +"\n");
		}
		
		return null;
	}

	@Override public long getItemId(int position) {
		return position;
	}

}
