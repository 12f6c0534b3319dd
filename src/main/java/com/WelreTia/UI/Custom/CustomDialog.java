/*
 * Wraps an AlertDialog.Builder around an inflated layout with a title, divider and message. The
 * setters change those views directly and return this for chaining. Because the views belong to
 * the shown dialog, a change made after show() also appears on screen.
 */
package com.WelreTia.UI.Custom;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.WelreTia.R;

/**
 * Диалог с цветным заголовком, линией-разделителем, сообщением и своей разметкой под ними.
 */
public class CustomDialog {
	/** Вся разметка диалога; в ней же ищутся элементы добавленной разметки. */
	public View mDialogView;
	private final AlertDialog.Builder mBuilder;
	private final TextView mTitle;
	private final View mDivider;
	private final TextView mMessage;

	public CustomDialog(Context context) {
		mDialogView = View.inflate(context, R.layout.custom_dialog, null);
		mTitle = (TextView) mDialogView.findViewById(R.id.customDialogTitle);
		mDivider = mDialogView.findViewById(R.id.customDialogDivider);
		mMessage = (TextView) mDialogView.findViewById(R.id.customDialogMessage);
		mBuilder = new AlertDialog.Builder(context).setView(mDialogView);
	}

	public CustomDialog setTitle(CharSequence title) {
		mTitle.setText(title);
		return this;
	}

	public CustomDialog setTitleColor(int color) {
		mTitle.setTextColor(color);
		return this;
	}

	public CustomDialog setTitleColor(String color) {
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse.
		return setTitleColor(Color.parseColor(color));
	}

	public CustomDialog setDividerColor(int color) {
		mDivider.setBackgroundColor(color);
		return this;
	}

	public CustomDialog setDividerColor(String color) {
		return setDividerColor(Color.parseColor(color));
	}

	public CustomDialog setMessage(CharSequence message) {
		mMessage.setText(message);
		return this;
	}

	public CustomDialog setCustomView(int layoutId, Context context) {
		// The layout is attached inside customDialogPanel, so its views can be found through
		// mDialogView.
		View.inflate(context, layoutId, (ViewGroup) mDialogView.findViewById(R.id.customDialogPanel));
		return this;
	}

	public AlertDialog show() {
		// The dialog is created and shown from the builder, which holds mDialogView as its
		// content.
		return mBuilder.show();
	}
}
