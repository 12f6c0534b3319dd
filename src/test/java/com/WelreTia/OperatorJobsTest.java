/*
 * Tests the operator's own features, with op2 or visitor peers watching through AppHost. Presence
 * is judged from op2's roster by seenMode. Dropped sessions are simulated by dropConnection, and
 * signedInAgain waits for re-authentication. The tests also cover the operators tab and
 * operator-to-operator chat, the away toggle and automatic away, sign-out, the service's
 * foreground notification and sync alarm, reconnection through SyncReceiver and
 * NetworkChangeReceiver, the boot receiver, quick-phrase editing, and the connection log. They
 * read the CleverSiteManager and CleverPreferences singletons directly, and close() ends AppHost
 * after each test.
 */
package com.WelreTia;

import static com.WelreTia.ClientJobsTest.VISITOR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.WelreTia.Common.CleverPreferences;
import com.WelreTia.Core.CleverSiteManager;
import com.WelreTia.Utils.Tools;

import java.io.File;
import java.net.SocketException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The operator's own jobs: operators tab, status, sign-out, session, phrases, log. */
@RunWith(RobolectricTestRunner.class)
public class OperatorJobsTest {
	AppHost host = new AppHost();

	@After
	public void close() {
		host.close();
	}

	/**
	 * Returns null when op1 is not available; otherwise returns op1's mode, with a missing mode
	 * counted as available.
	 */
	static Presence.Mode seenMode(AppHost.Peer peer) {
		Presence presence = peer.connection.getRoster().getPresence("op1@livechat.example");
		if (presence.getType() != Presence.Type.available)
			return null;
		return presence.getMode() == null ? Presence.Mode.available : presence.getMode();
	}

	@Test
	public void operatorsTabShowsPresenceAndChatsBothWays() throws Exception {
		AppHost.Peer op2 = host.peer("op2");
		host.signIn("op1");
		// Tab 1 is the operators tab, whose list shares listView_CP with the client list.
		final ListView list = ClientJobsTest.list(host.openTab(1));
		// Both the row and its online icon are retried, since op2's presence can arrive after its
		// row appears.
		AppHost.waitFor("op2 online", () -> {
			int row = ClientJobsTest.row(list, "Operator Two");
			ImageView status = (ImageView) list.getChildAt(row).findViewById(R.id.ic_status);
			return shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.ic_status_online;
		});
		shadowOf(list).performItemClick(ClientJobsTest.row(list, "Operator Two"));
		SessionQuestionsClientActivity chat = host.openStarted(SessionQuestionsClientActivity.class);
		((EditText) chat.findViewById(R.id.et_message)).setText("Коллега, привет");
		chat.findViewById(R.id.btnSend).performClick();
		op2.receive("<body>Коллега, привет</body>");

		AppHost.replyShown(op2, chat, "Привет!");
		// Sent straight through the manager rather than the screen, to the same peer.
		CleverSiteManager.getInstance().sendMessage("Есть минута?", op2.jid);
		op2.receive("<body>Есть минута?</body>");
	}

	@Test
	public void statusToggleAwayAndBack() throws Exception {
		final AppHost.Peer op2 = host.peer("op2");
		ListClientOperatorActivity clients = host.signIn("op1");
		final TextView toggle = (TextView) clients.findViewById(R.id.btnOperatorStatus);
		// The toggle may not have its click listener right after sign-in, so the test waits for
		// one.
		AppHost.waitFor("toggle ready", () -> shadowOf(toggle).getOnClickListener() != null);
		toggle.performClick();
		AppHost.waitFor("away seen", () -> seenMode(op2) == Presence.Mode.away);
		// allowStartAway is false after going away by hand and is true again once back online.
		assertFalse(TabMainFrameActivity.allowStartAway);
		toggle.performClick();
		AppHost.waitFor("online seen", () -> seenMode(op2) == Presence.Mode.available);
		assertTrue(TabMainFrameActivity.allowStartAway);
	}

	@Test
	public void goingAwayWithOpenDialogsAsksFirst() throws Exception {
		AppHost.Peer visitor = host.peer("visitor1");
		ListClientOperatorActivity clients = ClientJobsTest.signInWithAcceptedDialog(host, visitor);
		final TextView toggle = (TextView) clients.findViewById(R.id.btnOperatorStatus);
		AppHost.waitFor("toggle ready", () -> shadowOf(toggle).getOnClickListener() != null);
		toggle.performClick();
		// With an open dialog the toggle asks first, so isAway stays false until the operator
		// confirms.
		AppHost.idle();
		assertFalse(CleverSiteManager.getInstance().isAway);
		// Button02 confirms: the visitor gets end_dialog, isAway turns true and no dialog stays
		// open.
		ShadowDialog.getLatestDialog().findViewById(R.id.Button02).performClick();
		visitor.receive("event=\"end_dialog\"");
		assertTrue(CleverSiteManager.getInstance().isAway);
		assertTrue(CleverSiteManager.getInstance().openDialogs.isEmpty());
	}

