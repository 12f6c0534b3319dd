/*
 * Reports a finished redirect as an empty element with the fixed attribute event="redirect" and
 * escaped contact and comment attributes. Both values come from setters that accept null.
 */
package com.WelreTia.Core.PackageExtension;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class RedirectUserSuccessPacketExtension extends DefaultPacketExtension {
	
	String strElementName;
	
	String strNamespace;
	
	String strContact;
	
	String strComment;
	
	public  RedirectUserSuccessPacketExtension(String strElementName, String strNamespace) {
		
		super(strElementName, strNamespace);
		
		this.strElementName = strElementName;
		
		this.strNamespace = strNamespace;

	}

	/**
	 * A null contact is stored as the literal text "(empty)", so this setter never leaves the
	 * field null.
	 */
	public void setContact(String contact){
		
		if (contact != null) {
			strContact = contact;
		}else{
			strContact = "(empty)";
		}
	}
	
	public void setComment(String comment){
		
		if (comment != null) {
			
			strComment = comment;
			
		}else {
			
			strComment = "(empty)";
		}
		
		
	}
	
	@Override
	public String toXML() {
		
		// toXML reads both fields, so setContact and setComment should run first; until they do,
		// the fields hold null.
		String toXml = "<" + strElementName + " xmlns=\"" + strNamespace + "\" event=\"redirect\" contact=\"" + StringUtils.escapeForXML(strContact) + "\" comment=\"" + StringUtils.escapeForXML(strComment) + "\" />";
		
		return toXml;
	}
	
}
