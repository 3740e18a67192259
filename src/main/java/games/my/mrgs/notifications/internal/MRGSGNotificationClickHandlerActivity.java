/*
 * Trampoline activity opened by a tapped notification. On create or on a new intent it records
 * that intent, takes the tapped group's ids and payloads out of the group store, and brings the
 * app's launch activity to the front. When the activity stops, it reads the notification extras,
 * calls the group, local or push delegates, and finishes. processDelegate depends on processIntent
 * having run first, because it reads the intent set there and the ids captured there.
 */
package games.my.mrgs.notifications.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
public class MRGSGNotificationClickHandlerActivity extends Activity {
    /**
     * Ids and payloads of the tapped group, captured in processIntent and only read in
     * processDelegate.
     */
    private List<Integer> mIds;
    private List<MRGSMap> mPayloads;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MRGServiceImpl.setAppContext(this);
        MRGSLog.d("MRGSGCMActivity onCreate");
        processIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MRGSLog.d("MRGSGCMActivity onNewIntent");
        processIntent(intent);
    }

    /**
     * Delegates are called only once the launch activity has covered this one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        MRGSLog.d("MRGSGCMActivity onStop");
        processDelegate();
    }

    private void processIntent(Intent intent) {
        // Makes getIntent in processDelegate return the latest tap, not the intent that first
        // created the activity.
        setIntent(intent);

        MRGSLog.d("MRGSGCMActivity processIntent");

        Bundle b = intent.getExtras();
        if (b != null) {
            int groupId = b.getInt("MRGSNotificationGroupId");
            // A missing group extra reads as 0, so ungrouped notifications skip this step.
            if (groupId > 0) {
                // The lists are copied before remove clears the group from the store and writes it
                // to disk.
                mIds = new ArrayList<>(MRGSPushNotificationGrouping.instance(getApplicationContext()).getGroupIds(groupId));
                mPayloads = new ArrayList<>(MRGSPushNotificationGrouping.instance(getApplicationContext()).getGroupPayloads(groupId));
                MRGSPushNotificationGrouping.instance(getApplicationContext()).remove(groupId);
            }
        }

        String pkg = getPackageName();
        PackageManager pm = getPackageManager();

        // If the package has no launch activity, nothing is started, but the delegates still run
        // on stop.
        if(pm != null) {
            Intent launchIntent = pm.getLaunchIntentForPackage(pkg);
            if (launchIntent != null) {
                // Clear the back stack so the main intent is top-most:
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);
            }
        }
    }

    /**
     * Runs only when the current intent has extras; without extras the activity is not finished
     * here.
     */
    private void processDelegate() {
        Intent launchIntent = getIntent();
        Bundle b = launchIntent.getExtras();

        if(b != null) {
            String title = b.getString("MRGSNotificationTitle");
            String msg = b.getString("MRGSNotificationMessage");
            int notifyId = b.getInt("MRGSNotificationId");
            int groupId = b.getInt("MRGSNotificationGroupId");
            String devPayloadString = b.getString("MRGSNotificationDeveloperPayload");
            // An absent developer payload gives an empty map rather than null.
            MRGSMap payload = devPayloadString != null ? MRGSJson.mapWithString(devPayloadString) : new MRGSMap();
            boolean isLocal = b.getBoolean("MRGSNotificationIsLocal", false);

            MRGSLog.vp("title = " + title);
            MRGSLog.vp("msg = " + msg);
            MRGSLog.vp("notifyId = " + notifyId);

            MRGSNotificationCenter center = MRGSNotificationCenter.getInstance();

            // The group delegate is called only when processIntent captured a non-empty id list
            // for a positive group.
            if(groupId > 0)
                if(mIds != null && mIds.size() > 0 && center.getLocalGroupDelegate() != null)
                    center.getLocalGroupDelegate().clickOnNotificationGroup(groupId, mIds, mPayloads, true);

            // Local notifications go to the center's local delegate, and pushes go to the global
            // push delegate; either may be null.
            MRGSPushNotificationHandler.MRGSPushNotificationDelegate target = isLocal ?
                    center.getLocalDelegate() : MRGSPushNotificationHandler.getDelegate();

            // Clicks are tracked only for remote pushes.
            if (!isLocal) {
                NotificationTracker.trackClick(notifyId);
            }

            if(target != null)
                target.clickOnNotification(notifyId, title, msg, payload, isLocal);

            finish();
        }
    }
}
