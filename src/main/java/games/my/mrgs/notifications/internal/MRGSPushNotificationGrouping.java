/*
 * Keeps grouped notification data in memory and on disk as a process-wide singleton. For each
 * group it stores messages, notification ids and payloads in three parallel maps, with the newest
 * entry first in every list. Each add, remove and clearAll rewrites all three files, and the first
 * call to instance loads them back, so groups survive a restart. The click handler reads and
 * removes a group, and the module clears everything on app start.
 */
package games.my.mrgs.notifications.internal;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

class MRGSPushNotificationGrouping {
    private static MRGSPushNotificationGrouping mInstance = null;

    /**
     * Directory prefix for the three data files, set once from the context given on the first call
     * to instance.
     */
    private String mSavePath = null;

    /**
     * The three maps stay parallel: for a group key, index i in each list describes the same
     * notification. Hashtable makes single operations synchronized, but add and remove are not
     * atomic across the three maps.
     */
    private final Map<Integer, List<String>> mGroupMessages = new Hashtable<>();// messages of the group
    private final Map<Integer, List<Integer>> mGroupIds = new Hashtable<>();// notification ids of the group
    private final Map<Integer, List<MRGSMap>> mGroupPayloads = new Hashtable<>();// notification payloads of the group

    private MRGSPushNotificationGrouping() {
    }

    /**
     * The context matters only on the first call; later calls return the same instance whatever
     * context they pass.
     */
    static synchronized MRGSPushNotificationGrouping instance(Context context) {

        if (mInstance == null) {
            MRGSLog.d("MRGSPushNotificationGrouping instance has been created");

            mInstance = new MRGSPushNotificationGrouping();
            mInstance.mSavePath = MRGSFileManager.getWritableAppPath(context);
            mInstance.load();
        }

        return mInstance;
    }

    /**
     * Group 0 means ungrouped and is ignored. Inserting at index 0 puts the newest first: add(5,
     * 11, …) followed by add(5, 12, …) leaves the ids for group 5 as [12, 11].
     */
    void add(int group, int id, MRGSMap payload, String msg) {
        if (group != 0) {
            MRGSLog.d(String.format("MRGSPushNotificationGrouping add message: { group: %d, id: %d, msg: %s }", group, id, msg));

            if (!mGroupMessages.containsKey(group))
                mGroupMessages.put(group, new ArrayList<String>());

            mGroupMessages.get(group).add(0, msg);

            if (!mGroupIds.containsKey(group))
                mGroupIds.put(group, new ArrayList<Integer>());

            mGroupIds.get(group).add(0, id);

            if (!mGroupPayloads.containsKey(group))
                mGroupPayloads.put(group, new ArrayList<MRGSMap>());

            mGroupPayloads.get(group).add(0, payload);

            store();
        }
    }

    /**
     * True while the group has an id list, even if that list is empty.
     */
    boolean isGroupVisible(int group) {
        return mGroupIds.containsKey(group);
    }

    /**
     * Returns the last, that is the oldest, id, or 0 when the group is absent or empty. For ids
     * [12, 11] the result is 11, the id of the group's first notification.
     */
    int getNotificationId(int group) {
        if (!mGroupIds.containsKey(group))
            return 0;

        List<Integer> list = mGroupIds.get(group);
        if (list.size() == 0)
            return 0;

        return list.get(list.size() - 1);
    }

    /**
     * Returns the stored list itself when the group exists, so changes to it alter the store
     * without being written to disk. When the group is absent, it returns a fresh empty list.
     */
    List<String> getGroupMessages(int group) {
        return mGroupMessages.containsKey(group) ? mGroupMessages.get(group) : new ArrayList<String>();
    }

    List<Integer> getGroupIds(int group) {
        return mGroupIds.containsKey(group) ? mGroupIds.get(group) : new ArrayList<Integer>();
    }

