/*
 * Covers core helpers by round-tripping values through them. Bytes are encoded under a key, JSON
 * text is turned into nested MRGSMap and MRGSList values, maps are built into URL query strings
 * and parsed back, and a user default is stored. Each test checks that the value comes back
 * unchanged only under the right conditions.
 */
package games.my.mrgs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;

import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSJson;

@RunWith(RobolectricTestRunner.class)
public class MRGSCoreTest {

    @Test
    public void encodedValueReadsBackOnlyWithItsKey() {
        byte[] value = "{\"platform\":\"android\"}".getBytes(Charset.forName("utf-8"));
        // The key comes from MRGSDefine; the test relies only on the same key bytes being used
        // both to encode and to decode.
        byte[] key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes();

        byte[] encoded = MRGS.encode(value, key);

        // ISO-8859-1 maps each byte to exactly one char, so this looks for the plaintext word
        // anywhere in the raw encoded bytes.
        assertFalse(new String(encoded, Charset.forName("ISO-8859-1")).contains("platform"));
        assertArrayEquals(value, MRGS.decode(encoded, key));
        // Decoding with a different key gives null, not scrambled bytes.
        assertNull(MRGS.decode(encoded, "another key".getBytes()));
    }

    @Test
    public void jsonTurnsIntoNestedMapsAndListsAndBack() {
        String json = "{\"GET\":{\"action\":\"socialLogin\",\"n\":3},\"list\":[1,{\"a\":\"b\"},[true]],\"none\":null}";

        MRGSMap map = MRGSJson.mapWithString(json);

        assertEquals("socialLogin", map.getFromPath("GET", "action"));
        // JSON integers come back as Long, hence the 3L and the long default value.
        assertEquals(3L, (long) map.get("GET", new MRGSMap()).get("n", 0L));
        MRGSList list = (MRGSList) map.get("list");
        assertEquals("b", ((MRGSMap) list.get(1)).get("a"));
        assertEquals(Boolean.TRUE, ((MRGSList) list.get(2)).get(0));
        assertEquals(map, MRGSJson.mapWithString(map.asJsonString()));
        // Text whose top level is an array is not a map, so the result is null.
        assertNull(MRGSJson.mapWithString("[1,2]"));
    }

    @Test
    public void httpQueryRoundTripsEncodedCharacters() {
        MRGSMap params = new MRGSMap();
        params.put("client_id", "app 1");
        params.put("secret", "a&b=c/ü?#");
        params.put("grant_type", "client_credentials");

        String query = MRGS.formatForHTTP(params, null);

        // Keys come out in alphabetical order and spaces become plus signs. Reserved and non-ASCII
        // characters are percent-encoded as UTF-8 bytes, so ü becomes %C3%BC.
        assertEquals("client_id=app+1&grant_type=client_credentials&secret=a%26b%3Dc%2F%C3%BC%3F%23", query);
        assertEquals(params, MRGS.fromHTTP("https://sdk.example/cb?" + query));
        // Parameters are also read after a fragment mark, and a trailing bare name with no value
        // does not stop the earlier pair from being read.
        assertEquals("tok", MRGS.fromHTTP("https://sdk.example/cb#access_token=tok&x").get("access_token"));
    }

    @Test
    public void userDefaultReadsBackInItsDefaultsType() {
        MRGS.setUserDefaults("fuel", 2.5);
        assertEquals(2.5, MRGS.getUserDefaults("fuel", 0.0), 0);
    }
}
