/*
 * Tests hand-over of a visitor's dialog between operators, in both directions. Outgoing cases sign
 * in op1 with Анна's accepted dialog, open its chat and the redirect screen, pick a target and
 * confirm, then play the other operator's answer from answer(). Incoming cases have op2 send the
 * offer built by request(), and check the dialog shown for it and what op2 gets back. The chat
 * field keeps the chat screen that startHandOver opened, for checks after the hand-over.
 */
package com.WelreTia;

import static com.WelreTia.ClientJobsTest.VISITOR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.WelreTia.Core.CleverSiteManager;
import com.WelreTia.Core.PackageExtension.DataRedirectClientPacketExtension;
import com.WelreTia.Core.PackageExtension.NotificationCancelRedirectPacketExtension;
import com.WelreTia.Core.PackageExtension.SendUserIgnorePacketExtension;
import com.WelreTia.Core.PackageExtension.SendUserSuccessPacketExtension;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Handing a dialog to another operator, and receiving one. */
@RunWith(RobolectricTestRunner.class)
public class HandOverTest {
	/**
	 * JID of the visitor2 peer, the dialog that op2 offers in request().
	 */
	static final String OTHER_VISITOR = "visitor2@livechat.example";
	AppHost host = new AppHost();
	/**
	 * Set by startHandOver. handOverAccepted pauses and resumes this screen after the hand-over.
	 */
	SessionQuestionsClientActivity chat;

	@After
	public void close() {
		host.close();
	}

	/** Hands the dialog over once the operator peers are online, picking the given entries in turn. */
	RedirectClientActivity startHandOver(AppHost.Peer visitor, String... picks) throws Exception {
		ListClientOperatorActivity clients = ClientJobsTest.signInWithAcceptedDialog(host, visitor);
		chat = ClientJobsTest.openChat(host, clients, "Анна");
		// Waits until the operator list is non-empty and every peer whose JID starts with "op"
		// shows available presence, so the redirect screen lists those peers as online.
		AppHost.waitFor("operators online", () -> !CleverSiteManager.getInstance().operators.isEmpty() && host.peers.stream()
				.allMatch(peer -> !peer.jid.startsWith("op") || CleverSiteManager.getInstance().getUserStatus(peer.jid).getType() == Presence.Type.available));
		chat.findViewById(R.id.btnRedirect).performClick();
		RedirectClientActivity redirect = host.openStarted(RedirectClientActivity.class);
		android.widget.Spinner operators = (android.widget.Spinner) redirect.findViewById(R.id.spinnerOperator);
		// Each pick selects the spinner row at its index in redirect.list. With no picks, whatever
		// the spinner selected on opening stays.
		for (String pick : picks)
			operators.getOnItemSelectedListener().onItemSelected(operators, null, redirect.list.indexOf(pick), 0);
		redirect.findViewById(R.id.btnRedirectSuccess).performClick();
		return redirect;
	}

	/**
	 * Builds op2's answer to the offer for VISITOR. "ok" gives a success extension; any other text
	 * gives a refusal.
	 */
	static Message answer(String result) {
		Message answer = new Message("op1@livechat.example", Message.Type.headline);
		if (result.equals("ok")) {
			SendUserSuccessPacketExtension ok = new SendUserSuccessPacketExtension("data", "cleversite:data:redirect");
			ok.setContact(VISITOR);
			answer.addExtension(ok);
		} else {
			SendUserIgnorePacketExtension cancel = new SendUserIgnorePacketExtension("data", "cleversite:data:redirect");
			cancel.setContact(VISITOR);
			answer.addExtension(cancel);
		}
		return answer;
	}

	@Test
	public void handOverAccepted() throws Exception {
		AppHost.Peer visitor = host.peer("visitor1");
		AppHost.Peer op2 = host.peer("op2");
		final RedirectClientActivity redirect = startHandOver(visitor);
		// op2's offer names the visitor as contact and carries the client name.
		op2.receive("cleversite:data:redirect", "contact=\"" + VISITOR + "\"", "<client_name>Анна</client_name>");

		op2.send(answer("ok"));
		visitor.receive("event=\"redirect\"");
		// The visitor is told of the redirect with op2 as the new contact.
		assertTrue(host.sent.toString().contains("event=\"redirect\" contact=\"op2@livechat.example\""));
		AppHost.waitFor("hand-over complete", () -> redirect.isFinishing());
		assertFalse(CleverSiteManager.getInstance().openDialogs.containsKey(VISITOR));
		// After the hand-over, the chat screen finishes on its next resume and the refreshing flag
		// is left off.
		chat.onPause();
		chat.onResume();
		assertTrue(chat.isFinishing());
		assertFalse(SessionQuestionsClientActivity.STATE_REFRESHING);
	}

	@Test
	public void handOverToTheOperatorPickedWithoutDisplayName() throws Exception {
		host.peer("op2");
		AppHost.Peer op3 = host.peer("op3");
		// op2 is picked first by display name, then op3 by its JID as listed. The offer must reach
		// op3, the last pick.
		startHandOver(host.peer("visitor1"), "Operator Two", "op3@livechat.example");
		op3.receive("cleversite:data:redirect", "contact=\"" + VISITOR + "\"");
	}

