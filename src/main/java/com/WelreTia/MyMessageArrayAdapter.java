/*
 * An ArrayAdapter shows chat bubbles, taking each row's text and timestamp from two parallel lists
 * at the same index. Both addMessage overloads append to both lists together, so the lists keep
 * the same length. The timestamp is either given by the caller or built from the current date and
 * time in medium format. The lists are the caller's own and are stored by reference, and
 * notifyDataSetChanged is not called here.
 */
package com.WelreTia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

@SuppressLint("ViewHolder")
public class MyMessageArrayAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final ArrayList<String> values;
	private final ArrayList<String> date_time;

	public MyMessageArrayAdapter(Context context, ArrayList<String> values, ArrayList<String> date_time) {
		super(context, R.layout.list_row_messages, values);
		this.context = context;
		this.values = values;
		this.date_time = date_time;
	}

	/**
	 * Inflates a new row on every call without reusing convertView; date_time must hold at least
	 * position + 1 entries.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.list_row_messages, parent, false);
		TextView textView = (TextView) rowView.findViewById(R.id.nameOperatorBubble);
		textView.setText(values.get(position));
		TextView text_dt = (TextView) rowView.findViewById(R.id.tv_datetime_operator);
		text_dt.setText(date_time.get(position));

		return rowView;
	}
	
	public void addMessage(String mess, String dt)
	{
		values.add(mess);
		date_time.add(dt);
	}
	
	public void addMessage(String mess)
	{
		values.add(mess);
		//Get current date in medium format
		DateFormat formatterDate = DateFormat.getDateInstance(DateFormat.MEDIUM);
		String resultDate = formatterDate.format( new Date());
		//Get current time in medium format
		DateFormat formatterTime = DateFormat.getTimeInstance(DateFormat.MEDIUM);
		String resultTime = formatterTime.format( new Date());
		date_time.add(resultDate + ' ' + resultTime);
	}
}
