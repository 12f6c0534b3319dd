/*
 * Drives the operator's handling of visitor dialogs under Robolectric. Each test signs in as op1
 * through AppHost and has a visitor peer send XMPP messages. It then works the screens by clicks,
 * long presses and dialog answers, and checks both the screen and what the visitor peer receives.
 * The static helpers build on one another: newDialog, then row to wait for the result, then
 * signInWithNewDialog and signInWithAcceptedDialog. HandOverTest and OperatorJobsTest reuse them.
 * The tests read shared state straight from the CleverSiteManager and CleverPreferences
 * singletons, and close() hands cleanup to AppHost after every test.
 */
package com.WelreTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.WelreTia.Common.CleverPreferences;
import com.WelreTia.Core.CleverSiteManager;
import com.WelreTia.Core.PackageExtension.DataIgnorePacketExtension;
import com.WelreTia.Core.PackageExtension.InitClientDialogPacketExtension;
import com.WelreTia.Core.PackageExtension.NotificationPacketExtension;

import java.io.File;
import java.nio.file.Files;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The jobs on a visitor's dialog, against the stand-in chat server. */
@RunWith(RobolectricTestRunner.class)
public class ClientJobsTest {
	/**
	 * JID the tests expect for the peer made by host.peer("visitor1"). The manager's maps
	 * (initPackets, openDialogs, unread counts) and the notification tag are all looked up by it.
	 */
	static final String VISITOR = "visitor1@livechat.example";
	/**
	 * JUnit builds a new test instance for each test method, so every test gets its own AppHost.
	 */
	AppHost host = new AppHost();

	@After
	public void close() {
		host.close();
	}

	/** A visitor opens a new dialog: a headline to the operator with its data. */
	static void newDialog(AppHost.Peer visitor, String name) throws Exception {
		// Addressed to op1, the account host.signIn("op1") uses, so the signed-in operator is the
		// one that receives it.
		Message message = new Message("op1@livechat.example", Message.Type.headline);
		// The thread is derived from the name: "Анна" gives "thread-Анна", which mailHistory later
		// expects to find in the mail request.
		message.setThread("thread-" + name);
		message.setSubject("Новый вопрос");
		message.setBody("Добрый день");
		// The client data extension carries the visitor's name, site and page. The name is the
		// text the operator list row shows, and row() waits for that text.
		InitClientDialogPacketExtension data = new InitClientDialogPacketExtension("data", "cleversite:data:client");
		data.setClient_client_name(name);
		data.setClient_site("shop.example");
		data.setClient_page("/cart");
		message.addExtension(data);
		visitor.send(message);
	}

	/** Waits for the row showing the text and gives its position. */
	static int row(final ListView list, final String text) throws Exception {
		// The list items are populated on every poll before searching, so rows added since the
		// last poll are seen. The wait ends once some item contains the text.
		AppHost.waitFor("row " + text, () -> {
			shadowOf(list).populateItems();
			return shadowOf(list).findIndexOfItemContainingText(text) >= 0;
		});
		// Searches once more after the wait to return the index. Because the match is by
		// containment, a name that is part of another name could match that other row.
		return shadowOf(list).findIndexOfItemContainingText(text);
	}

