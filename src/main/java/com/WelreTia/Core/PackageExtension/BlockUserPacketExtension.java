/*
 * Serializes a block event as an empty element with the fixed attribute event="block" and an
 * escaped comment, under the element name and namespace the caller gives.
 */
package com.WelreTia.Core.PackageExtension;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class BlockUserPacketExtension extends DefaultPacketExtension{
	
	String strElementName;
	
	String strNamespace;
	
	/**
	 * Starts as an empty string, so without setComment the output carries comment="".
	 */
	String strCommentMessage = "";
	
	public  BlockUserPacketExtension(String strElementName, String strNamespace) {
		
		super(strElementName, strNamespace);
		
		this.strElementName = strElementName;
		
		this.strNamespace = strNamespace;

	}
	
	public void setComment(String commentMessage){
		
		strCommentMessage = commentMessage;
	}
	
	@Override
	public String toXML() {
		
		// Only the comment is escaped, so "A & B" becomes "A &amp; B"; the name and namespace go
		// in as given.
		String toXml = "<" + strElementName + " xmlns=\"" + strNamespace + "\" event=\"block\" comment=\"" + StringUtils.escapeForXML(strCommentMessage)+ "\" />";
		
		return toXml;
	}
}
