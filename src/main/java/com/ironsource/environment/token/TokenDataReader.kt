package com.ironsource.environment.token

import com.ironsource.environment.metadata.EnvironmentMetaData
import com.ironsource.mediationsdk.GlobalDataReader
import org.json.JSONException
import org.json.JSONObject

/**
 * Fetches the global data stored under the token keys, then runs it through metadata processing
 * before returning it.
 */
internal class TokenDataReader {
    @JvmField
    val tokenKeys = TokenKeys.keys()
    private val globalDataReader = GlobalDataReader()

    @Throws(JSONException::class)
    fun readTokenData(): JSONObject {
        // tokenKeys is set once per instance, so every call asks for the same key set.
        val gdrSignals = globalDataReader.getDataByKeys(tokenKeys)
        return processMetaData(gdrSignals)
    }

    companion object {
        // Replaces the "md" entry with its processed form when one is produced.
        @JvmStatic
        @Throws(JSONException::class)
        fun processMetaData(jsonObject: JSONObject): JSONObject {
            // optJSONObject yields null when "md" is absent or not an object; when fromJson
            // returns null the entry stays as it was.
            EnvironmentMetaData.fromJson(jsonObject.optJSONObject("md"))?.let { jsonObject.put("md", it) }
            // The caller's object is changed in place and returned, not copied.
            return jsonObject
        }
    }
}
