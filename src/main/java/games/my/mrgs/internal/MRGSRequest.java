package games.my.mrgs.internal;

import games.my.mrgs.MRGSMap;

/**
 * A request to the SDK's backend: GET (with the action), POST and sending flags.
 */
public class MRGSRequest {

    protected final MRGSMap mGet = new MRGSMap();
    protected final MRGSMap mPost = new MRGSMap();
    protected final MRGSMap mSendingParams = new MRGSMap();

    protected MRGSRequest() {
    }

    public MRGSMap build() {
        MRGSMap request = new MRGSMap();
        request.put("GET", mGet);
        request.put("POST", mPost);
        request.put("SENDING_PARAMS", mSendingParams);
        return request;
    }
}
