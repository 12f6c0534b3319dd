/*
 * Tests the pieces the app's chat and screen code relies on, one area per test. It covers packet
 * extensions writing their fields as escaped XML, and DataRedirectProvider choosing a packet class
 * from a redirect element. It also covers ClientDialog reading visitor data from a live message or
 * from a stored opened-dialog list, XMLParser on broken text, and CleverPreferences keeping its
 * phrase list. Each test builds its input inline and reads results back through getters or toXML.
 * phraseRules also drops the CleverPreferences singleton through reflection, to act as a new
 * process would.
 */
package com.WelreTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.WelreTia.Common.CleverPreferences;
import com.WelreTia.Core.Objects.ClientDialog;
import com.WelreTia.Core.Objects.DataRedirectProvider;
import com.WelreTia.Core.PackageExtension.BlockUserPacketExtension;
import com.WelreTia.Core.PackageExtension.DataIgnorePacketExtension;
import com.WelreTia.Core.PackageExtension.DataRedirectClientPacketExtension;
import com.WelreTia.Core.PackageExtension.DataRedirectResponceOKPacketExtension;
import com.WelreTia.Core.PackageExtension.SendUserPacketExtension;
import com.WelreTia.Utils.XMLParser;

import java.io.StringReader;

import org.jivesoftware.smack.packet.PacketExtension;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Document;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/** The rules the jobs rest on: packet XML, parsing, dialog data, phrases. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void extensionsEscapeAndFillEmptyValues() {
		BlockUserPacketExtension block = new BlockUserPacketExtension("notification", "cleversite:notification");
		// The comment holds <, >, & and a double quote, so one assertion covers every escape toXML
		// applies inside an attribute value; the expected string also shows event fixed to block
		// and the self-closing form.
		block.setComment("<a href=\"x\">&</a>");
		assertEquals("<notification xmlns=\"cleversite:notification\" event=\"block\" comment=\"&lt;a href=&quot;x&quot;&gt;&amp;&lt;/a&gt;\" />",
				block.toXML());
		// With no setComment call the comment attribute is still written, as an empty value,
		// rather than left out.
		assertTrue(new BlockUserPacketExtension("notification", "cleversite:notification").toXML().endsWith("comment=\"\" />"));

		SendUserPacketExtension send = new SendUserPacketExtension("data", "cleversite:data:redirect");
		// Nulls across most setters show the fill rule: text fields come out as (empty), while
		// visits, a count, comes out as 0.
		send.setThread(null);
		send.setContact("v@livechat.example");
		send.setComment(null);
		send.setClient("Анна & Co");
		send.setSite(null);
		send.setPage(null);
		send.setSource(null);
		send.setLocation(null);
		send.setProvider(null);
		send.setOrganization(null);
		send.setAddress(null);
		send.setVisits(null);
		send.setDialogs("3");
		String xml = send.toXML();
		// The thread is written as its own element ahead of the data element, not inside it, so
		// the XML has two top-level elements.
		assertTrue(xml, xml.startsWith("<thread>(empty)</thread><data xmlns=\"cleversite:data:redirect\" contact=\"v@livechat.example\" comment=\"(empty)\">"));
		// Cyrillic text passes through as is, while & becomes &amp;, the same escaping as in
		// attributes.
		assertTrue(xml, xml.contains("<client_name>Анна &amp; Co</client_name><site>(empty)</site>") && xml.contains("<visits>0</visits><dialogs>3</dialogs>"));
	}

	/**
	 * Hands a string to DataRedirectProvider with a namespace-aware pull parser already standing
	 * on the start tag of the data element, which is where parseExtension begins reading.
	 */
	static PacketExtension parseRedirect(String xml) throws Exception {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// Without namespace awareness XmlPull would report each xmlns as an ordinary attribute.
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xml));
		// This next() moves from START_DOCUMENT to the data START_TAG; leaving it out would give
		// the provider a parser that has not yet reached the root.
		parser.next();
		return new DataRedirectProvider().parseExtension(parser);
	}

	/**
	 * The result attribute selects the class: none gives a request carrying the nested client
	 * fields, ok gives a confirmation with the contact, and cancel gives an ignore extension whose
	 * XML still holds result="cancel".
	 */
	@Test
	public void redirectProviderTellsRequestAnswerAndRefusal() throws Exception {
		DataRedirectClientPacketExtension request = (DataRedirectClientPacketExtension) parseRedirect(
				"<data xmlns=\"cleversite:data:redirect\" contact=\"v@livechat.example\" comment=\"Возьмите\"><client xmlns=\"cleversite:data:client\">"
						+ "<client_name>Вера</client_name><site>shop.example</site><visits>4</visits></client></data>");
		assertEquals("v@livechat.example", request.getContact());
		assertEquals("Возьмите", request.getComment());
		assertEquals("Вера", request.getClient_client_name());
		assertEquals("shop.example", request.getClient_site());
		assertEquals("4", request.getClient_visits());
		// A client field absent from the packet, here page, reads as an empty string rather than
		// null.
		assertEquals("", request.getClient_page());

		DataRedirectResponceOKPacketExtension ok = (DataRedirectResponceOKPacketExtension) parseRedirect(
				"<data xmlns=\"cleversite:data:redirect\" contact=\"v@livechat.example\" result=\"ok\"/>");
		assertEquals("v@livechat.example", ok.getContact());

		PacketExtension refusal = parseRedirect("<data xmlns=\"cleversite:data:redirect\" contact=\"v@livechat.example\" result=\"cancel\"/>");
		assertTrue(refusal instanceof DataIgnorePacketExtension);
		assertTrue(refusal.toXML().toString().contains("result=\"cancel\""));
	}

	/**
	 * Shared client block with name, site, page and dialogs; both ClientDialog cases assert fields
	 * from it.
	 */
	static final String CLIENT = "<data xmlns=\"cleversite:data:client\"><client_name>Анна</client_name><site>shop.example</site>"
			+ "<page>/cart</page><dialogs>2</dialogs></data>";

	@Test
	public void clientDialogFromPacketAndFromInitialData() {
		ClientDialog fromPacket = new ClientDialog();
		// The input starts with spaces, which convertStringIntoXML must accept. The user is the
		// from address without its /web resource, and client fields come from the data element in
		// the client namespace. The later data element in another namespace must not overwrite
		// Анна with X.
		fromPacket.fillBySingleData(XMLParser.convertStringIntoXML("  <message from=\"v@livechat.example/web\" to=\"op1@livechat.example\">"
				+ "<body>Добрый день</body><thread>t-1</thread>" + CLIENT + "<data xmlns=\"other\"><client_name>X</client_name></data></message>"));
		assertEquals("v@livechat.example", fromPacket.getDialogUser());
		assertEquals("t-1", fromPacket.getDialogThread());
		assertEquals("Анна", fromPacket.getClient_client_name());
		assertEquals("/cart", fromPacket.getClient_page());
		assertEquals("2", fromPacket.getClient_dialogs());

		// fillByData reads one message element of an opened-dialogs list: subject from subject,
		// the date copied as text from the stamp of the x element, and the client block kept so
		// getInitClientDialogPacketExtension can write it back out.
		Document initial = XMLParser.getDocument(" <dialogs><data xmlns=\"cleversite:data:dialogs:opened\"><message from=\"w@livechat.example\">"
				+ "<thread>t-2</thread><subject>Вопрос</subject><x stamp=\"20261201T10:00:00\"/>" + CLIENT + "</message></data></dialogs>");
		ClientDialog fromData = new ClientDialog();
		fromData.fillByData(initial.getElementsByTagName("message").item(0));
		assertEquals("w@livechat.example", fromData.getDialogUser());
		assertEquals("Вопрос", fromData.getDialogSubject());
		assertEquals("20261201T10:00:00", fromData.getDialogDate());
		assertEquals("shop.example", fromData.getClient_site());
		assertTrue(fromData.getInitClientDialogPacketExtension().toXML().contains("<client_name>Анна</client_name>"));
	}

	@Test
	public void xmlParserOnGoodAndBadText() {
		// Broken input gives null from getDocument and an empty map from parse, rather than an
		// exception.
		assertNull(XMLParser.getDocument("<message><body>не закрыт"));
		assertTrue(XMLParser.parse("не XML").isEmpty());
		// With two thread elements, parse returns the outer t-1, which comes first, not the nested
		// t-2.
		assertEquals("t-1", XMLParser.parse("<message><thread>t-1</thread><data><thread>t-2</thread></data></message>").get("thread"));
	}

	@Test
	public void phraseRules() {
		CleverPreferences preferences = CleverPreferences.getInstance();
		android.content.Context context = RuntimeEnvironment.getApplication();
		preferences.loadPhrases(context);
		assertTrue(preferences.addPhrases(context, "Здравствуйте"));
		// a new process adds before any screen has loaded the stored list
		ReflectionHelpers.setStaticField(CleverPreferences.class, "_instance", null);
		preferences = CleverPreferences.getInstance();
		assertTrue(preferences.addPhrases(context, "До свидания"));
		// False here proves the fresh instance found the phrase saved by the first one in storage,
		// so the duplicate check reads stored phrases, not only those in memory.
		assertFalse(preferences.addPhrases(context, "Здравствуйте"));
		// Deleting an unknown phrase returns false; the final bracketed list, a collection's
		// toString, shows only the second phrase left.
		assertFalse(preferences.deletePhrases(context, "Неизвестная"));
		assertTrue(preferences.deletePhrases(context, "Здравствуйте"));
		assertEquals("[До свидания]", preferences.getPhrases(context).toString());
	}
}
