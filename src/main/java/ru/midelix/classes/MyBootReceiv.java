/*
 * Starts MidelixService when a broadcast arrives whose action contains BOOT_COMPLETED; every
 * action, null included, is logged first, and other actions start nothing.
 */
package ru.midelix.classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ru.midelix.MidelixService;

public class MyBootReceiv extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("BroadcastReceiver","---"+intent.getAction());
		if(intent.getAction() != null && intent.getAction().contains("BOOT_COMPLETED")) {
			context.startService(new Intent(context, MidelixService.class));
		}
	}

}
