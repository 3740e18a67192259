/*
 * Built from the server's JSON array: each object entry becomes an MRGSEmailToken and the list is
 * wrapped read-only; hasProceeded then scans it.
 */
package games.my.mrgs.coppa.internal.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Statuses of the checked e-mail tokens, in the server's order; entries that are not objects are
 * skipped.
 */
public final class MRGSCheckEmailResult {
    private final List<MRGSEmailToken> tokens;

    private MRGSCheckEmailResult(List<MRGSEmailToken> tokens) {
        this.tokens = Collections.unmodifiableList(tokens);
    }

    public static MRGSCheckEmailResult from(JSONArray array) {
        List<MRGSEmailToken> tokens = new ArrayList<>();
        // A null array gives an empty result rather than an exception.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                tokens.add(MRGSEmailToken.from(json));
            }
        }
        return new MRGSCheckEmailResult(tokens);
    }

    /**
     * True when a parent confirmed one of the e-mails.
     */
    public boolean hasProceeded() {
        // Stops at the first confirmed token; an empty list gives false.
        for (MRGSEmailToken token : tokens) {
            if (token.isProceeded()) {
                return true;
            }
        }
        return false;
    }
}
