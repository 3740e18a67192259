/*
 * Reads the group id from the "group_id" extra, which is 0 when the extra is absent. It then asks
 * the grouping store on the application context to remove that group's record.
 */
package games.my.mrgs.notifications.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import games.my.mrgs.MRGSLog;

/**
 * Told when the user swipes a local notification away; a swiped group starts empty again.
 */
public class MRGSDeleteNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int groupId = intent.getIntExtra("group_id", 0);
        MRGSLog.d("MRGSDeleteNotificationReceiver group " + groupId);
        MRGSPushNotificationGrouping.instance(context.getApplicationContext()).remove(groupId);
    }
}
