/*
 * Hosts three tabs, clients, operators and settings; the first two share one activity class. A
 * check repeated each second sets the status to away once the operator has been idle longer than
 * the stored away time. Interactions here and in the chat screen reset lastUserAction.
 */
package com.WelreTia;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.TabHost;
import android.widget.Toast;

import com.WelreTia.Common.CleverPreferences;
import com.WelreTia.Core.CleverSiteManager;

/**
 * Главное окно с вкладками: 0 - клиенты, 1 - операторы, 2 - настройки. Следит за временем без
 * действий оператора и по его истечении ставит статус "Отошёл".
 */
@SuppressWarnings("deprecation")
public class TabMainFrameActivity extends TabActivity {
	public static TabHost tabHost;
	/** Разрешён ли автоматический уход; снимается, когда оператор ушёл сам. */
	public static boolean allowStartAway = true;
	/** Время последнего действия оператора в приложении (SystemClock.elapsedRealtime). */
	public static long lastUserAction;

	final Handler handler = new Handler();
	/**
	 * Reposts itself each second from onCreate until onDestroy removes it.
	 */
	final Runnable awayCheck = new Runnable() {
		@Override
		public void run() {
			checkAway();
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_main_frame);
		tabHost = getTabHost();
		addTab("clients", R.string.title_activity_list_client, ListClientOperatorActivity.class);
		addTab("operators", R.string.title_activity_list_operator, ListClientOperatorActivity.class);
		addTab("settings", R.string.action_settings, SettingsActivity.class);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				markCurrentTab();
			}
		});
		markCurrentTab();
		// Starts the idle timer at creation. Left at its default of 0, lastUserAction would make
		// the time since boot count as idle time.
		onUserInteraction();
		handler.postDelayed(awayCheck, 1000);
	}

	private void addTab(String tag, int title, Class<?> activity) {
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(title))
				.setContent(new Intent(this, activity)));
	}

	/** Выбранная вкладка получает фон client_on. */
	private void markCurrentTab() {
		// A resource of 0 clears the background of the tabs that are not current.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)
			tabHost.getTabWidget().getChildAt(i)
					.setBackgroundResource(i == tabHost.getCurrentTab() ? R.drawable.client_on : 0);
	}

	@Override
	public void onUserInteraction() {
		lastUserAction = SystemClock.elapsedRealtime();
	}

	private void checkAway() {
		int awayTime = CleverPreferences.getInstance().getAwayTime(this);
		CleverSiteManager manager = CleverSiteManager.getInstance();
		// All conditions are needed. Example: awayTime 5 means 5 × 60000 = 300000 ms idle. A value
		// of -1 never triggers, and 0 triggers at the first check. The check keeps firing each
		// second until isAway or allowStartAway changes.
		if (awayTime >= 0 && allowStartAway && manager.isAuthenticated() && !manager.isAway
				&& SystemClock.elapsedRealtime() - lastUserAction >= awayTime * 60000L) {
			manager.setStatus(false, "away");
			Toast.makeText(this, "Статус изменён на «Отошёл»", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(awayCheck);
		super.onDestroy();
	}
}
