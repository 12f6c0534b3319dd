/*
 * Serializes a dialog-start signal as an empty element with the fixed attribute
 * event="begin_dialog", under the element name and namespace the caller gives.
 */
package com.WelreTia.Core.PackageExtension;

import org.jivesoftware.smack.packet.DefaultPacketExtension;

public class InitDialogPacketExtension extends DefaultPacketExtension{
	
	String strElementName;
	
	String strNamespace;
	
	public  InitDialogPacketExtension(String strElementName, String strNamespace) {
		super(strElementName, strNamespace);
		
		this.strElementName = strElementName;
		
		this.strNamespace = strNamespace;

	}
	
	@Override
	public String toXML() {
		// The name and namespace go in unescaped.
		String toXml = "<" + strElementName + " xmlns=\"" + strNamespace + "\" event=\"begin_dialog\" />";
		return toXml;
	}
}
