/*
 * Serializes a cancelled user transfer as an empty element with an escaped contact attribute and
 * the fixed result="cancel". The contact comes from setContact, which maps null to "(empty)".
 */
package com.WelreTia.Core.PackageExtension;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class SendUserIgnorePacketExtension extends DefaultPacketExtension{
	
	String strElementName;
	
	String strNamespace;
	
	String strCommentMessage;
	
	String strContact;
	
	String strClient;
	
	String strSite;
	
	String strPage;
	
	String strSource;
	
	String strLocation;
	
	String strProvider;
	
	String strOrganization;
	
	String strAddress;
	
	String strVisits;
	
	String strDialogs;
	

	public SendUserIgnorePacketExtension(String strElementName, String strNamespace) {
		
		super(strElementName, strNamespace);
		
		this.strElementName = strElementName;
		
		this.strNamespace = strNamespace;
	}
	
	/**
	 * Any non-null string is kept as given and escaped only when toXML runs.
	 */
	public void setContact(String contact){
		
		if (contact != null) {
			
			strContact = contact;
			
		}else {
			
			strContact = "(empty)";
		}
	}
	
	@Override
	public String toXML() {
		
		// For contact "u@h" the output is <name xmlns="ns" contact="u@h" result="cancel" />; until
		// setContact runs, the field holds null.
		String toXml = "<" + strElementName + " xmlns=\"" + strNamespace + "\" contact=\"" + StringUtils.escapeForXML(strContact) + "\" result=\"cancel\" />";
		
		return toXml;
	}
}
