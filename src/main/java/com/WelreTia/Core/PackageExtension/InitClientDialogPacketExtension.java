/*
 * Opens a dialog for a client. The outer element directly holds twelve escaped text elements about
 * the visitor, and each is filled through its own setter before toXML reads them. There are no
 * contact or comment attributes and no nested client wrapper, so the children sit in the outer
 * namespace. Every field starts as "", so an unset field appears as an empty element.
 */
package com.WelreTia.Core.PackageExtension;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class InitClientDialogPacketExtension extends DefaultPacketExtension{
	
	private String Client_client_name ="";

	private String Client_site ="";

	private String Client_page ="";

	private String Client_source ="";

	private String Client_location ="";

	private String Client_provider ="";

	private String Client_organization ="";

	private String Client_browser ="";

	private String Client_address ="";

	private String Client_visits ="";

	private String Client_pagecoll ="";

	/**
	 * Each setter stores its argument as given, with no substitution for null.
	 */
	private String Client_dialogs ="";
	/**
	 * These copy the constructor arguments; toXML uses them for the opening and closing tags.
	 */
	String strElementName;
	
	String strNamespace;
	
	public  InitClientDialogPacketExtension(String strElementName, String strNamespace) {
		
		super(strElementName, strNamespace);
		
		this.strElementName = strElementName;
		
		this.strNamespace = strNamespace;

	}

	
	@Override
	public String toXML() {
		
		// The child order is fixed, from client_name through dialogs. For example, Client_site
		// "a&b" is written as <site>a&amp;b</site>. The element name and namespace are not
		// escaped.
		String toXml = "<" + strElementName + " xmlns=\"" + strNamespace + "\">"
				+ "<client_name>" + StringUtils.escapeForXML(Client_client_name) + "</client_name>"
				+ "<site>" + StringUtils.escapeForXML(Client_site) + "</site>" 
				+ "<page>" + StringUtils.escapeForXML(Client_page) + "</page>"
				+ "<source>" + StringUtils.escapeForXML(Client_source) + "</source>"
				+ "<location>" + StringUtils.escapeForXML(Client_location) + "</location>"
				+ "<provider>" + StringUtils.escapeForXML(Client_provider) + "</provider>"
				+ "<organization>" + StringUtils.escapeForXML(Client_organization) + "</organization>"
				+ "<browser>" + StringUtils.escapeForXML(Client_browser) + "</browser>"
				+ "<address>" + StringUtils.escapeForXML(Client_address) + "</address>"
				+ "<visits>" + StringUtils.escapeForXML(Client_visits) +"</visits>"
				+ "<pagecoll>" + StringUtils.escapeForXML(Client_pagecoll) + "</pagecoll>"
				+ "<dialogs>" + StringUtils.escapeForXML(Client_dialogs) +"</dialogs>" 
				+ "</" + strElementName + ">";
		
		return toXml;
	}
	
	/**
	 * A setter changes only one field, and toXML rebuilds the string on each call, so a later
	 * setter call shows up in later output.
	 */
	public void setClient_client_name(String value){
		
		Client_client_name = value;
	}
	
	public void setClient_site(String value){
		
		Client_site = value;
	}
	
	public void setClient_page(String value){
		
		Client_page = value;
	}
	
	public void setClient_source(String value){
		
		Client_source = value;
	}
	
	public void setClient_location(String value){
		
		Client_location = value;
	}
	
	public void setClient_provider(String value){
		
		Client_provider = value;
	}
	
	public void setClient_organization(String value){
		
		Client_organization = value;
	}
	
	public void setClient_browser(String value){
		
		Client_browser = value;
	}
	
	public void setClient_address(String value){
		
		Client_address = value;
	}
	
	public void setClient_visits(String value){
		
		Client_visits = value;
	}
	
	public void setClient_pagecoll(String value){
		
		Client_pagecoll = value;
	}
	
	public void setClient_dialogs(String value){
		
		Client_dialogs = value;
	}
}
