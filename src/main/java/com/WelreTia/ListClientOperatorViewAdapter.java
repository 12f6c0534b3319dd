/*
 * Adapter that turns a list of user address strings into chat-list rows. Each row's content is
 * looked up live in the CleverSiteManager singleton: the roster entry and any open ClientDialog
 * give the display name, getUserStatus and initPackets pick the status icon, and getMessagesUnRead
 * drives the unread badge. Rows and separator positions live in mElements and mSeparatorsSet.
 * addItem and addSeparatorItem fill them, and clear empties them.
 */
package com.WelreTia;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.WelreTia.Core.CleverSiteManager;
import com.WelreTia.Core.Objects.ClientDialog;
import com.WelreTia.Utils.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;

public class ListClientOperatorViewAdapter extends BaseAdapter {

	public static final int TYPE_ITEM = 0;
	public static final int TYPE_SEPARATOR = 1;
	private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
	private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();
	/**
	 * Wrapped in a synchronized list so that each single add, get and size call is thread-safe.
	 */
	private List<String> mElements = Collections
			.synchronizedList(new ArrayList<String>());
	Context mContext;
	LayoutInflater mInflater;
	String[] sections;
	String[] sectionsFile;

	public void clear() {
		mSeparatorsSet.clear();
		mElements.clear();
	}

	public ListClientOperatorViewAdapter(Context context) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		this.init();
	}

	public ListClientOperatorViewAdapter(Context context, int textViewResourceId,
			List<String> array) {
		// The supplied strings become the initial rows; textViewResourceId is not read.
		mElements.addAll(array);
		updateIndexes();
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		this.init();
	}

	private void init() {

	}

	public void updateIndexes() {
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RosterEntry detail = CleverSiteManager.getInstance().getUser(
				getItem(position));
		ClientDialog cd = null;
		if (CleverSiteManager.getInstance().openDialogs
				.containsKey(getItem(position)))
			cd = CleverSiteManager.getInstance().openDialogs
					.get(getItem(position));

		View view;

		if (convertView == null) {
			view = mInflater.inflate(R.layout.list_row, parent, false);
		} else {
			view = convertView;
		}

		int rowType = this.getItemViewType(position);

		switch (rowType) {
		case TYPE_ITEM:
			view.findViewById(R.id.item_row).setVisibility(View.VISIBLE);

			TextView vName = (TextView) view.findViewById(R.id.name);
			String txtName;
			// Name priority is the open dialog's client name, then the roster name with HTML
			// stripped, then the address up to the first slash, e.g. "anna@host/phone" shows
			// "anna@host".
			if (cd != null) {
				txtName = cd.getClient_client_name();
			} else {
				if (detail.getName() != null)
					txtName = Html.fromHtml(detail.getName()).toString();
				else
					txtName = Html.fromHtml(detail.getUser().split("/")[0])
							.toString();
			}

			vName.setText(txtName);
			vName.setVisibility(View.VISIBLE);

			TextView vDialogs = (TextView) view.findViewById(R.id.txt_dialog);
			ImageView ic_status = (ImageView) view.findViewById(R.id.ic_status);
			ImageView ic_dialog = (ImageView) view.findViewById(R.id.ic_dialog);

			// Status and unread count are keyed by the bare address, the part before "/".
			String[] userTokens = getItem(position).split("/");
			Presence currentPresence = CleverSiteManager.getInstance()
					.getUserStatus(userTokens[0]);
			int iCount = CleverSiteManager.getInstance().getMessagesUnRead(
					userTokens[0]);
			// Items present in initPackets always show ic_status_una; others show online when
			// their presence type is available and dnd for any other type.
			if (!CleverSiteManager.getInstance().initPackets
					.containsKey(getItem(position))) {
				ic_status.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_status_online));
				if (currentPresence.getType() == Presence.Type.available) {
					ic_status.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_status_online));
				} else {
					ic_status.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_status_dnd));
				}
			} else {
				ic_status.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_status_una));
			}
			ic_dialog.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_dialogs));
			ic_status.setVisibility(View.VISIBLE);

			// A zero count hides both the badge icon and its number; INVISIBLE keeps their space
			// so rows stay aligned.
			if (iCount == 0) {
				ic_dialog.setVisibility(View.INVISIBLE);
				vDialogs.setVisibility(View.INVISIBLE);
			} else {
				ic_dialog.setVisibility(View.VISIBLE);
				vDialogs.setVisibility(View.VISIBLE);

				String txtDialogs = Html.fromHtml(String.valueOf(iCount))
						.toString();
				vDialogs.setText(txtDialogs);
			}

			break;

		case TYPE_SEPARATOR:
			// Separator rows return the inflated or recycled view unchanged.
			break;
		}

		return view;
	}

	/**
	 * Resources come from the adapter's context, since BaseAdapter has none of its own.
	 */
	private Resources getResources() {
		return this.mContext.getResources();
	}

	public void addItem(final String item) {
		mElements.add(item);
	}

	public void addSeparatorItem(final String item) {
		mElements.add(item);
		// save separator position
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

	@Override
	public int getCount() {
		return mElements.size();
	}

	@Override
	public String getItem(int position) {
		// Out-of-range indexes give null: past the end through the size check, negative ones
		// through the caught exception, which is logged.
		try {
			if (position < mElements.size())
				return mElements.get(position);
			else
				return null;
		} catch (Exception ex) {
			ex.printStackTrace();
			Tools.writeConnectionLog(Log.getStackTraceString(ex) + "\n");
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
