/*
 * Serializes a client redirect: contact and comment attributes on the outer element, and a nested
 * client element in the cleversite:data:client namespace holding twelve text fields about the
 * visitor. Callers fill the fields through setters and can read them back through getters. toXML
 * then reads every field in one pass and escapes each value. Each field starts as an empty string,
 * so an unset field is written as an empty element such as <site></site> and is never left out.
 */
package com.WelreTia.Core.PackageExtension;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class DataRedirectClientPacketExtension extends DefaultPacketExtension{
	
	/**
	 * Written as the contact attribute of the outer element; setContact stores its argument as
	 * given, with no null check.
	 */
	private String Contact ="";

	private String Comment ="";

	private String Client_client_name ="";

	private String Client_site ="";

	private String Client_page ="";

	private String Client_source ="";

	private String Client_location ="";

	private String Client_provider ="";

	private String Client_organization ="";

	private String Client_browser ="";

	private String Client_address ="";

	/**
	 * Held as text, so any string passes through unchanged apart from escaping.
	 */
	private String Client_visits ="";

	private String Client_pagecoll ="";

	private String Client_dialogs ="";
	
	/**
	 * Holds the same name the superclass keeps, so toXML can build the opening and closing tags.
	 */
	String strElementName;
	
	String strNamespace;
	
	public  DataRedirectClientPacketExtension(String strElementName, String strNamespace) {
		
		super(strElementName, strNamespace);
		
		this.strElementName = strElementName;
		
		this.strNamespace = strNamespace;

	}

	@Override
	public String toXML() {
		
		// The contact and comment attributes come before xmlns. The inner client element declares
		// its own namespace, so its children belong to cleversite:data:client and not to the outer
		// namespace. For example, Contact "op" and Comment "a<b" give contact="op"
		// comment="a&lt;b". The element name and namespace go in unescaped.
		String toXml = "<" + strElementName + " contact=\"" + StringUtils.escapeForXML(Contact) + "\" comment=\"" + StringUtils.escapeForXML(Comment)  + "\"  xmlns=\"" + strNamespace + "\">"
				+ "<client xmlns=\"cleversite:data:client\">" + "<client_name>" + StringUtils.escapeForXML(Client_client_name) + "</client_name>"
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
				+ "</client>" 
				+ "</" + strElementName + ">";
		
		return toXml;
	}
	
	/**
	 * Each getter returns the stored value, which is "" if its setter never ran.
	 */
	public String getContact() {
		return Contact;
	}

	public String getComment() {
		return Comment;
	}

	public String getClient_client_name() {
		return Client_client_name;
	}

	public String getClient_site() {
		return Client_site;
	}
	
	public String getClient_page() {
		return Client_page;
	}

	public String getClient_source() {
		return Client_source;
	}

	public String getClient_location() {
		return Client_location;
	}

	public String getClient_provider() {
		return Client_provider;
	}

	public String getClient_organization() {
		return Client_organization;
	}

	public String getClient_browser() {
		return Client_browser;
	}

	public String getClient_address() {
		return Client_address;
	}

	public String getClient_visits() {
		return Client_visits;
	}

	public String getClient_pagecoll() {
		return Client_pagecoll;
	}

	public String getClient_dialogs() {
		return Client_dialogs;
	}

	/**
	 * Each setter only replaces its own field; toXML rebuilds the whole string on every call.
	 */
	public void setContact(String value) {
		this.Contact = value;
	}

	public void setComment(String value) {
		this.Comment = value;
	}

	public void setClient_client_name(String value) {
		Client_client_name = value;
	}

	public void setClient_site(String value) {
		Client_site = value;
	}
	
	public void setClient_page(String value) {
		Client_page = value;
	}

	public void setClient_source(String value) {
		Client_source = value;
	}

	public void setClient_location(String value) {
		Client_location = value;
	}

	public void setClient_provider(String value) {
		Client_provider = value;
	}

	public void setClient_organization(String value) {
		Client_organization = value;
	}

	public void setClient_browser(String value) {
		Client_browser = value;
	}

	public void setClient_address(String value) {
		Client_address = value;
	}

	public void setClient_visits(String value) {
		Client_visits = value;
	}

	public void setClient_pagecoll(String value) {
		Client_pagecoll = value;
	}

	public void setClient_dialogs(String value) {
		Client_dialogs = value;
	}
}
