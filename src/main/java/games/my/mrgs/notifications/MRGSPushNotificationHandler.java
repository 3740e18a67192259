/*
 * Buffers notification click and receive callbacks until the app registers a delegate, so events
 * that arrive before registration are still delivered, and also reads a stored push token. Each
 * wrapper keeps its pending events in memory, rewrites the whole list to an encoded file through
 * saveList whenever it adds one, and on construction reloads that file and deletes it right away.
 * Passing a non-null delegate to setDelegate replays the pending events in arrival order, then
 * clears both the list and the file; later events go straight to the delegate. The shared static
 * wrapper uses the prefix "Push"; group wrappers get their prefix from the caller.
 */
package games.my.mrgs.notifications;

import android.util.Log;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

final public class MRGSPushNotificationHandler {
    private static final String TAG = "[" + MRGSPushNotificationHandler.class.getSimpleName() + "] ";

    public interface OnShouldShowNotificationListener {
        /**
         * Called when a new mobile notification is received.<br>
         *
         * @param notification - show remote or local notification
         * @param isRemote     - True for push notification, False for local notification
         * @return True for show push notification.
         */
        boolean onShouldShowNotification(MRGSPushNotification notification, boolean isRemote);
    }

    /**
     * Built when the class loads, so the constructor's load-then-delete of
     * "PushpendingNotifications.buf" happens then, and events saved in an earlier run are queued
     * for the next delegate.
     */
    private static MRGSPushNotificationDelegateWrappter _delegate = new MRGSPushNotificationDelegateWrappter("Push");
    /**
     * Only swaps the delegate held inside the wrapper; getDelegate returns the wrapper itself, so
     * code that dispatches through it gets buffering whenever no delegate is set.
     */
    public static void setDelegate(MRGSPushNotificationDelegate delegate) {
        _delegate.setDelegate(delegate);
    }

    public static MRGSPushNotificationDelegate getDelegate() {
        return _delegate;
    }

    /**
     * Cached token; getToken treats an empty value as not yet loaded.
     */
    private static String token = "";

    static String getTokenPath() {
        return MRGSFileManager.getPastboardPath() + "token.dat";
    }

    /**
     * While the cache is empty, for example because no token file exists, each call reads the file
     * again, so a token file that appears later is still picked up.
     */
    public static String getToken() {
        if (MRGSStringUtils.isEmpty(token)) {
            token = readToken();
        }
        return token;
    }

    /**
     * Returns "" when the file is missing or MRGS.decode returns null; otherwise the decoded bytes
     * become text in the platform default charset.
     */
    static String readToken() {
        String result = "";
        byte[] fileData = MRGSFileManager.readFile(getTokenPath());
        if (fileData == null) {
            return result;
        }
        byte[] dataData = MRGS.decode(fileData, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
        if (dataData == null) {
            return result;
        }

        result = new String(dataData, Charset.defaultCharset());
        return result;
    }

    /**
     * Serializes the entire list with Java serialization, encodes the bytes with MRGS.encode under
     * the same key loadList decodes with, and overwrites the file under the writable app path.
     * Every element must be Serializable: otherwise writeObject throws NotSerializableException,
     * an IOException, which is only logged, and writeFile is never reached.
     */
    private static <T> void saveList(final List<T> list, final String filename) {
        MRGSLog.d("PushNotifications save size: " + list.size());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(list);
            final byte[] data = bos.toByteArray();
            final byte[] out = MRGS.encode(data, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());
            MRGSFileManager.writeFile(out, MRGSFileManager.getWritableAppPath() + filename);
        } catch (IOException e) {
            MRGSLog.error(e);
        }
    }

    /**
     * Reverse of saveList: returns null when the file is missing, when decoding returns null, or
     * when deserialization throws, which is logged. The cast is unchecked, so a wrong element type
     * only shows up when callers use the elements.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    private static <T> List<T> loadList(final String filename) {
        MRGSLog.d("PushNotifications load: " + filename);
        final byte[] bytes = MRGSFileManager.readFile(MRGSFileManager.getWritableAppPath() + filename);
        if (bytes == null) {
            return null;
        }
        final byte[] decode = MRGS.decode(bytes, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());
        if (decode == null) {
            return null;
        }
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(decode);
            ObjectInputStream ois = new ObjectInputStream(bis);
            return (List<T>) ois.readObject();
        } catch (Exception ex) {
            Log.e("MRGService", ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Deletes only the backing file; the in-memory list is left as it is.
     */
    private static void resetPendingNotifications(String filename) {
        MRGSLog.d("PushNotifications reset store");
        MRGSFileManager.deleteFile(MRGSFileManager.getWritableAppPath() + filename);
    }

