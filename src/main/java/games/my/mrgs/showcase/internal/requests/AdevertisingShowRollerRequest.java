/*
 * Builds the show-roller request, with the action in the GET part and the roller id in the POST
 * body, and returns it as the built MRGSMap.
 */
package games.my.mrgs.showcase.internal.requests;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;

public class AdevertisingShowRollerRequest extends MRGSRequest {

    private AdevertisingShowRollerRequest() {
        mGet.put("action", "iuas_show_roller");
    }

    public static MRGSMap createRequest(String rollerId) {
        AdevertisingShowRollerRequest request = new AdevertisingShowRollerRequest();
        request.mPost.put("roller_id", rollerId);
        return request.build();
    }
}
