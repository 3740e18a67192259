/*
 * The notification center facade that forwards most calls to a base center chosen at
 * initialization: FacebookNotificationCenter for the FACEBOOK_CLOUD platform,
 * NotificationCenterDefault otherwise. The static methods cast
 * MRGSNotificationCenter.getInstance() to this class, so that instance must be a
 * NotificationCenterImpl. The local delegate wrappers and the should-show listener wrapper are
 * owned here and handed to NotificationCenterDefault. Delegates set on this facade before or after
 * initialization therefore end up in the same objects. Forwarding methods need a successful
 * initialize first, because base starts out null.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.settings.MRGSSettings;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSNotificationChannel;
import games.my.mrgs.notifications.MRGSNotificationChannelGroup;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.notifications.internal.facebook.FacebookNotificationCenter;

import java.util.List;

public final class NotificationCenterImpl extends MRGSNotificationCenter
{
    /**
     * Set only by a successful initialize; a constructor that throws leaves the previous value in
     * place.
     */
    private MRGSNotificationCenter base;
    /**
     * Created once and kept for the lifetime of this object; the getters return these wrappers,
     * not the delegates stored in them.
     */
    private final MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter singleDelegate = new MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter("Local");
    private final MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper groupDelegate = new MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper("Local");
    private final OnShouldShowNotificationListenerWrapper shouldShowListenerWrapper = new OnShouldShowNotificationListenerWrapper();


    /**
     * Any Throwable from building the base center is logged and yields false. This includes the
     * IllegalStateException raised when no small icon resolves.
     */
    public static boolean initialize(MRGServiceParams option)
    {
        boolean res;
        NotificationCenterImpl center = (NotificationCenterImpl) MRGSNotificationCenter.getInstance();

        try {
            if (option.getPlatform() == MRGSPlatform.FACEBOOK_CLOUD) {
                center.base = new FacebookNotificationCenter(option);
            } else {
                // The facade's own wrappers are passed in, so delegates and listeners registered
                // here reach the default center.
                center.base = new NotificationCenterDefault(option, center.singleDelegate, center.groupDelegate, center.shouldShowListenerWrapper);
            }
            res = true;
        } catch (Throwable e) {
            res = false;
            MRGSLog.d("MRGSNotification Initialized failed: " + e);
        }

        return res;
    }


    /**
     * Initializes from the options last saved by MRGSSettings; returns false when there is no app
     * context or no saved options.
     */
    static boolean initialize()
    {
        boolean res = false;
        Context context = MRGService.getAppContext();
        if (context != null) {
            MRGServiceParams params = MRGSSettings.getDefault().latestOptions(context);
            if (params != null) {
                res = initialize(params);
            }
        }
        return res;
    }


    static boolean isInitialized()
    {
        NotificationCenterImpl center = (NotificationCenterImpl) MRGSNotificationCenter.getInstance();
        // base is checked first, so the forwarded icon getters are never called on null.
        return center.base != null && center.getPushIcon() != null && center.getPushLargeIcon() != null;
    }


    @Override
    public String getPushIcon()
    {
        return base.getPushIcon();
    }


    @Override
    public String getPushLargeIcon()
    {
        return base.getPushLargeIcon();
    }


    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationDelegate getLocalDelegate()
    {
        // Answered by the facade itself, not base, so it works before initialize.
        return singleDelegate;
    }


    @Override
    public void setLocalDelegate(MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate)
    {
        singleDelegate.setDelegate(delegate);
    }


    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate getLocalGroupDelegate()
    {
        return groupDelegate;
    }


    @Override
    public void setLocalGroupDelegate(MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate delegate)
    {
        groupDelegate.setDelegate(delegate);
    }

    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationDelegate getRemoteDelegate()
    {
        return MRGSPushNotificationHandler.getDelegate();
    }

    @Override
    public void setRemoteDelegate(MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate)
    {
        // A null delegate is ignored, leaving the static remote delegate unchanged.
        if (delegate != null) {
            MRGSLog.d("MRGSNotification.setRemoteDelegate");
            MRGSPushNotificationHandler.setDelegate(delegate);
        }
    }


    @Override
    public MRGSPushNotificationHandler.OnShouldShowNotificationListener getOnShouldShowListener()
    {
        return shouldShowListenerWrapper.getBase();
    }


    @Override
    public void setOnShouldShowListener(MRGSPushNotificationHandler.OnShouldShowNotificationListener listener)
    {
        shouldShowListenerWrapper.setBase(listener);
    }

    @Override
    public void addLocalPush(MRGSPushNotification notification)
    {
        // Each forwarder throws NullPointerException if called before a successful initialize,
        // since base is null then.
        base.addLocalPush(notification);
    }

    @Override
    public void removeLocalPush(int id)
    {
        base.removeLocalPush(id);
    }

    @Override
    public MRGSPushNotification getLocalPush(int id)
    {
        return base.getLocalPush(id);
    }

    @Override
    public MRGSList getAllLocalPushes()
    {
        return base.getAllLocalPushes();
    }

    @Override
    public void enableNotifications(int type)
    {
        base.enableNotifications(type);
    }

    @Override
    public void disableNotifications(int type)
    {
        base.disableNotifications(type);
    }

    @Override
    public boolean isNotificationsEnabled(int type)
    {
        return base.isNotificationsEnabled(type);
    }

    @Override
    public boolean areNotificationsEnabled(Context context)
    {
        return base.areNotificationsEnabled(context);
    }

    @Override
    public void createNotificationChannel(Context context, MRGSNotificationChannel notificationChannel)
    {
        base.createNotificationChannel(context, notificationChannel);
    }

    @Override
    public void createNotificationChannelGroup(Context context, MRGSNotificationChannelGroup notificationChannelGroup)
    {
        base.createNotificationChannelGroup(context, notificationChannelGroup);
    }

    @Override
    public boolean isNotificationChannelExists(Context context, String channelId)
    {
        return base.isNotificationChannelExists(context, channelId);
    }

    @Override
    public boolean isNotificationGroupExists(Context context, String groupId)
    {
        return base.isNotificationGroupExists(context, groupId);
    }

    @Override
    public List<MRGSNotificationChannel> getNotificationChannels(Context context)
    {
        return base.getNotificationChannels(context);
    }

    @Override
    public List<MRGSNotificationChannelGroup> getNotificationChannelGroups(Context context)
    {
        return base.getNotificationChannelGroups(context);
    }

    @Override
    public void deleteNotificationChannel(Context context, String channelId)
    {
        base.deleteNotificationChannel(context, channelId);
    }

    @Override
    public void deleteNotificationChannelGroup(Context context, String groupId)
    {
        base.deleteNotificationChannelGroup(context, groupId);
    }
}
