/*
 * Ties the Game Center together: the constructor builds a storage manager, stored credentials and
 * a campaigns data provider, subscribes itself to that provider and publishes itself as the static
 * instance. Data notifications from the provider go to an optional new-content delegate, or are
 * remembered until one is set. The nested credentials class keeps token, user id and social name
 * in memory. It stores them as an encrypted JSON string in a file under the Game Center directory.
 */
package games.my.mrgs.gc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.gc.auth.IGCCredentials;
import games.my.mrgs.gc.data.GCCampaignsProvider;
import games.my.mrgs.gc.data.IDataProvider;
import games.my.mrgs.gc.data.ITestDataProvider;
import games.my.mrgs.gc.data.StorageManager;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;

public final class MRGSGameCenter implements IDataProvider.IDataReceiver {

    GCCampaignsProvider dataProvider;
    /**
     * Pending flag: set when new data arrives with no delegate, and cleared once a delegate has
     * been told about it.
     */
    private boolean hasNewContent;
    /**
     * volatile, so the instance written by the constructor is visible to getInstance on other
     * threads; each construction replaces it.
     */
    private static volatile MRGSGameCenter self;
    private MRGSGameCenterNewContentDelegate newContentDelegate;

    GameCenterCredentials credentials;

    public MRGSGameCenter(Context context, boolean isTest) {
        StorageManager manager = new StorageManager(context);
        // The credentials restore themselves from disk here, before the provider that receives
        // them is created.
        credentials = new GameCenterCredentials(manager);
        dataProvider = new GCCampaignsProvider(manager, credentials, isTest);
        dataProvider.subscribe(this);
        self = this;
    }


    /**
     * Opens the Game Center
     *
     * @param context
     * Context to start activity with
     */
    public void open(Activity context) {
        Intent i = new Intent(context, GCActivity.class);
        context.startActivity(i);
    }

    /**
     * Delegate will be notified if there's new data in the Game Center
     *
     * @param delegate
     * Delegate implementing special protocol
     */
    public void setNewContentDelegate(MRGSGameCenterNewContentDelegate delegate) {
        this.newContentDelegate = delegate;
        // A notification that arrived while no delegate was set is delivered at once and only
        // once; passing null only stores null.
        if (hasNewContent && newContentDelegate != null) {
            newContentDelegate.onNewGCContent();
            hasNewContent = false;
        }
    }

    @Override
    public void onDataReceived(boolean newDataFlag) {
        // A false flag is ignored; when a delegate is present it is called directly and
        // hasNewContent is left as it is.
        if (newDataFlag) {
            if (newContentDelegate != null) {
                newContentDelegate.onNewGCContent();
            } else {
                hasNewContent = true;
            }
        }
    }

    public static MRGSGameCenter getInstance(){

        // Returns null until the first MRGSGameCenter has been constructed.
        return self;
    }


    public IDataProvider getDataProvider(){
        return dataProvider;
    }

    /**
     * The same provider object as getDataProvider, seen through its test interface.
     */
    public ITestDataProvider getTestDataProvider(){
        return dataProvider;
    }

    GameCenterCredentials getCredentials(){
        return credentials;
    }

    /**
     * Protocol for receiving notification about appearance of new
     * data in Game Center (e.g. new promoted games)
     *
     */
    public interface MRGSGameCenterNewContentDelegate {
        void onNewGCContent();
    }

    static class GameCenterCredentials implements IGCCredentials {

        private final StorageManager storageManager;

        private String token;
        private String userId;
        private String social;

        GameCenterCredentials(StorageManager storageManager) {
            this.storageManager = storageManager;
            restore();
        }

        public void setToken(String token) {
            this.token =  token;
        }

        @Override
        public void setUserId(String userId) {
            this.userId = userId;
        }

        @Override
        public String getToken(){
            return token;
        }

        @Override
        public String getUserId() {
            return userId;
        }

        @Override
        public void setSocial(String social) {
            this.social = social;
        }

        @Override
        public String getSocial() {
            return social;
        }

        @Override
        public void save() {
            final MRGSMap params = new MRGSMap();
            // Only non-empty fields are written, so an empty value is stored as an absent key.
            if (!MRGSStringUtils.isEmpty(userId)) {
                params.put("userId", userId);
            }
            if (!MRGSStringUtils.isEmpty(token)) {
                params.put("token", token);
            }
            if (!MRGSStringUtils.isEmpty(social)) {
                params.put("social", social);
            }
            // The JSON string is encrypted with MRGS.encryptForMRGS before the storage manager
            // writes it to cred.data.
            String encoded = MRGS.encryptForMRGS(params.asJsonString());
            storageManager.writeStringToFile(encoded, getCredFile());
        }

        public void restore() {
            final Optional<String> credOptional = storageManager.readStringFromFile(getCredFile());
            if (credOptional.isPresent()) {
                final String credString = credOptional.get();
                // If decrypting or parsing yields no map, the fields keep their current values;
                // keys missing from the file become empty strings, not null.
                final MRGSMap cred = MRGSJson.mapWithString(MRGS.decryptFromMRGS(credString));
                if (cred == null)
                    return;
                userId = (String) cred.get("userId", "");
                token = (String) cred.get("token", "");
                social = (String) cred.get("social", "");
            }
        }

        public void reset() {
            token = null;
            userId = null;
            social = null;
            // Clears the fields in memory and deletes the stored file, so the next restore finds
            // nothing.
            getCredFile().delete();
        }

        public boolean hasAny() {
            // social alone does not count; a user id or a token is needed.
            return !MRGSStringUtils.isEmpty(userId) || !MRGSStringUtils.isEmpty(token);
        }

        private File getCredFile() {
            return new File(storageManager.getGCDir(), "cred.data");
        }
    }
}
