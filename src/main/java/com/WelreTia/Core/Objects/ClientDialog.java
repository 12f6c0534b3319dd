/*
 * Holds one chat dialog's metadata (user, thread, date, subject) and twelve client-description
 * strings, all starting as empty strings. The object can be filled from a parsed XML message
 * element with fillByData, or from a whole Document with fillBySingleData, or set field by field.
 * It can then be turned into an outgoing extension carrying only the client fields, or into a
 * readable multi-line summary. The two fill methods share the same matching logic and only
 * overwrite fields whose elements are present, so values already set survive a partial message.
 */
package com.WelreTia.Core.Objects;

import android.util.Log;

import com.WelreTia.Core.PackageExtension.InitClientDialogPacketExtension;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ClientDialog - класс хранящий информацию об обрабатываемом диалоге
 */

public class ClientDialog {

    /**
     * Dialog-level fields filled from the message itself: the sender address without resource, the
     * thread text, the stamp attribute of an x child, and the subject. Each defaults to an empty
     * string, so getters return "" rather than null until something is set.
     */
    private String DialogUser = "";
    private String DialogThread = "";
    private String DialogDate = "";
    private String DialogSubject = "";

    /**
     * Client description fields, one per child element of the client data block that the fill
     * methods read. They are copied one to one into the outgoing extension. All start as empty
     * strings, so a message that omits an element leaves the previous value in place.
     */
    private String Client_client_name = "";
    private String Client_site = "";
    private String Client_page = "";
    private String Client_source = "";
    private String Client_location = "";
    private String Client_provider = "";
    private String Client_organization = "";
    private String Client_browser = "";
    private String Client_address = "";
    private String Client_visits = "";
    private String Client_pagecoll = "";
    private String Client_dialogs = "";

    /**
     * Leaves every field as an empty string; the fill methods or setters supply the values.
     */
    public ClientDialog() {}

    /**
     * Sets only user and thread; date, subject and all client fields stay empty strings.
     */
    public ClientDialog(String DialogUser, String DialogThread) {
        this.DialogUser = DialogUser;
        this.DialogThread = DialogThread;
    }

    /**
     * The setters store the given value as is, with no trimming or null check, so a caller passing
     * null replaces the empty-string default.
     */
    public void setDialogUser(String DialogUser) {
        this.DialogUser = DialogUser;
    }

    public void setDialogThread(String DialogThread) {
        this.DialogThread = DialogThread;
    }

    public void setDialogDate(String DialogDate) {
        this.DialogDate = DialogDate;
    }
    public void setDialogSubject(String DialogSubject) {this.DialogSubject = DialogSubject; }

    /**
     * Client-field setters are called by the fill methods for each matching child element; a later
     * element with the same name overwrites an earlier one.
     */
    public void setClient_client_name(String Client_client_name) {
        this.Client_client_name = Client_client_name;
    }
    public void setClient_site(String Client_site) {
        this.Client_site = Client_site;
    }
    public void setClient_page(String Client_page) {
        this.Client_page = Client_page;
    }
    public void setClient_source(String Client_source) {
        this.Client_source = Client_source;
    }
    public void setClient_location(String Client_location) {
        this.Client_location = Client_location;
    }
    public void setClient_provider(String Client_provider) {
        this.Client_provider = Client_provider;
    }
    public void setClient_organization(String Client_organization) {
        this.Client_organization = Client_organization;
    }
    public void setClient_browser(String Client_browser) {
        this.Client_browser = Client_browser;
    }
    public void setClient_address(String Client_address) {
        this.Client_address = Client_address;
    }
    public void setClient_visits(String Client_visits) {
        this.Client_visits = Client_visits;
    }
    public void setClient_pagecoll(String Client_pagecoll) {
        this.Client_pagecoll = Client_pagecoll;
    }
    public void setClient_dialogs(String Client_dialogs) {
        this.Client_dialogs = Client_dialogs;
    }

    /**
     * Getters return the stored reference directly, which is "" for anything never set.
     */
    public String getDialogUser() {
        return this.DialogUser;
    }
    public String getDialogThread() {
        return this.DialogThread;
    }
    public String getDialogDate() {
        return this.DialogDate;
    }
    public String getDialogSubject() {
        return this.DialogSubject;
    }

