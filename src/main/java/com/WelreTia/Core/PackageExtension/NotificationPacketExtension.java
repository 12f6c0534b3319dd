/*
 * Serializes one attribute, with a name and value chosen by the caller, on an otherwise empty
 * element that has an explicit closing tag.
 */
package com.WelreTia.Core.PackageExtension;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class NotificationPacketExtension extends DefaultPacketExtension{
	
	String strElementName;
	
	String strNamespace;
	
	String strEvent;
	
	String strEventValue;
	
	public  NotificationPacketExtension(String strElementName, String strNamespace, String strEvent, String strEventValue) {
		
		super(strElementName, strNamespace);
		
		this.strElementName = strElementName;
		
		this.strNamespace = strNamespace;
		
		this.strEvent = strEvent;
		
		this.strEventValue = strEventValue;
		
	}

	@Override
	public String toXML() {
		
		// strEvent goes in raw as the attribute name and only strEventValue is escaped; for
		// example, event "state" with value "x>y" gives state="x&gt;y".
		String toXml = "<" + strElementName + " xmlns=\"" + strNamespace + "\"  " + strEvent + "=\"" + StringUtils.escapeForXML(strEventValue)+ "\" ></"+ strElementName + ">";
		
		return toXml;
	}

}
