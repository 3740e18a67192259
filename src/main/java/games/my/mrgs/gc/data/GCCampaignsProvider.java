/*
 * Keeps game-center campaign data, taken from a cached gc.json file when that file is recent and
 * matches the device language, or otherwise fetched by queuing a GCCheckCampaigns request.
 * loadData chooses the source on a background thread. The public proceedData receives a response
 * map, parses it into GCData, copies the user id from it into the credentials, caches the raw map
 * and notifies subscribers on the UI thread. The downloading flag stops a second load from
 * starting while one is pending, and data counts as fresh for six hours.
 */
package games.my.mrgs.gc.data;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.gc.auth.IGCCredentials;
import games.my.mrgs.gc.requests.GCCheckCampaigns;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class GCCampaignsProvider implements IDataProvider, ITestDataProvider {

    private boolean testMode;
    private boolean testIgnoreUser;
    private String testGameCenterID;

    /**
     * Set by loadData and cleared by proceedData, dataLoadingError or the background branches that
     * need no download; while it is true, loadData does nothing.
     */
    private boolean downloading;
    private Optional<GCData> data = Optional.empty();

    /**
     * Unix seconds of the data's update; when the data is restored, this is the saved time, so the
     * cache keeps its age across restarts.
     */
    private int lastUpdateTime;

    /**
     * Remembered from the last loadData call; while it is true, notifyData never asks receivers to
     * animate.
     */
    private boolean force;

    private final Set<IDataReceiver> dataUpdateReceivers = new HashSet<>();

    private IStorageManager storageManager;
    private IGCCredentials credentials;

    public GCCampaignsProvider(IStorageManager storageManager,
                               IGCCredentials credentials,
                               boolean isTestMode) {
        this.storageManager = storageManager;
        this.credentials = credentials;
        this.testMode = isTestMode;
    }

    /**
     * Entry point for a fresh server response: it stamps the current time and writes the map to
     * the cache file.
     */
    public synchronized void proceedData(final MRGSMap result){
        proceedData(result, MRGS.timeUnix(), false);
    }

    private void proceedData(final MRGSMap result, int updateTime, boolean fromStorage) {
        Optional<GCData> loadedData = GCData.fromMRGSMap(result);
        boolean notify = false;

        // Cleared even when the map cannot be parsed, so a bad response does not block later
        // loads.
        downloading = false;

        if (loadedData.isPresent()) {
            loadedData.get().print();
            tryToFindUserId(result);
            lastUpdateTime = updateTime;
            // Content is compared only for fresh downloads, so a restored cache never asks for
            // animation; with no previous data, compareContent returns true.
            if (data != null && !fromStorage) {
                notify = compareContent(loadedData, data);
            }
            data = loadedData;
            // Only fresh responses are saved, so restoring the cache neither rewrites the file nor
            // refreshes its timestamp.
            if (!fromStorage) saveData(result);
            notifyData(notify);
        } else {
            MRGSLog.vp("GCCampaignsProvider no data to proceed");
        }
    }

    public void dataLoadingError() {
        downloading = false;
    }

    public void subscribe(IDataReceiver dataReceiver) {
        synchronized (dataUpdateReceivers) {
            dataUpdateReceivers.add(dataReceiver);
        }
    }

    public void unsubscribe(IDataReceiver dataReceiver) {
        synchronized (dataUpdateReceivers) {
            dataUpdateReceivers.remove(dataReceiver);
        }
    }

    public boolean isDataAvailable() {
        final int timeDiff = MRGS.timeUnix() - lastUpdateTime;
        // 21600 seconds is six hours; for example, with an update at 1000, data is available at
        // 22599 (diff 21599) and stale at 22600. At least one campaign is also required.
        return data.isPresent() && data.get().size() > 0 && timeDiff < 21600L;
    }

    @Override
    public List<GCDataItem> getDataItems(){
        if(data.isPresent()) {
            return data.get().getItems();
        }
        return new ArrayList<>();
    }

    @Override
    public Optional<GCData> getData() {
        return data;
    }

    public void loadData(final boolean isForce) {

        if (!downloading) {
            downloading = true;
            force = isForce;
            MRGSThreadUtil.invokeInBackground(new Runnable() {
                @Override
                public void run() {

                    // Order of sources: a forced load always downloads; fresh data in memory only
                    // renotifies; otherwise the cache is tried, and the request is sent only if
                    // the cache gives no usable data.
                    if (isForce) {
                        downloadData(isForce);
                    } else if (isDataAvailable()) {
                        downloading = false;
                        notifyData(false);
                    } else if (!restoreData()) {
                        downloadData(isForce);
                    } else {
                        // The cache was restored and fresh, and proceedData has already notified
                        // the receivers.
                        downloading = false;
                    }

                }
            });

        }
    }

    /**
     * Returns true when some new item has a non-empty bonus title but no old item with the same
     * id, or a bonus title that differs from the old item's. Removed items and other fields do not
     * count; for example, old {a:"x"} and new {a:"x", b:""} gives false.
     */
    private boolean compareContent(Optional<GCData> newData, Optional<GCData> oldData) {

        if (!oldData.isPresent()) return true;
        if (!newData.isPresent()) return false;

        // Keyed by id, so when ids repeat among the old items the last one wins.
        final Map<String, GCDataItem> itemMap = new TreeMap<>();
        for (GCDataItem item : oldData.get().getItems()) {
            itemMap.put(item.getId(), item);
        }

        for (GCDataItem newItem : newData.get().getItems()) {
            GCDataItem oldItem = itemMap.get(newItem.getId());

            if (oldItem == null) {
                if (!MRGSStringUtils.isEmpty(newItem.getBonusTitle())) {
                    return true;
                }
            } else if (!oldItem.getBonusTitle().equals(newItem.getBonusTitle())) {
                return true;
            }

        }

        return false;
    }

    private boolean restoreData() {

        Optional<InputStream> inputStream = storageManager.getFileInputStream(new File(storageManager.getGCDir(), "gc.json"));

        if (inputStream.isPresent()) {
            Optional<MRGSMap> savedInfo = getGCDataFromInputStream(inputStream.get());
            if (savedInfo.isPresent()) {
                int lastUpdateTime = savedInfo.get().get("last_update_time", 0);
                String locale = savedInfo.get().get("locale", "");
                // A cache saved under another or an empty locale is ignored, so changing the
                // device language leads to a download.
                if (!MRGSStringUtils.isEmpty(locale) && MRGSDevice.getInstance().getLanguage().equals(locale)) {
                    final MRGSMap data = savedInfo.get().get("gc_data", new MRGSMap());
                    // Loads the cache into memory and notifies receivers even when it turns out
                    // stale; the isDataAvailable result then decides whether loadData still
                    // downloads.
                    proceedData(data, lastUpdateTime, true);
                    return isDataAvailable();
                }
            }
        }

        return false;
    }

    private void saveData(MRGSMap result) {

        Optional<OutputStream> outputStream = storageManager.getFileOutputStream(new File(storageManager.getGCDir(), "gc.json"));

        if (outputStream.isPresent()) {
            // The keys written here must match the ones restoreData reads: gc_data holds the raw
            // response, with its update time and language beside it.
            MRGSMap toSave = new MRGSMap();
            toSave.put("gc_data", result);
            toSave.put("last_update_time", lastUpdateTime);
            toSave.put("locale", MRGSDevice.getInstance().getLanguage());
            writeGCDataToOutputStream(toSave, outputStream.get());
        }

    }

    private Optional<MRGSMap> getGCDataFromInputStream(InputStream is){

        try {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            MRGSStreamUtils.copy(is, result);
            result.flush();
            is.close();
            // Decoded as UTF-8, matching the encoding used by writeGCDataToOutputStream.
            String responseContent = new String(result.toByteArray(), Charset.forName("utf-8"));
            result.close();
            if(!MRGSStringUtils.isEmpty(responseContent)) {
                return Optional.ofNullable(MRGSJson.mapWithString(responseContent));
            }

        } catch (IOException e) {
            MRGSLog.error(e);
        }

        return Optional.empty();

    }

    private void writeGCDataToOutputStream(MRGSMap input, OutputStream outputStream) {
        try {
            String outputString = MRGSJson.stringWithMap(input);
            outputStream.write(outputString.getBytes(Charset.forName("utf-8")));
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            MRGSLog.error(e);
        }

    }

    /**
     * Receivers animate only when the content changed and the last load was not forced.
     */
    private void notifyData(final boolean withAnimation) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                List<IDataReceiver> copy;
                synchronized (dataUpdateReceivers) {
                    // The receivers are copied under the lock, so a receiver may subscribe or
                    // unsubscribe during its callback without disturbing the loop.
                    copy = new LinkedList<>(dataUpdateReceivers);
                }

                for (IDataReceiver receiver : copy) {
                    receiver.onDataReceived(!force && withAnimation);
                }

            }
        });
    }

    /**
     * Clears only the in-memory data; gc.json remains, so the next non-forced load can restore
     * from it.
     */
    public void invalidate() {
        data = Optional.empty();
    }

    private void tryToFindUserId(MRGSMap data){
        if (data != null) {
            // The credentials are touched only when both social and socialUserId are present. An
            // Integer id is converted to text; an id of any other type leaves the stored id
            // unchanged, but social is still set and saved.
            String social = (String) data.get("social");
            if (social != null) {
                Object userId = data.get("socialUserId");

                if (userId != null) {

                    if (userId instanceof Integer) {
                        credentials.setUserId(String.valueOf(userId));
                    } else if (userId instanceof String) {
                        credentials.setUserId((String)userId);
                    }

                    credentials.setSocial(social);
                    credentials.save();
                }
            }
        }
    }

    /**
     * The stored user id takes precedence over the token; with neither, the request carries no
     * identity. In test mode the test game-center id and the ignore-user flag are added.
     */
    private void downloadData(boolean force) {
        GCCheckCampaigns.Builder request = new GCCheckCampaigns.Builder();

        if (testMode) {
            request.setID(testGameCenterID);
            request.ignoreUser(testIgnoreUser);
            request.testMode(true);
        }

        if (!MRGSStringUtils.isEmpty(credentials.getUserId())) {
            request.setSocial(credentials.getSocial());
            request.setUserId(credentials.getUserId());
        } else if (credentials.getToken() != null) {
            request.setSocial(credentials.getSocial());
            request.setToken(credentials.getToken());
        }

        request.sendNow(force);

        // The request is only queued, and this method does not wait; downloading stays true until
        // proceedData or dataLoadingError is called.
        MRGSTransferManager.addToSendingBuffer(request.build());

    }

}
