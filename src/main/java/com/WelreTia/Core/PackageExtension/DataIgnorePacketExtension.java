package com.WelreTia.Core.PackageExtension;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Extension with a single attribute whose name and value both come from the constructor.
 */
public class DataIgnorePacketExtension extends DefaultPacketExtension{
	
	String strElementName;
	
	String strNamespace;
	
	String strResult;
	
	String strResultValue;
	
	public  DataIgnorePacketExtension(String strElementName, String strNamespace, String strResult, String strResultValue) {
		
		super(strElementName, strNamespace);
		
		this.strElementName = strElementName;
		
		this.strNamespace = strNamespace;
		
		this.strResult = strResult;
		
		this.strResultValue = strResultValue;

	}

	@Override
	public String toXML() {
		
		// The attribute name strResult is inserted unescaped, so it must be a valid XML attribute
		// name. Only the value is escaped, for example a value a<b becomes a&lt;b.
		String toXml = "<" + strElementName + " xmlns=\"" + strNamespace + "\"  " + strResult + "=\"" + StringUtils.escapeForXML(strResultValue)+ "\" ></"+ strElementName + ">";
		
		return toXml;
	}
	
}
