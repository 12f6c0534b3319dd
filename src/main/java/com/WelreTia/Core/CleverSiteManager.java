/*
 * Keeps one shared XMPP connection for an operator chat app and holds all the per-contact chat
 * state that the screens read. init resolves the server through a DNS SRV lookup and opens a TCP
 * connection that requires TLS. It then registers the custom extension parsers and attaches a
 * connection listener and one packet listener per message type. performLogin calls init itself
 * when there is no connection, creates initPackets, loads the roster and pulls the dialog list
 * over HTTP. Incoming packets are sorted by substring tests on their XML into synchronized maps
 * keyed by bare JID. Action methods send headline messages with custom extensions to accept, skip,
 * close, block or hand over dialogs.
 */
package com.WelreTia.Core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.WelreTia.Common.CleverPreferences;
import com.WelreTia.Core.NotificationServiceManager.NotificationType;
import com.WelreTia.Core.Objects.ClientDialog;
import com.WelreTia.Core.Objects.DataIgnoreProvider;
import com.WelreTia.Core.Objects.DataRedirectProvider;
import com.WelreTia.Core.Objects.NotificationProvider;
import com.WelreTia.Core.PackageExtension.ActiveChatPacketExtension;
import com.WelreTia.Core.PackageExtension.BlockUserPacketExtension;
import com.WelreTia.Core.PackageExtension.CloseDialogPacketExtension;
import com.WelreTia.Core.PackageExtension.ComposingPacketExtension;
import com.WelreTia.Core.PackageExtension.DataRedirectClientPacketExtension;
import com.WelreTia.Core.PackageExtension.DataRedirectResponceOKPacketExtension;
import com.WelreTia.Core.PackageExtension.IgnoreUserPacketExtension;
import com.WelreTia.Core.PackageExtension.InactiveChatPacketExtension;
import com.WelreTia.Core.PackageExtension.InitDialogPacketExtension;
import com.WelreTia.Core.PackageExtension.NotificationCancelRedirectPacketExtension;
import com.WelreTia.Core.PackageExtension.PauseChatPacketExtension;
import com.WelreTia.Core.PackageExtension.RedirectUserSuccessPacketExtension;
import com.WelreTia.Core.PackageExtension.SendUserIgnorePacketExtension;
import com.WelreTia.Core.PackageExtension.SendUserPacketExtension;
import com.WelreTia.Core.PackageExtension.SendUserSuccessPacketExtension;
import com.WelreTia.ListClientOperatorActivity;
import com.WelreTia.LoginActivity;
import com.WelreTia.MainActivity;
import com.WelreTia.RedirectClientActivity;
import com.WelreTia.SessionQuestionsClientActivity;
import com.WelreTia.Utils.Tools;
import com.WelreTia.Utils.XMLParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.harmony.javax.security.sasl.SaslException;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.ConnectionException;
import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.SmackException.NotLoggedInException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Message.Type;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;

/**
 * Менеджер XMPP соединения с сервером. Singleton
 * 
 */
@SuppressLint("SimpleDateFormat")
public class CleverSiteManager
{
	/**
	 * Used as the XMPP service domain and to build the SRV query in init; the HTTP endpoints use
	 * their own literal URLs.
	 */
	public final static String STRING_SERVER_NAME = "livechat.example";
	/**
	 * The only constructor caller, getInstance, passes this value, so it is the port actually
	 * connected to; ports read from SRV records in init are only printed.
	 */
	public final static int INT_PORT_NUMBER_MAIN = 5222;
	
	/**
	 * Static flag set true by a failed connect, a failed reconnection or a close on error, and set
	 * false by the reconnect callbacks; destroy does not reset it.
	 */
	public static boolean isConnectionError     = false;

	
	/**
	 * Created lazily by getInstance and set back to null by destroy, so isActive tells whether a
	 * manager object exists, not whether it is connected.
	 */
	public static CleverSiteManager _instance = null;
	/**
	 * Hostnames taken from the SRV lookup; init clears the list first so a retry never mixes old
	 * targets with new ones.
	 */
	private List<String> serviceAddressesArray = Collections.synchronizedList(new ArrayList<String>());

	private ChatManager chatManager;
	private MessageListener messageListener;

	private ConnectionConfiguration config;
	
	/**
	 * Static, so every method and instance shares it; destroy disconnects but keeps the reference,
	 * which is why callers test isConnected or isAuthenticated and not only null.
	 */
	public static XMPPConnection connection = null;
	
	/**
	 * server starts as the domain name and init replaces it with a random SRV target; service
	 * stays null until at least one SRV record is found.
	 */
	private String server;
	private int port;
	private String service;

	/**
	 * True after connection errors, close or failed connect; setStatus sets it to the opposite of
	 * available, and changeStatus toggles presence based on it.
	 */
	public boolean isAway = false;
	/**
	 * Bare JID of the account after a successful login, empty before; getHistory and
	 * getInitialData send it as the from field of their HTTP requests.
	 */
	private String currentLogedUser = "";
	
	/**
	 * Redirect request packets keyed by the bare JID of the operator who sent them;
	 * analyzeIncomingPacket parks them here when neither chat screen is active.
	 */
	public static Map<String, Packet> redirectPackets = Collections.synchronizedMap(new TreeMap<String, Packet>());
	
	/**
	 * Return codes of getConnectivityStatus: 0 none, 1 WiFi, 2 any other connected network.
	 */
	public static int TYPE_WIFI = 1;
	public static int TYPE_MOBILE = 2;
	public static int TYPE_NOT_CONNECTED = 0;
	/**
	 * Roster entries of clients; the connection listener clears it on close, the redirect-ok path
	 * removes entries, and checkExistUser searches it.
	 */
	public List<RosterEntry> clients = Collections.synchronizedList(new ArrayList<RosterEntry>());
	public List<RosterEntry> initClients = Collections.synchronizedList(new ArrayList<RosterEntry>());
	/**
	 * Bare JIDs copied from the keys of openDialogs by getUserLists; getMessagesClientsUnRead sums
	 * unread counts over it.
	 */
	public List<String> clientList = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Bare JIDs of roster entries in a group named operators in any letter case; the headline
	 * listener never treats packets from these users as new dialogs.
	 */
	public List<String> operatorList = Collections.synchronizedList(new ArrayList<String>());
	public List<String> operatorNamesList = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * RosterEntry objects matching operatorList, rebuilt by getUserLists and getOperatorsList.
	 */
	public List<RosterEntry> operators = Collections.synchronizedList(new ArrayList<RosterEntry>());
	public Roster rosterGlobal = null;
	public  ListClientOperatorActivity listClientOperatorActivity = null;
	public Map<String, String> notSendedMessages = Collections.synchronizedMap(new TreeMap<String, String>());
	/**
	 * Live packets per contact, keyed by arrival Date in a TreeMap, so values iterate oldest first
	 * and index 0 is the packet that opened the dialog; two packets stored in the same millisecond
	 * share a key and the later one replaces the earlier.
	 */
	public Map<String, Map<Date, Packet>> objectPackets = Collections.synchronizedMap(new TreeMap<String, Map<Date, Packet>>());
	/**
	 * Packets loaded by getHistory, keyed by the server timestamp of each message.
	 */
	public Map<String, Map<Date, Packet>> historyPackets = Collections.synchronizedMap(new TreeMap<String, Map<Date, Packet>>());
	/**
	 * How many one-day history windows were already requested per contact; getHistory uses it to
	 * step further back on each paging call.
	 */
	public Map<String, Integer> historyIntervals = Collections.synchronizedMap(new TreeMap<String, Integer>());
	/**
	 * Unread counter per contact: pullPacket adds one per stored packet, getHistory resets it,
	 * makeMessagesAsRead removes it.
	 */
	public Map<String, Number> objectPacketReads = Collections.synchronizedMap(new TreeMap<String, Number>());
	/**
	 * Last typing state per contact, either active or paused; the headline listener sets it and
	 * pullPacket clears it when a real message arrives.
	 */
	public Map<String, String> chatstatesDialogs = Collections.synchronizedMap(new TreeMap<String, String>());
	/**
	 * Dialogs that are opened locally or listed by the server as opened, keyed by client bare JID
	 * and holding the visitor details used for redirects.
	 */
	public Map<String, ClientDialog> openDialogs = Collections.synchronizedMap(new TreeMap<String, ClientDialog>());
	/**
	 * Dialogs the server lists as new but not yet taken; checkAndInitMissingInitialDialogs turns
	 * them into invitation packets.
	 */
	public Map<String, ClientDialog> missingDialogs = Collections.synchronizedMap(new TreeMap<String, ClientDialog>());
	/**
	 * First headline packet of each dialog still waiting for the operator to take or skip it; null
	 * until performLogin creates a fresh map on every successful login, which also drops
	 * invitations from the previous session.
	 */
	public Map<String, Packet> initPackets = null;

	/**
	 * Метод проверки состояния интернет соединения
	 * @return         int код состояния интернет соединения
	 */
	static public int getConnectivityStatus(Context context)
	{
		// Android connectivity service; the result is used to read the currently active network.
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);  
		Date dt = new Date();
	 
