/*
 * Immutable view of a support ticket that is parsed from a JSON object holding an id, a mask, a
 * creation time and a cancel deadline. Both times are converted from seconds in the JSON to
 * milliseconds in the fields.
 */
package games.my.mrgs.support;

import org.json.JSONException;
import org.json.JSONObject;

public final class MRGSMyGamesSupportTicket {

    private static final String J_ID = "id";
    private static final String J_MASK = "mask";
    private static final String J_DATELINE = "dateline";
    private static final String J_CANCEL = "cancel_to";

    private final long id;
    private final String mask;
    private final long createdAt;
    private final long cancelUntil;

    /**
     * Every getter here throws JSONException when its key is missing or cannot be coerced, so a
     * partial object yields no ticket. Multiplying by 1000L turns seconds into milliseconds:
     * dateline 1500 becomes createdAt 1500000.
     */
    private MRGSMyGamesSupportTicket(JSONObject json) throws JSONException {
        this.id = json.getLong(J_ID);
        this.mask = json.getString(J_MASK);
        this.createdAt = json.getLong(J_DATELINE) * 1000L;
        this.cancelUntil = json.getLong(J_CANCEL) * 1000L;
    }

    /**
     * The only way to create a ticket from outside; it passes any JSONException from the
     * constructor up to the caller.
     */
    public static MRGSMyGamesSupportTicket from(JSONObject json) throws JSONException {
        return new MRGSMyGamesSupportTicket(json);
    }

    public long getId() {
        return id;
    }

    public String getMask() {
        return mask;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getCancelUntil() {
        return cancelUntil;
    }

    @Override
    public String toString() {
        return "MRGSMyGamesSupportTicket{" +
                "id=" + id +
                ", mask='" + mask + '\'' +
                ", createdAt=" + createdAt +
                ", cancelUntil=" + cancelUntil +
                '}';
    }
}
