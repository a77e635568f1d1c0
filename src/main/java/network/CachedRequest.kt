/*
 * Only parsing is changed: the parent's JSON result is kept and its cache entry's expiry is reset,
 * so Volley serves the cached list until cacheTime has passed.
 */
package network

import com.android.volley.Cache
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest

import org.json.JSONArray

/**
 * A JSON array request whose response stays in Volley's cache for cacheTime milliseconds,
 * whatever the server's cache headers say.
 */
class CachedRequest(
        private val cacheTime: Long,
        method: Int,
        url: String,
        body: JSONArray?,
        listener: Response.Listener<JSONArray>,
        errorListener: Response.ErrorListener
) : JsonArrayRequest(method, url, body, listener, errorListener) {

    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONArray> {
        val parsed = super.parseNetworkResponse(response)
        // A failed parse is returned untouched, so nothing gets cached for it.
        if (!parsed.isSuccess) {
            return parsed
        }
        // When headers such as no-cache forbid caching, the parent gives no entry, so one is built
        // from the raw response.
        val entry = parsed.cacheEntry ?: Cache.Entry().apply {
            data = response.data
            responseHeaders = response.headers
            allResponseHeaders = response.allHeaders
        }
        // Example: cacheTime 86400000 sets expiry one day past now; ttl equal to softTtl means no
        // stale copy is served meanwhile.
        entry.softTtl = System.currentTimeMillis() + cacheTime
        entry.ttl = entry.softTtl
        return Response.success(parsed.result, entry)
    }
}
