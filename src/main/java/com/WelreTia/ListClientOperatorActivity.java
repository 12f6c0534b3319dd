/*
 * Shows the operator either the clients who have an open dialog or all operators, depending on the
 * tab selected in TabMainFrameActivity, and opens SessionQuestionsClientActivity for the chosen
 * entry. While the activity is resumed, a Timer ticks once a second and starts a
 * LoadingUsersDataTask. Its background step asks CleverSiteManager to reload the user lists, and
 * its completion rebuilds the adapter through onLoadResult. A long click on the client tab stores
 * the row in iSelectedItem and opens a context menu whose items lead to dialogs that ignore, send
 * history for, block or close a chat. Public static fields hold the current instance, the status
 * toggle and the maps of redirect and new-client prompts, so they can be used without an instance
 * reference.
 */
package com.WelreTia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.WelreTia.Common.CleverPreferences;
import com.WelreTia.Core.CleverSiteManager;
import com.WelreTia.Core.Objects.ClientDialog;
import com.WelreTia.UI.Custom.CustomDialog;
import com.WelreTia.Utils.Tools;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Packet;

/**
 * Lint's InflateParams warning is suppressed because several layouts here are inflated with a null
 * root, for example the prompt in showHeadlineMessage and the status confirmation layout.
 */
@SuppressLint("InflateParams")
public class ListClientOperatorActivity extends Activity {

	
	/**
	 * Adapter index of the row last long-clicked on the client tab; -1 means no row, and
	 * onContextItemSelected returns false while it stays -1.
	 */
	private int iSelectedItem = -1;
	protected ListClientOperatorViewAdapter mViewAdapter;
	ListView list_client;
	/**
	 * Status toggle, where checked means the operator is available (isAway false). It is looked up
	 * again in onCreate and on every onLoadResult.
	 */
	public static ToggleButton btnOperatorStatus = null;
	/**
	 * Set to the most recently created instance and used as the context for dialogs and to open
	 * the context menu.
	 */
	public static Activity mContext = null;
	/**
	 * Confirmation shown by the status toggle when going away with open dialogs; both of its
	 * buttons dismiss it through this field.
	 */
	AlertDialog dialog;

	/**
	 * New-client prompts keyed by client name; removeNewClientChat dismisses and drops an entry.
	 * Each single call on the wrapped TreeMap is synchronized, and keys iterate in sorted order.
	 */
	public static Map<String, AlertDialog> initAlertDialog = Collections
			.synchronizedMap(new TreeMap<String, AlertDialog>());
	/**
	 * Redirect prompts keyed by the sender's bare address, which is the packet's from value cut at
	 * the first '/'.
	 */
	public static Map<String, AlertDialog> redirectAlertDialog = Collections
			.synchronizedMap(new TreeMap<String, AlertDialog>());
	
