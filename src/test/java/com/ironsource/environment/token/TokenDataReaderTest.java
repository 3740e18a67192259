/*
 * Robolectric tests for TokenDataReader. The first puts a session id and a metadata object into
 * GlobalDataReader and checks that readTokenData copies the session id and returns processed
 * metadata with its empty entry removed. The second checks that processMetaData leaves the
 * metadata as it was when nothing would remain.
 */
package com.ironsource.environment.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ironsource.mediationsdk.GlobalDataReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenDataReaderTest {
    @Test
    public void readTokenDataReplacesMetaDataWithItsProcessedForm() throws Exception {
        GlobalDataReader.put("sessionId", "s1");
        // The metadata mixes a kept entry with an empty one, so the result shows that only the
        // empty one is dropped.
        GlobalDataReader.put("md", new JSONObject().put("os", "android").put("empty", ""));
        JSONObject token = new TokenDataReader().readTokenData();
        assertEquals("s1", token.getString("sessionId"));
        assertEquals("android", token.getJSONObject("md").getString("os"));
        assertFalse(token.getJSONObject("md").has("empty"));
    }

    @Test
    public void metaDataWithNothingToKeepIsLeftAsItWas() throws Exception {
        // Here the only entry is empty, and the assertion expects it kept, unlike the first test
        // where a non-empty entry sits beside it.
        JSONObject data = new JSONObject().put("md", new JSONObject().put("empty", ""));
        assertEquals("", TokenDataReader.processMetaData(data).getJSONObject("md").getString("empty"));
    }
}
