package common

import android.content.Context

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * The app's one Volley RequestQueue; its disk cache keeps responses between starts.
 */
class RequestQueueHolder private constructor(context: Context) {
    val requestQueue: RequestQueue = Volley.newRequestQueue(context)

    companion object {
        private var instance: RequestQueueHolder? = null

        // Synchronized so that only one queue, with its dispatcher threads, is built. The
        // application context outlives any activity.
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): RequestQueueHolder =
                instance ?: RequestQueueHolder(context.applicationContext).also { instance = it }
    }
}