		// getActiveNetworkInfo returns null when the device has no active network, which leads
		// straight to TYPE_NOT_CONNECTED.
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    if (null != activeNetwork) 
	    {
	    	// The established entry is logged whenever a network object exists, even if that
	    	// network is not connected and the method then returns TYPE_NOT_CONNECTED.
	    	Tools.writeConnectionLog(String.format("DATETIME: %s - Message: интернет соединение установлено \r\n", dt.toString()));
	        // A connected WiFi network gives TYPE_WIFI (1); any other connected type, such as
	        // mobile or ethernet, gives TYPE_MOBILE (2).
	        if(activeNetwork.isConnected())
	        return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ? CleverSiteManager.TYPE_WIFI : CleverSiteManager.TYPE_MOBILE;
	    }
	    Tools.writeConnectionLog(String.format("DATETIME: %s - Message: Нет интернет соединения\r\n", dt.toString()));
		return CleverSiteManager.TYPE_NOT_CONNECTED;
	}
 
	
	/**
	 * Метод проверки состояния интернет соединения
	 * @return         String код состояния интернет соединения
	 */
	static public String getConnectivityStatusString(Context context) 
	{
		// Each of the three codes maps to a Russian label; status stays null only for a code
		// outside those constants.
		int conn = CleverSiteManager.getConnectivityStatus(context);
		String status = null;
		if (conn == CleverSiteManager.TYPE_WIFI) {
			status = "Wifi включен";
		} else if (conn == CleverSiteManager.TYPE_MOBILE) {
			status = "Мобильный интернет включен";
		} else if (conn == CleverSiteManager.TYPE_NOT_CONNECTED) {
			status = "Нет интернет соединения";
		}
		return status;
	}
	
	
	/**
	 * Метод проверки наличия клиента
	 * @return  boolean текущий статус существования клиента
	 */
	public static boolean isActive() 
	{
		return _instance != null;
	}

	
	/**
	 * Получить инстанцию приложения с параметрами по умолчанию
	 * @return CleverSiteManager текущий объект CleverSiteManager инициализированный по умолчанию
	 */
	public static CleverSiteManager getInstance() 
	{
		// Built with the default domain and main port; service is still null here and is filled in
		// by init once SRV records are found.
		if (_instance == null) 
		{
			_instance = new CleverSiteManager(STRING_SERVER_NAME,INT_PORT_NUMBER_MAIN);
		} 
		return _instance;
	}
	
	private CleverSiteManager(String aServer, int aPort) 
	{
		// Delegates with a null service, so init decides whether a service name is used.
		this(aServer, aPort, null);
	}

	private CleverSiteManager(String aServer, int aPort, String aService)
	{
		server = aServer;	port = aPort;	service = aService;
	}
	
	
	/**
	 * Основной метод инициалицации соединения с сервером
	 */
	public void init() throws XMPPException, IOException 
	{
		// SRV name for XMPP client connections of the domain, formed by prefixing the domain with
		// the client service label.
		String query = "_xmpp-client._tcp."+STRING_SERVER_NAME;
		Record[] records = null;
		serviceAddressesArray.clear();
		try 
		{
			// dnsjava returns null from run when the lookup finds nothing or fails, which the null
			// check covers.
			records = new Lookup(query, org.xbill.DNS.Type.SRV).run();
			if (records != null)
			{
				for( Record record : records )
				{
					SRVRecord srv = (SRVRecord)record;
					// SRV targets are absolute names ending in a dot; removing that trailing dot
					// gives a hostname the socket can resolve.
					String hostname = srv.getTarget().toString().replaceFirst("\\.$", "");
					serviceAddressesArray.add(hostname);
					// Local variable that shadows the port field; the SRV port is printed but the
					// connection still uses the field.
					int port = srv.getPort();
					System.out.println(hostname + ":" + port);
				}
			}
		} 
		catch (TextParseException e) 
		{
			e.printStackTrace();
			Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");
		}
		
		// With no SRV result, server keeps its previous value (the domain on the first run) and
		// service keeps whatever the last successful lookup set.
		if (serviceAddressesArray.size() != 0)
		{
		Random r=new Random();
		// Picks one target at random; with three SRV targets nextInt(3) returns 0, 1 or 2. SRV
		// priority and weight are not taken into account.
		int iRandomAddress=r.nextInt(serviceAddressesArray.size());// рандомим значение
		service = STRING_SERVER_NAME;
		server = serviceAddressesArray.get(iRandomAddress);
		}
		
		System.out.println(String.format("Initializing connection to server "
				+ server + ", port " + port + ", service " + service));
		// Sets a JVM-wide property before the socket opens, so Java name resolution prefers IPv4
		// addresses for this and any later connection.
		System.setProperty("java.net.preferIPv6Addresses", "false");
		if (service != null) 
		{
			// With a service name the socket goes to the chosen host while the XMPP stream and
			// login use the domain as the service.
			config = new ConnectionConfiguration(server, port, service);
		} else 
		{
			config = new ConnectionConfiguration(server, port);
		}
		
		// TLS is mandatory, Smack's own reconnection is turned off, and initial presence is sent
		// at login.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		config.setReconnectionAllowed(false);
		config.setSendPresence(true);
		connection = new XMPPTCPConnection(config);
		// The ChatManager is bound to this new connection; sendMessage uses it, so sendMessage
		// only works after init has run.
		chatManager = ChatManager.getInstanceFor(connection);
		try
		{
			connection.connect();
		}
		catch (SmackException e)
		{
		  Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");
			// Error and away are flagged before deciding whether the login screen must be shown.
			isConnectionError	= true;
	    isAway = true;
			String streamError = "";
    	if(e!=null) streamError = e.getMessage();
    	
    	// A NoResponseException while MainActivity context exists, or any ConnectionException,
    	// leaves init here, so no parsers or listeners are added and performLogin then sees an
    	// unconnected connection and returns false.
    	if ((e instanceof NoResponseException && MainActivity.main_context != null) || e instanceof ConnectionException)
			{
    		return;
			}
			else
			if(MainActivity.main_context != null)
			{
			  if(streamError == null) streamError="";
				// Only the text after the last colon reaches the login screen; a message "stream
				// error: conflict" yields " conflict".
				String[] messages = streamError.split(":");
				Intent intent = new Intent(MainActivity.main_context, LoginActivity.class); 
				intent.putExtra("LoginWithError", true);
				if(messages!=null)
					intent.putExtra("LoginWithTextError", messages[messages.length-1]);
				else
					intent.putExtra("LoginWithTextError", "Проблемы соеднинения с сервером.");
				
        // After showing the login screen, init carries on and registers listeners on the
        // connection that failed to connect.
        MainActivity.main_context.startActivity(intent);
			}
		}
		System.out.println("Connected: " + connection.isConnected());
		
		// Parsers for the notification element and the two data namespaces (skip and redirect)
		// turn matching elements into typed extension objects that the listeners test with
		// instanceof. ProviderManager is static, so these registrations apply to every connection.
		ProviderManager.addExtensionProvider("notification",
        "cleversite:notification",
        new NotificationProvider());
		ProviderManager.addExtensionProvider("data",
        "cleversite:data:ignore",
        new DataIgnoreProvider());
		ProviderManager.addExtensionProvider("data",
        "cleversite:data:redirect",
        new DataRedirectProvider());
		
		connection.addConnectionListener(new ConnectionListener() {
			// Called before a reconnection attempt; the error flag is cleared.
			public void reconnectingIn(int seconds) 
			{
				isConnectionError	= false;
				Date dt = new Date();
				Tools.writeConnectionLog(String.format("DATETIME: %s - Message: XMPP reconnecting\r\n", dt.toString()));
				Log.v("reconnectingIn", "reconnectingIn");
			}

			// Logs in again only when the connection already reports itself authenticated. The
			// saved login has each non-word character replaced by an underscore, so "op.1@x"
			// becomes "op_1_x". performLogin also runs init when the connection is down.
			public void reconnectionSuccessful() 
			{
				isConnectionError	= false;
				Date dt = new Date();
				Tools.writeConnectionLog(String.format("DATETIME: %s - Message: XMPP reconnection success\r\n", dt.toString()));
				if(isAuthenticated())
				{
  				String userName = CleverPreferences.getInstance().getUserLogin(MainActivity.main_context).replaceAll("\\W","_");
  				String userPass = CleverPreferences.getInstance().getUserPassword(MainActivity.main_context);
  				// Both saved values must be non-empty; otherwise nothing is retried and only the
  				// log entry remains.
  				if ((userName != null && userPass != null) && (userName.length() > 0 && userPass.length() > 0)) 
  				{
  					
  					try 
  					{
  						performLogin(userName, userPass);
  					} 
  					catch (SaslException e) 
  					{
  						e.printStackTrace();
  						Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");
  					} 
  					catch (XMPPException e) 
  					{
  						e.printStackTrace();
  						Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");
  					} 
  					catch (IOException e) 
  					{
  						e.printStackTrace();
  						Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");
  					}
  				}
				}
				Log.v("reconnectionSuccessful", "reconnectionSuccessful");
			}

			// Auto-login is switched off before opening the login screen, so the screen does not
			// retry with the same credentials at once.
			public void reconnectionFailed(Exception e) 
			{
        isAway = true;
			  isConnectionError	= true;
			  Date dt = new Date();
			  Tools.writeConnectionLog(String.format("DATETIME: %s - Message: XMPP reconnecting false\r\n", dt.toString()));
			  if(MainActivity.main_context != null)
			  {
          CleverPreferences.getInstance().setAutoLogin(MainActivity.main_context, false);
          Intent intent = new Intent(MainActivity.main_context, LoginActivity.class); 
          intent.putExtra("LoginWithError", true);
          MainActivity.main_context.startActivity(intent);
			  }
			}

			// Dialog and contact lists are cleared first, whatever the cause, so screens never
			// show dialogs from a dead session.
			public void connectionClosedOnError(Exception ex) {
				Date dt = new Date();
				String streamError = "";
				isConnectionError	= true;
        isAway = true;
        
        openDialogs.clear();
        operatorList.clear();
        operators.clear();
        clientList.clear();
        clients.clear();
        
				// A socket error ends the handler here, with no log entry and no login screen.
				if(ex instanceof SocketException) return;
					streamError = ex.getMessage();
					if(streamError == null) streamError = "";
        	
      		// Messages containing "unknown" also stop here, after the lists have already been
      		// cleared.
      		if(streamError.contains("unknown")) return;

      		Tools.writeConnectionLog(String.format("DATETIME: %s - Message: %s\r\n", dt.toString(), streamError));

      		if(MainActivity.main_context != null && !(ex instanceof SocketException))
      		{
  				CleverPreferences.getInstance().setAutoLogin(MainActivity.main_context, false);
      		}

      		if(MainActivity.main_context != null)
  			{
  				// Unlike init, every part of the message is kept and joined with spaces, so "a:b"
  				// is shown as "a b ".
  				String[] messages = streamError.split(":");
  				Intent intent = new Intent(MainActivity.main_context, LoginActivity.class); 
  				intent.putExtra("LoginWithError", true);
  				StringBuilder sb = new StringBuilder();
  				for(String message : messages) sb.append(message +" ");
  				intent.putExtra("LoginWithTextError", sb.toString());
  				
  				MainActivity.main_context.startActivity(intent);
  			}
			}

			// Called on an orderly close such as destroy; it disables auto-login and clears the
			// same lists as the error path, but opens no screen.
			public void connectionClosed() 
			{
				Date dt = new Date();
				Tools.writeConnectionLog(String.format("DATETIME: %s - Message: XMPP connection closed\r\n", dt.toString()));
				if(MainActivity.main_context != null)
				{
          CleverPreferences.getInstance().setAutoLogin(MainActivity.main_context, false);
				}
				Log.v("connectionClosed", "connectionClosed");
        openDialogs.clear();
        operatorList.clear();
        operators.clear();
        clientList.clear();
        clients.clear();
        
        isAway = true;
			}

			public void authenticated(org.jivesoftware.smack.XMPPConnection arg0) {
				Date dt = new Date();
				Tools.writeConnectionLog(String.format("DATETIME: %s - Message: XMPP authenticated\r\n", dt.toString()));
			}

			// A fresh connection marks the operator as present until setStatus or an error changes
			// it.
			public void connected(org.jivesoftware.smack.XMPPConnection arg0) {
				isAway = false;
				Date dt = new Date();
				Tools.writeConnectionLog(String.format("DATETIME: %s - Message: XMPP connected\r\n", dt.toString()));
			}
		});

		// Headline messages carry invitations, notifications, redirects and typing states. They
		// pass through the chain of needProceed checks below, and each step can end processing for
		// the packet.
		final PacketFilter filterHeadline = new MessageTypeFilter(Type.headline);
		connection.addPacketListener(new PacketListener()
		{
			@Override
			public void processPacket(final Packet packet) 
			{
				System.out.println(String.format("Headline Packet: " + packet.toXML()));
				String user = packet.getFrom();
				// Bare JID of the sender: "client@host/web" becomes "client@host".
				user=user.split("/")[0];
				boolean needProceed = true;
				boolean ignoreCancel = false;
				
  			String packetXML = packet.toXML().toString();
  			
  			// Typing state is detected by substring: any chatstates element, or a notification
  			// that mentions composing. The old state is removed, then composing stores active and
  			// paused stores paused. The packet still goes on to the steps below.
  			if(packetXML.contains("chatstates") || (packetXML.contains("cleversite:notification")&&packetXML.contains("composing"))) 
  			{
            String strFrom = packet.getFrom().split("/")[0];
            
            if(chatstatesDialogs.containsKey(strFrom))
            {
              chatstatesDialogs.remove(strFrom);
            }
            
            if(packetXML.contains("composing"))
            {
              chatstatesDialogs.put(strFrom, "active");
              System.out.println(String.format("chatinfoCP  active"));
            }
  			    if(packetXML.contains("paused"))
  			    {
  			     chatstatesDialogs.put(strFrom, "paused");
             System.out.println(String.format("chatinfoCP  paused"));
  			    }
  			}
  			
  			if(packetXML.contains("cleversite:data:redirect") && packetXML.contains("contact"))
  			{ 
				needProceed = true;
  			}
  			
  			
  			// The other operator withdrew a redirect offer: its notification, stored under the
  			// prefix "re-" plus the sender, is cleared, the list screen drops the offer, and no
  			// later step sees the packet.
  			if(packetXML.contains("cleversite:notification") && packetXML.contains("event=\"cancel_redirect\""))
  			{ 
  				NotificationServiceManager.getInstance().clear("re-"+user);
          needProceed = false;          
  				if(ListClientOperatorActivity.mContext != null)
  					((ListClientOperatorActivity) ListClientOperatorActivity.mContext).removeRedirectChat(user);
  			}

  			if(needProceed)
  			{
    			// The target operator declined our redirect, so the redirect screen is told to
    			// undo its pending state.
    			if(packetXML.contains("cleversite:data:redirect") && packetXML.contains("result=\"cancel\""))
    			{ 
    				needProceed = false;
    				if(RedirectClientActivity.mActivity != null)
    					((RedirectClientActivity) RedirectClientActivity.mActivity).redirectIgnore();
    			}
    			
    			// The target operator accepted. The packet is consumed even when the redirect
    			// screen is gone, and then nothing else is done.
    			if(packetXML.contains("cleversite:data:redirect") && packetXML.contains("result=\"ok\""))
    			{
    				needProceed = false;
    				if(RedirectClientActivity.mActivity != null)
    				{
    					// The listener's MessageTypeFilter passes only Message packets, so this
    					// cast holds.
    					Message message = (Message) packet;
    					Collection<PacketExtension> e = message.getExtensions();
    					for(PacketExtension pe : e)
    					{
    						if(pe instanceof DataRedirectResponceOKPacketExtension)
    						{ 
    							DataRedirectResponceOKPacketExtension packetExtension = (DataRedirectResponceOKPacketExtension) pe;
      						// The notice goes to the client named in the extension and names the
      						// accepting operator as the new contact. It uses the thread of the
      						// open dialog when one is known, otherwise the thread of the incoming
      						// message.
      						Message redirectSuccess = new Message();
      						redirectSuccess.setTo(packetExtension.getContact());
      						String strThread = "";
      						if(openDialogs.containsKey(packetExtension.getContact()))
      						{
      		          final ClientDialog dialog = openDialogs.get(packetExtension.getContact());  		          
      		          strThread = dialog.getDialogThread();
      						}
      						if(strThread != "")
      							redirectSuccess.setThread(strThread);
      						else
      							redirectSuccess.setThread(message.getThread());
      							
      						redirectSuccess.setFrom(connection.getUser().split("/")[0]);
      						redirectSuccess.setType(Type.headline);
      						redirectSuccess.setLanguage("ru");
      	
      						RedirectUserSuccessPacketExtension sendUserSuccessPacketExtension = new RedirectUserSuccessPacketExtension("notification", "cleversite:notification");
      						sendUserSuccessPacketExtension.setContact(message.getFrom().split("/")[0]);
      						sendUserSuccessPacketExtension.setComment("");
      						
      						redirectSuccess.addExtension(sendUserSuccessPacketExtension);
      							
      						try {
      							connection.sendPacket(redirectSuccess);
      							System.out.println("redirectSuccess"+redirectSuccess.toXML().toString());
      							}
      						catch (NotConnectedException e1) {
  		  							e1.printStackTrace();
  		  		  				Tools.writeConnectionLog(Log.getStackTraceString(e1)+"\n");		  							}
      						
      						// The client leaves the local roster list and openDialogs before the
      						// screen is told that the hand-over finished.
      						if(RedirectClientActivity.mActivity != null)
    		  				{
                  if (clients.contains(getUser(packetExtension.getContact())))
    						  			 clients.remove(getUser(packetExtension.getContact()));

    								if(openDialogs.containsKey(packetExtension.getContact()))
    								{
    								  openDialogs.remove(packetExtension.getContact());
    								}
    								((RedirectClientActivity) RedirectClientActivity.mActivity).redirectComplete();
    		  				}
      						
      						// Reloads opened and new dialogs from the server over HTTP on this
      						// listener thread; the break stops after the first OK extension.
      						getInitialData();
      						break;
    						}
    					}
    				}
    			}
  			}
  			
  			if(needProceed)
  			{
  				// analyzeIncomingPacket returns true for any packet in the redirect namespace it
  				// handles, which ends processing here.
  				if(analyzeIncomingPacket(packet)) 
  					needProceed = false;
  				else needProceed = true;
  			}
  			
  			if(needProceed)
  			{
    			// Pure typing packets stop here; their state was already stored at the top.
    			if(packetXML.contains("chatstates")) 
    			  needProceed = false;
    			else 
    			  needProceed = true;
  			}
  			
  			if(needProceed)
  			{
    			// Any other notification not handled above stops here.
    			if(packetXML.contains("cleversite:notification"))
    			{ 
    				needProceed = false;
    			} else needProceed = true;
  			}
  			
  			if(needProceed)
	 			{
	    			// The server confirmed that the dialog was skipped, so it is removed from
	    			// missing, pending and open dialogs.
	    			if(packetXML.contains("cleversite:data:ignore") && packetXML.contains("result=\"ok\""))
	    			{ 
	    				missingDialogs.remove(packet.getFrom().split("/")[0]);
	    				needProceed = false;
	    				
	    				// initPackets is only non-null after performLogin, so this branch relies
	    				// on a prior login.
	    				if(initPackets.containsKey(user))
              {
                System.out.println("initPackets.remove : "+user);
                
                initPackets.remove(user);
              }
	    				
	    				if(openDialogs.containsKey(user))
              {
                openDialogs.remove(user);
              }
	    			}
	 			}
  			
  			if(needProceed)
  			{
    			// A skip that the server cancelled goes on to the final step, but the flag keeps
    			// the packet out of pullPacket.
    			if(packetXML.contains("cleversite:data:ignore") && packetXML.contains("result=\"cancel\""))
    			{ 
    				needProceed = true;
    				ignoreCancel = true;
    			}
  			}
  			
				if(needProceed)
  			{
  	  			// Stores the packet unless this is a cancelled skip.
  	  			if(!ignoreCancel) pullPacket(packet, Type.headline);
    				// A packet from a contact other than the system account, without skip data,
    				// counts as a new dialog. Its first packet goes into initPackets with an
    				// invitation notification, and later ones get a plain notification. Packets
    				// from operators get neither.
    				if (!user.equals("system@livechat.example") && !packetXML.contains("cleversite:data:ignore"))
    				{
    					Date dt = new Date();
    					Tools.writeConnectionLog(String.format("DATETIME: %s - Message: Получен новый диалог: %s\r\n", dt.toString(), user));
    					
	    				if (!operatorList.contains(user))
	    				{
	    				  if(!initPackets.containsKey(user))
	    				  {
  	    					System.out.println("initPackets.put : "+user);
  	    					initPackets.put(user, packet);
  	    					NotificationServiceManager.getInstance().sendNotificationInit("Новый диалог", packet, NotificationType.In, user);
	    				  }
	    				  else NotificationServiceManager.getInstance().sendNotification("Новый диалог", packet, NotificationType.In, true);
	    				} 
	    				if (!operatorList.contains(user))
	    				{
	    					// Visitor details are parsed from the packet XML into a ClientDialog,
	    					// replacing any dialog already stored for this contact.
	    					Document initCD = XMLParser.convertStringIntoXML(packetXML);
	    					ClientDialog cd = new ClientDialog();
	    					cd.fillBySingleData(initCD);
	    					openDialogs.put(user, cd);
	    				}
    				}
    				else {
    					// System packets and skip results: with a cancelled skip the list screen
    					// offers the chat again, and a new-message notification is always raised.
    					if(ignoreCancel)
    						initNewChat(packet, ignoreCancel);
    					NotificationServiceManager.getInstance().sendNotification("Новое сообщение", packet, NotificationType.In, false);
    				}
  				}
			}
		}, filterHeadline);
		
		
		/**
		 * Обработчик частных сообщений полученных от клиента
		 */
		final PacketFilter filterChat = new MessageTypeFilter(Type.chat);
		// Chat messages are stored and notified unless they are notifications. end_dialog
		// notifications with a body clear all state kept for the contact.
		connection.addPacketListener(
		new PacketListener() 
		{
			@Override
			public void processPacket(Packet packet) 
			{
				System.out.println(String.format("Chat Packet: " + packet.toXML()));
			  String[] userTokens = packet.getFrom().split("/");
				String user = userTokens[0];
				
				String packetXML = packet.toXML().toString();
				boolean needProceed = true;

				if(needProceed)
  			{
    			// Any notification is kept out of storage, but the end_dialog checks below still
    			// run on it.
    			if(packetXML.contains("cleversite:notification"))
    			{ 
    				needProceed = false;
    			} else needProceed = true;
  			}
				
				
				// The client ended the dialog, and the notification carries a body. All
				// per-contact maps are cleaned under the bare JID and again under the full sender
				// address, so entries stored under either key are removed.
				if(packetXML.contains("cleversite:notification") && packetXML.contains("event=\"end_dialog\"")&& ((Message) packet).getBody() != null)
  			{ 
  				needProceed = false;
  				if(ListClientOperatorActivity.mContext != null)
  				{
          // The system notification is cleared only when the list screen exists.
          NotificationServiceManager.getInstance().clear(packet.getFrom().split("/")[0]);
            ((ListClientOperatorActivity) ListClientOperatorActivity.mContext).removeNewClientChat(user);
  				}

  				if(initPackets.containsKey(user))
  				{
  					initPackets.remove(user);
  				}
  				if(objectPacketReads.containsKey(user))
  				{
  					objectPacketReads.remove(user);
  				}
  				if(objectPackets.containsKey(user))
  				{
  					objectPackets.remove(user);
  				}
  				if(historyIntervals.containsKey(user))
  				{
  					historyIntervals.remove(user);
  				}
  				if(historyPackets.containsKey(user))
  				{
  					historyPackets.remove(user);
  				}
          if(openDialogs.containsKey(user))
          {
            openDialogs.remove(user);
          }
          if(missingDialogs.containsKey(user))
          {
            missingDialogs.remove(user);
          }
  				
  				if(objectPacketReads.containsKey(packet.getFrom()))
  				{
  					objectPacketReads.remove(packet.getFrom());
  				}
  				if(objectPackets.containsKey(packet.getFrom()))
  				{
  					objectPackets.remove(packet.getFrom());
  				}
  				if(historyIntervals.containsKey(packet.getFrom()))
  				{
  					historyIntervals.remove(packet.getFrom());
  				}
  				if(historyPackets.containsKey(packet.getFrom()))
  				{
  					historyPackets.remove(packet.getFrom());
  				}
          if(openDialogs.containsKey(packet.getFrom()))
          {
            openDialogs.remove(packet.getFrom());
          }
          if(missingDialogs.containsKey(packet.getFrom()))
          {
            missingDialogs.remove(packet.getFrom());
          }
  			}
  			else
  			{
    			// An end_dialog notification without a body: the session screen is told if it
    			// exists and the list screen is not active. Otherwise the list screen is told when
    			// active, and if neither applies no screen is notified.
    			if(packetXML.contains("cleversite:notification") && packetXML.contains("end_dialog"))
    			{ 
    			  Date dt = new Date();
    			  Tools.writeConnectionLog(String.format("DATETIME: %s - Message: End dialog from - %s\r\n", dt.toString(), packet.getFrom().split("/")[0]));
    			  NotificationServiceManager.getInstance().clear(packet.getFrom().split("/")[0]);
      			if (SessionQuestionsClientActivity.mContext != null && !ListClientOperatorActivity.bIsActive)
      					((SessionQuestionsClientActivity) SessionQuestionsClientActivity.mContext).notifyAboutCloseDialog();
      				else 
      				if (ListClientOperatorActivity.bIsActive)
      					((ListClientOperatorActivity) ListClientOperatorActivity.mContext).notifyAboutCloseDialog();
      			needProceed = false;
    			}
  			}
  			
  			
				// Plain chat text: pullPacket bumps the unread count and the notification manager
				// raises an incoming message.
				if(needProceed)
				{
					// сохраняем пакет
    			pullPacket(packet, Type.chat);
    			
    			NotificationServiceManager.getInstance().sendNotification("Новое сообщение", packet, NotificationType.In, false);
    			Date dt = new Date();
    			Tools.writeConnectionLog(String.format("DATETIME: %s - Message: Новое сообщение от - %s\r\n", dt.toString(), packet.getFrom().split("/")[0]));
				}
			}
			}, filterChat);
		
		// Error and groupchat messages are only printed and never stored.
		final PacketFilter filterError = new MessageTypeFilter(Type.error);
		connection.addPacketListener(
		new PacketListener() 
		{
			@Override
			public void processPacket(Packet packet) 
			{
				System.out.println(String.format("Error Packet: " + packet.toXML()));
			}
		}, filterError);

		final PacketFilter filterGroupchat = new MessageTypeFilter(Type.groupchat);
		connection.addPacketListener(
		new PacketListener() 
		{
			@Override
			public void processPacket(Packet packet) 
			{
				System.out.println(String.format("Groupchat Packet: " + packet.toXML()));
			}
		}, filterGroupchat);
		
		
		final PacketFilter filterNormal = new MessageTypeFilter(Type.normal);
		connection.addPacketListener(
		new PacketListener() 
		{
			@Override
			public void processPacket(Packet packet) 
			{
			  // Normal messages are stored like the others, but a contact's first one starts with
			  // an unread count of 0 because only chat messages start at 1.
			  pullPacket(packet, Type.normal);
				System.out.println(String.format("Normal Packet: " + packet.toXML()));
			}
		}, filterNormal);
	}


	/**
	 *     логин
	 */
	public boolean performLogin(String userName, String password) throws XMPPException, SaslException, IOException 
	{

		// A missing or dropped connection runs init first; if init leaves it unconnected, the
		// method returns false without trying to log in.
		if (connection == null || (connection != null && !connection.isConnected())) {
			init();
		}

			if (connection!=null && connection.isConnected()) 
			{
			  
					try {
						connection.login(userName,password);
						// The bare JID comes from the server-assigned full JID, for example
						// "op@host/Smack" becomes "op@host".
						currentLogedUser = connection.getUser().split("/")[0];
						// A new empty map is created on every successful login, so invitations
						// from a previous session are dropped.
						initPackets = Collections.synchronizedMap(new TreeMap<String, Packet>());
					} catch (SmackException e1) {
						e1.printStackTrace();
						Tools.writeConnectionLog(Log.getStackTraceString(e1)+"\n");
						return false;
					}
					isAway = false;
					rosterGlobal = connection.getRoster();
					// All four callbacks are empty, so roster changes show up only when
					// getUserLists or getOperatorsList run again.
					rosterGlobal.addRosterListener(new RosterListener(){

						@Override
						public void entriesAdded(Collection<String> addresses) {
						}

						@Override
						public void entriesDeleted(Collection<String> addresses) {
						}

						@Override
						public void entriesUpdated(Collection<String> addresses) {
						}

						@Override
						public void presenceChanged(Presence presence) {
						}});
					// Order matters: presence is sent first, then getInitialData fills
					// openDialogs, then getUserLists copies those keys into clientList.
					setStatus(true, "online");
					getInitialData();
					
					try
					{
						// A failure while building the lists is logged, and the login still
						// reports success.
						getUserLists();
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");											}
					
					
					return true;
			}
		return false;
	}

	/**
	 * Установить статус 
	 */
	public void setStatus(boolean available, String status) throws Resources.NotFoundException 
	{
	
	  // Does nothing unless the connection is connected and authenticated, so isAway is left
	  // unchanged when offline.
	  if(connection!=null && connection.isConnected() && connection.isAuthenticated())
		{
			isAway = !available;
			// Presence type is always available; away is expressed only through the mode, with the
			// given status text.
			Presence.Type type = Presence.Type.available;
			Presence presence = new Presence(
					type);
			presence.setMode(available ? Presence.Mode.available : Presence.Mode.away);
			presence.setStatus(status);
			try {
				connection.sendPacket(presence);
				Log.v("connection", "setStatus");
			} catch (NotConnectedException e) {
				e.printStackTrace();
				Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");					}
		}
	}

	public void changeStatus() throws Resources.NotFoundException {
		// Toggles between available and away mode; both calls send the same status text.
		if(isAway) 
			setStatus(true, "available");
		else 
			setStatus(false, "available");
	}
	

	public void destroy() throws Resources.NotFoundException  {
		// Disconnecting triggers the listener's connectionClosed, which clears lists and disables
		// auto-login.
		if (connection != null && connection.isConnected()) {
			try {
				connection.disconnect();
			} catch (NotConnectedException e) {
				e.printStackTrace();
				Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");					}
		}
		// The singleton is dropped even if disconnect failed; the next getInstance builds a new
		// object, but the static connection and error flag stay.
		_instance = null;
	}
	
	/**
	 *   отправить сообщение
	 */

	public void sendMessage(String message, String buddyJID)
			throws XMPPException,Resources.NotFoundException {
		System.out.println(String.format("Sending message " + message
				+ " to user " + buddyJID));
		// A new Chat is created through the ChatManager from init on every call, so this method
		// needs init to have run first.
		Chat chat = chatManager.createChat(buddyJID, messageListener);
		try {
			chat.sendMessage(message);
		} catch (NotConnectedException e) {
			e.printStackTrace();
			Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");					}
	}


	/**
	 *     создать контакт 
	 */
	public void createEntry(String user, String name) throws Exception {
    // Does nothing unless authenticated; rosterGlobal was set by performLogin.
    if (connection != null && connection.isAuthenticated()) 
    {
			System.out.println(String.format("Creating entry for buddy "
					+ user + " with name " + name));
			rosterGlobal.createEntry(user, name, null);
		}
	}

	
	/**
	 * Rebuilds operator lists from the roster groups and clientList from openDialogs. Without an
	 * authenticated connection, all four lists are just left empty.
	 */
	public void getUserLists() throws Exception 
	{
    if (clients != null)
    {
		  clients.clear();
    }
    if (operators != null)
    {
		  operators.clear();
    }
		operatorList.clear();
		operatorNamesList.clear();
		if (connection != null && (connection.isConnected() && connection.isAuthenticated())) 
		{
			rosterGlobal = connection.getRoster();

			for (RosterEntry r : connection.getRoster().getEntries())
			{
				Collection<RosterGroup> groups = r.getGroups();
				
				
					for (RosterGroup rosterGroup : groups) 
					{
						// Group names are compared ignoring case, so "Operators" also counts;
						// entries in other groups are ignored.
						if(rosterGroup.getName().equalsIgnoreCase("operators"))
						{
						  operators.add(r);
							operatorList.add(r.getUser().split("/")[0]);
						}
					}
			}

			
		    clientList.clear();

			// Iterating a view of a synchronizedMap requires holding the map's own lock, or
			// concurrent puts from listeners could break the iteration.
			synchronized (openDialogs) {
			for (Map.Entry<String, ClientDialog> entry : openDialogs.entrySet()) 
				clientList.add(entry.getKey());
			}
		}
	}

	/**
	 * Returns the shared list itself. When not logged in, it returns the last built content
	 * unchanged. Unlike getUserLists, it does not touch operatorList.
	 */
	public List<RosterEntry> getOperatorsList() {
		if(connection == null) return operators;
		if(!connection.isAuthenticated()) return operators;
					
		operators.clear();

		for (RosterEntry r : connection.getRoster().getEntries())
		{
			Collection<RosterGroup> groups = r.getGroups();
			
			
				for (RosterGroup rosterGroup : groups) 
				{
					if(rosterGroup.getName().equalsIgnoreCase("operators"))
						operators.add(r);
				}
		}
		
		

		return operators;
	}

	/**
	 * Напечатать ростер
	 */
	public void printRoster() throws Exception {
		// Prints every roster entry with its groups for debugging; it assumes a connection exists.
		rosterGlobal = connection.getRoster();
		if (rosterGlobal != null) {
			Collection<RosterEntry> entries = rosterGlobal.getEntries();
			for (RosterEntry r : entries) {
				System.out.println(String.format("User:" + r.getUser()
						+ " - Buddy:" + r.getName() + " - Status:"
						+ r.getStatus()));
				System.out.println(r.toString());
				Collection<RosterGroup> groups = r.getGroups();

				for (RosterGroup rosterGroup : groups) {

					System.out.println(String.format("Group:"
							+ rosterGroup.getName()));

				}
			}
		}
	}


	public boolean isAuthenticated() {
		return connection != null && connection != null && connection.isConnected()
				&& connection.isAuthenticated();
	}



	/**
	 * Hands the packet to the list screen to open or re-offer a chat; without that screen nothing
	 * happens.
	 */
	public void initNewChat(Packet packet, boolean ignoreCancel)
	{
		System.out.println(String.format("initNewChat"));
		String[] userTokens = packet.getFrom().split("/");
		String user = userTokens[0];
		if(ListClientOperatorActivity.mContext != null)
		{
			((ListClientOperatorActivity) ListClientOperatorActivity.mContext).initNewClientChat(user, packet, ignoreCancel);
		}
	}
	
	/**
	 * Сформировать объекты в массивы
	 */
	public void pullPacket(Packet packet, Type type)
	{
	  // Unread count: a first chat packet starts at 1, any other first packet at 0, and each later
	  // packet adds 1. A headline and then two chats give 0, 1, 2.
	  String[] userTokens = packet.getFrom().split("/");
		String user = userTokens[0];
		Number packetCount = 0;
		if(type == Type.chat)
			packetCount = 1;
		if(objectPacketReads.containsKey(user))
		{
			packetCount = objectPacketReads.get(user);
			packetCount = packetCount.intValue() + 1;
			objectPacketReads.remove(user);
		}
		objectPacketReads.put(user, packetCount);
		Map<Date, Packet> packets;
		// Clears the contact's notification when the stored packet's XML contains an end_dialog
		// event written with single quotes.
		if (packet.toXML().toString().contains("event='end_dialog'"))
		{
			NotificationServiceManager.getInstance().clear(packet.getFrom().split("/")[0]);
		}
		if (objectPackets.containsKey(user))
		{
			// The existing inner map is updated in place and put back under the same key.
			packets = objectPackets.get(user);
			
				
		packets.put(new Date(), packet); 

			objectPackets.remove(user);

		}
		else
		{
			packets = new TreeMap<Date, Packet>(); 
			packets.put(new Date(), packet); 
		}
		objectPackets.put(user, packets);
		// A stored message ends any typing indicator for the contact.
		if(chatstatesDialogs.containsKey(user))
    {
      chatstatesDialogs.remove(user);
    }
		
		// The packet is added to history only when history for this contact was already loaded;
		// otherwise it lives only in objectPackets.
		if(historyPackets.containsKey(user))
		{
		  Map<Date, Packet> historyPacketsByUser;
			historyPacketsByUser = historyPackets.get(user);
			historyPacketsByUser.put(new Date(), packet); 
			historyPackets.remove(user);
			historyPackets.put(user, historyPacketsByUser);
		}
		
		System.out.println(String.format("Update packet for user:"+user));
	}
	
	
	/**
	 * Thread of the oldest live packet for the contact, read by XMLParser; "" when no live packets
	 * are stored, or null when that packet has no thread.
	 */
	public String getCurrentThreadForUser(String user_activity)
	{
		String returnValue = "";
		if (objectPackets.containsKey(user_activity))
		{	
			Map<Date, Packet> packets = objectPackets.get(user_activity);
			Packet packetHeadline = (Packet) packets.values().toArray()[0];
			Map<String, String> dataPacketHeadline = XMLParser.parse(packetHeadline.toXML().toString());
			returnValue = dataPacketHeadline.get("thread");
		}
		
		return returnValue;
	}
	
	
	/**
	 * Блочим клиента от которого пришел запрос
	 */
	public void actionBlockUser(String user_activity, String messageReason)
	{
	  
		// The thread is taken first from the oldest live packet, then from the newest history
		// packet, and finally a random UUID is used. Nothing is sent when not authenticated.
		if (connection != null && connection.isAuthenticated())
		{
			if (objectPackets.containsKey(user_activity))
			{	
				Map<Date, Packet> packets = objectPackets.get(user_activity);
				// TreeMap values are ordered by Date, so index 0 is the packet that started the
				// dialog.
				Packet packetHeadline = (Packet) packets.values().toArray()[0];
				Map<String, String> dataPacketHeadline = XMLParser.parse(packetHeadline.toXML().toString());
				
				Message messageBlock = new Message();
				messageBlock.setType(Type.headline);
				messageBlock.setTo(user_activity);
				messageBlock.setFrom(connection.getUser().split("/")[0]);
				messageBlock.setThread(dataPacketHeadline.get("thread"));
				messageBlock.setLanguage("ru");
				
				BlockUserPacketExtension peNotification = 
						new BlockUserPacketExtension("notification", "cleversite:notification");
				peNotification.setComment(messageReason);
				messageBlock.addExtension(peNotification);
				
				Log.v("CleverSiteManager", "Init message : "+messageBlock.toXML());
				try {
					connection.sendPacket(messageBlock);
				}catch (NotConnectedException e) {
						e.printStackTrace();
						Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");								}
				
			}
			else if (historyPackets.containsKey(user_activity))
			{
				Map<Date, Packet> packets = historyPackets.get(user_activity);
				// The last index is the newest history message, so its thread belongs to the most
				// recent past dialog.
				Packet packetHeadline = (Packet) packets.values().toArray()[packets.size()-1];
				Map<String, String> dataPacketHeadline = XMLParser.parse(packetHeadline.toXML().toString());
				
				Message messageBlock = new Message();
				messageBlock.setType(Type.headline);
				messageBlock.setTo(user_activity);
				messageBlock.setFrom(connection.getUser().split("/")[0]);
				messageBlock.setThread(dataPacketHeadline.get("thread"));
				messageBlock.setLanguage("ru");
				
				BlockUserPacketExtension peNotification = 
						new BlockUserPacketExtension("notification", "cleversite:notification");
				peNotification.setComment(messageReason);
				messageBlock.addExtension(peNotification);
				
				Log.v("CleverSiteManager", "Init message : "+messageBlock.toXML());
				try {
					connection.sendPacket(messageBlock);
				}catch (NotConnectedException e) {
						e.printStackTrace();
						Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");								}
			}
			else
			{
			  
				Message messageBlock = new Message();
				messageBlock.setType(Type.headline);
				messageBlock.setTo(user_activity);
				messageBlock.setFrom(connection.getUser().split("/")[0]);
				// With no stored packets a fresh random thread is used, so the block notice is not
				// tied to any earlier conversation.
				messageBlock.setThread(UUID.randomUUID().toString());
				messageBlock.setLanguage("ru");
				
				BlockUserPacketExtension peNotification = 
						new BlockUserPacketExtension("notification", "cleversite:notification");
				peNotification.setComment(messageReason);
				
				messageBlock.addExtension(peNotification);
				
				Log.v("CleverSiteManager", "Init message : "+messageBlock.toXML());
				try {
					connection.sendPacket(messageBlock);
          }
          catch (NotConnectedException e) {
            e.printStackTrace();
            Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");                  }
				
			}
		}
	}
	
	/**
	 * Редиректим клиента дргому оператору
	 * @param operator  оператор которому переводится диалог
	 * @param user  текущий диалог с клиентом
	 * @param messageReasonOperator причина перевода диалога другому оператору
	 * @param messageReasonClient причина перевода диалога Клиенту
	 */
	public void actionSendUser(String operator, String user, String messageReasonOperator, String messageReasonClient, String thread)
	{
	  
	  // Runs only for an open dialog. It sends the target operator a redirect data element
	  // carrying the thread and visitor details from the stored ClientDialog. The thread argument
	  // is used only when the dialog has none.
	  if (connection != null && connection.isAuthenticated() && openDialogs.containsKey(user))
		{
	    
			ClientDialog clientDialog = openDialogs.get(user);
			
			Message messageSend = new Message();
			messageSend.setType(Type.headline);
			messageSend.setTo(operator);
			messageSend.setFrom(connection.getUser().split("/")[0]);
			messageSend.setLanguage("ru");
			
			
			SendUserPacketExtension peNotification = 
					new SendUserPacketExtension("data", "cleversite:data:redirect");
			if(clientDialog.getDialogThread() != null)
				peNotification.setThread(clientDialog.getDialogThread());
			else
				peNotification.setThread(thread);
			peNotification.setContact(user);
			peNotification.setComment(messageReasonOperator);
			// The client name comes from the session screen's static header field, so it reflects
			// whichever client screen set it last.
			peNotification.setClient(SessionQuestionsClientActivity.header_name_activity);
			peNotification.setSite(clientDialog.getClient_site());
			peNotification.setPage(clientDialog.getClient_page());
			peNotification.setSource(clientDialog.getClient_source());
			peNotification.setLocation(clientDialog.getClient_location());
			peNotification.setProvider(clientDialog.getClient_provider());
			peNotification.setOrganization(clientDialog.getClient_organization());
			peNotification.setAddress(clientDialog.getClient_address());
			peNotification.setVisits(clientDialog.getClient_visits());
			peNotification.setDialogs(clientDialog.getClient_dialogs());
			messageSend.addExtension(peNotification);
			
			Log.v("CleverSiteManager", "Redirect client message : "+messageSend.toXML());
			try {
				connection.sendPacket(messageSend);
				
				}
			catch (NotConnectedException e) {
					e.printStackTrace();
					Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");                  }
		}
	}

	/**
	 * Отменяем перевод клиента другому оператору
	 * @param operator  оператор которому переводился диалог
	 * @param user  текущий диалог с клиентом
	 */
	public void actionCancelSendUser(String operator, String user)
	{
	  
	  // Withdraws an offer: sends the target operator a cancel_redirect notification naming the
	  // client, which its headline listener handles as shown above.
	  if (connection != null && connection.isAuthenticated())
		{
	    
			Message messageSend = new Message();
			messageSend.setType(Type.headline);
			messageSend.setTo(operator);
			messageSend.setFrom(connection.getUser().split("/")[0]);
			messageSend.setLanguage("ru");
						
			NotificationCancelRedirectPacketExtension peNotification = 
					new NotificationCancelRedirectPacketExtension("notification", "cleversite:notification", "event", "cancel_redirect" , user);
			
			messageSend.addExtension(peNotification);
			
			Log.v("CleverSiteManager", "Redirect cancel message : "+messageSend.toXML());
			try {
				connection.sendPacket(messageSend);
				
				}
			catch (NotConnectedException e) {
					e.printStackTrace();
					Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");                  }
		}
	}

	
	
	
	/**
	 * Закрываем диалог с клиентом, от которого пришел запрос
	 */
	public void actionCloseUser(String user_activity, String messageReason)
	{
		// The closing thread is looked up in openDialogs first, then in the oldest live packet,
		// then in the oldest history packet; if none has it the thread stays "".
		if (connection != null && connection.isAuthenticated())
		{
			String thread = "";
			boolean analyzeThread = true;
			if (openDialogs.containsKey(user_activity))
			{
				ClientDialog clientDialog = openDialogs.get(user_activity);
				thread = clientDialog.getDialogThread();
				analyzeThread = false;
			}
			else if (objectPackets.containsKey(user_activity))
			{	
				Map<Date, Packet> packets = objectPackets.get(user_activity);
				Packet packetHeadline = (Packet) packets.values().toArray()[0];
				Map<String, String> dataPacketHeadline = XMLParser.parse(packetHeadline.toXML().toString());
				thread = dataPacketHeadline.get("thread");
				analyzeThread = false;
			}
			else if (analyzeThread)
			{
				Map<Date, Packet> packets = new TreeMap<Date, Packet>();
				
				if (historyPackets.containsKey(user_activity))
				{
					packets = historyPackets.get(user_activity);
					Packet packetHeadline = (Packet) packets.values().toArray()[0];
					Map<String, String> dataPacketHeadline = XMLParser.parse(packetHeadline.toXML().toString());
					thread = dataPacketHeadline.get("thread");
				}
			}
			String operator = connection.getUser().split("/")[0];
			// закрываем диалог
			Message messageClose = new Message();
			messageClose.setType(Type.headline);
			messageClose.setTo(user_activity);
			messageClose.setFrom(operator);
			messageClose.setThread(thread);
			// The body is the Russian text the client sees when the operator closes the dialog.
			messageClose.setBody("Оператор завершил диалог");
			
			CloseDialogPacketExtension peNotification = 
					new CloseDialogPacketExtension("notification", "cleversite:notification");
			messageClose.addExtension(peNotification);
			
			Log.v("CleverSiteManager", "Init message : "+messageClose.toXML());
			try {
				connection.sendPacket(messageClose);
				}
			catch (NotConnectedException e) {
					e.printStackTrace();
					Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");									}
      
			
			// Local state is dropped after the send attempt, even if it failed; missingDialogs and
			// initPackets are not touched.
			if(openDialogs.containsKey(user_activity))
        openDialogs.remove(user_activity);
		  if(objectPacketReads.containsKey(user_activity))
        objectPacketReads.remove(user_activity);
		  if(objectPackets.containsKey(user_activity))
        objectPackets.remove(user_activity);
		  if(historyIntervals.containsKey(user_activity))
        historyIntervals.remove(user_activity);
		  if(historyPackets.containsKey(user_activity))
				historyPackets.remove(user_activity);
		}
	}
	
	/**
	 * Отправляем сообщение в чат
	 * @param user
	 * @param message
	 */
	public void sendChatMessage(String user, String message)
	{
		if (connection != null && connection.isAuthenticated())
		{
			
			Message messageChat = new Message();
			// The thread comes from the oldest live packet so replies join the existing dialog;
			// with no live packets a new random thread is made.
			if (objectPackets.containsKey(user))
			{
				Map<Date, Packet> packets = objectPackets.get(user);
				Packet packetHeadline = (Packet) packets.values().toArray()[0];
				Map<String, String> dataPacketHeadline = XMLParser.parse(packetHeadline.toXML().toString());
				
				messageChat.setType(Type.chat);
				messageChat.setTo(user);
				messageChat.setFrom(connection.getUser().split("/")[0]);
				messageChat.setThread(dataPacketHeadline.get("thread"));
				messageChat.setBody(message);
				
				Log.v("CleverSiteManager", "Chat message : "+messageChat.toXML());
				try {
					connection.sendPacket(messageChat);
			        }
			    catch (NotConnectedException e) {
						e.printStackTrace();
						Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");				        	}
				// The sent message is stored even when sending failed, so it still shows in the
				// conversation; the unread count is not changed.
				packets.put(new Date(), messageChat); 
				objectPackets.remove(user);
				objectPackets.put(user, packets);
				
			}
			else
			{
				Map<Date, Packet> packets = new TreeMap<Date, Packet>();
				
				messageChat.setType(Type.chat);
				messageChat.setTo(user);
				messageChat.setFrom(connection.getUser().split("/")[0]);
				messageChat.setThread(UUID.randomUUID().toString());
				messageChat.setBody(message);
				
				Log.v("CleverSiteManager", "Chat message : "+messageChat.toXML());
				try {
					connection.sendPacket(messageChat);
                }
                catch (NotConnectedException e) {
                    e.printStackTrace();
                    Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");                      }

				packets.put(new Date(), messageChat); 
				objectPackets.put(user, packets);
				
			}
		    	Date dt = new Date();
				Tools.writeConnectionLog(String.format("DATETIME: %s - Message: Новое сообщение к - %s\r\n", dt.toString(), user));
		}
	}
	
	/**
	 * Обрабатываем пропуск диалога
	 * @param packetHeadline сам пакет  для игнора чата
	 */
	public void pullIgnoreDialog(Packet packetHeadline, String message)
	{
		// Skip reply: it goes back to the invitation's sender, from the address the invitation was
		// sent to, using the invitation's thread. The server's answer then arrives in the headline
		// listener.
		if (connection != null && connection.isAuthenticated())
		{
			Map<String, String> dataPacketHeadline = XMLParser.parse(packetHeadline.toXML().toString());
			
			Message messageIgnore = new Message();
			messageIgnore.setType(Type.headline);
			messageIgnore.setTo(packetHeadline.getFrom().split("/")[0]);
			messageIgnore.setFrom(packetHeadline.getTo().split("/")[0]);
			messageIgnore.setThread(dataPacketHeadline.get("thread"));
			messageIgnore.setLanguage("ru");
			
			IgnoreUserPacketExtension peNotification = 
					new IgnoreUserPacketExtension("data", "cleversite:data:ignore");
			messageIgnore.addExtension(peNotification);
			
			Log.v("CleverSiteManager", "Ignore message : "+messageIgnore.toXML());
			try {
				connection.sendPacket(messageIgnore);
			}catch (NotConnectedException e) {
					e.printStackTrace();
					Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");								}

			
			// An outgoing notification is recorded, then the incoming notification for that client
			// is cleared.
			NotificationServiceManager.getInstance().sendNotification("Новое сообщение", messageIgnore, NotificationType.Out, false);
			NotificationServiceManager.getInstance().clear(packetHeadline.getFrom().split("/")[0]);

		}
	}
	
	/**
	 * Обрабатываем инициализацию диалога
	 * @param packetHeadline сам пакет с которого запускается диалог
	 */
	public void pullInitDialog(Packet packetHeadline, String message)
	{
		
	  
	  // Accepts an invitation. The visitor details from its XML replace any stored dialog, and the
	  // dialog leaves missingDialogs. An optional greeting goes out through sendChatMessage before
	  // the accept notice.
	  if (connection != null && connection.isAuthenticated())
		{
			Map<String, String> dataPacketHeadline = XMLParser.parse(packetHeadline.toXML().toString());
			
			Message messageInit = new Message();
			messageInit.setType(Type.headline);
			messageInit.setTo(packetHeadline.getFrom().split("/")[0]);
			messageInit.setFrom(packetHeadline.getTo().split("/")[0]);
			messageInit.setThread(dataPacketHeadline.get("thread"));
			
			InitDialogPacketExtension peNotification = 
					new InitDialogPacketExtension("notification", "cleversite:notification");
			messageInit.addExtension(peNotification);
			
			Document initDocument = XMLParser.convertStringIntoXML(packetHeadline.toXML().toString());
			ClientDialog clientDialog = new ClientDialog();
			clientDialog.fillBySingleData(initDocument);
			
			if (openDialogs.containsKey(clientDialog.getDialogUser())) 
				openDialogs.remove(clientDialog.getDialogUser());
			
			openDialogs.put(clientDialog.getDialogUser(), clientDialog);

      if (missingDialogs.containsKey(clientDialog.getDialogUser())) 
        missingDialogs.remove(clientDialog.getDialogUser());
			
			// Sent before the accept notice; the invitation stored by pullPacket gives the
			// greeting the dialog's thread.
			if (message != null && !message.isEmpty())
				sendChatMessage(packetHeadline.getFrom().split("/")[0], message);
			
			Log.v("CleverSiteManager", "Init message : "+messageInit.toXML());
			
			
			rosterGlobal = connection.getRoster();
			rosterGlobal.contains(clientDialog.getDialogUser());

			try {
				connection.sendPacket(messageInit);
				// The pending invitation is removed only after the accept notice was sent without
				// error, so a failed send leaves it waiting.
				if(initPackets.containsKey(packetHeadline.getFrom().split("/")[0]))
        {
          System.out.println("initPackets.remove : "+packetHeadline.getFrom().split("/")[0]);
          initPackets.remove(packetHeadline.getFrom().split("/")[0]);
        }

				
			}catch (NotConnectedException e) {
					e.printStackTrace();
					Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");								}

		}
		
	}
	/**
	 * Returns a new unavailable presence when there is no connection or no login; otherwise the
	 * roster's best presence for the address.
	 */
	public Presence getUserStatus(String userName)
	{
		if (connection == null)
		{ 
			return new Presence(Presence.Type.unavailable);
		}
		else
		if (!connection.isAuthenticated())
		{
			return new Presence(Presence.Type.unavailable);
		
		}
		else
		{
			return connection.getRoster().getPresence(userName);
		
		}
	}
	
	

	/**
	 * Получаем RosterEntry пользователя
	 * @param методом получения пользователя из Roster
	 * @return RosterEntry пользователь entry
	 */
	public RosterEntry getUser(String userID)
	{
		// The resource is stripped before lookup; Roster.getEntry returns null for an address not
		// in the roster. It relies on rosterGlobal being set by login.
		return rosterGlobal.getEntry(userID.split("/")[0]);
		
	}
	

	public void sendNotification() 
	{
	}
	
	/**
	 * Получить объекты перебираем по исрории + то что с сервака все напихиваем в один
	 * @param методом получения пользователя из списка объектов
	 * @return Map пакеты по дате
	 */
	public Map<Date, Packet> getMessagesByUserWithHistory(String userName)
	{
	  // A new TreeMap merges both sources in time order; live packets overwrite history packets
	  // that share the exact timestamp because they are added second.
	  final Map<Date, Packet> packets = new TreeMap<Date, Packet>();
		if (historyPackets.containsKey(userName))
		{
			packets.putAll(historyPackets.get(userName));
		}
		if (objectPackets.containsKey(userName))
		{
			packets.putAll(objectPackets.get(userName));
		}
		
		return packets;
	}
	
	/**
	 * Метод получения сматченных пакетов и возврат нам массив стектейсов, так как один клиент может иметь много диалогов
	 * @param методом получения пользователя из списка объектов
	 * @return Map пакеты по дате
	 */
	public Map<Date, Packet> getMessagesByUser(String userName)
	{
	  // Returns the stored map itself when present, so changes by the caller change stored state;
	  // otherwise it returns a new empty map.
	  Map<Date, Packet> packets = new TreeMap<Date, Packet>();
		
		if (objectPackets.containsKey(userName))
		{
			 packets = objectPackets.get(userName);
		}

		
		return packets;
	}

	/**
	 * получение текущего юзера авторизованного
	 * @param методом получения пользователя который авторизовался
	 * @return String строки
	 */
	public String getCurrentUser()
	{
		return currentLogedUser;
	}

	public void makeMessagesAsRead(String user)
	{

		// Removing the counter makes getMessagesUnRead return 0 until pullPacket counts again.
		if (objectPacketReads.containsKey(user))
		{
			objectPacketReads.remove(user);
		}
  }

	/**
	 * получаем пользователя от которого нами прочитано пакетов сообщений
	 * @param методом получения пользователя из списка объектов
	 * @return int количество не прочитанных сообщений
	 */
	public int getMessagesUnRead(String user)
	{
		Number packetCount = 0;
		// Unknown contacts count as 0 unread.
		if (!objectPacketReads.isEmpty() && objectPacketReads.containsKey(user))
		{
			packetCount = objectPacketReads.get(user);
		}
		
		return packetCount.intValue();
	}
	
	/**
	 * получаем количество непрочитанных сообщений
	 * @param методом получения пользователя из списка объектов
	 * @return int количество не прочитанных сообщений
	 */
	public int getMessagesClientsUnRead()
	{
		int iRetValue = 0;
		Number packetCount = 0;
		// Only clients whose roster presence is available are counted, so unread messages from
		// offline clients are left out of the total.
		if(clientList.size() > 0)
			synchronized (clientList) 
			{
				for (int i = 0; i < clientList.size(); i++) 
				{
					String currentUser = clientList.get(i);
					Presence currentPresence = CleverSiteManager.getInstance().getUserStatus(currentUser);
					final Presence.Type currentType = currentPresence.getType();
						
					if (currentType == Presence.Type.available)
					{
						if (objectPacketReads.containsKey(currentUser))
						{
							packetCount = objectPacketReads.get(currentUser);
							iRetValue += packetCount.intValue();
						}
					}
				}
				
			return iRetValue;
			}
		
		return iRetValue;
	}
	
	/**
	 * получаем количество непрочитанных сообщений out client
	 * @param методом получения пользователя из списка объектов
	 * @return int количество не прочитанных сообщений
	 */
	public int getMessagesOperatorsUnRead()
	{
		int iRetValue = 0;
		Number packetCount = 0;
		// Operator totals include every operator regardless of presence.
		if(operatorList.size() > 0)
			synchronized (operatorList) 
			{
				for (int i = 0; i < operatorList.size(); i++) 
				{
					String currentUser = operatorList.get(i);
						
					
						if (objectPacketReads.containsKey(currentUser))
						{
							packetCount = objectPacketReads.get(currentUser);
							iRetValue += packetCount.intValue();
						}
				}
				
			return iRetValue;
			}
		
		return iRetValue;
	}	

	
	
	/**
	 * Метод получения истории сообщений с сервера
	 * @param  user пользователь, для которого запрашивается история.
	 */
	public Map<String, String> getHistory(String user, String thread, boolean isShow) 
	{ 
			// Loads past messages over HTTP in two modes. With isShow false it pages back one day
			// per call and stores the page in historyPackets. With isShow true it asks for one
			// dialog by thread and merges the result into the live map. It returns null in every
			// path; results are only kept in the maps.
			if (connection != null && connection.isAuthenticated())
			{
				Map<Date, Packet> packets = new TreeMap<Date, Packet>();
				
				final HttpClient httpclient = new DefaultHttpClient();
				final HttpPost httppost = new HttpPost("https://livechat.example/system/history_send.php");
			    try {
			    	int iCountDays = 0;
			    	// The counter is removed before use and put back only in paging mode, so a
			    	// show call resets paging for the contact.
			    	if(historyIntervals.containsKey(user))
			    	{
			    		iCountDays = historyIntervals.get(user);
	    				historyIntervals.remove(user);
			    	}
			    	
			    	
			    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			    	Calendar dateEnd = Calendar.getInstance();
			    	// On the first page the window ends 2 seconds before the oldest live packet,
			    	// or now if none is stored. The 2 seconds keep the page from repeating that
			    	// packet.
			    	if (iCountDays == 0)
			    	{
    					Date firstMessageDate = new Date();
    					
			    		if (objectPackets.containsKey(user))
			        	{
			    			firstMessageDate = (objectPackets.get(user).keySet().toArray(new Date[0]))[0];
			    			dateEnd.setTime(firstMessageDate);
			    			dateEnd.add(Calendar.SECOND, -2);
			        	}
			    	}
			    	else
			    	{
			    		// Later pages end n days before now: with counter 2 the window ends two
			    		// days ago and begins three days ago.
			    		dateEnd.setTime(new Date());
			        	dateEnd.add(Calendar.DATE, iCountDays*-1);

			    	}

			    	if(!isShow)
			        { 
			    		iCountDays++;
				    	historyIntervals.put(user, iCountDays);
			        }
					
			        Calendar dateBegin = Calendar.getInstance();
			        dateBegin.setTime(dateEnd.getTime());
			        // The window always spans one day, ending at dateEnd.
			        dateBegin.add(Calendar.DATE, -1);
			        
			    
			        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(10);
			        nameValuePairs.add(new BasicNameValuePair("to", "system@livechat.example"));
			        nameValuePairs.add(new BasicNameValuePair("type", "headline"));
			        nameValuePairs.add(new BasicNameValuePair("from", CleverSiteManager.getInstance().getCurrentUser()));
			        nameValuePairs.add(new BasicNameValuePair("id", UUID.randomUUID().toString()));
			        // Only paging sends begin and end; show mode sends dialog_id instead.
			        if(!isShow)
			       	{
			        	nameValuePairs.add(new BasicNameValuePair("begin", sdf.format(dateBegin.getTime())));
			        	nameValuePairs.add(new BasicNameValuePair("end", sdf.format(dateEnd.getTime())));
			        }
	        	    nameValuePairs.add(new BasicNameValuePair("localTime", sdf.format(new Date())));
		        	if(isShow)
		        		nameValuePairs.add(new BasicNameValuePair("dialog_id", thread));
		        	nameValuePairs.add(new BasicNameValuePair("contact_id", user));
	        	    nameValuePairs.add(new BasicNameValuePair("xmlns", "cleversite:data:history"));

			    
	        	    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			      
	        	    final HttpResponse response = httpclient.execute(httppost);
	        	    // Lines are joined with a leading space each; the stream is read with the
	        	    // platform default charset.
	        	    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			        String line = "";
			        String xml = "";
			        
			        while ((line = reader.readLine()) != null) {
			          xml += " " + line;
			          
			        }
			        
			        Log.v("History", xml);
		        	Document history = XMLParser.getDocument(xml);
		        	// Each message element gives id, to and from attributes, and its thread, body
		        	// and x children give the thread, body text and stamp.
		        	NodeList messageHistory = history.getElementsByTagName("message");
		        	for (int i = 0; i < messageHistory.getLength(); i++)
		        	{
	        	        Node mNode = messageHistory.item(i);
	        	        String messageID = ((Element)mNode).getAttribute("id");
		        	    String messageTO = ((Element)mNode).getAttribute("to");
		        	    String messageFROM = ((Element)mNode).getAttribute("from");
		        	    
		        	    String messageTHREAD = "";
		        	    String messageDATE = "";
		        	    String messageBODY = "";
	        	        
		        	    NodeList messageData = mNode.getChildNodes();
		        	    for (int j = 0; j < messageData.getLength(); j++)
		        	    {
		        	    	Node mNod = messageData.item(j);
		        	    	
		        	    	if (mNod instanceof Element)
   			        	    {
		        	    		String strLocalName = mNod.getLocalName();
  			        	    	String strNodeName = mNod.getNodeName();
  			        	    	Log.v("Message", strLocalName + " "+strNodeName);
  			        	    	if (strNodeName != null)
			        	    	{
  			        	    	
  			        	    		if (strNodeName.equals("thread"))
  			        	    			messageTHREAD = mNod.getTextContent();
  			        	    		if (strNodeName.equals("body"))
  			        	    			messageBODY = mNod.getTextContent();
  			        	    		if (strNodeName.equals("x"))
		        	    			{
		        	    				messageDATE = ((Element)mNod).getAttribute("stamp");
		        	    			}
			        	    	}
   			        	    }
		        	    }
		        	    
		        	    // Messages lacking a thread or a body are not kept.
		        	    if (messageTHREAD != "" && messageBODY != "")
		        	    {
			        	    Message historyMessage = new Message();
			        	    historyMessage.setPacketID(messageID);
			        	    // An empty to or from is filled with the operator's own full JID, so
			        	    // the screen can tell direction from these fields.
			        	    if (messageTO == "")
			        	    	historyMessage.setTo(connection.getUser());
		        	    	else
		        	    		historyMessage.setTo(messageTO);
			        	    if (messageFROM == "")
		        	    		historyMessage.setFrom(connection.getUser());
		        	    	else
		        	    		historyMessage.setFrom(messageFROM);
			        	    historyMessage.setThread(messageTHREAD);
			        	    historyMessage.setLanguage("ru");
			        	    historyMessage.setBody(messageBODY);
			        	    
			        	    ParsePosition pos = new ParsePosition(0);
			        	    // The stamp is parsed in the yyyyMMdd'T'HH:mm:ss pattern in the device
			        	    // time zone; parse with a ParsePosition returns null instead of
			        	    // throwing when the text does not match.
			        	    SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss",  Locale.US);
			        	    Date stringDate = simpledateformat.parse(messageDATE, pos);
				  
			            	packets.put(stringDate, historyMessage);
		        	    }
			    	    Log.v("Message DATA", "ID : "+messageID + "\nmessageTO : "+messageTO+"\nmessageFROM : "+messageFROM+"\nmessageTHREAD : "+
		        	    	messageTHREAD+ "\nmessageDATE : "+messageDATE+ "\nmessageBODY : "+messageBODY);
	      			}
		        	
			    	// A non-empty page replaces the contact's whole history map with this window's
			    	// messages; an empty page keeps the previous history.
			    	if(packets.size() != 0)
			    		historyPackets.put(user, packets);
			    	
    	    	    // In show mode history joins the live map, and unread becomes 1 for dialogs
    	    	    // not yet open or 0 for open ones, overwriting any earlier count.
    	    	    if(isShow)
    	    	    {
        	        	Map<Date, Packet> packetsH = new TreeMap<Date, Packet>();
        	        	if (objectPackets.containsKey(user))
        	        	{
        	    			packetsH = objectPackets.get(user); 
        	    			objectPackets.remove(user);
        	        	}
    			    	packetsH.putAll(packets);
    			    	objectPackets.put(user, packetsH);
      			    	if(objectPacketReads.containsKey(user))
      			         objectPacketReads.remove(user);
      			    	
      			    	if (!openDialogs.containsKey(user))
    			         objectPacketReads.put(user, 1);
      			    	else
      			          objectPacketReads.put(user, 0);
    	    	    }
		        	
			    } catch (ClientProtocolException e) {
					Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");
				} catch (IOException e) { 
					Log.v("", e.getMessage());
					Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");
				} finally {
					httpclient.getConnectionManager().shutdown();
				}
			}
		return null;
	}	
	
	/**
	 * Compares the full user string of each client roster entry with the argument exactly; false
	 * when not authenticated.
	 */
	public boolean checkExistUser(String user)
	{
		boolean blnRet = false;
		if (connection != null && connection.isAuthenticated())
		{
			Iterator<RosterEntry> iterator = clients.iterator();
			while (iterator.hasNext())
			{	
				RosterEntry userEntry = iterator.next();
				if (userEntry.getUser().equals(user))
				{
					blnRet = true;
					break;
				}
			}
		}
		return blnRet; 
	}	
	
	public void reloadMessages()
	{
		for (final RosterEntry entry : clients)
		{
			  
			  // run is called directly, so each getName call happens on the caller's thread, one
			  // entry after another.
			  new Runnable() {
				  public void run() {
	          entry.getName();
				  }
				}.run();
			  
		}		
	}	
	
	/**
	 * Returns true when the packet belongs to the redirect namespace and was handled here.
	 * Otherwise it returns false, including whenever there is no authenticated connection.
	 */
	public boolean analyzeIncomingPacket(Packet packetAnalyze)
	{
		boolean blnRet =false;
		if (connection == null) return blnRet;
		
		if (!connection.isAuthenticated()) return blnRet;
		
		final String packetXml = packetAnalyze.toXML().toString();
		// A redirect that carries client data is an offer from another operator to take over a
		// client.
		if (packetXml.contains("cleversite:data:redirect") && packetXml.contains("cleversite:data:client"))
		{
			blnRet = true;
			
			final Document dataDoc = XMLParser.getDocument(packetAnalyze.toXML().toString());
			final NodeList data = dataDoc.getElementsByTagName("data");
			String user = "";
			// If several data elements exist, the last one's contact wins; getAttribute returns ""
			// when the attribute is missing.
			for (int i = 0; i < data.getLength(); i++)
			{
			    	Node mNode = data.item(i);
			   			user = ((Element)mNode).getAttribute("contact");
		    	    
		    	    
			}
			NotificationServiceManager.getInstance().sendNotificationRedirect("Передача диалога", packetAnalyze, NotificationType.In, user.split("/")[0]);

			user = user.split("/")[0];
			// The offer goes to the list screen if it is active, otherwise to the session screen
			// if active, otherwise it is parked in redirectPackets under the offering operator.
			if(ListClientOperatorActivity.mContext != null && ListClientOperatorActivity.bIsActive)
				((ListClientOperatorActivity) ListClientOperatorActivity.mContext).redirectClientChat(user, packetAnalyze);
			else if (SessionQuestionsClientActivity.mContext != null && SessionQuestionsClientActivity.bIsActive)
  				((SessionQuestionsClientActivity) SessionQuestionsClientActivity.mContext).redirectClientChat(user, packetAnalyze);
			else
				redirectPackets.put(packetAnalyze.getFrom().split("/")[0], packetAnalyze); 

		}
		else if(packetXml.contains("cleversite:data:redirect"))
		{
			// Any other redirect data is consumed. An OK response extension gets a success notice
			// sent back to its sender, naming the contact from the extension.
			blnRet = true;
			//попали в пакет успешного редиректа
			Message message = (Message) packetAnalyze;
			Collection<PacketExtension> e = message.getExtensions();
			for(PacketExtension pe : e)
			{
				if(pe instanceof DataRedirectResponceOKPacketExtension)
				{ 
					DataRedirectResponceOKPacketExtension packetExtension = (DataRedirectResponceOKPacketExtension) pe;
					Message redirectSuccess = new Message();
					redirectSuccess.setTo(packetAnalyze.getFrom());
					redirectSuccess.setFrom(connection.getUser().split("/")[0]);
					redirectSuccess.setType(Type.headline);
					redirectSuccess.setLanguage("ru");

					RedirectUserSuccessPacketExtension sendUserSuccessPacketExtension = new RedirectUserSuccessPacketExtension("notification", "cleversite:notification");
					sendUserSuccessPacketExtension.setContact(packetExtension.getContact());
					sendUserSuccessPacketExtension.setComment("");
					
					redirectSuccess.addExtension(sendUserSuccessPacketExtension);
						
					try {
						connection.sendPacket(redirectSuccess);
						}
					catch (NotConnectedException e1) {
							e1.printStackTrace();
							Tools.writeConnectionLog(Log.getStackTraceString(e1)+"\n");					}
				}
			}

		}
		return blnRet;
	}	
	
	/**
	 * Declines an offer: tells the offering operator the client was not taken, naming the contact
	 * from the offer. The "re-" notification is cleared only when the send succeeds.
	 */
	public void pullRedirectIgnoreDialog(Packet packet, String user)
	{
		if (connection == null) return;
		
		if (!connection.isAuthenticated()) return;
		
		Message message = (Message) packet;
		Collection<PacketExtension> e = message.getExtensions();
		for(PacketExtension pe : e)
		{
			if(pe instanceof DataRedirectClientPacketExtension)
			{ 
				
				Message redirectIgnore = new Message();
				redirectIgnore.setTo(packet.getFrom().split("/")[0]);
				redirectIgnore.setFrom(connection.getUser().split("/")[0]);
				redirectIgnore.setType(Type.headline);
				redirectIgnore.setLanguage("ru");

				SendUserIgnorePacketExtension sendUserIgnorePacketExtension = new SendUserIgnorePacketExtension("data", "cleversite:data:redirect");
				sendUserIgnorePacketExtension.setContact(((DataRedirectClientPacketExtension) pe).getContact());
				redirectIgnore.addExtension(sendUserIgnorePacketExtension);

				try {
					connection.sendPacket(redirectIgnore);
					NotificationServiceManager.getInstance().clear("re-"+packet.getFrom().split("/")[0]);
					}
				catch (NotConnectedException e1) {
						e1.printStackTrace();
						Tools.writeConnectionLog(Log.getStackTraceString(e1)+"\n");								}
			}
		}
	}
	/**
	 * Accepts an offer. It tells the offering operator, builds a ClientDialog from the offered
	 * client details and the message thread, and replaces the open dialog for that client. It then
	 * loads the first history page over HTTP.
	 */
	public void pullRedirectSuccessDialog(Packet packet, String message, String user)
	{
		if (connection == null) return;
		
		if (!connection.isAuthenticated()) return;
		
		Message data = (Message) packet;
		Collection<PacketExtension> e = data.getExtensions();
		for(PacketExtension pe : e)
		{
			if(pe instanceof DataRedirectClientPacketExtension)
			{ 
				
				Message redirectSuccess = new Message();
				redirectSuccess.setTo(packet.getFrom().split("/")[0]);
				redirectSuccess.setFrom(connection.getUser().split("/")[0]);
				redirectSuccess.setType(Type.headline);
				redirectSuccess.setLanguage("ru");

				SendUserSuccessPacketExtension sendUsersuccessPacketExtension = new SendUserSuccessPacketExtension("data", "cleversite:data:redirect");
				sendUsersuccessPacketExtension.setContact(((DataRedirectClientPacketExtension) pe).getContact());
				redirectSuccess.addExtension(sendUsersuccessPacketExtension);

				try 
				{
					connection.sendPacket(redirectSuccess);
					ClientDialog clientDialog = new ClientDialog();
					clientDialog.setDialogUser(((DataRedirectClientPacketExtension) pe).getContact());
					clientDialog.setDialogThread(data.getThread());
					clientDialog.setClient_address(((DataRedirectClientPacketExtension) pe).getClient_address());
					clientDialog.setClient_browser(((DataRedirectClientPacketExtension) pe).getClient_browser());
					clientDialog.setClient_client_name(((DataRedirectClientPacketExtension) pe).getClient_client_name());
					clientDialog.setClient_dialogs(((DataRedirectClientPacketExtension) pe).getClient_dialogs());
					clientDialog.setClient_location(((DataRedirectClientPacketExtension) pe).getClient_location());
					clientDialog.setClient_organization(((DataRedirectClientPacketExtension) pe).getClient_organization());
					clientDialog.setClient_page(((DataRedirectClientPacketExtension) pe).getClient_page());
					clientDialog.setClient_pagecoll(((DataRedirectClientPacketExtension) pe).getClient_pagecoll());
					clientDialog.setClient_provider(((DataRedirectClientPacketExtension) pe).getClient_provider());
					clientDialog.setClient_site(((DataRedirectClientPacketExtension) pe).getClient_site());
					clientDialog.setClient_source(((DataRedirectClientPacketExtension) pe).getClient_source());
					clientDialog.setClient_visits(((DataRedirectClientPacketExtension) pe).getClient_visits());
					if (openDialogs.containsKey(clientDialog.getDialogUser())) 
						openDialogs.remove(clientDialog.getDialogUser());
					openDialogs.put(clientDialog.getDialogUser(), clientDialog);
					// Paging mode, so the first call fetches the day before the client's oldest
					// live packet, or before now if none is stored, and starts the interval
					// counter.
					getHistory(clientDialog.getDialogUser(), clientDialog.getDialogThread(), false);

					NotificationServiceManager.getInstance().clear("re-"+packet.getFrom().split("/")[0]);
				}
				catch (NotConnectedException e1) {
						e1.printStackTrace();
						Tools.writeConnectionLog(Log.getStackTraceString(e1)+"\n");								}
			}
		}
	}
	
	public void addNewContact (String newContact, String nickName)
	{
	  // The contact is added to the roster under the group clients; each roster failure is logged
	  // and not passed on.
	  if (connection != null && connection.isAuthenticated())
		{
			String[] groups  = {"clients"};
			try {
				connection.getRoster().createEntry(newContact,nickName,groups);
			}catch(NotLoggedInException ex){
				ex.printStackTrace();
      			Tools.writeConnectionLog(Log.getStackTraceString(ex)+"\n");		      			}
			catch(NoResponseException ex){
				ex.printStackTrace();
      			Tools.writeConnectionLog(Log.getStackTraceString(ex)+"\n");		      			} 
			catch(XMPPErrorException ex){ 
				ex.printStackTrace();
      			Tools.writeConnectionLog(Log.getStackTraceString(ex)+"\n");		      			} 
			catch (NotConnectedException e1) {
				e1.printStackTrace();
      			Tools.writeConnectionLog(Log.getStackTraceString(e1)+"\n");				
			}
		}
	}	
	
	
	
	/**
	 * Asks the server which dialogs this operator has. Dialogs in the opened group go into
	 * openDialogs and have their history loaded in show mode; dialogs in the new group go into
	 * missingDialogs. It does nothing when not authenticated.
	 */
	public void getInitialData() {
    
    if(connection != null && connection.isAuthenticated())
    {
    final HttpClient httpclient = new DefaultHttpClient();
          final HttpPost httppost = new HttpPost("https://livechat.example/system/send_data.php");
            try {
              SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-ddHH:mm:ssZ/ZZ/ZZZ");

              List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
              nameValuePairs.add(new BasicNameValuePair("id", UUID.randomUUID().toString()));
              nameValuePairs.add(new BasicNameValuePair("from", CleverSiteManager.getInstance().getCurrentUser()));  
              nameValuePairs.add(new BasicNameValuePair("xmlns", "cleversite:data:dialogs")); 
              nameValuePairs.add(new BasicNameValuePair("localTime", sdf.format(new Date())));

              httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
              final HttpResponse response = httpclient.execute(httppost);
              BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
              String line = "";
              String xml = "";
              while ((line = reader.readLine()) != null) {
                xml += " " + line;
                
              }
              
              System.out.println("getInitialData :"+xml);
              
              Document initialData = XMLParser.getDocument(xml);
              // XMLParser may return null for an unreadable response, in which case no dialog is
              // changed.
              if(initialData != null)
              {
                  NodeList dialogs = initialData.getElementsByTagName("data");
                  for (int i = 0; i < dialogs.getLength(); i++)
                  {
                        Node mNode = dialogs.item(i);
                        String xmlns = ((Element)mNode).getAttribute("xmlns");      
                        if(xmlns.equals("cleversite:data:dialogs:opened"))
                        {
                          NodeList messages = mNode.getChildNodes();        
                          if(messages.getLength() != 0)
                          {
                            for (int k = 0; k < messages.getLength(); k++)
                            {
                                  Node iKNode = messages.item(k);
                                  ClientDialog clientDialog = new ClientDialog();
                                  // Each child node of the group is turned into a ClientDialog
                                  // that replaces any stored one for the same client.
                                  clientDialog.fillByData(iKNode);
                                  if (openDialogs.containsKey(clientDialog.getDialogUser())) 
                                  openDialogs.remove(clientDialog.getDialogUser());
                                  openDialogs.put(clientDialog.getDialogUser(), clientDialog);
                                  // One more blocking HTTP request per opened dialog, so three
                                  // opened dialogs mean four requests in all.
                                  getHistory(clientDialog.getDialogUser(), clientDialog.getDialogThread(), true);
                            }
                          }
                        }
                        if(xmlns.equals("cleversite:data:dialogs:new"))
                        {
                          NodeList messages = mNode.getChildNodes();        
                          if(messages.getLength() != 0)
                          {
                            for (int k = 0; k < messages.getLength(); k++)
                            {
                                  Node iKNode = messages.item(k);
                                  ClientDialog clientDialog = new ClientDialog();
                                  clientDialog.fillByData(iKNode);
                                  // New dialogs replace older entries for the same client, so each
                                  // client appears at most once.
                                  if (missingDialogs.containsKey(clientDialog.getDialogUser())) 
                                    missingDialogs.remove(clientDialog.getDialogUser());
                                  missingDialogs.put(clientDialog.getDialogUser(), clientDialog);
                            }
                          }
                        }
                  }
              }
            }
            catch (ClientProtocolException e) {
             Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");
             Log.v("ClientProtocolException", e.getMessage());
              } 
            catch (IOException e) { 
             Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");
             Log.v("IOException", e.getMessage());
              }
            finally {
              httpclient.getConnectionManager().shutdown();
            }
    }
  }
  
	
  /**
   * Rebuilds an invitation headline for each missing dialog, from the client to this operator,
   * with the stored subject, body and extension. Unopened ones get a live map and history, then
   * join openDialogs; each is put in initPackets if absent.
   */
  public void checkAndInitMissingInitialDialogs()
  {
    if (connection != null && connection.isAuthenticated())
    {
      if(missingDialogs.size() >0 )
        synchronized (missingDialogs) {
            for (Map.Entry<String, ClientDialog> entry : missingDialogs.entrySet()) 
            {
              System.out.println(String.format("checkAndInitMissingInitialDialogs"));
              final String currentUser = entry.getKey();
              final ClientDialog missingDialog = entry.getValue();
              final Message messageInit = new Message();
              messageInit.setLanguage("ru");
              messageInit.setFrom(currentUser);
              messageInit.setTo(connection.getUser().split("/")[0]);
              messageInit.setThread(missingDialog.getDialogThread());
              messageInit.setType(Type.headline);
              messageInit.setSubject(missingDialog.getDialogSubject());
              messageInit.setBody(missingDialog.getInitClientDialogBody());
              messageInit.addExtension(missingDialog.getInitClientDialogPacketExtension());
              
              if (!openDialogs.containsKey(currentUser))
              {
                  Map<Date, Packet> packetInit = new TreeMap<Date, Packet>();
                  packetInit.put(new Date(),messageInit);
                  objectPackets.put(currentUser, packetInit);
                  // History runs before the dialog joins openDialogs, so its unread count is set
                  // to 1 and the dialog shows as unread.
                  getHistory(currentUser, missingDialog.getDialogThread(), true);
                  openDialogs.put(currentUser, missingDialog); 
              }
              
              // Entries stay in missingDialogs, so a later call finds them already open and only
              // checks initPackets.
              if(!initPackets.containsKey(currentUser))
              {
                System.out.println("initPackets.put : "+currentUser);
                
                initPackets.put(currentUser, messageInit); 
              }
            }
        }

    }
  }
  
  /**
   * Tells the contact the operator is typing. Unlike the three state senders below, it uses a chat
   * message; nothing is sent without an authenticated connection.
   */
  public void startComposing(String to, String thread)
  {
    if (connection != null && connection.isAuthenticated())
    {
      final Message composing = new Message();
      composing.setTo(to);
      composing.setFrom(connection.getUser().split("/")[0]);
      composing.setType(Type.chat);
      composing.setThread(thread);
      composing.setLanguage("ru");
      
      ComposingPacketExtension chatStatePacketExtension = new ComposingPacketExtension();
      composing.addExtension(chatStatePacketExtension);
      
      try {
        if(connection != null && connection.isAuthenticated())
          connection.sendPacket(composing);
      } catch (NotConnectedException e) {
        Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");
        e.printStackTrace();
      }
    }
  }

  
  /**
   * Sends an inactive chat-state extension in a headline message on the given thread.
   */
  public void startInActiveChat(String to, String thread)
  {
    if (connection != null && connection.isAuthenticated())
    {
      final Message inactiveChat = new Message();
      inactiveChat.setTo(to);
      inactiveChat.setFrom(connection.getUser().split("/")[0]);
      inactiveChat.setType(Type.headline);
      inactiveChat.setThread(thread);
      inactiveChat.setLanguage("ru");
      
      InactiveChatPacketExtension chatStatePacketExtension = new InactiveChatPacketExtension();
      inactiveChat.addExtension(chatStatePacketExtension);
      
      try {
        connection.sendPacket(inactiveChat);
        } catch (NotConnectedException e) {
          e.printStackTrace();
          Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");                }
    }
  }
  /**
   * Sends an active chat-state extension in a headline message on the given thread.
   */
  public void startActiveChat(String to, String thread)
  {
    if (connection != null && connection.isAuthenticated())
    {
      final Message activeChat = new Message();
      activeChat.setTo(to);
      activeChat.setFrom(connection.getUser().split("/")[0]);
      activeChat.setType(Type.headline);
      activeChat.setThread(thread);
      activeChat.setLanguage("ru");
      
      ActiveChatPacketExtension chatStatePacketExtension = new ActiveChatPacketExtension();
      activeChat.addExtension(chatStatePacketExtension);
      
      try {
        connection.sendPacket(activeChat);
        } catch (NotConnectedException e) {
          e.printStackTrace();
          Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");                }
    }
  }
  /**
   * Sends a paused chat-state extension in a headline message on the given thread.
   */
  public void startPauseChat(String to, String thread)
  {
    if (connection != null && connection.isAuthenticated())
    {
      final Message pauseChat = new Message();
      pauseChat.setTo(to);
      pauseChat.setFrom(connection.getUser().split("/")[0]);
      pauseChat.setType(Type.headline);
      pauseChat.setThread(thread);
      pauseChat.setLanguage("ru");
      
      PauseChatPacketExtension chatStatePacketExtension = new PauseChatPacketExtension();
      pauseChat.addExtension(chatStatePacketExtension);

      try {
        connection.sendPacket(pauseChat);
        } catch (NotConnectedException e) {
          e.printStackTrace();
          Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");                }
      
    }
  }
  
  /**
   * Closes each open dialog with an empty reason, except dialogs whose invitation is still pending
   * in initPackets.
   */
  public void closeAllOpenedDialogs() 
  {
    if (connection != null && connection.isAuthenticated())
    {
      // копия ключей: actionCloseUser удаляет диалог из openDialogs
      for (String key : new ArrayList<String>(openDialogs.keySet())) 
      {
        if(!initPackets.containsKey(key))
          actionCloseUser(key, "");
      }
    }
  }
}
