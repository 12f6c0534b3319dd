package com.WelreTia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Периодический сигнал CleverSiteService (каждые 10 секунд): поддерживает сессию так же, как
 * приёмник смены сети сервиса.
 */
public class SyncReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// CleverSiteService.mReceiver must be set before the first signal arrives.
		CleverSiteService.mReceiver.onReceive(context, intent);
	}
}
