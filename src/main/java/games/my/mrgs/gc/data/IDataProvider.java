/*
 * Loads game center data and notifies subscribed receivers with a success flag. It also exposes
 * the items and data that GCDataModel.update copies.
 */
package games.my.mrgs.gc.data;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.optional.Optional;

import java.util.List;

public interface IDataProvider {

    interface IDataReceiver {
        void onDataReceived(boolean isSuccess);
    }

    void loadData(boolean testMode);

    void subscribe(IDataReceiver dataReceiver);

    void unsubscribe(IDataReceiver dataReceiver);

    void invalidate();

    List<GCDataItem> getDataItems();

    Optional<GCData> getData();

    void proceedData(MRGSMap mrgsData);

    void dataLoadingError();
}