	@Test
	public void goesAwayByItselfAfterAwayTime() throws Exception {
		CleverPreferences.getInstance().setAwayTime(host.app, 1);
		AppHost.Peer op2 = host.peer("op2");
		host.signIn("op1");
		// Moves the main looper clock 61 s ahead, past the away time of 1 set above, which
		// switches op1 to away.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("Статус изменён на «Отошёл»", ShadowToast.getTextOfLatestToast());
		AppHost.waitFor("away seen", () -> seenMode(op2) == Presence.Mode.away);
	}

	@Test
	public void signOutWithOpenDialogs() throws Exception {
		AppHost.Peer visitor = host.peer("visitor1");
		final AppHost.Peer op2 = host.peer("op2");
		ClientJobsTest.signInWithAcceptedDialog(host, visitor);
		SettingsActivity settings = (SettingsActivity) host.openTab(2);
		// Called with a null view, as the handler is invoked without a real click.
		settings.onClick_btnOut(null);
		AppHost.idle();
		// Confirming sign-out ends the open dialog, stops the service, turns auto login off,
		// disconnects and finishes the screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.Button02).performClick();
		visitor.receive("event=\"end_dialog\"");
		assertEquals(CleverSiteService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
		assertFalse(CleverPreferences.getInstance().getAutoLogin(host.app));
		assertFalse(CleverSiteManager.connection.isConnected());
		assertTrue(settings.isFinishing());
		AppHost.waitFor("op1 gone for op2", () -> seenMode(op2) == null);
	}

	@Test
	public void serviceRunsInForegroundAndSchedulesSync() {
		// Creates the service and sends it one start command with flags 0 and start id 1.
		CleverSiteService service = Robolectric.buildService(CleverSiteService.class).create().startCommand(0, 1).get();
		assertEquals("Приложение запущено", shadowOf(service).getLastForegroundNotification().extras
				.getString(android.app.Notification.EXTRA_TEXT));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		// The repeating sync alarm fires every 10000 ms and targets SyncReceiver.
		assertEquals(10000, alarm.interval);
		assertEquals(SyncReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		service.onDestroy();
	}

	/** The connection drops as on a network failure. */
	static void dropConnection() throws Exception {
		// notifyConnectionError is reached by reflection with a SocketException, so the connection
		// fails as it would on a network error.
		ReflectionHelpers.callInstanceMethod(CleverSiteManager.connection, "notifyConnectionError",
				ReflectionHelpers.ClassParameter.from(Exception.class, new SocketException("network down")));
		AppHost.waitFor("connection dropped", () -> !CleverSiteManager.getInstance().isAuthenticated());
	}

	static void signedInAgain() throws Exception {
		AppHost.waitFor("signed in again", () -> CleverSiteManager.getInstance().isAuthenticated());
	}

	@Test
	public void droppedSessionSignsInAgainOffTheMainThreadAndOfflineDisconnects() throws Exception {
		host.srv("127.0.0.1"); // the server's SRV record names another host than the chat's domain
		final List<Thread> signIns = new CopyOnWriteArrayList<Thread>();
		// Records the thread of every authentication on each new connection, so the test can later
		// check that none ran on the main looper's thread.
		host.onConnection(connection -> connection.addConnectionListener(new AbstractConnectionListener() {
			@Override
			public void authenticated(XMPPConnection signedIn) {
				signIns.add(Thread.currentThread());
			}
		}));
		host.open(MainActivity.class);
		host.signIn("op1");
		dropConnection();
		// The first drop is healed by SyncReceiver, the second by NetworkChangeReceiver.
		new SyncReceiver().onReceive(host.app, new Intent());
		signedInAgain();

		dropConnection();
		new NetworkChangeReceiver().onReceive(host.app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		signedInAgain();
		assertFalse(signIns.contains(android.os.Looper.getMainLooper().getThread()));

		XMPPConnection connection = CleverSiteManager.connection;
		ConnectivityManager network = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = network.getActiveNetworkInfo();
		// With no active network, the receiver disconnects, marks the manager inactive and shows a
		// toast. Restoring the saved network info brings sign-in back.
		shadowOf(network).setActiveNetworkInfo(null);
		new NetworkChangeReceiver().onReceive(host.app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertFalse(connection.isConnected());
		assertFalse(CleverSiteManager.isActive());
		assertEquals("Нет интернет соединения", ShadowToast.getTextOfLatestToast());
		shadowOf(network).setActiveNetworkInfo(online);
		new NetworkChangeReceiver().onReceive(host.app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		signedInAgain();
	}

	@Test
	public void bootStartsService() {
		new OnBootReceiver().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(CleverSiteService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void quickPhrasesAddEditDelete() throws Exception {
		host.open(TabMainFrameActivity.class);
		// Both the plus on the fastest-phrases screen and the speed-phrase row in settings (tab 2)
		// open PhrasesActivity.
		host.open(FastestPhrasesActivity.class).onClick_ImageViewInPh(null);
		host.openStarted(PhrasesActivity.class);
		((SettingsActivity) host.openTab(2)).onClick_LinearLayoutSpeedPhrase(null);
		PhrasesActivity phrases = host.openStarted(PhrasesActivity.class);
		phrases.onClick_ImageViewInPh(null);
		AddPhrasesActivity add = host.openStarted(AddPhrasesActivity.class);
		((EditText) add.findViewById(R.id.edit_text_phrase)).setText("Добрый день!");
		add.onClick_SavePhrase(null);
		assertTrue(add.isFinishing());

		phrases = host.open(PhrasesActivity.class);
		ListView list = (ListView) phrases.findViewById(R.id.listView_phrases);
		shadowOf(list).populateItems();
		// Counts the dialogs shown so far, so that after the long press exactly one more, the
		// context menu, can be checked.
		int menus = ShadowDialog.getShownDialogs().size();
		// ListView.performLongPress is called by reflection to take the list's own long-press path
		// on row 0.
		ReflectionHelpers.callInstanceMethod(list, "performLongPress", ReflectionHelpers.ClassParameter.from(View.class, list.getChildAt(0)),
				ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(long.class, 0L));
		assertEquals(menus + 1, ShadowDialog.getShownDialogs().size()); // the context menu, once
		phrases.onContextItemSelected(new RoboMenuItem(R.id.edit_phrase));
		AddPhrasesActivity edit = host.openStarted(AddPhrasesActivity.class);
		EditText text = (EditText) edit.findViewById(R.id.edit_text_phrase);
		assertEquals("Добрый день!", text.getText().toString());
		text.setText("Доброе утро!");
		edit.onClick_SavePhrase(null);
		// Clears CleverPreferences' static _instance so the check below does not rest on the
		// instance that made the edit.
		ReflectionHelpers.setStaticField(CleverPreferences.class, "_instance", null);
		assertEquals("[Доброе утро!]", CleverPreferences.getInstance().getPhrases(host.app).toString());

		phrases = host.open(PhrasesActivity.class);
		list = (ListView) phrases.findViewById(R.id.listView_phrases);
		// Here the long-click listener is called directly, which is enough to mark row 0 for
		// delete.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		phrases.onContextItemSelected(new RoboMenuItem(R.id.delete_phrase));
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(CleverPreferences.getInstance().getPhrases(host.app).isEmpty());
	}

	@Test
	public void connectionLogHoldsSignInAndErrorsAndSettingsShowsIt() throws Exception {
		host.open(MainActivity.class);
		LoginActivity login = host.open(LoginActivity.class);
		((TextView) login.findViewById(R.id.username)).setText("op1");
		((TextView) login.findViewById(R.id.password)).setText("wrong");
		// A wrong password first, so the log holds the SASL failure as well as the later
		// successful sign-in.
		login.onClick_btnSignIn(null);
		AppHost.waitFor("error shown", () -> AppHost.visibleText(null).contains("Неправильный логин или пароль"));
		host.signIn("op1");

		String log = new String(Files.readAllBytes(new File(Tools.getLogFile()).toPath()), "UTF-8");
		assertTrue(log, log.contains("SASLErrorException") && log.contains("XMPP authenticated"));
		Activity settings = host.openTab(2);
		// The settings tab shows the same path that Tools.getLogFile() returns.
		assertEquals("Путь к лог файлу: " + Tools.getLogFile(),
				((TextView) settings.findViewById(R.id.logsPath)).getText().toString());
	}
}
