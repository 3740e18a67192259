/*
 * Base for deserializers that turn an XmlPullParser position into a value of type R. It supplies
 * helpers for reading a simple element's text and for reading a value as a boolean.
 */
package games.my.mrgs.internal.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class XmlDeserializer<R> {

    /**
     * A Boolean passes through and a String goes through Boolean.parseBoolean. Anything else,
     * including null, gives def.
     */
    protected boolean readBoolean(@Nullable Object o, boolean def) {
        boolean result = def;
        if (o instanceof Boolean) {
            result = (boolean) o;

        } else if (o instanceof String) {
            result = Boolean.parseBoolean((String) o);
        }
        return result;
    }

    @NonNull
    protected String readString(@NonNull XmlPullParser parser, String sectionName) throws IOException, XmlPullParserException {
        String result;
        parser.require(XmlPullParser.START_TAG, null, sectionName);
        result = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, sectionName);
        return result.trim();
    }

    @NonNull
    private String readText(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // An empty element yields "" because next returns END_TAG directly. If a nested element
        // follows the text, nextTag stops on its start tag and readString's end-tag check fails.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }
}
