/*
 * Reads the Options element of MRGService.xml into MRGServiceParams. deserialize gathers each
 * child element's trimmed text into a name-to-text map. parseDate then removes the keys it
 * recognizes and builds the params from them plus the developer id and key given to the
 * constructor. Any keys left over are reported as unknown to the integration check and the log.
 * The platform comes from "platform"; when that is absent or unmatched and not required, it comes
 * from "billing", and otherwise defaults to ANDROID.
 */
package games.my.mrgs.internal.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class OptionsXmlDeserializer extends XmlDeserializer<MRGServiceParams> {

    @Nullable
    private final String developerId;
    @Nullable
    private final String key;
    /**
     * When true, a missing or unrecognized platform aborts parsing with IllegalArgumentException
     * instead of falling back to billing.
     */
    private final boolean isPlatformRequired;

    OptionsXmlDeserializer(@Nullable String developerId, @Nullable String key, boolean isPlatformRequired) {
        this.developerId = developerId;
        this.key = key;
        this.isPlatformRequired = isPlatformRequired;
    }

    @NonNull
    public static OptionsXmlDeserializer newInstance(@Nullable String developerId, @Nullable String key, boolean isPlatformRequired) {
        return new OptionsXmlDeserializer(developerId, key, isPlatformRequired);
    }

    @Nullable
    public MRGServiceParams deserialize(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
        Map<String, String> temp = new HashMap<>();
        parser.require(XmlPullParser.START_TAG, null, "Options");
        // Stops at the first END_TAG, which is Options' own end, because readString consumes each
        // child's end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if ("Options".equals(parser.getName())) {
                break;
            }
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                break;
            }
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String key = parser.getName();
            // A repeated child name keeps only the last text.
            temp.put(key, readString(parser, key));
        }

        parser.require(XmlPullParser.END_TAG, null, "Options");

        // parseDate removes every key it understands from temp, so afterwards temp holds only
        // unrecognized entries.
        MRGServiceParams result = parseDate(temp);

        if (!temp.isEmpty()) {
            String msg = "unknown \"Options\" params: " + temp.toString();
            MRGSIntegrationCheck.getInstance().addProblems("MRGService.xml", msg);
            MRGSLog.warning("MRGService.xml " + msg);
        }
        return result;
    }

    @Nullable
    private MRGServiceParams parseDate(@NonNull Map<String, String> map) {
        // Removed before the check, so "platform" never shows up as unknown.
        String value = map.remove("platform");
        MRGSPlatform platform = readPlatform(value);

        if (platform == null && isPlatformRequired) {
            throw new IllegalArgumentException("Couldn't read \"platform\": " + value + " from \"Options\" section of MRGService.xml config");
        }

        // "billing" is read and removed only on this path. When a valid platform is given, a
        // billing entry stays in the map and is reported as unknown.
        if (platform == null) {
            String billing = map.remove("billing");
            platform = readBilling(billing, MRGSPlatform.ANDROID);
        }

        MRGServiceParams params = MRGServiceParams.init(developerId, key, platform);

        String debugStr = map.remove("debug");
        // Flags go through Boolean.parseBoolean: only "true", in any case, gives true. Missing or
        // other text gives false, so "yes" becomes false.
        params.setDebuggable(readBoolean(debugStr, false));

        String testDeviceStr = map.remove("testDevice");
        params.setTestDevice(readBoolean(testDeviceStr, false));

        String crashReportsStr = map.remove("crashReports");
        params.setCrashReportEnabled(readBoolean(crashReportsStr, false));

        String pushIcon = map.remove("pushIcon");
        params.setPushIcon(pushIcon);

        String pushLargeIcon = map.remove("pushLargeIcon");
        params.setPushIconLarge(pushLargeIcon);

        Object useMyGamesBillingOnly = map.remove("useMyGamesBillingOnly");
        params.setUseMyGamesBillingOnly(readBoolean(useMyGamesBillingOnly, false));

        String utmSource = map.remove("utmSource");
        params.setUtmSource(utmSource);

        return params;
    }

    @Nullable
    private MRGSPlatform readPlatform(@Nullable String value) {
        if (MRGSStringUtils.isNotEmpty(value)) {
            MRGSPlatform[] platforms = MRGSPlatform.values();
            for (MRGSPlatform platform : platforms) {
                // Compares the text case-insensitively with each platform's platformName. Null,
                // empty or unmatched text gives null.
                if (platform.platformName.equalsIgnoreCase(value)) {
                    return platform;
                }
            }
        }
        return null;
    }

    @NonNull
    private MRGSPlatform readBilling(@Nullable String value, MRGSPlatform def) {
        if (MRGSStringUtils.isNotEmpty(value)) {
            MRGSPlatform[] platforms = MRGSPlatform.values();
            for (MRGSPlatform platform : platforms) {
                // Compares the text case-insensitively with each billingName. Null, empty or
                // unmatched text returns def.
                if (platform.billingName.equalsIgnoreCase(value)) {
                    return platform;
                }
            }
        }
        return def;
    }
}
