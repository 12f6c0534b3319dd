/*
 * Serializes an ignore request as the element pair <name xmlns="ns" ></name>, with no attribute
 * besides the namespace.
 */
package com.WelreTia.Core.PackageExtension;

import org.jivesoftware.smack.packet.DefaultPacketExtension;

public class IgnoreUserPacketExtension extends DefaultPacketExtension{
	
	String strElementName;
	
	String strNamespace;
	
	String strCommentMessage;
	
	public  IgnoreUserPacketExtension(String strElementName, String strNamespace) {
		
		super(strElementName, strNamespace);
		
		this.strElementName = strElementName;
		
		this.strNamespace = strNamespace;

	}

	@Override
	public String toXML() {
		
		// Uses an explicit closing tag; the name and namespace are inserted unescaped.
		String toXml = "<" + strElementName + " xmlns=\"" + strNamespace + "\" ></" + strElementName + ">";
		
		return toXml;
	}
}
