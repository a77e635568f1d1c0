package helper

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

/**
 * Keeps the browser chosen for Custom Tabs and tells whether an app claims particular web links.
 */
object CustomTabsHelper {
    /**
     * The browser package chosen for Custom Tabs, or null before a choice. It is a process-wide
     * static.
     */
    var mPackageNameToUse: String? = null

    /** True when an activity resolving the intent filters on data authorities and paths. */
    fun hasSpecializedHandlerIntents(context: Context, intent: Intent): Boolean {
        val handlers = context.packageManager.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER)
        return handlers.any { info ->
            val filter = info.filter
            // Only a filter that names both an authority and a path counts. A filter that names
            // only a scheme does not.
            filter != null && filter.countDataAuthorities() > 0 && filter.countDataPaths() > 0 &&
                    info.activityInfo != null
        }
    }
}
