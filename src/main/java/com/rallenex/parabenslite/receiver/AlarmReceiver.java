package com.rallenex.parabenslite.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.rallenex.parabenslite.service.AlarmService;
import com.rallenex.parabenslite.service.MainService;

/**
 * Receives the daily, postponed and repeating alarms and starts the birthday check in
 * MainService. After a reboot it starts AlarmService, which sets the daily alarm again.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			context.startService(new Intent(context, AlarmService.class));
			return;
		}
		Intent service = new Intent(context, MainService.class);
		// MainService calls startForeground from Android O on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(service);
		} else {
			context.startService(service);
		}
	}
}
