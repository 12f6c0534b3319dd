/*
 * Parses an element that carries a result attribute into a DataIgnorePacketExtension. It reads the
 * parser's current element name, namespace and attribute without moving the parser forward.
 */
package com.WelreTia.Core.Objects;

import com.WelreTia.Core.PackageExtension.DataIgnorePacketExtension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * DataIgnoreProvider - класс для парсера пакета отмены процедуры переадресации
 * от клиента оператору
 */

public class DataIgnoreProvider implements PacketExtensionProvider {
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {

        // XmlPullParser returns null for an absent attribute, so the extension can carry a null
        // result value.
        String result = parser.getAttributeValue(null, "result");

        String data = parser.getName();
        String xmlns = parser.getNamespace();
        
        // The element name and namespace are passed through unchanged, and result is stored as a
        // named key/value pair.
        DataIgnorePacketExtension extension = new DataIgnorePacketExtension(data, xmlns, "result", result);

        //пакет сформирован

        return extension;

    }
}