	/**
	 * Takes any Activity rather than the client list, because the operators tab shows its list
	 * under the same listView_CP id.
	 */
	static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.listView_CP);
	}

	/** Long press on a row, then one item of its menu. */
	static void longPress(ListClientOperatorActivity clients, int position, int item) {
		ListView list = list(clients);
		// Calls the long-click listener directly with a null view, using the position as the id
		// too. The menu choice on the next line then applies to that row.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		// The item goes straight to onContextItemSelected without the menu being shown.
		// AppHost.idle() follows so that the choice's effects are in place before the caller
		// checks.
		clients.onContextItemSelected(new RoboMenuItem(item));
		AppHost.idle();
	}

	/** Types into the latest dialog's field and presses its OK. */
	static void answerDialog(int field, String text) {
		// Takes the most recently shown dialog, so this must be called right after the step that
		// opens it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(field)).setText(text);
		dialog.findViewById(R.id.okCustomDialog).performClick();
		AppHost.idle();
	}

	/**
	 * Returns once Анна's pending dialog has its row on the client list, with op1 signed in.
	 */
	static ListClientOperatorActivity signInWithNewDialog(AppHost host, AppHost.Peer visitor) throws Exception {
		ListClientOperatorActivity clients = host.signIn("op1");
		newDialog(visitor, "Анна");
		row(list(clients), "Анна");
		return clients;
	}

	static SessionQuestionsClientActivity openChat(AppHost host, ListClientOperatorActivity clients, String name) throws Exception {
		// Clicking the row starts the chat screen, and openStarted gives that started
		// SessionQuestionsClientActivity.
		shadowOf(list(clients)).performItemClick(row(list(clients), name));
		return host.openStarted(SessionQuestionsClientActivity.class);
	}

	@Test
	public void newDialogNotifiesAndShowsPendingRow() throws Exception {
		ListClientOperatorActivity clients = signInWithNewDialog(host, host.peer("visitor1"));
		View row = list(clients).getChildAt(row(list(clients), "Анна"));
		ImageView status = (ImageView) row.findViewById(R.id.ic_status);
		// A dialog not yet accepted shows ic_status_una. getCreatedFromResId tells which drawable
		// resource the icon was set from.
		assertEquals(R.drawable.ic_status_una, shadowOf(status.getDrawable()).getCreatedFromResId());
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is found by tag VISITOR and id 10001, the same pair that the tap tests
		// read the content intent from.
		Notification notification = shadowOf(notifications).getNotification(VISITOR, 10001);
		assertEquals("Новый диалог", notification.extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void acceptWithQuickPhraseAndChatBothWays() throws Exception {
		// Stored before sign-in so that the picker's first entry is this phrase, as the click at
		// index 0 below expects.
		CleverPreferences.getInstance().addPhrases(host.app, "Чем могу помочь?");
		AppHost.Peer visitor = host.peer("visitor1");
		ListClientOperatorActivity clients = signInWithNewDialog(host, visitor);
		SessionQuestionsClientActivity chat = openChat(host, clients, "Анна");
		assertEquals("Анна", chat.getTitle().toString());

		chat.findViewById(R.id.btnQuickPhrases).performClick();
		AppHost.idle();
		// Picking a quick phrase fills the message field; it does not send the phrase.
		shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
		assertEquals("Чем могу помочь?", ((EditText) chat.findViewById(R.id.et_message)).getText().toString());
		// In a pending dialog, sending first accepts it. The visitor gets begin_dialog before the
		// text, and the init packet then leaves initPackets.
		chat.findViewById(R.id.btnSend).performClick();
		visitor.receive("event=\"begin_dialog\"");
		assertEquals("Чем могу помочь?", visitor.receive("<body>Чем могу помочь?</body>").getBody());
		assertFalse(CleverSiteManager.getInstance().initPackets.containsKey(VISITOR));

		AppHost.replyShown(visitor, chat, "Нужна доставка");
		// The operator's own message stays listed alongside the visitor's reply.
		assertTrue(AppHost.visibleText(chat.findViewById(R.id.listView_messages)).contains("Чем могу помочь?"));

		// unread while the chat is not shown, read once it is
		chat.onPause();
		// Of type chat rather than headline. While the chat is paused, it counts toward the
		// visitor's unread messages.
		Message reply = new Message("op1@livechat.example", Message.Type.chat);
		reply.setBody("Вы здесь?");
		visitor.send(reply);
		// This single message brings the count to exactly 1. onResume then marks it read, bringing
		// the count back to 0.
		AppHost.waitFor("unread", () -> CleverSiteManager.getInstance().getMessagesUnRead(VISITOR) == 1);
		chat.onResume();
		AppHost.idle();
		assertEquals(0, CleverSiteManager.getInstance().getMessagesUnRead(VISITOR));
	}

	@Test
	public void skipNewDialog() throws Exception {
		AppHost.Peer visitor = host.peer("visitor1");
		final ListClientOperatorActivity clients = signInWithNewDialog(host, visitor);
		// Row 0 is Анна's pending dialog, the only row. The ignore choice sends the visitor an
		// ignore request.
		longPress(clients, 0, R.id.ignore_dialog);
		Message ignore = visitor.receive("cleversite:data:ignore");

		// The ok result is sent on the ignore request's own thread. The test waits for the row to
		// go only after this answer.
		Message ok = new Message("op1@livechat.example", Message.Type.headline);
		ok.setThread(ignore.getThread());
		ok.addExtension(new DataIgnorePacketExtension("data", "cleversite:data:ignore", "result", "ok"));
		visitor.send(ok);
		AppHost.waitFor("row gone", () -> list(clients).getAdapter().getCount() == 0);
	}

	static ListClientOperatorActivity signInWithAcceptedDialog(AppHost host, AppHost.Peer visitor) throws Exception {
		// Accepts through the manager with "" as the second argument, not through the chat screen.
		// Returns once the visitor has the begin_dialog event.
		ListClientOperatorActivity clients = signInWithNewDialog(host, visitor);
		CleverSiteManager manager = CleverSiteManager.getInstance();
		manager.pullInitDialog(manager.initPackets.get(VISITOR), "");
		visitor.receive("event=\"begin_dialog\"");
		return clients;
	}

	@Test
	public void closeDialogWithReason() throws Exception {
		AppHost.Peer visitor = host.peer("visitor1");
		final ListClientOperatorActivity clients = signInWithAcceptedDialog(host, visitor);
		// A saved draft for the visitor. Closing the dialog must clear it, which the last
		// assertion checks as an empty string.
		CleverPreferences.getInstance().saveChatMessageToClient(host.app, VISITOR, "черновик");
		longPress(clients, 0, R.id.close_dialog);
		// The close reason is typed into ip_edit_text of the dialog that the close choice opens.
		answerDialog(R.id.ip_edit_text, "Вопрос решён");
		assertEquals("Оператор завершил диалог", visitor.receive("event=\"end_dialog\"").getBody());
		AppHost.waitFor("row gone", () -> list(clients).getAdapter().getCount() == 0);
		assertEquals("", CleverPreferences.getInstance().getChatMessageToClient(host.app, VISITOR));
	}

	@Test
	public void blockVisitorWithReason() throws Exception {
		AppHost.Peer visitor = host.peer("visitor1");
		ListClientOperatorActivity clients = signInWithAcceptedDialog(host, visitor);
		longPress(clients, 0, R.id.block_client);
		answerDialog(R.id.ip_edit_text, "Спам & реклама");
		visitor.receive("event=\"block\"");
		// The reason is escaped in the XML sent, so "&" arrives as "&amp;" inside the comment
		// attribute. host.sent doubles as the failure message.
		assertTrue(host.sent.toString(), host.sent.toString().contains("event=\"block\" comment=\"Спам &amp; реклама\""));
	}

	@Test
	public void mailHistory() throws Exception {
		ListClientOperatorActivity clients = signInWithAcceptedDialog(host, host.peer("visitor1"));
		longPress(clients, 0, R.id.send_history);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.ip_edit_text1)).setText("boss@shop.example");
		// the mail server answers after 2 s; the screen does not wait for it
		String server = new String(Files.readAllBytes(new File(AppHost.HTTP_DATA.getParentFile(), "http.pid").toPath())).trim();
		// SIGSTOP freezes the server so that any request to it hangs. waitFor makes sure the
		// server is frozen before the mail is sent.
		new ProcessBuilder("sh", "-c", "kill -STOP " + server).start().waitFor();
		// Not waited on: a background shell resumes the server after 2 s.
		new ProcessBuilder("sh", "-c", "sleep 2; kill -CONT " + server).start();
		long start = System.currentTimeMillis();
		answerDialog(R.id.ip_edit_text2, "Для отчёта");
		// 1500 ms is less than the 2 s freeze, so a send that waited for the server's answer would
		// fail here.
		assertTrue(System.currentTimeMillis() - start < 1500);
		assertFalse(dialog.isShowing());
		// Once the server runs again, the recorded requests must hold the sender script path and
		// the email, comment, thread and send_history fields.
		AppHost.waitFor("mail sent", () -> AppHost.containsAll(AppHost.requests(), "bitrix_sender_senderdefenderser.php",
				"\"email\": \"boss@shop.example\"", "\"comment\": \"Для отчёта\"", "\"threadid\": \"thread-Анна\"",
				"\"send_history\": \"1\""));
	}

	@Test
	public void visitorEndsDialog() throws Exception {
		AppHost.Peer visitor = host.peer("visitor1");
		signInWithAcceptedDialog(host, visitor);
		Message end = new Message("op1@livechat.example", Message.Type.chat);
		// An end_dialog notification with no body: the operator is first told that the current
		// dialog is closed.
		end.addExtension(new NotificationPacketExtension("notification", "cleversite:notification", "event", "end_dialog"));
		visitor.send(end);
		AppHost.waitFor("closed told", () -> AppHost.visibleText(null).contains("Текущий диалог закрыт"));

		// The same packet sent again with a body. After it, the dialog leaves openDialogs and its
		// messages, history included, are gone.
		end.setBody("Посетитель закрыл окно");
		visitor.send(end);
		AppHost.waitFor("state cleared", () -> !CleverSiteManager.getInstance().openDialogs.containsKey(VISITOR)
				&& CleverSiteManager.getInstance().getMessagesByUserWithHistory(VISITOR).isEmpty());
	}

	@Test
	public void dialogsWaitingAtSignInArePendingAndAccepted() throws Exception {
		// A dialog already waiting in op1's new-dialogs folder before sign-in, with thread t-9.
		// SignInTest.opened gives the file's contents.
		AppHost.write("dialogs/op1@livechat.example/new/1.xml", SignInTest.opened(VISITOR, "t-9", "Борис"));
		AppHost.Peer visitor = host.peer("visitor1");
		ListClientOperatorActivity clients = host.signIn("op1");
		View row = list(clients).getChildAt(row(list(clients), "Борис"));
		assertEquals(R.drawable.ic_status_una, shadowOf(((ImageView) row.findViewById(R.id.ic_status)).getDrawable()).getCreatedFromResId());

		SessionQuestionsClientActivity chat = openChat(host, clients, "Борис");
		chat.findViewById(R.id.btnSend).performClick();
		// Sending from this chat accepts the dialog under t-9, the thread taken from the file.
		assertEquals("t-9", visitor.receive("event=\"begin_dialog\"").getThread());
	}

	@Test
	public void notificationTapOpensChat() throws Exception {
		signInWithNewDialog(host, host.peer("visitor1"));
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Takes the Intent saved in the notification's PendingIntent and replays the launch path
		// with it: main screen, login, tab frame, first tab, and lastly the chat.
		Intent tap = shadowOf(shadowOf(notifications).getNotification(VISITOR, 10001).contentIntent).getSavedIntent();
		host.open(MainActivity.class, tap);
		host.openStarted(LoginActivity.class);
		host.openStarted(TabMainFrameActivity.class);
		host.openTab(0);
		SessionQuestionsClientActivity chat = host.openStarted(SessionQuestionsClientActivity.class);
		assertEquals("Анна", chat.getTitle().toString());
	}

	@Test
	public void messageNotificationsOpenTheirOwnChats() throws Exception {
		AppHost.Peer visitor = host.peer("visitor1");
		AppHost.Peer other = host.peer("visitor2");
		ListClientOperatorActivity clients = signInWithAcceptedDialog(host, visitor);
		newDialog(other, "Вера");
		row(list(clients), "Вера");
		CleverSiteManager manager = CleverSiteManager.getInstance();
		// With both dialogs accepted, each peer's chat message raises a message notification
		// tagged with that peer's own JID and id 10001.
		manager.pullInitDialog(manager.initPackets.get(other.jid), "");
		final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (final AppHost.Peer peer : new AppHost.Peer[] { visitor, other }) {
			Message question = new Message("op1@livechat.example", Message.Type.chat);
			question.setBody("Есть вопрос");
			peer.send(question);
			// The wait happens inside the loop, per peer, so the second notification cannot be
			// taken for the first.
			AppHost.waitFor("notified", () -> "Новое сообщение".equals(
					shadowOf(notifications).getNotification(peer.jid, 10001).extras.getString(Notification.EXTRA_TITLE)));
		}
		Intent tap = shadowOf(shadowOf(notifications).getNotification(VISITOR, 10001).contentIntent).getSavedIntent();
		// After visitor2's notification, visitor1's tap intent still names visitor1 in
		// ShowUserChat.
		assertEquals(VISITOR, tap.getStringExtra("ShowUserChat"));
	}

	@Test
	public void chatScreenTypingDraftHistoryAndCopy() throws Exception {
		// History stamps use this pattern in UTC. 36 hours back (129,600,000 ms before now) is
		// more than one day ago but less than two.
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
		format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		String stamp = format.format(new java.util.Date(System.currentTimeMillis() - 36 * 3600000L));
		AppHost.write("history/" + VISITOR + ".xml", "<message id=\"h1\" to=\"op1@livechat.example\" from=\"" + VISITOR
				+ "\"><thread>old</thread><body>Вчерашний вопрос</body><x stamp=\"" + stamp + "\"/></message>");
		AppHost.Peer visitor = host.peer("visitor1");
		ListClientOperatorActivity clients = signInWithAcceptedDialog(host, visitor);
		SessionQuestionsClientActivity chat = openChat(host, clients, "Анна");
		// Opening the chat sends the visitor an active chat state.
		visitor.receive("<active", "chatstates");

		EditText field = (EditText) chat.findViewById(R.id.et_message);
		field.setText("Сейчас проверю");
		// Typing sends composing on the dialog's thread. Pausing the chat sends inactive and saves
		// the text as the visitor's draft.
		visitor.receive("<composing", "thread-Анна");
		chat.onPause();
		visitor.receive("<inactive", "chatstates");
		assertEquals("Сейчас проверю", CleverPreferences.getInstance().getChatMessageToClient(host.app, VISITOR));

		// The visitor's composing headline arrives while the chat is paused. The reopened chat
		// refills the draft and shows the typing line.
		Message typing = new Message("op1@livechat.example", Message.Type.headline);
		typing.addExtension(new com.WelreTia.Core.PackageExtension.ComposingPacketExtension());
		visitor.send(typing);
		chat = openChat(host, clients, "Анна");
		assertEquals("Сейчас проверю", ((EditText) chat.findViewById(R.id.et_message)).getText().toString());
		final View typingLine = chat.findViewById(R.id.tv_typing);
		AppHost.waitFor("typing shown", () -> typingLine.getVisibility() == View.VISIBLE);

		// earlier history: a day further back at each press
		chat.findViewById(R.id.btnHistory).performClick();
		// After one press, one day back, the 36-hour-old record is not held yet. The HTTP requests
		// made serve as the failure message.
		assertFalse(AppHost.requests(), CleverSiteManager.getInstance().historyPackets.containsKey(VISITOR));
		chat.findViewById(R.id.btnHistory).performClick();
		final ListView messages = (ListView) chat.findViewById(R.id.listView_messages);
		shadowOf(messages).populateItems();
		assertTrue(AppHost.visibleText(messages).contains("Вчерашний вопрос"));
		// Two presses reach two days back, which covers the stamp, and historyIntervals records 2.
		assertEquals(2, (int) CleverSiteManager.getInstance().historyIntervals.get(VISITOR));

		// Context item 0 copies the static messageCopy to the clipboard. The value is set here
		// directly instead of through a long press.
		SessionQuestionsClientActivity.messageCopy = "Вчерашний вопрос";
		chat.onContextItemSelected(new RoboMenuItem(0));
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Вчерашний вопрос", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
