/*
 * When the system signals boot completion, starts AlarmService with a "boot" extra so it
 * re-registers the saved alarms. It logs when the service cannot be started or when any other
 * action arrives.
 */
package co.kr.lanrivel.toeic;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    final String TAG = "TOEIC";
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            ComponentName comp = new ComponentName(context.getPackageName(), AlarmService.class.getName());
            // startService returns null when the component cannot be found.
            ComponentName service = context.startService(new Intent().setComponent(comp).putExtra("boot", true));
            if (null == service){
				Log.i(TAG, "Could not start service " + comp.toString());
            }
        } else {
			Log.i(TAG, "Received unexpected intent " + intent.toString());
        }    
    }

}