    public String getClient_client_name() {
        return this.Client_client_name;
    }
    public String getClient_site() {
        return this.Client_site;
    }
    public String getClient_page() {
        return this.Client_page;
    }
    public String getClient_source() {
        return this.Client_source;
    }
    public String getClient_location() {
        return this.Client_location;
    }
    public String getClient_provider() {
        return this.Client_provider;
    }
    public String getClient_organization() {
        return this.Client_organization;
    }
    public String getClient_browser() {
        return this.Client_browser;
    }
    public String getClient_address() {
        return this.Client_address;
    }
    public String getClient_visits() {
        return this.Client_visits;
    }
    public String getClient_pagecoll() {
        return this.Client_pagecoll;
    }
    public String getClient_dialogs() {
        return this.Client_dialogs;
    }

    /**
     * Возвращает packetExtension для инициализации диалога клиент-оператор
     * @return extension
     */
    public InitClientDialogPacketExtension getInitClientDialogPacketExtension()
    {
        // Builds a data element in the same namespace that the fill methods accept for incoming
        // client data, so a filled object can be sent back out in matching form. Only the twelve
        // client fields are copied; user, thread, date and subject are not part of the extension.
        InitClientDialogPacketExtension extension = new InitClientDialogPacketExtension("data", "cleversite:data:client");
        extension.setClient_client_name(this.Client_client_name);
        extension.setClient_site(this.Client_site);
        extension.setClient_page(this.Client_page);
        extension.setClient_source(this.Client_source);
        extension.setClient_location(this.Client_location);
        extension.setClient_provider(this.Client_provider);
        extension.setClient_organization(this.Client_organization);
        extension.setClient_browser(this.Client_browser);
        extension.setClient_address(this.Client_address);
        extension.setClient_visits(this.Client_visits);
        extension.setClient_pagecoll(this.Client_pagecoll);
        extension.setClient_dialogs(this.Client_dialogs);
        return extension;
    }

    /**
     * Возвращает тело сообщения с информацией о клиенте
     * @return text
     */
    public String getInitClientDialogBody()
    {
        // Joins ten of the client fields into newline-separated label/value lines with a Russian
        // label on each; client name and site are left out. Empty fields still produce their
        // label, for example a line ending right after its colon, and the last line has no
        // trailing newline.
        String text = "Страница начала диалога: "+ Client_page +"\n" +
                      "Источник перехода: "+ Client_source +"\n" +
                      "Местоположение: "+ Client_location +"\n" +
                      "Провайдер: "+ Client_provider +"\n" +
                      "Организация: "+ Client_organization +"\n" +
                      "Браузер: "+ Client_browser +"\n" +
                      "IP адрес:"+ Client_address +"\n" +
                      "Количество посещений:"+ Client_visits +"\n" +
                      "Количество просмотренных страниц:"+ Client_pagecoll +"\n" +
                      "Количество диалогов:"+ Client_dialogs;
        return text;
    }

