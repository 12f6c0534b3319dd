package com.WelreTia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.WelreTia.Common.CleverPreferences;
import com.WelreTia.Core.CleverSiteManager;
import com.WelreTia.Core.NotificationServiceManager;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Name;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;

/**
 * Plays Android's part for the tests and the start: opens the activities and services the app
 * starts, runs the main looper, and gives plain Smack peers (visitors, the second operator) on
 * the stand-in chat server.
 */
public class AppHost {
	/**
	 * The service domain of every peer's JID and of the operator replyShown writes to.
	 */
	public static final String DOMAIN = "livechat.example";
	/**
	 * Set by the standin.dir property, target/standin by default, with the http directory under
	 * it.
	 */
	public static final File HTTP_DATA = new File(System.getProperty("standin.dir", "target/standin"), "http");

	final Application app = RuntimeEnvironment.getApplication();
	final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();
	final List<Peer> peers = new ArrayList<Peer>();
	final List<ConnectionCreationListener> creationListeners = new ArrayList<ConnectionCreationListener>();
	final List<java.io.Closeable> servers = new ArrayList<java.io.Closeable>();
	/** The stanzas the app sent since sign-in, as XML. */
	final List<String> sent = new java.util.concurrent.CopyOnWriteArrayList<String>();

	/** Fresh process, with no HTTP stand-in data. */
	public AppHost() {
		this(true);
	}

	/** Fresh process: the app's singletons and statics as Android would start them. */
	public AppHost(boolean clearHttpData) {
		// Statics outlive a test in one JVM. Each is reset to its fresh-process value, so a test
		// sees nothing of the one before.
		CleverSiteManager.connection = null;
		CleverSiteManager._instance = null;
		CleverSiteManager.redirectPackets.clear();
		ReflectionHelpers.setStaticField(CleverPreferences.class, "_instance", null);
		NotificationServiceManager.init(app);
		NotificationServiceManager.resetInstance();
		MainActivity.ShowUserChat = null;
		MainActivity.NewDialog = false;
		MainActivity.RedirectDialog = false;
		MainActivity.main_context = null;
		MainActivity.defaultHandler = null;
		ListClientOperatorActivity.mContext = null;
		ListClientOperatorActivity.bIsActive = true;
		ListClientOperatorActivity.redirectAlertDialog.clear();
		SessionQuestionsClientActivity.mContext = null;
		SessionQuestionsClientActivity.bIsActive = false;
		SessionQuestionsClientActivity.STATE_REFRESHING = false;
		RedirectClientActivity.mActivity = null;
		TabMainFrameActivity.allowStartAway = true;
		// AppStart passes false to keep data prepared beforehand. mkdirs always runs, so write()
		// and requests() have the directory.
		if (clearHttpData)
			deleteAll(HTTP_DATA);
		HTTP_DATA.mkdirs();
	}

	/** Ends what the test left running: activities, the app's connection, the peers. */
	public void close() {
		for (ActivityController<?> controller : controllers) {
			try {
				// Throws for a controller already past these states. Each controller is tried on
				// its own, so one failure does not leave the rest running.
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished or destroyed
			}
		}
		for (Peer peer : peers)
			disconnect(peer.connection);
		for (ConnectionCreationListener listener : creationListeners)
			XMPPConnection.removeConnectionCreationListener(listener);
		for (java.io.Closeable server : servers)
			try {
				server.close();
			} catch (java.io.IOException e) {
				// already closed
			}
		disconnect(CleverSiteManager.connection);
		CleverSiteManager.connection = null;
		CleverSiteManager._instance = null;
	}

	/**
	 * Errors are swallowed so that close() always finishes.
	 */
	static void disconnect(org.jivesoftware.smack.XMPPConnection connection) {
		try {
			if (connection != null && connection.isConnected())
				connection.disconnect();
		} catch (Exception e) {
			// already gone
		}
	}

	/** Runs for each connection the app makes from now on, before it connects. */
	public void onConnection(ConnectionCreationListener listener) {
		// Smack keeps these listeners statically. They are kept here for removal in close(), or
		// they would fire in later tests.
		XMPPConnection.addConnectionCreationListener(listener);
		creationListeners.add(listener);
	}

