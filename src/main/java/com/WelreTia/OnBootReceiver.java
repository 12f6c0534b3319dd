/*
 * Starts CleverSiteService once the device has finished booting and ignores any other broadcast. A
 * failure to start is written to the connection log and to logcat and is not rethrown.
 */
package com.WelreTia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.WelreTia.Utils.Tools;

public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Only the boot-completed action starts the service; the receiver returns without doing
        // anything for every other intent.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

            try {
                Intent serviceLauncher = new Intent(context, CleverSiteService.class);
                context.startService(serviceLauncher);
                Log.v(this.getClass().getName(), "CleverSiteService loaded while device boot.");
            } catch (Exception x) {
                Tools.writeConnectionLog(Log.getStackTraceString(x) +"\n");
                Log.e(this.getClass().getName(), "Start CleverSiteService error: " + x.toString(), x);
            }

        }
    }

}
