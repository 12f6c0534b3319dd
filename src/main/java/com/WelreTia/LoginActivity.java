/*
 * Shows the sign-in screen, fills its two fields from stored preferences, and runs a background
 * XMPP login that either opens the tabbed main screen or shows an error dialog. goInJob copies the
 * fields into shared fields and builds a login name with every non-word character replaced by an
 * underscore. It then checks for a mobile or Wi-Fi connection and starts LoginXMPPTask, which
 * reads those shared fields from its worker thread. An incoming intent can carry an error flag and
 * text, and onStart then shows that text once instead of logging in automatically. onRestart sets
 * loginRestart so that the onStart after it does not start a second automatic login.
 */
package com.WelreTia;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.WelreTia.Common.CleverPreferences;
import com.WelreTia.Core.CleverSiteManager;
import com.WelreTia.Utils.Tools;

import java.io.IOException;

import org.apache.harmony.javax.security.sasl.SaslException;
import org.jivesoftware.smack.XMPPException;

/** Окно начальной авторизации */
public class LoginActivity extends Activity {
	EditText et_user_login;
	EditText et_user_password;
	/**
	 * Written by goInJob on the UI thread just before the task starts; doInBackground reads them
	 * from its worker thread.
	 */
	String user_login;
	String user_password;
	String login_convert;
	/**
	 * Shared by the task's error dialog and onStart's info dialog; each sets its own title,
	 * message, icon and button before calling show.
	 */
	AlertDialog.Builder errorDialogBuilder = null;
	/**
	 * Read from the incoming intent; onStart clears it after one use, so a later onStart takes the
	 * automatic login path.
	 */
	boolean loginWithError = false;
	/**
	 * Set by onRestart and cleared by a sign-in tap; while it is true, onStart skips the automatic
	 * login.
	 */
	boolean loginRestart = false;
	String loginWithTextError = "";
	AlarmManager alarmManager = null; 
	public final static String USER_NAME_PREF = "UserName";
	public final static String PASSWORD_PREF = "Password";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent incomeIntent = getIntent();
		if (incomeIntent != null)
		{
			// The error extras are read before the layout is built so that onStart, which runs
			// after onCreate, can choose between showing the message and logging in.
			loginWithError = incomeIntent.getBooleanExtra("LoginWithError", false);
			loginWithTextError = incomeIntent.getStringExtra("LoginWithTextError");
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		errorDialogBuilder = new AlertDialog.Builder(this);
		
		et_user_login = (EditText)findViewById(R.id.username);
		et_user_password = (EditText)findViewById(R.id.password);
		
		// Prefills from stored credentials; onResume repeats this, so text typed but not saved is
		// overwritten when the screen comes back.
		et_user_login.setText(CleverPreferences.getInstance().getUserLogin(getApplicationContext()));
		et_user_password.setText(CleverPreferences.getInstance().getUserPassword(getApplicationContext()));
		
		// Each hint is cleared while its field has focus and restored when focus leaves.
		et_user_login.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				if (hasFocus)
					et_user_login.setHint("");
				else
					et_user_login.setHint(R.string.hint_login);
			}
		});
		
		et_user_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				if (hasFocus)
					et_user_password.setHint("");
				else
					et_user_password.setHint(R.string.hint_password);
			}
		});
		
	}

	/**
	 * Stores each field only when it is non-empty, so a cleared field keeps the previously saved
	 * value instead of erasing it.
	 */
	public void saveLoginPassword() {
		String userName;
		String password;

		userName = et_user_login.getText().toString();
		password = et_user_password.getText().toString();
		if (userName.length() > 0) {
			CleverPreferences.getInstance().setUserLogin(getApplicationContext(), userName);
		}
		if (password.length() > 0) {
			CleverPreferences.getInstance().setUserPassword(getApplicationContext(), password);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.activity_login, menu);
		return true;
	}

	public void onClick_btnSignIn(View v) {
		// Does nothing unless both fields hold text; saving happens before the login, so onResume
		// later refills the same values.
		if ((et_user_password.getText().length() > 0) && (et_user_login.getText().length() > 0)) {
			loginRestart = false;
			saveLoginPassword();
			goInJob();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		et_user_login.setText(CleverPreferences.getInstance().getUserLogin(getApplicationContext()));
		et_user_password.setText(CleverPreferences.getInstance().getUserPassword(getApplicationContext()));
	}
	
	public void goInJob() {
		user_login = et_user_login.getText().toString();
		user_password = et_user_password.getText().toString();
		// Every character outside letters, digits and underscore becomes an underscore, e.g.
		// "user.name@host" gives "user_name_host"; the password is sent unchanged.
		login_convert = user_login.replaceAll("\\W", "_");

		// Only a mobile or Wi-Fi status starts the task; any other status shows a no-connection
		// dialog whose OK button just closes it.
		if (CleverSiteManager.getConnectivityStatus(getApplicationContext()) == CleverSiteManager.TYPE_MOBILE
				|| CleverSiteManager.getConnectivityStatus(getApplicationContext()) == CleverSiteManager.TYPE_WIFI) {
			LoginXMPPTask loginXMPPTask = new LoginXMPPTask();
			// Each call creates a new task with its own progress dialog.
			loginXMPPTask.execute();
		} else {
			AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).setMessage("Нет интернет соединения")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}
					}).create();
			alertDialog.show();
		}
	}
	
	protected class LoginXMPPTask extends AsyncTask<Void, Integer, Boolean> {
		/**
		 * Built on the UI thread when the task is constructed in goInJob, with the activity as its
		 * context.
		 */
		private final ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this);
		/**
		 * Set only in doInBackground's catch blocks and read in onPostExecute; it stays null when
		 * performLogin returns false without throwing.
		 */
		String errorMessage;
		
		@Override
		protected void onPreExecute() {
			// A failure to show the dialog is logged and does not stop the login.
			try {
				progressDialog.setMessage("Подождите...");
				progressDialog.show();
			} catch (Exception ex) {
				ex.printStackTrace();
				Tools.writeConnectionLog(Log.getStackTraceString(ex) + "\n");
			}
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean bRetValue = true;
			try {
				Log.v("", login_convert);
				// Auto-login is switched on before the attempt, so the stored flag is set even if
				// this login then fails.
				CleverPreferences.getInstance().setAutoLogin(LoginActivity.this, true);
				// An already authenticated session skips the login and keeps true, so the main
				// screen opens directly.
				if(CleverSiteManager.getInstance().isAuthenticated() == false)
				{
					if (CleverPreferences.getInstance().getAutoLogin(LoginActivity.this))
					{
						try {
							// Tears down the current manager state before the fresh login; a
							// missing resource during teardown is logged and the login still goes
							// ahead.
							CleverSiteManager.getInstance().destroy();
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
							Tools.writeConnectionLog(Log.getStackTraceString(e) + "\n");
						}
						
						bRetValue = CleverSiteManager.getInstance().performLogin(login_convert, user_password);
					}
				}
				// A false result from performLogin is a failure, like an exception.
				return bRetValue;
			} catch (SaslException e) {
				errorMessage = e.getMessage();
				e.printStackTrace();
				Tools.writeConnectionLog(Log.getStackTraceString(e) + "\n");
			} catch (XMPPException e) {
				// Every XMPPException is shown as the wrong login or password message, whatever
				// its cause.
				errorMessage = "Неправильный логин или пароль";
				e.printStackTrace();
				Tools.writeConnectionLog(Log.getStackTraceString(e) + "\n");
			} catch (IOException e) {
				errorMessage = e.getMessage();
				e.printStackTrace();
				Tools.writeConnectionLog(Log.getStackTraceString(e) + "\n");
			}
			// Reached only after an exception; errorMessage then carries its text, if any.
			return false;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try
			{
				// Dismissed before either outcome so that it does not stay over the error dialog
				// or the next screen.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// A false result means failure (an exception also returns false); the error dialog
				// then shows the message, if there is one.
				if (!result) {
					// Title, message, icon and button are set again on each failure because the
					// same builder is reused across attempts.
					errorDialogBuilder.setTitle("Ошибка");
					errorDialogBuilder.setMessage(errorMessage);
					errorDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
					errorDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
					errorDialogBuilder.show();
				} else {
					// This activity is not finished, so going back returns here and onRestart runs
					// first.
					Intent client_active = new Intent(LoginActivity.this, TabMainFrameActivity.class);
					startActivity(client_active);
				}
			}
			catch(Exception e)
			{
				Tools.writeConnectionLog(Log.getStackTraceString(e) + "\n");
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// An error passed in by the caller takes priority: it is shown once and the automatic
		// login is skipped for this start.
		if (loginWithError) {
			loginWithError = false;
			if (loginWithTextError.length() > 0)
			{
				// Two known server texts are replaced with Russian messages, one for a sign-in
				// from another device and one for a blocked operator account; any other text is
				// shown as received.
				if (loginWithTextError.contains("Replaced by new connection"))
					loginWithTextError = "Осуществлен вход с другого устройства.";
				else
					if (loginWithTextError.contains("You are blocked"))
						loginWithTextError = "Учётная запись оператора заблокирована.";
				errorDialogBuilder = new AlertDialog.Builder(this);
				errorDialogBuilder.setIcon(android.R.drawable.ic_dialog_info).setTitle("Информация")
						.setMessage(loginWithTextError).setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
							}
						});
				errorDialogBuilder.show();
			}
		} else {
			// EditText.length() counts the characters in the field, so both fields must already be
			// filled, for example from the preferences loaded in onCreate.
			if ((et_user_login.length() > 0) && (et_user_password.length() > 0)){
				if(loginRestart == false)
				{
					// goInJob repeats this check and shows its own dialog when there is no
					// connection.
					if (CleverSiteManager.getConnectivityStatus(getApplicationContext()) == CleverSiteManager.TYPE_MOBILE
							|| CleverSiteManager.getConnectivityStatus(getApplicationContext()) == CleverSiteManager.TYPE_WIFI) {
						goInJob();
					} else {
						AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).setMessage(
								"Нет интернет соединения").setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
									}
								}).create();
						alertDialog.show();
					}
				}
			}
		}
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Marks a return to this screen so that the following onStart does not log in again on its
		// own.
		loginRestart = true;
		// With an active manager the session is destroyed and the fields are kept; otherwise the
		// fields are cleared, and the following onResume refills them from preferences.
		if (CleverSiteManager.isActive()) {
			CleverSiteManager.getInstance().destroy();
		}
		else
		{
			et_user_login.setText("");
			et_user_password.setText("");
		}
	}
}
