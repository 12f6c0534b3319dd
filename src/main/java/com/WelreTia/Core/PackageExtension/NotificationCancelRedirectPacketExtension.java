/*
 * Serializes a notification as an element with an explicit closing tag, carrying one attribute
 * whose name and value the caller chooses, plus an escaped contact.
 */
package com.WelreTia.Core.PackageExtension;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class NotificationCancelRedirectPacketExtension extends DefaultPacketExtension{
	
	String strElementName;
	
	String strNamespace;
	
	String strEvent;
	
	String strEventValue;
	
	String strContact;
	
	public  NotificationCancelRedirectPacketExtension(String strElementName, String strNamespace, String strEvent, String strEventValue, String strContact) {
		
		super(strElementName, strNamespace);
		
		this.strElementName = strElementName;
		
		this.strNamespace = strNamespace;
		
		this.strEvent = strEvent;
		
		this.strEventValue = strEventValue;
		
		this.strContact = strContact;

	}

	@Override
	public String toXML() {
		
		// strEvent is written raw as an attribute name, so it has to be a valid XML name. Only its
		// value and the contact are escaped. With event "result", value "cancel" and contact "c",
		// the tag carries result="cancel" contact="c".
		String toXml = "<" + strElementName + " xmlns=\"" + strNamespace + "\"  " + strEvent + "=\"" + StringUtils.escapeForXML(strEventValue)+ "\" contact=\"" + StringUtils.escapeForXML(strContact) + "\" ></"+ strElementName + ">";
		
		return toXml;
	}
}