	/**
	 * Answers DNS queries on this machine (the JVM's dns.server) with an SRV record of the chat
	 * server at the given host, port 5222, until close().
	 */
	public void srv(final String host) throws Exception {
		// Loopback port 53. Binding needs rights for a privileged port on most Unix systems, and
		// fails while an earlier socket still holds it.
		final DatagramSocket socket = new DatagramSocket(53, InetAddress.getByName("127.0.0.1"));
		servers.add(socket);
		Thread answering = new Thread(() -> {
			try {
				while (true) {
					// 512 bytes is the plain UDP DNS message limit. Every query gets the same SRV
					// answer, whatever name or type it asks for.
					DatagramPacket query = new DatagramPacket(new byte[512], 512);
					socket.receive(query);
					org.xbill.DNS.Message request = new org.xbill.DNS.Message(query.getData());
					// Same ID as the query and QR set, so the resolver matches the answer to its
					// request.
					org.xbill.DNS.Message answer = new org.xbill.DNS.Message(request.getHeader().getID());
					answer.getHeader().setFlag(Flags.QR);
					answer.addRecord(request.getQuestion(), Section.QUESTION);
					// TTL, priority and weight are 0. The trailing dot makes the target an
					// absolute name for Name.fromString.
					answer.addRecord(new SRVRecord(request.getQuestion().getName(), DClass.IN, 0, 0, 0, 5222,
							Name.fromString(host + ".")), Section.ANSWER);
					byte[] wire = answer.toWire();
					socket.send(new DatagramPacket(wire, wire.length, query.getSocketAddress()));
				}
			} catch (java.io.IOException e) {
				// closed
			}
		});
		// Daemon, so the thread blocked in receive does not keep the JVM alive.
		answering.setDaemon(true);
		answering.start();
	}

	public <T extends Activity> T open(Class<T> activity, Intent intent) {
		// setup() runs create, start, postCreate, resume and visible. idle() then runs whatever
		// they posted.
		ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
		controllers.add(controller);
		idle();
		return controller.get();
	}

	public <T extends Activity> T open(Class<T> activity) {
		return open(activity, new Intent(app, activity));
	}

	/** Opens the activity the app started last, which must be of the given class. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T openStarted(final Class<T> activity) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(activity.getSimpleName() + " started", new Callable<Boolean>() {
			public Boolean call() {
				Intent intent;
				// Drains every started intent and keeps the last one of the class, so older queued
				// intents do not count. Intents without a component are skipped.
				while ((intent = shadowOf(app).getNextStartedActivity()) != null)
					if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName()))
						started[0] = intent;
				return started[0] != null;
			}
		});
		return open(activity, started[0]);
	}

	/** Makes a tab current and opens its activity from the tab's intent, as the host would. */
	public Activity openTab(int tab) throws Exception {
		// Robolectric does not start tab content itself, so the spec's intent is opened by hand.
		TabMainFrameActivity.tabHost.setCurrentTab(tab);
		Intent intent = shadowOf(shadowOf(TabMainFrameActivity.tabHost).getCurrentTabSpec()).getContentAsIntent();
		return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Signs in through LoginActivity as the operator would and opens the clients tab. */
	public ListClientOperatorActivity signIn(String login) throws Exception {
		LoginActivity login_activity = open(LoginActivity.class);
		((TextView) login_activity.findViewById(R.id.username)).setText(login);
		((TextView) login_activity.findViewById(R.id.password)).setText("secret");
		login_activity.onClick_btnSignIn(null);
		openStarted(TabMainFrameActivity.class);
		// Added after sign-in, so the stanzas of the login itself are not in sent.
		CleverSiteManager.connection.addPacketSendingListener(new PacketListener() {
			public void processPacket(Packet packet) {
				sent.add(packet.toXML().toString());
			}
		}, null);
		return (ListClientOperatorActivity) openTab(0);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, its clock going on with real time, until the condition holds (20 s at most). */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The limit is wall-clock time. Each round advances the looper 50 ms and then sleeps 50
		// ms, so posted delays such as the one-second refresh pass roughly as in real time.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			if (condition.call())
				return;
			Thread.sleep(50);
		}
		fail("timed out waiting for: " + what);
	}

