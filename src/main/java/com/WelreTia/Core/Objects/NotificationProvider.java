/*
 * Turns an element into a NotificationPacketExtension that keeps the element's name, namespace and
 * its event attribute. The parser is not advanced.
 */
package com.WelreTia.Core.Objects;

import com.WelreTia.Core.PackageExtension.NotificationPacketExtension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * NotificationProvider - класс для парсера notification
 */

public class NotificationProvider implements PacketExtensionProvider {
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        // This is null when the element has no event attribute, and the null is stored in the
        // extension.
        String event = parser.getAttributeValue(null, "event");

        String data = parser.getName();
        String xmlns = parser.getNamespace();
        NotificationPacketExtension extension = new NotificationPacketExtension(data, xmlns, "event", event);

        //пакет сформирован

        return extension;
	}
}