    public interface MRGSPushNotificationDelegate {
        /**
         * Called when the user clicked on notification.<br/>
         *
         * @param idNotify         notification id
         * @param title            title of notification
         * @param msg              message of notification
         * @param developerPayload payload of notification
         * @param isRemote         BOOL is remote notification
         */
        void clickOnNotification(int idNotify, String title, String msg, MRGSMap developerPayload, boolean isRemote);

        /**
         * Called when a notification is received.<br>
         *
         * @param idNotify         notification id
         * @param title            title of notification
         * @param msg              message of notification
         * @param developerPayload payload of notification
         * @param isRemote         BOOL is remote notification
         */
        void receivedNotification(int idNotify, String title, String msg, MRGSMap developerPayload, boolean isRemote);
    }

    /**
     * Has a single click callback, so group events are buffered only as clicks.
     */
    public interface MRGSPushNotificationGroupDelegate {
        void clickOnNotificationGroup(int groupId, List<Integer> notificationIds, List<MRGSMap> developerPayload, boolean isRemote);
    }

    /**
     * Stands in for the app's delegate: with none set, each call is recorded as a PendingNotify
     * and the list is persisted; once one is set, calls pass straight through.
     */
    public static class MRGSPushNotificationDelegateWrappter implements MRGSPushNotificationDelegate {
        private final String _notificationsFile;

        @SuppressWarnings("unchecked")
        public MRGSPushNotificationDelegateWrappter(String prefix) {
            // The prefix keeps the files of differently prefixed wrappers apart, e.g. "Push" gives
            // "PushpendingNotifications.buf".
            this._notificationsFile =  prefix + "pendingNotifications.buf";
            // Wrapped with Collections.synchronizedList so single add, clear and size calls are
            // atomic on this list.
            _pendingNotify = Collections.synchronizedList(new ArrayList<>());
            List<PendingNotify> list = loadList(_notificationsFile);
            if (list != null) {
                _pendingNotify.addAll(list);
                MRGSLog.d("PushNotifications addAll size: " + _pendingNotify.size());
            }
            // Deleted right after loading, so a later wrapper with the same prefix does not pick
            // up these events again; they live only in memory until replayed or saved again.
            resetPendingNotifications(_notificationsFile);
        }

        /**
         * Serializable record of one call; _method selects which delegate method the replay
         * invokes, and _isLocal holds the flag passed as isRemote and hands it back unchanged as
         * the last argument.
         */
        private static class PendingNotify implements Serializable {
            enum METHOD {CLICK_NOTIFICATION, RECEIVED_NOTIFICATION};
            final int _idNotify;
            final String _title;
            final String _msg;
            final boolean _isLocal;
            final METHOD _method;
            final MRGSMap _developerPayload;

            PendingNotify(int idNotify, String title, String msg, MRGSMap developerPayload, boolean isLocal, METHOD method) {
                this._idNotify = idNotify;
                this._title = title;
                this._msg = msg;
                this._isLocal = isLocal;
                this._method = method;
                this._developerPayload = developerPayload;
            }
        }

        /**
         * null means incoming calls are buffered instead of forwarded.
         */
        private MRGSPushNotificationDelegate _exDelegate;
        private final List<PendingNotify> _pendingNotify;

        public void setDelegate(MRGSPushNotificationDelegate delegate) {
            MRGSLog.d("PushNotifications setDelegateEx " + delegate);
            _exDelegate = delegate;

            // Setting null only stops delivery; events buffered before stay queued for the next
            // non-null delegate.
            if (_exDelegate != null && !_pendingNotify.isEmpty()) {
                MRGSLog.d(String.format("PushNotifications setDelegateEx has %d pending notifications. Sending to delegate ", _pendingNotify.size()));
                // Replays in the order the events were added, e.g. a receive followed by a click
                // arrive as receivedNotification, then clickOnNotification.
                for (PendingNotify pn : _pendingNotify) {
                    switch (pn._method) {
                        case CLICK_NOTIFICATION:
                            MRGSLog.d("PushNotifications ex notify click");
                            _exDelegate.clickOnNotification(pn._idNotify, pn._title, pn._msg, pn._developerPayload, pn._isLocal);
                            break;
                        case RECEIVED_NOTIFICATION:
                            MRGSLog.d("PushNotifications ex notify receive");
                            _exDelegate.receivedNotification(pn._idNotify, pn._title, pn._msg, pn._developerPayload, pn._isLocal);
                            break;
                    }
                }
                // Cleared only after the whole loop, and the file deleted as well, so none of
                // these events is replayed to a later delegate or wrapper.
                _pendingNotify.clear();
                resetPendingNotifications(_notificationsFile);
            }
        }

