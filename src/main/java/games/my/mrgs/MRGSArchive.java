/*
 * Restores an archived map or list from UTF-8 JSON bytes. The first non-blank character decides
 * which MRGSJson parser runs.
 */
package games.my.mrgs;

import java.nio.charset.Charset;

import games.my.mrgs.utils.MRGSJson;

/**
 * Restores a map or list archived as JSON bytes.
 */
public final class MRGSArchive {

    private MRGSArchive() {
    }

    /**
     * Returns an MRGSMap for a JSON object, an MRGSList for a JSON array, else null.
     */
    public static Object unarchiveObjectWithData(byte[] data) {
        if (data == null) {
            return null;
        }
        // Trimming lets leading whitespace still reach the '[' check.
        String json = new String(data, Charset.forName("utf-8")).trim();
        if (json.startsWith("[")) {
            return MRGSJson.listWithString(json);
        }
        // Everything that does not start with '[' goes to the map parser.
        return MRGSJson.mapWithString(json);
    }
}
