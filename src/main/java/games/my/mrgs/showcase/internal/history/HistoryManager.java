/*
 * Keeps a process-wide record of the static campaigns and rollers shown in the last seven days,
 * held in two maps keyed by id. The constructor loads stored items and drops expired ones. Each
 * save replaces the entry for that id with the current time, prunes, and writes the combined list
 * back through the Storage. getShowedAdverts prunes before returning, so callers only see items
 * younger than seven days. The public instance methods are synchronized, and getInstance builds
 * the singleton with SharedPreferences-backed storage.
 */
package games.my.mrgs.showcase.internal.history;

import games.my.mrgs.MRGService;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.utils.optional.Supplier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HistoryManager {
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a
     * half-built manager.
     */
    private static volatile HistoryManager instance;

    private Storage<List<HistoryItem>> storage;

    /**
     * Keyed by id, so each id keeps a single entry holding its latest view time.
     */
    private Map<String, HistoryItem> showedRollers = new HashMap<>();

    private Map<String, HistoryItem> showedCampaigns = new HashMap<>();

    private Supplier<Integer> currentTimeProvider;

    /**
     * Lets a different Storage and clock be supplied; restore must run before pruning so that
     * loaded items are filtered too.
     */
    HistoryManager(Storage<List<HistoryItem>> storage, Supplier<Integer> currentTimeProvider) {
        this.storage = storage;
        this.currentTimeProvider = currentTimeProvider;
        restore();
        removeOutdatedHistoryItems();
    }

    private static HistoryManager create() {
        Storage<List<HistoryItem>> storage = new HistoryStorage(MRGService.getAppContext());
        Supplier<Integer> currentTimeProvider = new CurrentTimeProvider();
        return new HistoryManager(storage, currentTimeProvider);
    }

    public static HistoryManager getInstance() {
        HistoryManager localInstance = instance;
        if (localInstance == null) {
            synchronized (HistoryManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = create();
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    private void restore() {
        // Any type other than ROLLER goes to showedCampaigns; if storage holds the same id twice,
        // the later item wins.
        for (HistoryItem item: storage.read()) {
            if (item.campaignType != HistoryItem.CampaignType.ROLLER) {
                showedCampaigns.put(item.campaignId, item);
                continue;
            }
            showedRollers.put(item.campaignId, item);
        }
    }

    private void removeOutdatedHistoryItems() {
        // Pruning only changes memory; storage keeps expired items until the next save writes the
        // pruned list.
        long date = currentTimeProvider.get();
        // Iterates over a copy because removing from the map while iterating its own values view
        // would throw ConcurrentModificationException.
        for (HistoryItem item : new ArrayList<>(showedRollers.values())) {
            // An item expires once seven days (604800 seconds) have passed: viewed at 1000, it is
            // dropped when the clock reads 605800 or later.
            if (item.viewTimeSeconds + TimeUnit.DAYS.toSeconds(7) <= date) {
                showedRollers.remove(item.campaignId);
            }
        }

        for (HistoryItem item : new ArrayList<>(showedCampaigns.values())) {
            if (item.viewTimeSeconds + TimeUnit.DAYS.toSeconds(7) <= date) {
                showedCampaigns.remove(item.campaignId);
            }
        }
    }

    /**
     * Returns a new list with campaigns first, then rollers; order within each group follows the
     * HashMap and is unspecified.
     */
    public synchronized List<HistoryItem> getShowedAdverts() {
        removeOutdatedHistoryItems();
        List<HistoryItem> history = new ArrayList<>(showedCampaigns.values());
        history.addAll(showedRollers.values());
        return history;
    }

    public synchronized void saveRoller(String rollerId) {
        HistoryItem item = HistoryItem.create(rollerId, HistoryItem.CampaignType.ROLLER, currentTimeProvider.get());
        // Saving the same id again refreshes its view time, restarting its seven-day window.
        showedRollers.remove(rollerId);
        showedRollers.put(rollerId, item);
        // Writes the whole pruned history, not just the new item, so storage mirrors the maps
        // after every save.
        storage.write(getShowedAdverts());
    }

    public synchronized void saveCampaign(Campaign campaign) {
        saveCampaign(campaign.getId());
    }

    /**
     * Not synchronized itself; it relies on the synchronized public overload holding the lock.
     */
    private void saveCampaign(String campaignId) {
        HistoryItem item = HistoryItem.create(campaignId, HistoryItem.CampaignType.STATIC, currentTimeProvider.get());
        showedCampaigns.remove(campaignId);
        showedCampaigns.put(campaignId, item);
        storage.write(getShowedAdverts());
    }

}