        @Override
        public void clickOnNotification(int idNotify, String title, String msg, MRGSMap developerPayload, boolean isRemote) {
            // Recorded for every click, whether buffered or forwarded.
            MRGSMetrics.addMetric(-7, 1, 0, idNotify);
            // The store branch does not change _exDelegate, so each call either stores or forwards
            // the event, never both.
            if (_exDelegate == null) {
                MRGSLog.d("PushNotifications clickOnNotificationGroup store");
                _pendingNotify.add(new PendingNotify(idNotify, title, msg, developerPayload, isRemote, PendingNotify.METHOD.CLICK_NOTIFICATION));
                // Rewrites the entire list rather than appending, so the file holds every event
                // buffered since the last replay or construction.
                saveList(_pendingNotify, _notificationsFile);
            }
            if (_exDelegate != null) {
                MRGSLog.d("PushNotifications clickOnNotificationGroup to extended delegate");
                _exDelegate.clickOnNotification(idNotify, title, msg, developerPayload, isRemote);
            }
        }

        @Override
        public void receivedNotification(int idNotify, String title, String msg, MRGSMap developerPayload, boolean isRemote) {
            // Same store-or-forward rule as clickOnNotification, but no metric is recorded for
            // receipts.
            if (_exDelegate == null) {
                MRGSLog.d("PushNotifications receivedNotification store");
                _pendingNotify.add(new PendingNotify(idNotify, title, msg, developerPayload, isRemote, PendingNotify.METHOD.RECEIVED_NOTIFICATION));
                saveList(_pendingNotify, _notificationsFile);
            }
            if (_exDelegate != null) {
                MRGSLog.d("PushNotifications receivedNotification to extended delegate");
                _exDelegate.receivedNotification(idNotify, title, msg, developerPayload, isRemote);
            }
        }
    }

    /**
     * Same buffering scheme for group clicks, with the suffix "pendingGroupNotifications.buf", so
     * for a given prefix it uses a different file from the single-notification wrapper.
     */
    public static class MRGSPushNotificationGroupDelegateWrapper implements MRGSPushNotificationGroupDelegate {
        private final String _notificationsFile;

        @SuppressWarnings("unchecked")
        public MRGSPushNotificationGroupDelegateWrapper(String prefix) {
            this._notificationsFile =  prefix + "pendingGroupNotifications.buf";
            // A plain LinkedList, unlike the synchronized list in
            // MRGSPushNotificationDelegateWrappter.
            _pendingNotifications = new LinkedList<>();
            List<PendingNotification> list = loadList(_notificationsFile);
            if (list != null) {
                _pendingNotifications.addAll(list);
            }
            resetPendingNotifications(_notificationsFile);
        }

        private MRGSPushNotificationGroupDelegate _exDelegate;

        /**
         * The lists are kept by reference, so later changes the caller makes to notificationIds or
         * developerPayload show up in the replay and in the next save.
         */
        static private class PendingNotification implements Serializable {
            final int _groupId;
            final List<Integer> _notificationIds;
            final boolean _isLocal;
            final List<MRGSMap> _developerPayload;

            public PendingNotification(int groupId, List<Integer> notificationIds, List<MRGSMap> developerPayload, boolean isLocal) {
                this._groupId = groupId;
                this._notificationIds = notificationIds;
                this._isLocal = isLocal;
                _developerPayload = developerPayload;
            }
        }

        private final LinkedList<PendingNotification> _pendingNotifications;

        /**
         * Buffers and persists the click when no delegate is set, otherwise forwards it; no metric
         * is recorded here.
         */
        public void clickOnNotificationGroup(int groupId, List<Integer> notificationIds, List<MRGSMap> developerPayload, boolean isLocal) {
            if (_exDelegate == null) {
                MRGSLog.d("MRGSPushNotificationGroupDelegateWrapper clickOnNotificationGroup store pending notification");
                _pendingNotifications.add(new PendingNotification(groupId, notificationIds, developerPayload, isLocal));
                saveList(_pendingNotifications, _notificationsFile);
            }
            if (_exDelegate != null) {
                MRGSLog.d("MRGSPushNotificationGroupDelegateWrapper clickOnNotificationGroup to extended delegate");
                _exDelegate.clickOnNotificationGroup(groupId, notificationIds, developerPayload, isLocal);
            }
        }

        public void setDelegate(MRGSPushNotificationGroupDelegate delegate) {
            MRGSLog.d("MRGSPushNotificationGroupDelegateWrapper setDelegate " + delegate);
            _exDelegate = delegate;

            // Replays in click order, then clears the list and deletes the file so the same group
            // clicks are not delivered again; setting null leaves the queue untouched.
            if (_exDelegate != null && !_pendingNotifications.isEmpty()) {
                MRGSLog.d(String.format("MRGSPushNotificationGroupDelegateWrapper setDelegate has %d pending notifications. Sending to delegate ", _pendingNotifications.size()));

                for (PendingNotification pn : _pendingNotifications) {
                    _exDelegate.clickOnNotificationGroup(pn._groupId, pn._notificationIds, pn._developerPayload, pn._isLocal);
                }

                _pendingNotifications.clear();
                resetPendingNotifications(_notificationsFile);
            }
        }
    }

}
