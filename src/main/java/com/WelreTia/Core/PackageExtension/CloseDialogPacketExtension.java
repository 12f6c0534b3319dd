/*
 * Serializes an end-of-dialog signal as an empty element with the fixed attribute
 * event="end_dialog", under the element name and namespace passed to the constructor.
 */
package com.WelreTia.Core.PackageExtension;

import org.jivesoftware.smack.packet.DefaultPacketExtension;

public class CloseDialogPacketExtension extends DefaultPacketExtension{
	

	
	String strElementName;
	
	String strNamespace;
	

	
	public  CloseDialogPacketExtension(String elementName, String namespace) {
		
		super(elementName, namespace);
		
		this.strElementName = elementName;
		
		this.strNamespace = namespace;

	}
	
	@Override
	public String toXML() {
		
		// The name and namespace are inserted unescaped.
		String toXml = "<" + strElementName + " xmlns=\"" + strNamespace + "\" event=\"end_dialog\" />";
		
		return toXml;
	}
	
	
	
}
