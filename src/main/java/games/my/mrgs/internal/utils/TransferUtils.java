/*
 * Converts an HttpRequest into a nested MRGSMap shaped {"params": {"GET": ..., "POST": ...}}. GET
 * holds an action name derived from the URL path plus the query pairs. POST holds the JSON body as
 * a map, or an empty map when the body is missing, not JSON, unparsable or unrecognised.
 */
package games.my.mrgs.internal.utils;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

public final class TransferUtils {

    /**
     * Path segments from index 3 on are joined with underscores; index 0 is the empty string
     * before the leading slash. For "/api/v1/event/metrics/add" split gives ["", "api", "v1",
     * "event", "metrics", "add"], so the action is "event_metrics_add"; "/api/v1" has three parts
     * and gives "".
     */
    static String retrieveAction(URL url) {
        String path = url.getPath();
        String[] parts = path.split("/");

        if (parts.length > 3) {
            return MRGSStringUtils.join("_", Arrays.copyOfRange(parts, 3, parts.length));
        }

        return "";
    }

    private static Map<Object, Object> retrieveQuery(URL url) {
        Map<Object, Object> query = new MRGSMap();
        String strQuery = url.getQuery();

        if (MRGSStringUtils.isNotEmpty(strQuery)) {
            for (String part : strQuery.split("&")) {
                // A part without "=" gets an empty value, and a later duplicate key overwrites an
                // earlier one.
                String[] pair = part.split("=", 2);
                query.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
        }

        return query;
    }

    private static MRGSMap retrieveBody(HttpRequest request) {
        HttpRequest.Body body = request.body();
        if (body == null) {
            return new MRGSMap();
        }

        if (body.contentType() != MediaType.APPLICATION_JSON) {
            return new MRGSMap();
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try  {
            body.writeTo(baos);

            String strJson = baos.toString("utf-8");

            if (MRGSStringUtils.isEmpty(strJson)) {
                return new MRGSMap();
            }

            // Only the first character picks the parser, so leading whitespace or any other start
            // yields an empty map.
            if (strJson.startsWith("{")) {
                return MRGSJson.mapWithString(strJson);
            } else if (strJson.startsWith("[")) {
                String action = retrieveAction(request.url());
                MRGSList bodyArray = MRGSJson.listWithString(strJson);

                return parseArray(action, bodyArray);
            } else {
                return new MRGSMap();
            }
        } catch(Exception ignored) {
            MRGSStreamUtils.closeSilently(baos);

            return new MRGSMap();
        }
    }

    /**
     * A JSON array body is kept only for the metrics-add action, wrapped under "metrics"; arrays
     * for any other action are dropped.
     */
    private static MRGSMap parseArray(String action, MRGSList bodyArray) {
        if ("event_metrics_add".equals(action)) {
            return new MRGSMap(
                    "metrics", bodyArray
            );
        }

        return new MRGSMap();
    }

    public static MRGSMap toMRGSMap(HttpRequest request) {
        MRGSMap get = new MRGSMap();
        get.put("action", retrieveAction(request.url()));
        // Query pairs are added after the action, so a query key named "action" replaces the
        // path-derived value.
        get.putAll(retrieveQuery(request.url()));

        MRGSMap params = new MRGSMap();
        params.put("GET", get);
        params.put("POST", retrieveBody(request));

        return new MRGSMap(
                "params", params
        );
    }
}
