/*
 * Drives LoginActivity through AppHost, which runs the chat server, seeds files and signs in extra
 * peers. One test checks that a good sign-in makes op1 visible to another peer, lists the waiting
 * visitor and loads history. The others check how a wrong password, a connection cut during
 * authentication, an empty password and no network end: with a message on screen, no new activity,
 * or no connection at all. Each test gets its own AppHost, closed after it in close.
 */
package com.WelreTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.WelreTia.Core.CleverSiteManager;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sign-in through LoginActivity against the stand-in chat server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	AppHost host = new AppHost();

	@After
	public void close() {
		host.close();
	}

	/**
	 * Builds one entry of an opened-dialog file: a message from the visitor with thread, subject
	 * and a client data block, the shape ClientDialog.fillByData reads.
	 */
	static String opened(String visitor, String thread, String name) {
		return "<message from=\"" + visitor + "\"><thread>" + thread + "</thread><subject>Вопрос</subject>"
				+ "<data xmlns=\"cleversite:data:client\"><client_name>" + name + "</client_name><site>shop.example</site></data></message>";
	}

	@Test
	public void signInOpensTabsOnlineWithWaitingDialogsAndHistory() throws Exception {
		// Both files are written before signIn, so the opened dialog and its history are in place
		// when op1 logs in; the history file is named by the visitor address.
		AppHost.write("dialogs/op1@livechat.example/opened/1.xml", opened("visitor1@livechat.example", "t-1", "Анна"));
		AppHost.write("history/visitor1@livechat.example.xml",
				"<message id=\"h1\" to=\"op1@livechat.example\" from=\"visitor1@livechat.example\"><thread>t-1</thread>"
						+ "<body>Здравствуйте</body><x stamp=\"20261201T10:00:00\"/></message>");
		// op2 is connected first so its roster can show op1's presence turning available.
		final AppHost.Peer op2 = host.peer("op2");
		final ListClientOperatorActivity clients = host.signIn("op1");

		AppHost.waitFor("op1 online for op2", () -> op2.connection.getRoster().getPresence("op1@livechat.example").getType() == Presence.Type.available);
		final ListView list = (ListView) clients.findViewById(R.id.listView_CP);
		AppHost.waitFor("visitor row", () -> AppHost.visibleText(list).contains("Анна"));
		// The history lookup for the visitor must give back the stored message h1, checked by its
		// body.
		assertEquals("Здравствуйте", ((org.jivesoftware.smack.packet.Message) CleverSiteManager.getInstance()
				.getMessagesByUserWithHistory("visitor1@livechat.example").values().iterator().next()).getBody());
	}

	@Test
	public void wrongPasswordIsTold() throws Exception {
		LoginActivity login = host.open(LoginActivity.class);
		((TextView) login.findViewById(R.id.username)).setText("op1");
		((TextView) login.findViewById(R.id.password)).setText("wrong");
		login.onClick_btnSignIn(null);
		AppHost.waitFor("error shown", () -> AppHost.visibleText(null).contains("Неправильный логин или пароль"));
		assertFalse(CleverSiteManager.getInstance().isAuthenticated());
	}

	@Test
	public void connectionLostDuringSignInIsTold() throws Exception {
		// Every new connection gets an interceptor that drops it as soon as the SASL auth packet
		// goes out, so the link fails in the middle of sign-in, not before it.
		host.onConnection(connection -> connection.addPacketInterceptor(packet -> AppHost.disconnect(connection),
				packet -> packet instanceof SASLMechanism.AuthMechanism));
		LoginActivity login = host.open(LoginActivity.class);
		((TextView) login.findViewById(R.id.username)).setText("op1");
		((TextView) login.findViewById(R.id.password)).setText("secret");
		login.onClick_btnSignIn(null);
		// Waits until the Подождите progress text is gone; by then the error text must show and no
		// activity may have been started.
		AppHost.waitFor("sign-in over", () -> !AppHost.visibleText(null).contains("Подождите"));
		assertTrue(AppHost.visibleText(null).contains("Ошибка"));
		assertNull(shadowOf(host.app).getNextStartedActivity());
	}

	@Test
	public void emptyFieldDoesNothing() throws Exception {
		LoginActivity login = host.open(LoginActivity.class);
		((TextView) login.findViewById(R.id.username)).setText("op1");
		// Only the password is empty here: the click must open no dialog, start no activity and
		// leave the static connection null.
		login.onClick_btnSignIn(null);
		AppHost.idle();
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(host.app).getNextStartedActivity());
		assertTrue(CleverSiteManager.connection == null);
	}

	@Test
	public void noNetworkIsTold() throws Exception {
		LoginActivity login = host.open(LoginActivity.class);
		((TextView) login.findViewById(R.id.username)).setText("op1");
		((TextView) login.findViewById(R.id.password)).setText("secret");
		// With no active network, the connectivity check stops sign-in before any connection is
		// made.
		shadowOf((android.net.ConnectivityManager) host.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		login.onClick_btnSignIn(null);
		// A plain idle is enough, because the no-network message needs only main looper tasks.
		AppHost.idle();
		assertTrue(AppHost.visibleText(null).contains("Нет интернет соединения"));
		assertTrue(CleverSiteManager.connection == null);
	}
}