	@Test
	public void handOverCancelledInTimeThenRefused() throws Exception {
		AppHost.Peer op2 = host.peer("op2");
		RedirectClientActivity redirect = startHandOver(host.peer("visitor1"));
		op2.receive("cleversite:data:redirect");
		// Cancelling while waiting sends op2 cancel_redirect. The screen stays open, so confirming
		// below sends a fresh offer.
		redirect.findViewById(R.id.btnRedirectCancel).performClick();
		op2.receive("event=\"cancel_redirect\"");

		redirect.findViewById(R.id.btnRedirectSuccess).performClick();
		op2.receive("cleversite:data:redirect");
		op2.send(answer("cancel"));
		AppHost.waitFor("refusal shown", () -> AppHost.visibleText(null).contains("Передача отклонена оператором"));
	}

	/** The second operator asks this one to take over a dialog. */
	static void request(AppHost.Peer op2) throws Exception {
		// A headline to op1 on thread t-r, offering OTHER_VISITOR with a comment and the client
		// name Вера.
		Message request = new Message("op1@livechat.example", Message.Type.headline);
		request.setThread("t-r");
		DataRedirectClientPacketExtension data = new DataRedirectClientPacketExtension("data", "cleversite:data:redirect");
		data.setContact(OTHER_VISITOR);
		data.setComment("Возьмите, пожалуйста");
		data.setClient_client_name("Вера");
		request.addExtension(data);
		op2.send(request);
	}

	static Dialog requestShown() throws Exception {
		// The offer dialog names the sender by display name. The latest dialog is taken once that
		// text shows.
		AppHost.waitFor("request shown", () -> AppHost.visibleText(null).contains("Передача диалога от Operator Two"));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void receivedHandOverAcceptedWithHistory() throws Exception {
		// A stamp one hour back, formatted in the default time zone rather than UTC.
		String stamp = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() - 3600000));
		AppHost.write("history/" + OTHER_VISITOR + ".xml", "<message id=\"h1\" to=\"op2@livechat.example\" from=\"" + OTHER_VISITOR
				+ "\"><thread>t-r</thread><body>Где мой заказ?</body><x stamp=\"" + stamp + "\"/></message>");
		AppHost.Peer op2 = host.peer("op2");
		ListClientOperatorActivity clients = host.signIn("op1");
		request(op2);
		// Accepting answers op2 with result ok, opens the dialog on the offer's thread t-r and
		// loads the history file.
		requestShown().findViewById(R.id.okCustomDialog).performClick();
		op2.receive("result=\"ok\"", "contact=\"" + OTHER_VISITOR + "\"");
		assertEquals("t-r", CleverSiteManager.getInstance().openDialogs.get(OTHER_VISITOR).getDialogThread());
		ClientJobsTest.row(ClientJobsTest.list(clients), "Вера");
		assertEquals("Где мой заказ?", ((Message) CleverSiteManager.getInstance().getMessagesByUserWithHistory(OTHER_VISITOR)
				.values().iterator().next()).getBody());
	}

	@Test
	public void receivedHandOverDeclinedAndWithdrawnOverChat() throws Exception {
		AppHost.Peer op2 = host.peer("op2");
		ListClientOperatorActivity clients = host.signIn("op1");
		request(op2);
		// Declining answers op2 with result cancel. The sent XML puts contact before result.
		requestShown().findViewById(R.id.cancelCustomDialog).performClick();
		op2.receive("result=\"cancel\"");
		assertTrue(host.sent.toString().contains("contact=\"" + OTHER_VISITOR + "\" result=\"cancel\""));

		// over the chat screen; the sender then withdraws it
		clients.onPause();
		Intent chat = new Intent(host.app, SessionQuestionsClientActivity.class).putExtra("name_user", "op2@livechat.example");
		host.open(SessionQuestionsClientActivity.class, chat);
		request(op2);
		final Dialog shown = requestShown();
		assertTrue(((android.content.ContextWrapper) shown.getContext()).getBaseContext() instanceof SessionQuestionsClientActivity);
		Message withdraw = new Message("op1@livechat.example", Message.Type.headline);
		// A cancel_redirect notification that names OTHER_VISITOR withdraws the offer and
		// dismisses its dialog.
		withdraw.addExtension(new NotificationCancelRedirectPacketExtension("notification", "cleversite:notification", "event",
				"cancel_redirect", OTHER_VISITOR));
		op2.send(withdraw);
		AppHost.waitFor("request withdrawn", () -> !shown.isShowing());
	}

	@Test
	public void handOverNotificationTapShowsRequest() throws Exception {
		AppHost.Peer op2 = host.peer("op2");
		// Paused right after sign-in, so the offer arrives as a notification.
		host.signIn("op1").onPause();
		request(op2);
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Offer notifications are tagged "re-" plus the sender's JID with id 10001, which keeps
		// them apart from visitor-tagged ones.
		AppHost.waitFor("notified", () -> shadowOf(notifications).getNotification("re-op2@livechat.example", 10001) != null);
		Intent tap = shadowOf(shadowOf(notifications).getNotification("re-op2@livechat.example", 10001).contentIntent).getSavedIntent();
		host.open(MainActivity.class, tap);
		host.openStarted(LoginActivity.class);
		host.openStarted(TabMainFrameActivity.class);
		host.openTab(0);
		requestShown();
	}
}
