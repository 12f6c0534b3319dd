/*
 * Adapter for quick-phrase strings shown in list_row_phrase rows. Each row has a text line and
 * edit and delete buttons that start hidden. addItem appends to mElements, which getCount and
 * getItem read. clear() empties the elements, the separator marks and any mOriginalValues.
 */
package com.WelreTia;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.WelreTia.Utils.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.jivesoftware.smack.RosterEntry;

public class QuickPhrasesListAdapter extends BaseAdapter {
	
	private static final int TYPE_MAX_COUNT = 2;
	public static final int TYPE_ITEM = 0;
	public static final int TYPE_SEPARATOR = 1;
	private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();
	   String[] sections;
	
	String[] sectionsFile;
	private List<String> mElements = new ArrayList<String>(0);
	private ArrayList<String> mOriginalValues;
	private final Object mLock = new Object();
	
	LayoutInflater mInflater;
	Context  mContext;

	public QuickPhrasesListAdapter(Context context, int textViewResourceId, List<RosterEntry> objects) {
		updateIndexes();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		init();
	}
	public QuickPhrasesListAdapter(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		init();

	}
	private void init() {
	}
	
	
	public void clear() {
		// mOriginalValues is emptied and set to null under the lock, so later addItem calls go to
		// mElements.
		if (mOriginalValues != null) {
			synchronized (mLock) {
				mOriginalValues.clear();
				mOriginalValues = null;
			}
		}
		mElements.clear();
		mSeparatorsSet.clear();
	}
	
	public void updateIndexes() {
	}
	
	/**
	 * Returns null for a position past the end. Both buttons are reset to invisible on every bind,
	 * so a recycled row never shows buttons left open on another position; their own listeners
	 * only make them visible, and PhrasesActivity replaces those listeners when a row is tapped.
	 */
	@Override public View getView(int position, View convertView, ViewGroup parent) {
		String detail = getItem(position);
		View view = null;
		if (detail == null) {
			return view;
		}

		if (convertView == null) {
			view = mInflater.inflate(R.layout.list_row_phrase,
					parent, false);
		} else {
			view = convertView;
		}

		int type = getItemViewType(position);

		switch (type) {
			case TYPE_ITEM:
				view.findViewById(R.id.item_rowPhrase).setVisibility(View.VISIBLE);
				TextView vName = (TextView) view.findViewById(R.id.namePhrase);
				// Markup in the stored phrase is stripped for display; the stored text is
				// unchanged.
				String txtName = Html.fromHtml(detail).toString();
				vName.setText(txtName);
				vName.setVisibility(View.VISIBLE);

				Button btnDel=(Button)view.findViewById(R.id.btnDelete);
				btnDel.setVisibility(View.INVISIBLE);
				btnDel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						btnDel.setVisibility(View.VISIBLE);
					}
				});

				Button btnEdit=(Button)view.findViewById(R.id.btnEdit);
				btnEdit.setVisibility(View.INVISIBLE);
				btnEdit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						btnEdit.setVisibility(View.VISIBLE);
					}
				});

				break;
			default:
				break;
		}

		return view;
	}
	/**
	 * Appends to mOriginalValues under the lock while it exists; otherwise the item goes into
	 * mElements.
	 */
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
	 * The new element's index is marked as a separator: adding to a list of four elements marks
	 * position 4.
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
