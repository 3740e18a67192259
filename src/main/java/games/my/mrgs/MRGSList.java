/*
 * Adds file storage to a plain ArrayList of untyped values. open reads a file as UTF-8 text and
 * parses it as a JSON array, and save turns the list into JSON and writes it out as UTF-8.
 */
package games.my.mrgs;

import java.nio.charset.Charset;
import java.util.ArrayList;

import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSJson;

/**
 * Untyped list used for JSON arrays; can be saved to and opened from a file as JSON.
 */
public class MRGSList extends ArrayList<Object> {

    public MRGSList() {
        super();
    }

    public MRGSList(int capacity) {
        super(capacity);
    }

    /**
     * Returns null when the file is missing or does not hold a JSON array.
     */
    public static MRGSList open(String path) {
        byte[] data = MRGSFileManager.readFile(path);
        if (data == null) {
            return null;
        }
        return MRGSJson.listWithString(new String(data, Charset.forName("utf-8")));
    }

    public void save(String path) {
        String json = MRGSJson.stringWithList(this);
        // When the list cannot be turned into JSON, nothing is written and any old file stays.
        if (json != null) {
            MRGSFileManager.writeFile(json.getBytes(Charset.forName("utf-8")), path);
        }
    }
}
