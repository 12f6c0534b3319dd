/*
 * Turns one redirect-related element into one of three extension types, chosen by its result
 * attribute. With no result, it reads a nested client block and builds a client extension that
 * carries contact and comment. A result of ok builds a confirmation extension, and cancel builds
 * the same ignore extension that DataIgnoreProvider produces. Attributes are read before the
 * parser moves on, because advancing it changes which element they belong to.
 */
package com.WelreTia.Core.Objects;

import com.WelreTia.Core.PackageExtension.DataIgnorePacketExtension;
import com.WelreTia.Core.PackageExtension.DataRedirectClientPacketExtension;
import com.WelreTia.Core.PackageExtension.DataRedirectResponceOKPacketExtension;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * DataRedirectProvider - класс для парсера пакета процедуры переадресации
 * от оператора клиенту
 */

public class DataRedirectProvider implements PacketExtensionProvider {
	
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		
		// Stays null when result is present but is neither ok nor cancel (compared ignoring case),
		// and in that case null is returned.
		DefaultPacketExtension extension = null;

        // All three attributes are read while the parser still sits on the outer element; any that
        // are absent come back as null and are passed on that way.
        String contact = parser.getAttributeValue(null, "contact");
        String comment = parser.getAttributeValue(null, "comment");
        String result = parser.getAttributeValue(null, "result");

        String data = parser.getName();

        String xmlns = parser.getNamespace();
        
        // A missing result marks the redirect request that carries client data; the client fields
        // below default to empty strings in case the block is absent.
        if(result == null) {

            String Client_client_name = "";
            String Client_site = "";
            String Client_page = "";
            String Client_source = "";
            String Client_location = "";
            String Client_provider = "";
            String Client_organization = "";
            String Client_browser = "";
            String Client_address = "";
            String Client_visits = "";
            String Client_pagecoll = "";
            String Client_dialogs = "";

            // Moves exactly one event forward. The client block is parsed only if that very next
            // event is the start of a client element, so any whitespace text before it means no
            // client fields are read.
            int eventType = parser.next();

        if (eventType == XmlPullParser.START_TAG) {
            if (parser.getName().equals("client")) {

                String text = "";

                // Remembers the most recent text event and assigns it to the matching local when
                // an end tag arrives. For example, for page text index end-page, Client_page
                // becomes "index". End tags with other names are ignored.
                while (true) {
                    switch (eventType) {
                        case XmlPullParser.TEXT:
                            text = parser.getText();
                            break;
                        case XmlPullParser.END_TAG:
                            if (parser.getName().equals("client_name")) Client_client_name = text;
                            if (parser.getName().equals("site")) Client_site = text;
                            if (parser.getName().equals("page")) Client_page = text;
                            if (parser.getName().equals("source")) Client_source = text;
                            if (parser.getName().equals("location")) Client_location = text;
                            if (parser.getName().equals("provider")) Client_provider = text;
                            if (parser.getName().equals("organization")) Client_organization = text;
                            if (parser.getName().equals("address")) Client_address = text;
                            if (parser.getName().equals("browser")) Client_browser = text;
                            if (parser.getName().equals("visits")) Client_visits = text;
                            if (parser.getName().equals("pagecoll")) Client_pagecoll = text;
                            if (parser.getName().equals("dialogs")) Client_dialogs = text;
                            break;
                    }
                    // Stops at the client closing tag, leaving the parser positioned on it.
                    if (eventType == XmlPullParser.END_TAG && parser.getName().equals("client")) {
                        break;
                    }
                    eventType = parser.next();
                }
            }
        }

            // Wraps the outer element's name and namespace with contact, comment and all twelve
            // client values.
            DataRedirectClientPacketExtension tmp = new DataRedirectClientPacketExtension(data, xmlns);
            tmp.setContact(contact);
            tmp.setComment(comment);

            tmp.setClient_client_name(Client_client_name);
            tmp.setClient_site(Client_site);
            tmp.setClient_page(Client_page);
            tmp.setClient_source(Client_source);
            tmp.setClient_location(Client_location);
            tmp.setClient_provider(Client_provider);
            tmp.setClient_organization(Client_organization);
            tmp.setClient_address(Client_address);
            tmp.setClient_browser(Client_browser);
            tmp.setClient_visits(Client_visits);
            tmp.setClient_pagecoll(Client_pagecoll);
            tmp.setClient_dialogs(Client_dialogs);

            extension = tmp;
        }
        else if(result.equalsIgnoreCase("ok")){
            // An ok result carries contact and the result string, with no client data.
            DataRedirectResponceOKPacketExtension tmp = new DataRedirectResponceOKPacketExtension(data, xmlns);
            tmp.setContact(contact);
            tmp.setResult(result);

            extension = tmp;
        }
        else if(result.equalsIgnoreCase("cancel")){

            // A cancel result reuses the ignore extension, storing result as a key/value pair.
            extension = new DataIgnorePacketExtension(data, xmlns, "result", result);
        }

        //пакет сформирован

        return extension;

	}
}