    /**
     * Заполняет данный объект данными из пакета
     * @param NodMessages - packet
     */
    public void fillByData(Node NodMessages)
    {
        // Scratch variables for the two nested loops: one walks the message's children, the other
        // walks the children of a matching data element.
        NodeList NodMessageDataInit;
        Node NodMessage;
        Node NodMessageDatainit2;

        // Anything that is not an Element, such as a text or document node, is ignored and the
        // object is left unchanged, with nothing logged.
        if (NodMessages instanceof Element){

            // DOM getAttribute returns an empty string when the attribute is missing, so split
            // always gives at least one part. For example "alice@host/res1" gives "alice@host",
            // and a value with no slash is kept whole.
            String strResult = ((Element) NodMessages).getAttribute("from");
            String[] strFrom = strResult.split("/");
            this.setDialogUser(strFrom[0]);

            NodeList NodMessageData = NodMessages.getChildNodes();

            // Only direct children are examined; element nodes are matched by exact tag name and
            // text or whitespace nodes are skipped.
            for (int k = 0; k < NodMessageData.getLength(); k++) {
                NodMessage= NodMessageData.item(k);
                if (NodMessage instanceof Element){
                    String strNodeName = NodMessage.getNodeName();

                    if (strNodeName != null) {
                        // These checks are independent ifs, not else-ifs, but each tests a
                        // distinct name, so at most one applies per child. A repeated thread or
                        // subject element overwrites the earlier value.
                        if(strNodeName.equals("thread")) this.setDialogThread(NodMessage.getTextContent());
                        if(strNodeName.equals("subject")) this.setDialogSubject(NodMessage.getTextContent());
                        // The date is taken from the stamp attribute of the x element, not from
                        // its text; a missing stamp yields an empty string.
                        if(strNodeName.equals("x")) this.setDialogDate(((Element) NodMessage).getAttribute("stamp"));
                        // A data child is read only when its xmlns attribute equals the client
                        // namespace string exactly. Data elements in any other namespace are
                        // skipped entirely, so their client children never reach the fields.
                        if(strNodeName.equals("data") && (((Element) NodMessage).getAttribute("xmlns").equals("cleversite:data:client"))) {
                            NodMessageDataInit = NodMessage.getChildNodes();
                            for (int l = 0; l < NodMessageDataInit.getLength(); l++) {
                                NodMessageDatainit2 = NodMessageDataInit.item(l);
                                if (NodMessageDatainit2 instanceof Element){
                                    String strNodeNameDatainit = NodMessageDatainit2.getNodeName();
                                    if (strNodeNameDatainit != null) {
                                        // Each client child's full text content is stored in the
                                        // field of the same name. The else-if chain stops at the
                                        // first matching name, and unrecognised tags are ignored
                                        // without error.
                                        if(strNodeNameDatainit.equals("client_name")) this.setClient_client_name(NodMessageDatainit2.getTextContent());
                                        else if(strNodeNameDatainit.equals("site")) this.setClient_site(NodMessageDatainit2.getTextContent());
                                        else if(strNodeNameDatainit.equals("page")) this.setClient_page(NodMessageDatainit2.getTextContent());
                                        else if(strNodeNameDatainit.equals("source")) this.setClient_source(NodMessageDatainit2.getTextContent());
                                        else if(strNodeNameDatainit.equals("location")) this.setClient_location(NodMessageDatainit2.getTextContent());
                                        else if(strNodeNameDatainit.equals("provider")) this.setClient_provider(NodMessageDatainit2.getTextContent());
                                        else if(strNodeNameDatainit.equals("organization")) this.setClient_organization(NodMessageDatainit2.getTextContent());
                                        else if(strNodeNameDatainit.equals("browser")) this.setClient_browser(NodMessageDatainit2.getTextContent());
                                        else if(strNodeNameDatainit.equals("address")) this.setClient_address(NodMessageDatainit2.getTextContent());
                                        else if(strNodeNameDatainit.equals("visits")) this.setClient_visits(NodMessageDatainit2.getTextContent());
                                        else if(strNodeNameDatainit.equals("pagecoll")) this.setClient_pagecoll(NodMessageDatainit2.getTextContent());
                                        else if(strNodeNameDatainit.equals("dialogs")) this.setClient_dialogs(NodMessageDatainit2.getTextContent());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Every dialog and client value is written to the verbose log after parsing, including
            // values left as empty strings.
            Log.v("messageFROM",this.getDialogUser());
            Log.v("messageTHREAD",this.getDialogThread());
            Log.v("messageDATE",this.getDialogDate());
            Log.v("messageSubject",this.getDialogSubject());

            Log.v("strClientData_client_name",this.getClient_client_name());
            Log.v("strClientData_site",this.getClient_site());
            Log.v("strClientData_page",this.getClient_page());
            Log.v("strClientData_source",this.getClient_source());
            Log.v("strClientData_location",this.getClient_location());
            Log.v("strClientData_provider",this.getClient_provider());
            Log.v("strClientData_organization",this.getClient_organization());
            Log.v("strClientData_browser",this.getClient_browser());
            Log.v("strClientData_address",this.getClient_address());
            Log.v("strClientData_visits",this.getClient_visits());
            Log.v("strClientData_pagecoll",this.getClient_pagecoll());
            Log.v("strClientData_dialogs",this.getClient_dialogs());
        }
    }

    /**
     * Заполняет данный объект данными из пакета, пришедшего одной нодой
     * @param NodMessages - packet
     */
    public void fillBySingleData(Document NodMessages)
    {
        // Starts from the document's first child and then runs the same matching as fillByData. If
        // the first child is not an Element, for example a leading comment or processing
        // instruction, nothing is filled.
        Node NodMessages2 = NodMessages.getFirstChild();
        NodeList NodMessageDataInit;
        Node NodMessage;
        Node NodMessageDatainit2;

        // The checks below match fillByData step for step, so a change to one method's tag or
        // namespace handling needs the same change in the other.
        if (NodMessages2 instanceof Element){

            // The from attribute is taken from the root element, and the resource part after the
            // first slash is dropped.
            String strResult = ((Element) NodMessages2).getAttribute("from");
            String[] strFrom = strResult.split("/");
            this.setDialogUser(strFrom[0]);

            NodeList NodMessageData = NodMessages2.getChildNodes();

            for (int k = 0; k < NodMessageData.getLength(); k++) {
                NodMessage= NodMessageData.item(k);
                if (NodMessage instanceof Element){
                    String strNodeName = NodMessage.getNodeName();

                    if (strNodeName != null) {
                        if(strNodeName.equals("thread")) this.setDialogThread(NodMessage.getTextContent());
                        if(strNodeName.equals("subject")) this.setDialogSubject(NodMessage.getTextContent());
                        if(strNodeName.equals("x")) this.setDialogDate(((Element) NodMessage).getAttribute("stamp"));
                        // The client data block is again recognised only by its exact xmlns
                        // attribute value.
                        if(strNodeName.equals("data") && (((Element) NodMessage).getAttribute("xmlns").equals("cleversite:data:client"))) {
                            NodMessageDataInit = NodMessage.getChildNodes();
                            for (int l = 0; l < NodMessageDataInit.getLength(); l++) {
                                NodMessageDatainit2 = NodMessageDataInit.item(l);
                                if (NodMessageDatainit2 instanceof Element){
                                    String strNodeNameDatainit = NodMessageDatainit2.getNodeName();
                                    if (strNodeNameDatainit != null) {
                                        if(strNodeNameDatainit.equals("client_name")) this.setClient_client_name(NodMessageDatainit2.getTextContent());
                                        else if(strNodeNameDatainit.equals("site")) this.setClient_site(NodMessageDatainit2.getTextContent());
                                        else if(strNodeNameDatainit.equals("page")) this.setClient_page(NodMessageDatainit2.getTextContent());
                                        else if(strNodeNameDatainit.equals("source")) this.setClient_source(NodMessageDatainit2.getTextContent());
                                        else if(strNodeNameDatainit.equals("location")) this.setClient_location(NodMessageDatainit2.getTextContent());
                                        else if(strNodeNameDatainit.equals("provider")) this.setClient_provider(NodMessageDatainit2.getTextContent());
                                        else if(strNodeNameDatainit.equals("organization")) this.setClient_organization(NodMessageDatainit2.getTextContent());
                                        else if(strNodeNameDatainit.equals("browser")) this.setClient_browser(NodMessageDatainit2.getTextContent());
                                        else if(strNodeNameDatainit.equals("address")) this.setClient_address(NodMessageDatainit2.getTextContent());
                                        else if(strNodeNameDatainit.equals("visits")) this.setClient_visits(NodMessageDatainit2.getTextContent());
                                        else if(strNodeNameDatainit.equals("pagecoll")) this.setClient_pagecoll(NodMessageDatainit2.getTextContent());
                                        else if(strNodeNameDatainit.equals("dialogs")) this.setClient_dialogs(NodMessageDatainit2.getTextContent());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The same verbose logging as fillByData, run only when the root was an Element.
            Log.v("messageFROM",this.getDialogUser());
            Log.v("messageTHREAD",this.getDialogThread());
            Log.v("messageDATE",this.getDialogDate());
            Log.v("messageSubject",this.getDialogSubject());

            Log.v("strClientData_client_name",this.getClient_client_name());
            Log.v("strClientData_site",this.getClient_site());
            Log.v("strClientData_page",this.getClient_page());
            Log.v("strClientData_source",this.getClient_source());
            Log.v("strClientData_location",this.getClient_location());
            Log.v("strClientData_provider",this.getClient_provider());
            Log.v("strClientData_organization",this.getClient_organization());
            Log.v("strClientData_browser",this.getClient_browser());
            Log.v("strClientData_address",this.getClient_address());
            Log.v("strClientData_visits",this.getClient_visits());
            Log.v("strClientData_pagecoll",this.getClient_pagecoll());
            Log.v("strClientData_dialogs",this.getClient_dialogs());
        }
    }
}
