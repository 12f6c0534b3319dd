package com.WelreTia.Core.PackageExtension;

import org.jivesoftware.smack.packet.DefaultPacketExtension;

public class InactiveChatPacketExtension extends DefaultPacketExtension{

	/**
	 * Static and not final, so every instance shares it.
	 */
	static String strElementName = "inactive";
	
	
	static String strNamespace = "http://jabber.org/protocol/chatstates";
	
	public InactiveChatPacketExtension() {
		super(strElementName, strNamespace);

	}
	
	@Override
	public String toXML() {
		String toXml = "<" + strElementName + " xmlns=\"" + strNamespace + "\" />" ;
		return toXml;
	}
	
}
