/*
 * Logs the extras of each navigation-started event from the Custom Tabs session under the
 * activity's tag and ignores all other events.
 */
package info.autoline.autoline.activity.main

import android.os.Bundle
import android.util.Log

import androidx.browser.customtabs.CustomTabsCallback

class SessionCallback(private val activity: MainActivity) : CustomTabsCallback() {
    override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
        if (navigationEvent == NAVIGATION_STARTED) {
            Log.d(activity.tag, extras.toString())
        }
    }
}
