/*
 * Keeps a one-week history of shown adverts in two id-keyed maps, one for ROLLER items and one for
 * the other types, filled from HistoryStorage at construction. Outdated entries are pruned at
 * construction and on every getShowedAdverts call. Saving stamps an item with the supplier's
 * current time, replaces any earlier entry with that id and writes the whole pruned list back.
 * Public methods synchronize on the instance, and the singleton is built lazily with
 * double-checked locking.
 */
package games.my.mrgs.advertising.internal.history;

import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.utils.optional.Supplier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdvertHistoryManager {

    private final HistoryStorage<List<AdvertHistoryItem>> storage;
    /**
     * Filled only by restore: saveCampaign records only STATIC or VIDEO, so this map can only
     * shrink afterwards.
     */
    private final Map<String, AdvertHistoryItem> showedRollers = new HashMap<>();
    private final Map<String, AdvertHistoryItem> showedCampaigns = new HashMap<>();
    private final Supplier<Integer> currentTimeProvider;

    AdvertHistoryManager(HistoryStorage<List<AdvertHistoryItem>> storage, Supplier<Integer> currentTimeProvider) {
        this.storage = storage;
        this.currentTimeProvider = currentTimeProvider;
        // restore must run before pruning, or there would be nothing to prune.
        restore();
        removeOutdatedHistoryItems();
    }

    private static AdvertHistoryManager create() {
        HistoryStorage<List<AdvertHistoryItem>> storage = new AdvertHistoryStorage(MRGService.getAppContext());
        Supplier<Integer> provider = new CurrentTimeProvider();
        return new AdvertHistoryManager(storage, provider);
    }

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile AdvertHistoryManager instance;

    public static AdvertHistoryManager getInstance() {
        if (instance == null) {
            synchronized (AdvertHistoryManager.class) {
                if (instance == null) {
                    instance = AdvertHistoryManager.create();
                }
            }
        }
        return instance;
    }

    private void restore() {
        List<AdvertHistoryItem> cached = storage.read();
        // If storage holds duplicate ids, the later entry replaces the earlier one.
        for (AdvertHistoryItem item : cached) {
            if (item.campaignType != AdvertHistoryItem.CampaignType.ROLLER) {
                showedCampaigns.put(item.campaignId, item);
            } else {
                showedRollers.put(item.campaignId, item);
            }
        }
    }

    // Entries older than one week (604800 seconds) are dropped
    private void removeOutdatedHistoryItems() {
        int currentTimeSeconds = currentTimeProvider.get();
        // Удаляем устаревшие записи для роликов
        ArrayList<AdvertHistoryItem> rollers = new ArrayList<>(showedRollers.values());
        for (AdvertHistoryItem item : rollers) {
            // The sum is a long so it cannot overflow int. For example, an item viewed at 1000
            // expires at 605800 and is removed once the current time reaches that value.
            long rollerLifetime = item.viewTimeSeconds + 604800L;
            if (rollerLifetime <= currentTimeSeconds) {
                showedRollers.remove(item.campaignId);
            }
        }
        // Удаляем устаревшие записи для компаний
        ArrayList<AdvertHistoryItem> campaigns = new ArrayList<>(showedCampaigns.values());
        for (AdvertHistoryItem item : campaigns) {
            long campaignsLifetime = item.viewTimeSeconds + 604800L;
            if (campaignsLifetime <= currentTimeSeconds) {
                showedCampaigns.remove(item.campaignId);
            }
        }
    }

    public synchronized List<AdvertHistoryItem> getShowedAdverts() {
        removeOutdatedHistoryItems();
        // Campaigns come first, then rollers; order within each group follows HashMap iteration.
        List<AdvertHistoryItem> result = new ArrayList<>(showedCampaigns.values());
        result.addAll(showedRollers.values());
        return result;
    }

    public synchronized void saveCampaign(MRGSAdvertisingCampaign campaign) {
        // Every content type other than STATIC is recorded as VIDEO.
        AdvertHistoryItem.CampaignType campaignType = campaign.getType() == MRGSAdvertisingCampaign.ContentType.STATIC
                ? AdvertHistoryItem.CampaignType.STATIC
                : AdvertHistoryItem.CampaignType.VIDEO;

        saveCampaign(campaign.getId(), campaignType);
    }

    private void saveCampaign(String id, AdvertHistoryItem.CampaignType type) {
        AdvertHistoryItem advertHistoryItem = AdvertHistoryItem.create(id, type, currentTimeProvider.get());
        // Seeing an id again replaces its timestamp, which restarts its week.
        showedCampaigns.remove(id);
        showedCampaigns.put(id, advertHistoryItem);
        // Writing the result of getShowedAdverts persists the pruned list, rollers included,
        // replacing what was stored.
        storage.write(getShowedAdverts());
    }
}
