// Stand-in for the Facebook SDK's GraphResponse (com.facebook; not served): a request's JSON object or
// array, or its error.
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphResponse {
    private final GraphRequest request;
    private final JSONObject jsonObject;
    private final JSONArray jsonArray;
    private final FacebookRequestError error;

    public GraphResponse(GraphRequest request, JSONObject jsonObject, JSONArray jsonArray, FacebookRequestError error) {
        this.request = request;
        this.jsonObject = jsonObject;
        this.jsonArray = jsonArray;
        this.error = error;
    }

    public GraphRequest getRequest() {
        return request;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public JSONArray getJSONArray() {
        return jsonArray;
    }

    public FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        // Shows only the error, or else the body; the SDK's toString lists the response code,
        // graph object and error together.
        return "{Response: " + (error != null ? error : jsonObject != null ? jsonObject : jsonArray) + "}";
    }
}
