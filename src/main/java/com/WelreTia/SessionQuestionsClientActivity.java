/*
 * Runs one chat with a single visitor or operator. While the screen is resumed, a one-second loop
 * rebuilds the message list from CleverSiteManager, marks the messages as read, and updates the
 * typing line and the send button. The send button accepts a pending dialog while the manager
 * holds its initial packet, and otherwise sends the typed text. Typing reports composing or pause
 * for the current thread. The unsent text is saved per user in onPause and restored in onCreate,
 * so a draft survives leaving the screen.
 */
package com.WelreTia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.WelreTia.Common.CleverPreferences;
import com.WelreTia.Core.CleverSiteManager;
import com.WelreTia.Core.Objects.ClientDialog;

import java.util.Date;
import java.util.Map;

import org.jivesoftware.smack.packet.Packet;

/**
 * Окно диалога с клиентом (или оператором): сообщения с историей, отправка, принятие нового
 * диалога, быстрые фразы, передача диалога другому оператору.
 */
public class SessionQuestionsClientActivity extends Activity {
	/**
	 * Set to the newest instance in both onCreate and onResume, so it holds the screen that was
	 * created or resumed most recently.
	 */
	public static Activity mContext = null;
	/** True между onResume и onPause. */
	public static boolean bIsActive = false;
	/** Имя собеседника, показывается в заголовке. */
	public static String header_name_activity = "";
	/** Текст сообщения, на котором было долгое нажатие. */
	public static String messageCopy = "";
	/** Выставляется после передачи диалога другому оператору: окно закрывается. */
	public static boolean STATE_REFRESHING = false;

