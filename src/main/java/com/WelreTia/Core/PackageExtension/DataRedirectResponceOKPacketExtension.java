/*
 * Serializes a reply with escaped contact and result attributes and no children; both values stay
 * as empty strings until they are set.
 */
package com.WelreTia.Core.PackageExtension;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class DataRedirectResponceOKPacketExtension extends DefaultPacketExtension{
	
	private String Contact = "";
	
	private String Result = "";


	String strElementName;
	
	String strNamespace;
	
	public  DataRedirectResponceOKPacketExtension(String strElementName, String strNamespace) {
		
		super(strElementName, strNamespace);
		
		this.strElementName = strElementName;
		
		this.strNamespace = strNamespace;

	}

	@Override
	public String toXML() {
		
		// For Contact "x" and Result "ok" the output is <name contact="x" result="ok"
		// xmlns="ns"></name>, with an explicit closing tag in place of a self-closing one.
		String toXml = "<" + strElementName + " contact=\"" + StringUtils.escapeForXML(Contact) + "\" result=\"" + StringUtils.escapeForXML(Result)  + "\"  xmlns=\"" + strNamespace + "\"></" + strElementName + ">";
		
		return toXml;
	}
	
	public String getContact() {
		return Contact;
	}

	public void setContact(String value) {
		this.Contact = value;
	}
	
	public void setResult(String value) {
		this.Result = value;
	}
}
