/*
 * Turns the children of an ExternalSDK XML element into a map. Each key is a child's tag name, and
 * each value is a JSONObject of that child's trimmed attributes. deserialize walks the sibling
 * events and hands each child start tag to readSDK, which consumes that whole element. The parser
 * is left on the closing ExternalSDK tag.
 */
package games.my.mrgs.internal.settings;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ExternalSDKDeserializer extends XmlDeserializer<Map<String, JSONObject>> {

    ExternalSDKDeserializer() {
    }

    @NonNull
    public static ExternalSDKDeserializer newInstance() {
        return new ExternalSDKDeserializer();
    }

    @NonNull
    public Map<String, JSONObject> deserialize(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException, JSONException {
        Map<String, JSONObject> result = new HashMap<>();

        parser.require(XmlPullParser.START_TAG, null, "ExternalSDK");
        // The loop stops at the first END_TAG. Because readSDK consumes each child's own end tag,
        // that END_TAG is normally the closing ExternalSDK. Text and other non-start events are
        // skipped.
        while (parser.next() != XmlPullParser.END_TAG) {
            if ("ExternalSDK".equals(parser.getName())) {
                break;
            }
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                break;
            }
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // A repeated child name replaces the earlier entry, so only the last one's attributes
            // are kept.
            result.put(parser.getName(), readSDK(parser, parser.getName()));
        }
        parser.require(XmlPullParser.END_TAG, null, "ExternalSDK");
        return result;
    }

    private JSONObject readSDK(@NonNull XmlPullParser parser, String name) throws XmlPullParserException, IOException, JSONException {

        if (parser == null) {
            return null;
        }

        JSONObject result = new JSONObject();

        parser.require(XmlPullParser.START_TAG, null, name);
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String k = parser.getAttributeName(i);
            String v = parser.getAttributeValue(i);
            result.putOpt(k.trim(), v.trim());
        }
        // Each child must be empty. With a nested element, nextTag lands on a start tag and the
        // require fails. With non-whitespace text, nextTag itself throws XmlPullParserException.
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, null, name);
        return result;
    }
}
