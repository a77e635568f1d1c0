/*
 * Turns the domain list's result into web view state: a response replaces the known domains entry
 * by entry, and a failure is only logged under the activity's tag.
 */
package listener

import android.util.Log

import com.android.volley.Response
import com.android.volley.VolleyError

import info.autoline.autoline.activity.main.MainActivity
import info.autoline.autoline.activity.main.view.AutolineWebView

import net.agriline.agriline.R

import org.json.JSONArray

/**
 * The domain list request's callbacks, told apart by id: 0 answers the response, 1 the error.
 */
class RequestListener(private val activity: MainActivity, private val id: Int) :
        Response.Listener<JSONArray>, Response.ErrorListener {

    override fun onResponse(response: JSONArray) {
        if (id != 0) return
        val knownDomains = activity.findViewById<AutolineWebView>(R.id.webView).knownDomains
        // Clearing first keeps a second delivery, such as a refreshed response after a cached one,
        // from duplicating entries.
        knownDomains.clear()
        for (i in 0 until response.length()) {
            knownDomains.add(response.getString(i))
        }
    }

    override fun onErrorResponse(error: VolleyError) {
        if (id != 1) return
        Log.e(activity.tag, "Domain list request failed", error)
    }
}