	String name_user;
	SessionQuestionsClientViewAdapter mViewAdapter;
	EditText etMessage;
	Button btnSend;
	TextView tvTyping;
	final Handler handler = new Handler();
	/**
	 * Reposts itself every 1000 ms, so the single post in onResume starts a loop that lasts until
	 * removeCallbacks in onPause.
	 */
	final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			onLoadResult();
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_session_questions_client);
		mContext = this;
		// Both extras can be absent and then are null. name_user is the key for every manager map
		// and preference used below.
		header_name_activity = getIntent().getStringExtra("name_client");
		name_user = getIntent().getStringExtra("name_user");
		setTitle(header_name_activity);

		ListView lvMessages = (ListView) findViewById(R.id.listView_messages);
		mViewAdapter = new SessionQuestionsClientViewAdapter(this);
		lvMessages.setAdapter(mViewAdapter);
		registerForContextMenu(lvMessages);
		tvTyping = (TextView) findViewById(R.id.tv_typing);

		etMessage = (EditText) findViewById(R.id.et_message);
		// The draft is restored before the watcher is added, so restoring it does not report
		// composing.
		etMessage.setText(CleverPreferences.getInstance().getChatMessageToClient(this, name_user));
		etMessage.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit reports a state. Non-empty text means composing. Empty text means
				// pause, and that includes the setText("") after a send.
				if (s.length() > 0)
					CleverSiteManager.getInstance().startComposing(name_user, getThread());
				else
					CleverSiteManager.getInstance().startPauseChat(name_user, getThread());
			}
		});

		btnSend = (Button) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});
		findViewById(R.id.btnQuickPhrases).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showQuickPhrases();
			}
		});
		findViewById(R.id.btnHistory).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The screen is refreshed at once. History that arrives later shows up on the next
				// tick of the one-second loop.
				CleverSiteManager.getInstance().getHistory(name_user, getThread(), false);
				onLoadResult();
			}
		});
		findViewById(R.id.btnRedirect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SessionQuestionsClientActivity.this, RedirectClientActivity.class);
				intent.putExtra("user_activity", name_user);
				intent.putExtra("Thread", getThread());
				startActivity(intent);
			}
		});
	}

	/** Поток открытого диалога, иначе поток первого сообщения. */
	String getThread() {
		// A thread from an open dialog wins. The manager's current thread for the user is used
		// only when no dialog is open.
		ClientDialog clientDialog = CleverSiteManager.getInstance().openDialogs.get(name_user);
		if (clientDialog != null)
			return clientDialog.getDialogThread();
		return CleverSiteManager.getInstance().getCurrentThreadForUser(name_user);
	}

	/** Непринятый диалог принимается (текст необязателен), иначе отправляется текст. */
	void sendMessage() {
		String text = etMessage.getText().toString();
		Packet initPacket = CleverSiteManager.getInstance().initPackets.get(name_user);
		// Cases: a pending initial packet with an empty field still accepts the dialog. No pending
		// packet and an empty field returns here, so the field is not cleared and nothing is
		// refreshed.
		if (initPacket != null)
			CleverSiteManager.getInstance().pullInitDialog(initPacket, text);
		else if (text.length() > 0)
			CleverSiteManager.getInstance().sendChatMessage(name_user, text);
		else
			return;
		// Clearing the field fires the watcher with empty text, which reports pause after the
		// send.
		etMessage.setText("");
		onLoadResult();
	}

	void showQuickPhrases() {
		final DialogQPListAdapter adapter = new DialogQPListAdapter(this);
		for (String phrase : CleverPreferences.getInstance().getPhrases(getApplicationContext()))
			adapter.addItem(phrase);
		new AlertDialog.Builder(this).setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The phrase replaces the whole field rather than being inserted. The cursor is
				// then moved to the end.
				etMessage.setText(adapter.getItem(which));
				etMessage.setSelection(etMessage.length());
			}
		}).show();
	}

	void onLoadResult() {
		CleverSiteManager manager = CleverSiteManager.getInstance();
		// The list is rebuilt from scratch on each call and shows the entries in the map's
		// iteration order. No items are merged in.
		mViewAdapter.clear();
		for (Map.Entry<Date, Packet> item : manager.getMessagesByUserWithHistory(name_user).entrySet())
			mViewAdapter.addItem(item);
		mViewAdapter.notifyDataSetChanged();
		manager.makeMessagesAsRead(name_user);
		// Only the exact state "active" shows the typing line. A null or any other state hides it.
		tvTyping.setVisibility("active".equals(manager.chatstatesDialogs.get(name_user)) ? View.VISIBLE : View.GONE);
		// The label reads "Принять" for as long as an initial packet is pending for this user.
		btnSend.setText(manager.initPackets.containsKey(name_user) ? "Принять" : "Отправить");
	}

	@Override
	protected void onResume() {
		super.onResume();
		mContext = this;
		// The flag is used once: it is reset, and the screen closes before the active chat is
		// reported or the refresh loop starts.
		if (STATE_REFRESHING) {
			STATE_REFRESHING = false;
			finish();
			return;
		}
		bIsActive = true;
		CleverSiteManager.getInstance().startActiveChat(name_user, getThread());
		handler.post(refresh);
	}

	@Override
	protected void onPause() {
		bIsActive = false;
		super.onPause();
		// The loop stops first. Then the inactive state is reported, and the draft is saved for
		// the next onCreate.
		handler.removeCallbacks(refresh);
		CleverSiteManager.getInstance().startInActiveChat(name_user, getThread());
		CleverPreferences.getInstance().saveChatMessageToClient(getApplicationContext(), name_user,
				etMessage.getText().toString());
	}

	@Override
	public void onUserInteraction() {
		// Activity in this chat counts for the away timer of the tabbed screen.
		TabMainFrameActivity.lastUserAction = SystemClock.elapsedRealtime();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The only item. Selecting it copies whatever messageCopy holds at that moment.
		menu.add("Копировать");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
				.setPrimaryClip(ClipData.newPlainText("message", messageCopy));
		return true;
	}

	public void notifyAboutCloseDialog() {
		// Wrapped so the notice can be shown from a thread other than the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(SessionQuestionsClientActivity.this, AlertDialog.THEME_HOLO_LIGHT)
						.setIcon(android.R.drawable.ic_dialog_info).setTitle("Внимание")
						.setMessage("Текущий диалог закрыт").setPositiveButton("OK", null).show();
			}
		});
	}

	/** Запрос на передачу диалога от другого оператора, поверх этого окна. */
	public void redirectClientChat(String user, Packet packet) {
		((ListClientOperatorActivity) ListClientOperatorActivity.mContext).redirectClientChat(user, packet, this);
	}
}
