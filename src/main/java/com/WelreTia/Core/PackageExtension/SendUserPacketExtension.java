/*
 * Serializes a user's details as a thread element followed by the extension element. The extension
 * element holds contact and comment attributes and a nested client element in
 * cleversite:data:client. Each setter stores its argument and turns null into "(empty)", except
 * visits and dialogs, which turn null into "0". toXML escapes every value and joins them in a
 * fixed order, so the setters should all run first; a field that was never set is still null.
 */
package com.WelreTia.Core.PackageExtension;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class SendUserPacketExtension extends DefaultPacketExtension{
	
	String strElementName;
	String Thread;
	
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
	

	public SendUserPacketExtension(String strElementName, String strNamespace) {
		
		super(strElementName, strNamespace);
		
		this.strElementName = strElementName;
		
		this.strNamespace = strNamespace;
	}
	/**
	 * An explicit null is stored as "(empty)", so the thread element still gets text.
	 */
	public void setThread(String thread){
		
		if (thread != null) {
   		Thread = thread;
   	
		}else {
			Thread = "(empty)";	
		}

	}
	
	public void setComment(String commentMessage){
		
		if (commentMessage != null) {
			strCommentMessage = commentMessage;
		}else{
			strCommentMessage = "(empty)";
		}
	}
	
	public void setContact(String contact){
		
		if (contact != null) {
			
			strContact = contact;
			
		}else {
			
			strContact = "(empty)";
		}
	}
	
	public void setClient(String client){
		
		if (client != null) {
			strClient = client;
		}else {
			strClient = "(empty)";
		}
	}
	
	public void setSite(String site){
		
		if (site != null) {
			strSite = site;
		}else {
			strSite = "(empty)";
		}
	}
	
	public void setPage(String page){
		
		if (page != null) {
			strPage = page;
		}else {
			strPage = "(empty)";
		}
	}
	
	public void setSource(String source){
		
		if (source != null) {
			strSource = source;
		}else {
			strSource = "(empty)";
		}
	}
	
	public void setLocation(String location){
		
		if (location != null) {
			strLocation = location;
		}else {
			strLocation = "(empty)";
		}
	}
	
	public void setProvider(String provider){
		
		if (provider != null) {
			strProvider = provider;
		}else {
			strProvider = "(empty)";
		}
	}
	
	public void setOrganization(String organization){
		
		if (organization != null) {
			strOrganization = organization;
		}else {
			strOrganization = "(empty)";
		}
	}
	
	public void setAddress(String address){
		
		if (address != null) {
			strAddress = address;
		}else {
			strAddress = "(empty)";
		}
	}
	
	/**
	 * Null becomes "0" here and in setDialogs, where the other setters use "(empty)".
	 */
	public void setVisits(String visits){
		
		if (visits != null) {
			strVisits = visits;
		}else {
			strVisits = "0";
		}
	}
	
	public void setDialogs(String dialogs){
		
		if (dialogs != null) {
			strDialogs = dialogs;
		}else {
			strDialogs = "0";
		}
	}
	
	@Override
	public String toXML() {
		
		// The string starts with <thread>...</thread> placed before the extension element, as a
		// sibling, not inside it. The client children follow a fixed order from client_name to
		// dialogs, with no browser or pagecoll entry. For example, a comment "a&b" is written as
		// comment="a&amp;b".
		String toXml = "<thread>" + StringUtils.escapeForXML(Thread) + "</thread><" + strElementName + " xmlns=\"" + strNamespace + "\" contact=\"" + StringUtils.escapeForXML(strContact) + "\" comment=\"" + StringUtils.escapeForXML(strCommentMessage) + "\">"
				+ "<client xmlns=\"cleversite:data:client\">" + "<client_name>" + StringUtils.escapeForXML(strClient) + "</client_name>"
				+ "<site>" + StringUtils.escapeForXML(strSite) + "</site>" 
				+ "<page>" + StringUtils.escapeForXML(strPage) + "</page>"
				+ "<source>" + StringUtils.escapeForXML(strSource) + "</source>"
				+ "<location>" + StringUtils.escapeForXML(strLocation) + "</location>"
				+ "<provider>" + StringUtils.escapeForXML(strProvider) + "</provider>"
				+ "<organization>" + StringUtils.escapeForXML(strOrganization) + "</organization>"
				+ "<address>" + StringUtils.escapeForXML(strAddress) + "</address>"
				+ "<visits>" + StringUtils.escapeForXML(strVisits) +"</visits>"
				+ "<dialogs>" + StringUtils.escapeForXML(strDialogs) +"</dialogs>" 
				+ "</client>" 
				+ "</" + strElementName + ">";
		
		return toXml;
	}
}
