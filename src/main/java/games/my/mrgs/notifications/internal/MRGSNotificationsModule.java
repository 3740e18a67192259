/*
 * Notifications module hooked into the SDK's lifecycle. init marks notifications as enabled for
 * the integration check and returns whether the notification center initialized. Each app start
 * then clears stored groups and shown notifications, but only after the center is initialized.
 */
package games.my.mrgs.notifications.internal;

import android.app.Activity;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.Map;

import org.json.JSONObject;

final class MRGSNotificationsModule extends MRGSLifecycleModule {

    @Override
    public boolean init(MRGService service, MRGServiceParams serviceParams,
                        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        Map<String, JSONObject> responses) {

        MRGSIntegrationCheck.getInstance().notificationEnabled();

        // The module's init result is exactly the center's initialization result.
        return NotificationCenterImpl.initialize(serviceParams);
    }

    @Override
    public String getName() {
        return MRGSModules.NOTIFICATIONS.moduleName;
    }

    public String getVersion() {
        return "6.0.0-a02";
    }

    public String getBuild() {
        return "11362";
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon, giving "6.0.0-a02:11362".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void onAppStart(Activity activity) {
        // Skipped before init succeeds, so notifications are not cleared when the module is not
        // set up.
        if (NotificationCenterImpl.isInitialized()) {
            // Remove stored groups and all shown notifications
            MRGSPushNotificationGrouping.instance(activity.getApplicationContext()).clearAll(activity);
        }
    }
}
