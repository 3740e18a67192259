/*
 * Parses a campaigns response map into an id, a bonus icon URL and hash, and a list of GCDataItem
 * entries. It also derives the icon's local file name from the last path segment of the URL.
 * fromMRGSMap yields nothing for a null or empty map, or for a map without a campaigns list, and
 * it drops entries that GCDataItem rejects.
 */
package games.my.mrgs.gc.data;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GCData {

    private ArrayList<GCDataItem> campaigns = new ArrayList<>();
    private String gcId = "";
    private String bonusIcon = "";
    private String bonusIconHash = "";

    public static Optional<GCData> fromMRGSMap(MRGSMap data) {
        MRGSLog.vp("GCData input data: " + data);
        if (data != null && data.size() > 0) {
            GCData result = new GCData();
            result.gcId = (String) data.get("id");
            result.bonusIcon = data.get("money_file", "");
            result.bonusIconHash = data.get("money_file_hash", "");

            // A campaigns list that is present but empty still produces a result, with zero items;
            // the provider's isDataAvailable treats such a result as unavailable.
            Optional<MRGSList> campaignsCanditate = Optional.ofNullable((MRGSList) data.get("campaigns"));

            if (campaignsCanditate.isPresent()) {
                MRGSList campaings = campaignsCanditate.get();

                MRGSLog.vp("GCData got campaigns: " + campaings.size());

                result.campaigns = new ArrayList<>(campaings.size());
                if (campaings.size() > 0) {
                    // Each element is cast to MRGSMap as the loop runs, so an element of any other
                    // type throws ClassCastException.
                    for (MRGSMap camp : (Iterable<MRGSMap>) (Iterable) campaings) {
                        Optional<GCDataItem> resultCanditate = GCDataItem.fromMRGSMap(camp);
                        if (resultCanditate.isPresent()) {
                            result.campaigns.add(resultCanditate.get());
                        }

                    }
                }

                return Optional.of(result);
            }
        }

        return Optional.empty();
    }

    public String getId() {
        return gcId;
    }

    public Optional<String> getBonusIconFileName() {
        if (!MRGSStringUtils.isEmpty(bonusIcon)) {
            String[] imageFileName = bonusIcon.split("/");
            return Optional.of(imageFileName[imageFileName.length-1]);
        }

        return Optional.empty();
    }

    /**
     * Only builds the path inside the GC directory; it does not check that the file exists.
     */
    public Optional<File> getBonusIconLocalPath(IStorageManager storageManager) {
        File gcFileDir = storageManager.getGCDir();
        Optional<String> fileName = getBonusIconFileName();

        if (!fileName.isPresent()) {
            return Optional.empty();
        }

        return Optional.of(new File(gcFileDir, fileName.get()));
    }

    public String getBonusIconUrl() {
        return bonusIcon;
    }

    public String getBonusIconHash() {
        return bonusIconHash;
    }

    public int size() {
        if (campaigns != null) {
            return campaigns.size();
        }
        return 0;
    }

    public List<GCDataItem> getItems() {
        if (campaigns == null) return new ArrayList<>();
        return campaigns;
    }

    public void print() {
        MRGSLog.vp("GCData id " + gcId);
        if (campaigns.size() == 0) {
            MRGSLog.vp("GCData is empty");
        } else {
            for (GCDataItem item : campaigns) {
                item.print();
            }
        }
    }
}
