/*
 * Parses URL query strings into maps and checks one expected parameter against a tested name and
 * value. parseQuery decodes the whole string once, then splits it into pairs on "&" and "=".
 */
package app.geofence

import android.text.TextUtils
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

internal class UrlParams {

    fun parseQuery(query: String?): HashMap<String, String?>? {
        // Null or empty input gives null rather than an empty map, as does a decoding failure.
        if (TextUtils.isEmpty(query)) return null

        val queriesMap = HashMap<String, String?>()
        val queries: Array<String>
        var values: Array<String>

        val decodedUrl: String
        try {
            decodedUrl = URLDecoder.decode(query, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            return null
        }

        queries = decodedUrl.split("&".toRegex()).toTypedArray()

        for (query in queries) {
            values = query.split("=".toRegex()).toTypedArray()
            // Only the text between the first and second "=" is kept; for example, "a=1=2&b" gives
            // a to "1" and b to null, and a repeated key keeps its last value.
            queriesMap[values[0]] = if (values.size > 1) values[1] else null
        }

        return queriesMap
    }

    companion object {

        internal val instance = UrlParams()

        @JvmStatic
        fun isMatchingParams(
            urlParams: UrlParams,
            paramName: String,
            paramValue: String,
            paramNameTest: String?,
            paramValueTest: String?
        ): Boolean {
            // An empty expected name or value means there is no condition, so it always matches.
            if (TextUtils.isEmpty(paramName) || TextUtils.isEmpty(paramValue)) return true

            if (TextUtils.isEmpty(paramNameTest)) return false

            // Names match after trimming whitespace and control characters from both ends; values
            // must match exactly, and an empty tested value never matches.
            if (paramNameTest!!.trim { it <= ' ' } != paramName.trim { it <= ' ' } || TextUtils.isEmpty(paramValueTest)) return false

            return paramValueTest == paramValue
        }
    }
}
