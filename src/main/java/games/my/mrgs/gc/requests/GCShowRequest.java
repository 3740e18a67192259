/*
 * Builds the request map for the iuas_show_gamecenter action with the given gamecenter_id; the
 * constructor is private, so createRequest is the only entry point.
 */
package games.my.mrgs.gc.requests;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;

public class GCShowRequest extends MRGSRequest {

    private GCShowRequest() {
        super();

        mGet.put("action", "iuas_show_gamecenter");
    }

    public static MRGSMap createRequest(String gamecenterId) {
        GCShowRequest request = new GCShowRequest();

        request.mPost.put("gamecenter_id", gamecenterId);

        return request.build();
    }
}
