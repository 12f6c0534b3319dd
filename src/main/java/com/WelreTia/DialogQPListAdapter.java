/*
 * Adapter that feeds a ListView rows of phrase strings, some marked as section headers. Callers
 * fill it with addItem and addSeparatorItem, which append to mElements and record header positions
 * in mSeparatorsSet. getCount, getItem and getItemViewType read those two collections, and getView
 * inflates list_quick_phrase for each row. clear empties everything so the list can be refilled.
 */
package com.WelreTia;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.WelreTia.Utils.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.jivesoftware.smack.RosterEntry;

public class DialogQPListAdapter extends BaseAdapter {

	public static final int TYPE_ITEM = 0;
	public static final int TYPE_SEPARATOR = 1;
	private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
	/**
	 * Indexes into mElements that are headers; they stay valid because entries are only appended
	 * and clear resets both collections together.
	 */
	private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();
	private List<String> mElements = new ArrayList<String>(0);
	private final Object mLock = new Object();
	Context mContext;
	LayoutInflater mInflater;
	String[] sections;
	String[] sectionsFile;
	private ArrayList<String> mOriginalValues;

	public void clear() {
		if (mOriginalValues != null) {
			synchronized (mLock) {
				mOriginalValues.clear();
				mOriginalValues = null;
			}
		}
		mElements.clear();
		mSeparatorsSet.clear();
	}

	public DialogQPListAdapter(Context context) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		this.init();
	}

	public DialogQPListAdapter(Context context, int textViewResourceId,
			List<RosterEntry> array) {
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
		View view;

		// Positions at or beyond getCount yield a null item, and then no view is returned.
		if (getItem(position) == null) {
			view = null;
		} else {
			if (convertView == null) {
				view = mInflater.inflate(R.layout.list_quick_phrase, parent,
						false);
			} else {
				view = convertView;
			}

			int rowType = this.getItemViewType(position);

			switch (rowType) {
			case TYPE_ITEM:
				view.findViewById(R.id.item_rowPhrase).setVisibility(
						View.VISIBLE);

				TextView vName = (TextView) view.findViewById(R.id.namePhrase);
				String txtName;
				// Item rows are parsed as HTML so markup shows as plain text, e.g. "<b>Hi</b>"
				// displays as "Hi"; separator rows below are shown raw.
				txtName = Html.fromHtml(getItem(position)).toString();

				vName.setText(txtName);
				vName.setVisibility(View.VISIBLE);

				break;

			case TYPE_SEPARATOR:
				((TextView) view.findViewById(R.id.namePhrase)).setText(getItem(position));
				break;
			}
		}
		return view;
	}

	public void addItem(final String item) {
		// Appends to mOriginalValues under mLock when that list exists, otherwise to the visible
		// mElements.
		if (null != mOriginalValues) {
			synchronized (mLock) {
				mOriginalValues.add(item);
			}
		} else {
			mElements.add(item);
		}
	}

	/**
	 * Example: after addItem("a") then addSeparatorItem("B") the size is 2, so index 1 is recorded
	 * and getItemViewType(1) returns TYPE_SEPARATOR.
	 */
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
		// Two view types let the ListView recycle header rows and item rows separately.
		return TYPE_MAX_COUNT;
	}

	@Override
	public int getCount() {
		return mElements.size();
	}

	@Override
	public String getItem(int position) {
		// A negative position makes get throw; the exception is logged and null is returned
		// instead.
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
