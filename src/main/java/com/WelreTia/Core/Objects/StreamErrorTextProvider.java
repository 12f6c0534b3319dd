/*
 * Turns an element into a generic extension that keeps only its name and namespace. Attributes and
 * child content are not read, and the parser is not advanced.
 */
package com.WelreTia.Core.Objects;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * StreamErrorTextProvider - класс для парсера пакетов ошибок
 */

public class StreamErrorTextProvider implements PacketExtensionProvider {
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {

        String data = parser.getName();
        String xmlns = parser.getNamespace();
        // The extension is created with no values, so anything inside the element is dropped.
        DefaultPacketExtension extension = new DefaultPacketExtension(data, xmlns);
        return extension;
    }
}