    List<MRGSMap> getGroupPayloads(int group) {
        return mGroupPayloads.containsKey(group) ? mGroupPayloads.get(group) : new ArrayList<MRGSMap>();
    }

    /**
     * Ignores group 0, like add, and writes the store even if the group was absent.
     */
    void remove(int group) {
        if (group != 0) {
            MRGSLog.d("MRGSPushNotificationGrouping remove group " + group);

            mGroupMessages.remove(group);
            mGroupIds.remove(group);
            mGroupPayloads.remove(group);

            store();
        }
    }

    /**
     * cancelAll removes every notification this app shows, including ungrouped ones. A failure
     * there is logged after the files are already rewritten empty.
     */
    void clearAll(Context context) {
        MRGSLog.d("MRGSPushNotificationGrouping clear all");

        mGroupMessages.clear();
        mGroupIds.clear();
        mGroupPayloads.clear();

        store();
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } catch (Throwable e) {
            MRGSLog.error(e);
        }

    }

    /**
     * The file names are appended directly to mSavePath, so the path must already end with a
     * separator.
     */
    private void store() {
        saveMap(mGroupMessages, mSavePath + "push_groups_msgs.dat");
        saveMap(mGroupIds, mSavePath + "push_groups_ids.dat");
        saveMap(mGroupPayloads, mSavePath + "push_group_payloads.dat");
    }

    /**
     * Each map is cleared, then filled only if its file loads, so a missing or unreadable file
     * leaves that group data empty.
     */
    private void load() {
        Map<Integer, List<String>> res = loadMap(mSavePath + "push_groups_msgs.dat");
        mGroupMessages.clear();
        if (res != null)
            mGroupMessages.putAll(res);

        Map<Integer, List<Integer>> ids = loadMap(mSavePath + "push_groups_ids.dat");
        mGroupIds.clear();
        if (ids != null)
            mGroupIds.putAll(ids);

        Map<Integer, List<MRGSMap>> payloads = loadMap(mSavePath + "push_group_payloads.dat");
        mGroupPayloads.clear();
        if (payloads != null)
            mGroupPayloads.putAll(payloads);
    }

    /**
     * Serializes the map with Java serialization, encodes the bytes with MRGS.encode and the SDK's
     * buffer key, and writes the file. If the stream cannot be created, the empty buffer is still
     * encoded and written.
     */
    private static void saveMap(Map map, String path) {
        ByteArrayOutputStream userbuf = new ByteArrayOutputStream();
        ObjectOutputStream out = null;

        try {
            out = new ObjectOutputStream(userbuf);
        } catch (IOException e) {
            Log.e("MRGService", e.getMessage(), e);
        }

        if (out != null) {
            try {
                out.writeObject(map);
                out.close();
            } catch (IOException e1) {
                Log.e("MRGService", e1.getMessage(), e1);
            }
        }

        byte[] buffer = userbuf.toByteArray();
        buffer = MRGS.encode(buffer, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());

        MRGSFileManager.writeFile(buffer, path);
    }

    /**
     * Returns null on any failure: no file, a null decode result, or any Throwable while
     * deserializing. The cast is unchecked, so the element types are assumed, not verified.
     */
    @SuppressWarnings("unchecked")
    private static Map loadMap(String path) {
        boolean error = false;

        byte[] buffer = MRGSFileManager.readFile(path);
        Map result = null;

        if (buffer != null) {
            buffer = MRGS.decode(buffer, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());

            if (buffer != null) {
                ByteArrayInputStream userbuf = new ByteArrayInputStream(buffer);
                ObjectInputStream in = null;

                try {
                    in = new ObjectInputStream(userbuf);
                    result = (Map) in.readObject();
                    in.close();
                } catch (Throwable e) {
                    error = true;
                    Log.e("MRGService", e.getMessage(), e);
                }
            } else {
                error = true;
            }

        } else {
            error = true;
        }

        if (error) {
            result = null;
        }

        return result;
    }
}