	TimerTask doAsynchronousTask;
	/**
	 * True from onResume until onPause.
	 */
	public static boolean bIsActive = true;
	/**
	 * Shared by SendHistoryClient, BlockedClient, SendClient and CloseChat. Each call overwrites
	 * both fields, so removeInitDialogs can only reach the dialog shown last.
	 */
	static CustomDialog customDialogBuilder;
	static AlertDialog customAlertDialog;
	TextView textView2;
	/**
	 * Created on the main thread, so runnables posted from Timer ticks run there.
	 */
	final Handler handler = new Handler();
	/**
	 * A cancelled java.util.Timer cannot schedule again, so onResume replaces this one after
	 * cancelling it.
	 */
	Timer timer = new Timer();	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_list_client_operator);
		// Stored before the launch flags below are handled, because redirectClientChat shows its
		// prompt on mContext.
		mContext = this;

		list_client = (ListView) findViewById(R.id.listView_CP);
		mViewAdapter = new ListClientOperatorViewAdapter(this);
		list_client.setAdapter(mViewAdapter);
		textView2 = (TextView) findViewById(R.id.textView2);				
		// The heading follows the tab: 0 is clients and 1 is operators; any other tab leaves the
		// layout's text as it is.
		switch (TabMainFrameActivity.tabHost.getCurrentTab()) {
			case 0:			
				textView2.setText(R.string.title_activity_list_client);
				break;
			case 1:
				textView2.setText(R.string.title_activity_list_operator);
				break;
			default:							
		}
									
		list_client.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The roster entry is only read when no open dialog exists for the row.
				final RosterEntry currentUser = CleverSiteManager.getInstance()
						.getUser(mViewAdapter.getItem(position));

				Intent intent = new Intent(ListClientOperatorActivity.this,
						SessionQuestionsClientActivity.class);
				// name_client comes from the open dialog's client name if there is one. Otherwise
				// it is the roster name up to the first ':', for example "visitor:site" gives
				// "visitor", or, when there is no name, the user address up to '/', so
				// "a@host/web" gives "a@host".
				if (CleverSiteManager.getInstance().openDialogs
						.containsKey(mViewAdapter.getItem(position))) {
					intent.putExtra(
							"name_client",
							CleverSiteManager
									.getInstance()
									.openDialogs
									.get(mViewAdapter.getItem(position))
									.getClient_client_name());
				} else {
					if (currentUser.getName() != null) {
						intent.putExtra("name_client",
								currentUser.getName().split(":")[0]);
					} else {
						intent.putExtra("name_client", currentUser.getUser()
								.split("/")[0]);
					}
				}
				// name_user is the adapter item itself, the same key used for openDialogs.
				intent.putExtra("name_user", mViewAdapter.getItem(position));
				startActivity(intent);
			}
		});

		// MainActivity's flags choose one of three start-up actions. A redirect shows the pending
		// redirect packet for ShowUserChat. A new dialog with no user asks for initial data. Any
		// other named user opens that chat directly.
		if (MainActivity.NewDialog == false && MainActivity.RedirectDialog == true
				&& MainActivity.ShowUserChat != null) {
			if (CleverSiteManager.redirectPackets
					.containsKey(MainActivity.ShowUserChat)) {
				redirectClientChat(
						MainActivity.ShowUserChat,
						CleverSiteManager.redirectPackets
								.get(MainActivity.ShowUserChat));
				// The packet is removed once it is shown, so a later onCreate does not prompt for
				// the same redirect again.
				CleverSiteManager.redirectPackets
						.remove(MainActivity.ShowUserChat);
			}
		} else if (MainActivity.NewDialog == true
				&& MainActivity.ShowUserChat == null) {
			CleverSiteManager.getInstance().getInitialData();
		} else if (MainActivity.ShowUserChat != null) {
			// Same name rules as the row click. Nothing is opened when the user has neither an
			// open dialog nor a roster entry.
			final RosterEntry currentUser = CleverSiteManager.getInstance().getUser(
					MainActivity.ShowUserChat);
			if (CleverSiteManager.getInstance().openDialogs
					.containsKey(MainActivity.ShowUserChat)) {
				ClientDialog cd = CleverSiteManager.getInstance().openDialogs
						.get(MainActivity.ShowUserChat);
				Intent intent = new Intent(ListClientOperatorActivity.this,
						SessionQuestionsClientActivity.class);
				intent.putExtra("name_client", cd.getClient_client_name());
				intent.putExtra("name_user", MainActivity.ShowUserChat);
				startActivity(intent);
			}else if(currentUser != null){		
					Intent intent = new Intent(ListClientOperatorActivity.this,
							SessionQuestionsClientActivity.class);
					if (currentUser.getName() != null) {
						intent.putExtra("name_client",
								currentUser.getName().split(":")[0]);
					} else {
						intent.putExtra("name_client", currentUser.getUser()
								.split("/")[0]);
					}
					// Here name_user is the bare address from the roster, while the row click
					// passes the adapter item.
					intent.putExtra("name_user", currentUser.getUser().split("/")[0]);
					startActivity(intent);
			}
			// Cleared so a later onCreate does not reopen this chat.
			MainActivity.ShowUserChat = null;
		}
		// Registration is what lets openContextMenu in the long-click handler show the menu for
		// this list.
		registerForContextMenu(list_client);

		// устанавливаем обработчик на ListView на LongClick
		list_client.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> adapter, View v,
					int position, long lon) {
				boolean result = true;
				// Only the client tab handles long clicks. Other tabs return false so the event is
				// not consumed, while the offline case still returns true after showing its alert.
				switch (TabMainFrameActivity.tabHost.getCurrentTab()) {
				case 0:
					int status = CleverSiteManager
							.getConnectivityStatus(getApplicationContext());
					if (status == CleverSiteManager.TYPE_NOT_CONNECTED) {
						new AlertDialog.Builder(mContext)
								.setTitle(
										getResources().getString(R.string.info))
								.setMessage(
										getResources().getString(
												R.string.no_internet))
								.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										})
								.setIcon(android.R.drawable.ic_dialog_alert)
								.show();
					} else {
						// Stored before the menu opens because onCreateContextMenu and
						// onContextItemSelected both read the row from this field.
						iSelectedItem = position;
						mContext.openContextMenu(list_client);
						
						System.out.println("onItemLongClick - openContextMenu");
					}
					break;
				default:
					result = false;
				}
				return result;
			}
		});
		// onResume needs this reference to set the toggle's checked and enabled state.
		btnOperatorStatus = (ToggleButton) findViewById(R.id.btnOperatorStatus);		
	}
	
	/**
	 * Back does not finish this activity. It starts the home screen instead, leaving the activity
	 * in place behind it.
	 */
	@Override
	public void onBackPressed() {
    	PackageManager pm = getPackageManager();
    	Intent i = new Intent(Intent.ACTION_MAIN);
    	i.addCategory(Intent.CATEGORY_HOME);
    	List<ResolveInfo> lst = pm.queryIntentActivities(i,0);

    	if (lst != null)
    	{		
    	    // Candidates are tried in order. The first one that starts without throwing ends the
    	    // loop, and each failure is logged before the next is tried.
    	    for (ResolveInfo resolveInfo : lst){
    	        try {
    	        	
    	        	Intent home=new Intent(Intent.ACTION_MAIN);
    	        	home.addCategory(Intent.CATEGORY_HOME);
    	        	home.setClassName(resolveInfo.activityInfo.packageName,
    	        		resolveInfo.activityInfo.name);
    	        	startActivity(home);
    	        	break;
    	        	}
    	        	catch (Throwable t) {            	            
                    Tools.writeConnectionLog(Log.getStackTraceString(t)+"\n");                
                    t.printStackTrace();                	            
    	        	}
    	    	}   	        	    		
    	    }
	}

	/**
	 * Runs each time the activity becomes visible, before onResume starts the refresh timer.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		CleverSiteManager.getInstance().checkAndInitMissingInitialDialogs();
	}

	/**
	 * The four items are enabled by whether the selected user still has a pending entry in
	 * initPackets. While one is pending, only the first item is enabled; otherwise only the other
	 * three are.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		switch (TabMainFrameActivity.tabHost.getCurrentTab()) {
			case 0:
				if (v.getId() == R.id.listView_CP) {
					MenuInflater inflater = getMenuInflater();
					inflater.inflate(R.menu.list_client_operator_action, menu);
					if (CleverSiteManager.getInstance().initPackets
							.containsKey(mViewAdapter.getItem(iSelectedItem))) {
						menu.getItem(0).setEnabled(true);
						menu.getItem(1).setEnabled(false);
						menu.getItem(2).setEnabled(false);
						menu.getItem(3).setEnabled(false);
					} else {
						menu.getItem(0).setEnabled(false);
						menu.getItem(1).setEnabled(true);
						menu.getItem(2).setEnabled(true);
						menu.getItem(3).setEnabled(true);
					}
				}
				break;
			case 1:
				break;

		}
	}
	
	/**
	 * Runs on the main thread from onPostExecute. It first syncs the status toggle, then rebuilds
	 * the adapter from usersList. Any exception is logged and can leave the list cleared.
	 */
	private void onLoadResult(List<String> usersList) {

		try {
			btnOperatorStatus = (ToggleButton) findViewById(R.id.btnOperatorStatus);

			// An existing but unauthenticated connection forces away. With no connection at all,
			// isAway is left unchanged.
			if (CleverSiteManager.connection != null) {
				if (CleverSiteManager.connection.isAuthenticated()) {
				} else {
					CleverSiteManager.getInstance().isAway = true;
				}
			}

			if (CleverSiteManager.getInstance().isAway) {
				btnOperatorStatus.setChecked(false);
			} else {
				btnOperatorStatus.setChecked(true);
			}
			btnOperatorStatus.refreshDrawableState();
			mViewAdapter.clear();
			
			// Locks the list for the whole loop so its size and elements stay consistent for code
			// that changes it under the same lock.
			synchronized (usersList) {
				for (int i = 0; i < usersList.size(); i++) {
					String detail = usersList.get(i);

					// On the client tab only users with an open dialog are shown. Every other tab
					// shows the whole list.
					switch (TabMainFrameActivity.tabHost.getCurrentTab()) {
						case 0:
							if (CleverSiteManager.getInstance().openDialogs
									.containsKey(detail)) {
								mViewAdapter.addItem(detail);
							}
							break;
						default:
							mViewAdapter.addItem(detail);
					}

				}
			}
			mViewAdapter.updateIndexes();
			mViewAdapter.notifyDataSetChanged();
		} catch (Exception ex) {
			ex.printStackTrace();	
			Tools.writeConnectionLog(Log.getStackTraceString(ex)+"\n");
		}
	}
	
	/**
	 * Shows a non-cancelable prompt with a text field. The OK handler is empty, so the typed text
	 * is not read, and both buttons close the dialog.
	 */
	public void showHeadlineMessage(){
										
		LayoutInflater li = LayoutInflater.from(getApplicationContext());
		View promptsView = li.inflate(R.layout.alert_with_edit, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				this);

		// set the prompt layout to the alert dialog builder
		alertDialogBuilder.setView(promptsView);

		final EditText userInput = (EditText) promptsView
				.findViewById(R.id.editTextDialogUserInput);

		// set dialog buttons
		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int id) {
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();	
		
	}
	
	@Override
	protected void onPause() {
		// Cancelling the timer stops the per-second refresh while the activity is paused.
		bIsActive = false;
		super.onPause();
		if (timer != null)
			timer.cancel();
	}
	
	/**
	 * Restarts the refresh and then syncs the toggle. It is checked when not away, and enabled
	 * only when a connection exists and is authenticated.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		bIsActive = true;
		if (timer != null)
			timer.cancel();

		timer = new Timer();
		// Each tick runs on the Timer's thread and is posted to the main-thread handler, so the
		// AsyncTask is created and executed on the main thread, where AsyncTask must be started.
		doAsynchronousTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						try {							
							runOnUiThread(new Runnable() {
								public void run() {
								}
							});							
							new LoadingUsersDataTask().execute();																													
							
						}

						catch (Exception e) {
							Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");
						}
					}
				});
			}
		};
		// No initial delay and a 1000 ms period, so the list refreshes immediately and then once a
		// second until onPause.
		timer.schedule(doAsynchronousTask, 0, 1000);

		if (CleverSiteManager.getInstance().isAway) {
			btnOperatorStatus.setChecked(false);
		} else {
			btnOperatorStatus.setChecked(true);
		}
		if (CleverSiteManager.connection != null) {
			if (CleverSiteManager.connection.isAuthenticated()) {
				btnOperatorStatus.setEnabled(true);
			} else {
				btnOperatorStatus.setEnabled(false);
			}
		} else {
			btnOperatorStatus.setEnabled(false);
		}
		
	}

	/**
	 * doInBackground installs the status toggle's click handler and reloads the user lists, and it
	 * always returns true. onPostExecute then passes the list matching the current tab to
	 * onLoadResult.
	 */
	protected class LoadingUsersDataTask extends
			AsyncTask<Void, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {								
						// The listener is set again on every refresh, replacing the previous one.
						btnOperatorStatus
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										// If not authenticated, the click only forces the toggle
										// off and marks the operator away.
										if (CleverSiteManager.getInstance()
												.isAuthenticated()) {
											// allowStartAway ends up equal to isAway as it was
											// before this click.
											if (CleverSiteManager.getInstance().isAway == false) {
												// Останавливаем показ сообщения о смене статуса
												TabMainFrameActivity.allowStartAway = false;
											} else {
												// Разрешаем показ сообщения о смене статуса
												TabMainFrameActivity.allowStartAway = true;
											}
											if (!CleverSiteManager
													.getInstance().isAway) {
												// Going away with open dialogs needs confirmation.
												// Coming back, or going away with no open dialogs,
												// changes the status at once through the
												// changeStatus call below.
												if (CleverSiteManager
														.getInstance().openDialogs
														.size() > 0) {
													// hasInitDialogs is true when any open dialog still
													// has a pending init packet, which swaps the warning
													// text and the OK label.
													boolean hasInitDialogs = false;
													// Holds openDialogs' own lock while iterating, so
													// code synchronizing on the same map cannot change
													// it mid-loop.
													synchronized (CleverSiteManager.getInstance().openDialogs) {
													for (Map.Entry<String, ClientDialog> entry : CleverSiteManager
															.getInstance().openDialogs
															.entrySet()) {
														if (CleverSiteManager
																.getInstance().initPackets
																.containsKey(entry
																		.getKey())) {
															hasInitDialogs = true;
														}
													}
													}
													View dialoglayout = getLayoutInflater()
															.inflate(
																	R.layout.custom_alert_dialog,
																	null);
													Button okButton = (Button) dialoglayout
															.findViewById(R.id.Button02);
													Button cancelButton = (Button) dialoglayout
															.findViewById(R.id.Button03);
													TextView textDetail = (TextView) dialoglayout
															.findViewById(R.id.textView2);
													if (hasInitDialogs) {
														textDetail
																.setText("Есть непринятые диалоги!");
														okButton.setText("Все равно уйти");
													}

													// OK closes every opened dialog before changing the
													// status, and then dismisses the confirmation even
													// if a resource lookup failed.
													okButton.setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															try {
																CleverSiteManager
																		.getInstance()
																		.closeAllOpenedDialogs();
																CleverSiteManager
																		.getInstance()
																		.changeStatus();
															} catch (Resources.NotFoundException e) {
																e.printStackTrace();
																	Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");
															}
															if (dialog != null)
																dialog.dismiss();
														}
													});
													// Cancel only dismisses, so isAway and the dialogs
													// stay as they were.
													cancelButton.setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															if (dialog != null)
																dialog.dismiss();
														}
													});
													// The confirmation is built on mContext rather than
													// on the task.
													AlertDialog.Builder builder = new AlertDialog.Builder(
															mContext, AlertDialog.THEME_HOLO_LIGHT);
													builder.setView(dialoglayout);

													// Создаём AlertDialog
													// Отображаем диалоговое окно
													dialog = builder.show();
													// The status changes only on the confirmation's OK.
													return;
												}
											}
											CleverSiteManager
													.getInstance()
													.changeStatus();
										} else {
											// Reverts the toggle the user just pressed and keeps
											// the state at away.
											btnOperatorStatus.setChecked(false);
											CleverSiteManager.getInstance().isAway = true;
										}
									}
								});									
					// Runs on the background thread; onPostExecute reads clientList or
					// operatorList afterwards.
					CleverSiteManager.getInstance().getUserLists();					
			} catch (Exception e) {			
				e.printStackTrace();
				Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");
			}																										
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Boolean result) {	
			// Only tabs 0 and 1 have a list; on any other tab the result is ignored and the
			// adapter is not refreshed.
			switch (TabMainFrameActivity.tabHost.getCurrentTab()) {
				case 0:	
					onLoadResult(CleverSiteManager.getInstance().clientList);
					break;
				case 1:
					onLoadResult(CleverSiteManager.getInstance().operatorList);
			}
		}
	}

	/**
	 * Обработчик на нажатие на список!
	 */
	public void onClick_ItemSelected(View v) {
		list_client.getOnItemClickListener();
	}
	
	/**
	 * Dismisses whichever of the shared action dialogs was shown last, if it is still visible.
	 */
	public static void removeInitDialogs() {
		if ((customAlertDialog != null) && (customAlertDialog.isShowing())) {
			customAlertDialog.dismiss();
		}
	}

	/**
	 * Does nothing when no prompt is stored under clientName. Stored keys are bare sender
	 * addresses.
	 */
	public void removeRedirectChat(String clientName) {
		if (redirectAlertDialog.containsKey(clientName)) {
			redirectAlertDialog.get(clientName).dismiss();
			redirectAlertDialog.remove(clientName);
		}
	}
	/**
	 * Shows the prompt on mContext, the most recently created instance.
	 */
	public void redirectClientChat(final String clientName, final Packet packet) {
		redirectClientChat(clientName, packet, mContext);
	}
	/**
	 * Builds the redirect prompt on the main thread. The map key and the displayed name both come
	 * from the packet's sender, not from clientName. Accept calls pullRedirectSuccessDialog and
	 * Decline calls pullRedirectIgnoreDialog, each with the typed message; both drop the map entry
	 * before dismissing.
	 */
	public void redirectClientChat(final String clientName, final Packet packet, final Activity showing) {
		runOnUiThread(new Runnable() {
			CustomDialog customDialogBuilderThread = null;
			AlertDialog customAlertDialogThread = null;
			// Evaluated when the Runnable is built, on the calling thread; "op@host/mobile"
			// becomes "op@host".
			String clientsName = packet.getFrom().split("/")[0];
			@Override
			public void run() {
				// The bare address is replaced by the roster name of an operator whose address
				// matches ignoring case, when that entry has a name. If several match, the last
				// one wins.
				for (RosterEntry entry : CleverSiteManager.getInstance().operators){
					if (entry.getUser().equalsIgnoreCase(clientsName)){
						if (entry.getName() != null){
							clientsName = entry.getName();
						}
					}
				}
				// The title is the request_accept text followed by the display name resolved
				// above.
				customDialogBuilderThread = new CustomDialog(showing)
						.setTitle(getResources().getString(R.string.request_accept) + clientsName)
						.setTitleColor(getResources().getColor(R.color.black))
						.setDividerColor(getResources().getColor(R.color.greenD))
						.setMessage(getResources().getString(R.string.title_message) + ":")
						.setCustomView(R.layout.custom_dialog_content_view, mContext);
				final Button cancelDialogButton = (Button) customDialogBuilderThread.mDialogView
						.findViewById(R.id.cancelCustomDialog);
				cancelDialogButton.setText(getResources().getString(R.string.decline));
				final Button okDialogButton = (Button) customDialogBuilderThread.mDialogView
						.findViewById(R.id.okCustomDialog);
				okDialogButton.setText(getResources().getString(R.string.accept));				
				customAlertDialogThread = customDialogBuilderThread.show();
				// Only one redirect dialog per sender is kept in the map; a new one replaces the
				// older one, which is dismissed.
				if (redirectAlertDialog.containsKey(packet.getFrom().split("/")[0])) {
					redirectAlertDialog.remove(packet.getFrom().split("/")[0]).dismiss();
				}
				// The new dialog is stored only after it is shown, so the map holds a dialog that
				// can be dismissed.
				redirectAlertDialog.put(packet.getFrom().split("/")[0],
						customAlertDialogThread);
				cancelDialogButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {						
						String message = ((EditText) customDialogBuilderThread.mDialogView
								.findViewById(R.id.ip_edit_text)).getText()
								.toString();
						if (redirectAlertDialog.containsKey(packet.getFrom().split("/")[0])) {
							redirectAlertDialog.remove(packet.getFrom().split("/")[0]);
						}
						customAlertDialogThread.dismiss();
						CleverSiteManager.getInstance().pullRedirectIgnoreDialog(
								packet, message);
					}
				});
				
				// Accept passes an empty string as the third argument of
				// pullRedirectSuccessDialog.
				okDialogButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String message = ((EditText) customDialogBuilderThread.mDialogView
								.findViewById(R.id.ip_edit_text)).getText()
								.toString();
												
						if (redirectAlertDialog.containsKey(packet.getFrom().split("/")[0])) {
							redirectAlertDialog.remove(packet.getFrom().split("/")[0]);
						}
						customAlertDialogThread.dismiss();
						CleverSiteManager
								.getInstance()
								.pullRedirectSuccessDialog(
										packet, message, "");						
					}
				});
			}

		});

	}

	/**
	 * Dismisses and forgets the new-client prompt for clientName and shows the accept_another
	 * toast. When there is no such prompt, it does nothing and shows no toast.
	 */
	public void removeNewClientChat(String clientName) {
		if (initAlertDialog.containsKey(clientName)) {
			initAlertDialog.get(clientName).dismiss();
			initAlertDialog.remove(clientName);

			Toast.makeText(this, getResources().getString(R.string.accept_another),
					Toast.LENGTH_LONG).show();
		}
	}

	
	/**
	 * Only shows a centered toast while the client still has a pending init packet; packet and
	 * ignoreCancel are not read.
	 */
	public void initNewClientChat(final String clientName, final Packet packet,
			final boolean ignoreCancel) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// The client's name is read from openDialogs, so this branch expects an open
				// dialog under the same key as the init packet.
				if (CleverSiteManager.getInstance().initPackets
						.containsKey(clientName)) {
					ClientDialog cd = CleverSiteManager.getInstance().openDialogs
							.get(clientName);
					Toast toast = Toast.makeText(
							getApplicationContext(),
							getResources().getString(R.string.no_operators)+ cd.getClient_client_name(),
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();				
				}
			}
		});

	}

	/**
	 * Every action uses the adapter item at iSelectedItem. Any item id returns true; only the
	 * unset selection returns false.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		if (iSelectedItem == -1)
			return false;
		switch (item.getItemId()) {
		case R.id.ignore_dialog:	
			// Ignoring is sent only while an init packet is still pending for the user, and it
			// sends an empty message.
			if (CleverSiteManager.getInstance().initPackets
					.containsKey(mViewAdapter.getItem(iSelectedItem))) {
				
				CleverSiteManager
						.getInstance()
						.pullIgnoreDialog(
								CleverSiteManager
										.getInstance().initPackets
										.get(mViewAdapter.getItem(iSelectedItem)),
								"");
			}
			return true;

		case R.id.send_history:
			SendHistoryClient(mViewAdapter.getItem(iSelectedItem));
			return true;
			
		case R.id.block_client:
			BlockedClient(mViewAdapter.getItem(iSelectedItem));
			return true;
            
		case R.id.close_dialog:			
			CloseChat(mViewAdapter.getItem(iSelectedItem));			
			return true;	
		}
		return true;
	}
	
	/**
	 * Shows a dialog with an email and a comment field. OK sends both to the server in one GET
	 * request, together with the operator's address and the user's current thread id.
	 */
	public void SendHistoryClient(final String user_activity){
			customDialogBuilder = new CustomDialog(this).setTitle(getResources().getString(R.string.send_user_history))
					.setTitleColor(getResources().getColor(R.color.black))
					.setDividerColor(getResources().getColor(R.color.greenD))
					.setMessage(getResources().getString(R.string.send_user_history_comment))
					.setCustomView(R.layout.custom_dialog_content_advanced, this);			
			final Button cancelDialogButtonhistory = (Button) customDialogBuilder.mDialogView
					.findViewById(R.id.cancelCustomDialog);
			final Button okDialogButtonhistory = (Button) customDialogBuilder.mDialogView
					.findViewById(R.id.okCustomDialog);
			customAlertDialog = customDialogBuilder.show();
			cancelDialogButtonhistory.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					customAlertDialog.dismiss();								
				}
			});

			okDialogButtonhistory.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
								
				String email = ((EditText) customDialogBuilder.mDialogView
						.findViewById(R.id.ip_edit_text1)).getText()
						.toString();
				
				String comment = ((EditText) customDialogBuilder.mDialogView
						.findViewById(R.id.ip_edit_text2)).getText()
						.toString();
				
				
				
				// The request runs on its own thread, so the dialog closes without waiting for the
				// server.
				HttpClient httpClient = new DefaultHttpClient();
				// Parameter order is send_history=1, from, threadid, email, comment, read when OK
				// is pressed.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		        nameValuePairs.add(new BasicNameValuePair("send_history", "1"));
		        nameValuePairs.add(new BasicNameValuePair("from", CleverSiteManager.getInstance().connection.getUser()));
		        nameValuePairs.add(new BasicNameValuePair("threadid", CleverSiteManager.getInstance().getCurrentThreadForUser(user_activity)));
		        		        
		        nameValuePairs.add(new BasicNameValuePair("email", email));		        		        
		        nameValuePairs.add(new BasicNameValuePair("comment", comment));		       
		        
				// Form encoding in UTF-8 escapes the values, so a comment "a b" is sent as
				// comment=a+b.
				String paramsString = URLEncodedUtils
						.format(nameValuePairs, "UTF-8");
				URI url = URI
						.create("https://support-chat.example/chat/bitrix_sender_senderdefenderser.php?"
								+ paramsString);
				HttpGet httpGet = new HttpGet(url);
				new Thread(new Runnable() {
				@Override
				public void run() {
				try {
					HttpResponse response = httpClient.execute(httpGet);
					// The status code is read and discarded. Network failures are only logged, and
					// the user is not told.
					response.getStatusLine().getStatusCode();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");
				} catch (IOException e) {
					e.printStackTrace();
					Tools.writeConnectionLog(Log.getStackTraceString(e)+"\n");
				} finally {
					// The connection manager is shut down after every attempt, so each click uses
					// a fresh client.
					httpClient.getConnectionManager().shutdown();
				}
				}
				}).start();
					customAlertDialog.dismiss();									
				}
			});
	}
	
	/**
	 * Asks for a reason and, on OK, passes it with the user to actionBlockUser before closing the
	 * dialog.
	 */
	public void BlockedClient(final String user_activity){		
			customDialogBuilder = new CustomDialog(this).setTitle(getResources().getString(R.string.block_client))
					.setTitleColor(getResources().getColor(R.color.black))
					.setDividerColor(getResources().getColor(R.color.greenD))
					.setMessage(getResources().getString(R.string.reason))
					.setCustomView(R.layout.custom_dialog_content_view, this);			
			final Button cancelDialogButtonblock = (Button) customDialogBuilder.mDialogView
					.findViewById(R.id.cancelCustomDialog);
			final Button okDialogButtonblock = (Button) customDialogBuilder.mDialogView
					.findViewById(R.id.okCustomDialog);
			customAlertDialog = customDialogBuilder.show();
			cancelDialogButtonblock.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					customAlertDialog.dismiss();								
				}
			});

			okDialogButtonblock.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String message = ((EditText) customDialogBuilder.mDialogView
							.findViewById(R.id.ip_edit_text)).getText()
							.toString();
					CleverSiteManager.getInstance().actionBlockUser(user_activity, message);
					customAlertDialog.dismiss();									
				}
			});
	}
	
	/**
	 * Asks for a target operator, a note for that operator and a message for the client, then
	 * hands the user over through actionSendUser with an empty last argument.
	 */
	public void SendClient(final String user_activity){			
				customDialogBuilder = new CustomDialog(this).setTitle("Передать клиента")
						.setTitleColor("#000000")
						.setDividerColor("#FF008000")
						.setMessage("Оператор:").setCustomView(R.layout.custom_dialog_content_view_ext, this);			
				final Button cancelDialogButtonsend = (Button) customDialogBuilder.mDialogView
						.findViewById(R.id.cancelCustomDialog);
				final Button okDialogButtonsend = (Button) customDialogBuilder.mDialogView
						.findViewById(R.id.okCustomDialog);
				customAlertDialog = customDialogBuilder.show();
				cancelDialogButtonsend.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {					
						customAlertDialog.dismiss();								
					}
				});

				okDialogButtonsend.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
										
						String operator = ((EditText) customDialogBuilder.mDialogView
								.findViewById(R.id.ip_edit_text_ext1)).getText()
								.toString();
									
						String messageToOperator = ((EditText) customDialogBuilder.mDialogView
								.findViewById(R.id.ip_edit_text_ext2)).getText()
								.toString();
							
						String messageToClient = ((EditText) customDialogBuilder.mDialogView
								.findViewById(R.id.ip_edit_text_ext3)).getText()
								.toString();
						
						// An empty operator is not sent: the dialog stays open with a warning.
						if (operator.trim().length() == 0) {
							// Whitespace-only input such as "  " trims to length 0 and lands here
							// too.
							Toast.makeText(mContext,
									"Оператор не может быть пустой", Toast.LENGTH_LONG)
									.show();
						}else
						{						
							// The dialog closes only after a non-empty operator has been sent.
							CleverSiteManager.getInstance().actionSendUser(operator, user_activity, messageToOperator, messageToClient, "");
							customAlertDialog.dismiss();
						}															
					}
				});
	}
	
	/**
	 * Asks for a reason and, on OK, closes the user's chat through actionCloseUser.
	 */
	public void CloseChat(final String user_activity){		
			customDialogBuilder = new CustomDialog(this).setTitle(getResources().getString(R.string.action_close))
					.setTitleColor(getResources().getColor(R.color.black))
					.setDividerColor(getResources().getColor(R.color.greenD))
					.setMessage(getResources().getString(R.string.reason)).setCustomView(R.layout.custom_dialog_content_view, this);			
			final Button cancelDialogButtonclose = (Button) customDialogBuilder.mDialogView
					.findViewById(R.id.cancelCustomDialog);
			final Button okDialogButtonclose = (Button) customDialogBuilder.mDialogView
					.findViewById(R.id.okCustomDialog);
			customAlertDialog = customDialogBuilder.show();
			cancelDialogButtonclose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					customAlertDialog.dismiss();								
				}
			});

			okDialogButtonclose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String message = ((EditText) customDialogBuilder.mDialogView
							.findViewById(R.id.ip_edit_text)).getText()
							.toString();
					CleverSiteManager.getInstance().actionCloseUser(user_activity, message);						
                    // After closing, an empty string is stored as the saved message for this user.
                    CleverPreferences
                    .getInstance()
                    .saveChatMessageToClient(getApplicationContext(),
                                    user_activity, "");
					customAlertDialog.dismiss();									
				}
			});
	}

	

	/**
	 * The builder is created on the calling thread, and it is filled in and shown on the main
	 * thread. Its OK button only closes the notice.
	 */
	public void notifyAboutCloseDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setTitle("Внимание");
				builder.setMessage("Текущий диалог закрыт");
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.show();

			}
		});

	}
		
}