	/** Sends a chat message from the peer and waits until the chat screen shows it. */
	public static void replyShown(Peer peer, Activity chat, final String body) throws Exception {
		// Always addressed to op1, whatever login the test used.
		Message reply = new Message("op1@" + DOMAIN, Message.Type.chat);
		reply.setBody(body);
		peer.send(reply);
		final android.widget.ListView messages = (android.widget.ListView) chat.findViewById(R.id.listView_messages);
		waitFor("shown: " + body, () -> {
			// Rows are not laid out on their own under Robolectric. populateItems creates them so
			// that visibleText can read them.
			shadowOf(messages).populateItems();
			return visibleText(messages).contains(body);
		});
	}

	/** Texts shown by the views under root (and in the shown dialogs when root is null). */
	public static String visibleText(View root) {
		StringBuilder text = new StringBuilder();
		if (root == null) {
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				if (dialog.isShowing())
					collect(dialog.getWindow().getDecorView(), text);
		} else {
			collect(root, text);
		}
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		// Hidden views and their children are skipped. Password fields print as four dots, so the
		// output carries no password.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text.append(((TextView) view).getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod
					? "••••" : ((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), text);
	}

	/** A visitor or operator of the stand-in server, on a plain Smack connection. */
	public Peer peer(String user) throws Exception {
		Peer peer = new Peer(user);
		peers.add(peer);
		return peer;
	}

	public static class Peer {
		public final String jid;
		public final XMPPTCPConnection connection;
		final List<Message> received = new java.util.concurrent.CopyOnWriteArrayList<Message>();

		Peer(String user) throws Exception {
			jid = user + "@" + DOMAIN;
			ConnectionConfiguration config = new ConnectionConfiguration(DOMAIN, 5222);
			// TLS is required, so connect fails if the server does not offer it.
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
			connection = new XMPPTCPConnection(config);
			connection.connect();
			connection.login(user, "secret");
			connection.getRoster();
			connection.addPacketListener(new PacketListener() {
				public void processPacket(Packet packet) {
					// The filter passes only Message packets, so the cast holds.
					received.add((Message) packet);
				}
			}, new org.jivesoftware.smack.filter.PacketTypeFilter(Message.class));
		}

		public void send(Message message) throws Exception {
			// From is set to the full JID of this connection.
			message.setFrom(connection.getUser());
			connection.sendPacket(message);
		}

		/** A received message whose XML holds all the given parts (taken out), 20 s at most. */
		public Message receive(String... parts) throws Exception {
			long end = System.currentTimeMillis() + 20000;
			while (System.currentTimeMillis() < end) {
				// Lets the app's main looper run, so its replies get sent while waiting.
				idle();
				for (Message message : received)
					if (containsAll(message.toXML().toString(), parts)) {
						// Removed so that a later receive cannot match it again. Removing during
						// the loop is allowed, because the iterator works on a snapshot.
						received.remove(message);
						return message;
					}
				Thread.sleep(50);
			}
			// Unreachable, because fail throws.
			fail("no message with " + String.join(", ", parts) + " in " + received);
			return null;
		}
	}

	/**
	 * True when no parts are given.
	 */
	static boolean containsAll(String text, String... parts) {
		for (String part : parts)
			if (!text.contains(part))
				return false;
		return true;
	}

	public static void write(String path, String content) throws Exception {
		File file = new File(HTTP_DATA, path);
		file.getParentFile().mkdirs();
		// UTF-8, replacing any earlier file.
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	public static String requests() throws Exception {
		File log = new File(HTTP_DATA, "requests.log");
		// Empty while the file does not exist.
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}

	private static void deleteAll(File file) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		// Failed deletes are ignored.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteAll(child);
		file.delete();
	}
}
