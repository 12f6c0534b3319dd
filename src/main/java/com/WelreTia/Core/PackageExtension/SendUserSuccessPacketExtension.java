/*
 * Serializes a successful user-transfer reply as an empty element with an escaped contact
 * attribute and the fixed result="ok".
 */
package com.WelreTia.Core.PackageExtension;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class SendUserSuccessPacketExtension extends DefaultPacketExtension {
	
	String strElementName;
	
	String strNamespace;
	
	String strContact;
	
	
	public  SendUserSuccessPacketExtension(String strElementName, String strNamespace) {
		
		super(strElementName, strNamespace);
		
		this.strElementName = strElementName;
		
		this.strNamespace = strNamespace;
	}

	/**
	 * Null becomes the text "(empty)"; toXML reads this field, so this setter should run before
	 * serialization.
	 */
	public void setContact(String contact){
		
		if (contact != null) {
			strContact = contact;
		}else{
			strContact = "(empty)";
		}
	}
	
	@Override
	public String toXML() {
		
		// For contact "u@h" the output is <name xmlns="ns" contact="u@h" result="ok" />.
		String toXml = "<" + strElementName + " xmlns=\"" + strNamespace + "\" contact=\"" + StringUtils.escapeForXML(strContact) + "\" result=\"ok\" />";
		
		return toXml;
	}
}
