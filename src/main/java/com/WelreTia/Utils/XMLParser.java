package com.WelreTia.Utils;

import android.util.Log;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Разбор XML текста пакетов и ответов сервера. Разбор без пространств имён: "xmlns" читается как
 * обычный атрибут, имена узлов сравниваются с именами тегов.
 */
public class XMLParser {

	/** @return DOM документ или null, если текст не разбирается */
	public static Document getDocument(String xml) {
		try {
			// Surrounding whitespace is trimmed, since an XML declaration after whitespace fails
			// to parse. Any failure, including null xml, is logged and gives null.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml.trim())));
		} catch (Exception e) {
			Tools.writeConnectionLog(Log.getStackTraceString(e) + "\n");
			return null;
		}
	}

	/**
	 * Same as getDocument.
	 */
	public static Document convertStringIntoXML(String xml) {
		return getDocument(xml);
	}

	/** @return имя каждого элемента -> его текст (первый по порядку элемент с этим именем) */
	public static Map<String, String> parse(String xml) {
		Map<String, String> values = new HashMap<String, String>();
		Document document = getDocument(xml);
		if (document != null) {
			// "*" returns elements in document order, so the first occurrence of a repeated name
			// wins. getTextContent includes all descendant text: <a><b>x</b></a> gives a=x and
			// b=x.
			NodeList elements = document.getElementsByTagName("*");
			for (int i = 0; i < elements.getLength(); i++) {
				Node element = elements.item(i);
				if (!values.containsKey(element.getNodeName()))
					values.put(element.getNodeName(), element.getTextContent());
			}
		}
		return values;
	}
}
