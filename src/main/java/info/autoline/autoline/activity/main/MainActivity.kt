/*
 * Hosts the app's single web view and routes launch intents and later intents to it. On create it
 * checks connectivity and queues a domain-list request. It then picks the first page from intent
 * extras, a stored host, a restored state file or a generated start URL, chooses a browser package
 * and binds that browser's Custom Tabs service. When the service connects, a session reporting to
 * SessionCallback is handed to the web view. Requests tagged with tag are cancelled in onStop, and
 * the binding tracked by customTabsBound is released in onDestroy, while lifecycle, back and
 * file-chooser results go to the web view.
 */
package info.autoline.autoline.activity.main

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar

import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession

import com.android.volley.Request

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging

import common.PreferencesHolder
import common.RequestQueueHolder

import helper.CustomTabsHelper

import info.autoline.autoline.activity.main.view.AutolineWebView

import listener.RequestListener
import listener.WebViewListener

import net.agriline.agriline.R

import network.CachedRequest

import startup.StartupInitializer

class MainActivity : Activity() {
    /**
     * Serves as the Volley request tag, so cancelAll(tag) in onStop reaches only requests added
     * with it, and as the log tag in SessionCallback.
     */
    val tag = "MainActivity"
    lateinit var analytics: FirebaseAnalytics
    /**
     * Set when the service connects and cleared in onDestroy; it stays null before the connection
     * or if newSession throws.
     */
    var customTabsService: CustomTabsClient? = null
    var customTabsSession: CustomTabsSession? = null
    /**
     * True only when bindCustomTabsService reported success, so onDestroy unbinds only a
     * connection that was actually bound.
     */
    var customTabsBound = false
    var handler = Handler(Looper.getMainLooper())
    var pendingRunnable = Runnable {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }
    /**
     * Intent extra keys read by onCreate and onNewIntent: a path extra is appended to the stored
     * last_host, and a URL extra is loaded as is if it is http or https.
     */
    val redirectUrlKey = "REDIRECT_URL"
    val redirectPathKey = "REDIRECT_PATH"

    companion object {
        const val NONE_SCHEME = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // SRC_IN keeps the drawable's shape and replaces its colour with the accent colour.
        findViewById<ProgressBar>(R.id.progressBar).progressDrawable
                .setColorFilter(resources.getColor(R.color.colorAccent),
                        PorterDuff.Mode.SRC_IN)

        findViewById<AutolineWebView>(R.id.webView).setListener(WebViewListener(this))

        val cm =  getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when there is no active network, and the ?. call with == true
        // counts that as offline.
        val isConnected = cm.activeNetworkInfo?.isConnectedOrConnecting == true

        // The offline dialog can't be cancelled, and OK finishes the activity, so no request, page
        // load, binding or analytics setup happens on this path.
        if (!isConnected) {
            val message = getString(R.string.no_internet_connection)
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.app_name)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        this@MainActivity.finish()
                    }
                    .show()
        } else {
            // Both listeners receive this activity and are told apart only by the integer passed
            // as the second argument.
            val domainListRequest = CachedRequest(
                    86400000,
                    Request.Method.GET,
                    "https://fieldtrade.example/domains/all",
                    null,
                    RequestListener(this, 0),
                    RequestListener(this, 1)
            )
            // Tagging ties this request to cancelAll(tag) in onStop.
            domainListRequest.tag = tag
            RequestQueueHolder.getInstance(this).requestQueue.add(domainListRequest)

            val backupHost = PreferencesHolder.getInstance(this).preferences
                    .getString("last_host", null)
            if (backupHost != null && intent.hasExtra(redirectPathKey)) {
                findViewById<AutolineWebView>(R.id.webView)
                        .loadUrl(backupHost + intent.getStringExtra(redirectPathKey))

            } else if (intent.hasExtra(redirectUrlKey) && isWebUrl(intent.getStringExtra(redirectUrlKey))) {
                // isWebUrl has already shown the extra is non-null, so !! cannot throw here.
                findViewById<AutolineWebView>(R.id.webView)
                        .loadUrl(intent.getStringExtra(redirectUrlKey)!!)

            } else {
                // When restoreFromFile returns false, nothing was restored and the start URL is
                // loaded instead.
                if (!findViewById<AutolineWebView>(R.id.webView).restoreFromFile()) {
                    findViewById<AutolineWebView>(R.id.webView)
                            .loadUrl(findViewById<AutolineWebView>(R.id.webView).genInitialPageURL())
                }
            }

            // The chosen package is cached in CustomTabsHelper.mPackageNameToUse, so the lookup
            // below runs only while that field is null; if nothing qualifies it stays null and the
            // lookup repeats on the next creation.
            var packageName: String? = CustomTabsHelper.mPackageNameToUse
            if (packageName == null) {
                val packageManager = packageManager
                // Any plain http URL serves as the probe, since it is used only to ask which apps
                // handle web links.
                val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"))
                // The default handler's package is preferred below if it also supports Custom
                // Tabs.
                val defaultViewHandlerInfo = packageManager.resolveActivity(webIntent, 0)
                var defaultViewHandlerPackageName: String? = null
                if (defaultViewHandlerInfo != null) {
                    defaultViewHandlerPackageName = defaultViewHandlerInfo.activityInfo.packageName
                }

                // MATCH_ALL lists every handler of the probe, not only the default ones.
                val resolvedActivityList = packageManager.queryIntentActivities(webIntent, PackageManager.MATCH_ALL)

                val packagesSupportingCustomTabs = ArrayList<String>()
                // A handler qualifies only when its own package also resolves a service for the
                // Custom Tabs action.
                for (info in resolvedActivityList) {
                    val serviceIntent = Intent()
                    serviceIntent.action = "android.support.customtabs.action.CustomTabsService"
                    serviceIntent.setPackage(info.activityInfo.packageName)
                    if (packageManager.resolveService(serviceIntent, 0) != null) {
                        packagesSupportingCustomTabs.add(info.activityInfo.packageName)
                    }
                }

                // Selection order: no candidates gives null, and a single candidate wins.
                // Otherwise the default handler wins if it supports Custom Tabs and the probe has
                // no specialized handlers, then the four Chrome package names in the order shown.
                // With several candidates and none of these matching, the field stays null.
                if (packagesSupportingCustomTabs.isEmpty()) {
                    CustomTabsHelper.mPackageNameToUse = null
                } else if (packagesSupportingCustomTabs.size == 1) {
                    CustomTabsHelper.mPackageNameToUse = packagesSupportingCustomTabs[0]
                } else  if (!TextUtils.isEmpty(defaultViewHandlerPackageName)
                        && !CustomTabsHelper.hasSpecializedHandlerIntents(this, webIntent)
                        && packagesSupportingCustomTabs.contains(defaultViewHandlerPackageName)) {
                    CustomTabsHelper.mPackageNameToUse = defaultViewHandlerPackageName
                } else if (packagesSupportingCustomTabs.contains("com.android.chrome")) {
                    CustomTabsHelper.mPackageNameToUse = "com.android.chrome"
                } else if (packagesSupportingCustomTabs.contains("com.chrome.beta")) {
                    CustomTabsHelper.mPackageNameToUse = "com.chrome.beta"
                } else if (packagesSupportingCustomTabs.contains("com.chrome.dev")) {
                    CustomTabsHelper.mPackageNameToUse = "com.chrome.dev"
                } else if (packagesSupportingCustomTabs.contains("com.google.android.apps.chrome")) {
                    CustomTabsHelper.mPackageNameToUse = "com.google.android.apps.chrome"
                }
                packageName = CustomTabsHelper.mPackageNameToUse
            }

            // With no supporting browser, no service is bound and customTabsBound stays false, so
            // onDestroy skips unbinding.
            if (packageName != null) {
                // Binding only starts the connection; the client arrives later in
                // onCustomTabsServiceConnected.
                customTabsBound = CustomTabsClient.bindCustomTabsService(this@MainActivity, packageName, customTabsConnection)
            }

            // Obtain the FirebaseAnalytics instance.
            StartupInitializer.initialize(this)
            // analytics is lateinit and assigned only on the connected path, so reading it after
            // an offline start throws.
            this.analytics = FirebaseAnalytics.getInstance(this)

            // Obtain the notification instance
            FirebaseMessaging.getInstance().token.addOnCompleteListener {/* Ignore */}
        }
    }

    /**
     * Applies the same path and URL precedence as onCreate, plus redirects using the app's own
     * scheme, which go to the web view's OAuth handling. Any other intent leaves the current page
     * unchanged.
     */
    override fun onNewIntent(intent: Intent) {
        val backupHost = PreferencesHolder.getInstance(this).preferences
                .getString("last_host", null)
        if (intent.hasExtra(redirectPathKey) && backupHost != null) {
            findViewById<AutolineWebView>(R.id.webView)
                    .loadUrl(backupHost + intent.getStringExtra(redirectPathKey))

        } else if (intent.hasExtra(redirectUrlKey) && isWebUrl(intent.getStringExtra(redirectUrlKey))) {
            findViewById<AutolineWebView>(R.id.webView)
                    .loadUrl(intent.getStringExtra(redirectUrlKey)!!)

        } else if (intent.data?.scheme == "net.agriline.agriline") {
            // The scheme check passed, so intent.data is non-null and !! holds.
            findViewById<AutolineWebView>(R.id.webView)
                    .handleOAuthRedirect(intent.data!!)
        }
    }

    private fun isWebUrl(url: String?): Boolean {
        val scheme = url?.let { Uri.parse(it).scheme } ?: return false
        return scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)
    }

    override fun onStop() {
        super.onStop()
        // Cancel all request
        RequestQueueHolder.getInstance(this).requestQueue.cancelAll(tag)
        findViewById<AutolineWebView>(R.id.webView).onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the web view's two file-chooser codes are forwarded; any other result is dropped
        // without calling super.
        if (requestCode == AutolineWebView.FILE_CHOOSER_RESULT_CODE || requestCode == AutolineWebView.REQUEST_SELECT_FILE) {
            findViewById<AutolineWebView>(R.id.webView).onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        // Back walks the web view's history first and leaves the activity only when that history
        // is empty.
        if (findViewById<AutolineWebView>(R.id.webView).canGoBack()) {
            findViewById<AutolineWebView>(R.id.webView).goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Unbinds whenever the bind succeeded, even if the connection callback has not arrived yet.
        if (customTabsBound) {
            unbindService(customTabsConnection)
            customTabsBound = false
            customTabsService = null
            customTabsSession = null
        }
        super.onDestroy()
    }

    override fun onPause() {
        // The web view pauses before super.onPause and resumes after super.onResume.
        findViewById<AutolineWebView>(R.id.webView).onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<AutolineWebView>(R.id.webView).onResume()
    }

    /**
     * On connect it stores the client, opens a session reporting to SessionCallback and passes
     * that session to the web view; if newSession throws, it returns before the web view is
     * updated. Disconnects are ignored, so the stored client and session are cleared only in
     * onDestroy.
     */
    var customTabsConnection: CustomTabsServiceConnection = object : CustomTabsServiceConnection() {
        override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
            customTabsService = client
            try {
                val session = client.newSession(SessionCallback(this@MainActivity))
                customTabsSession = session
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }

            findViewById<AutolineWebView>(R.id.webView).setCustomTabsSession(customTabsSession)
        }
        override fun onServiceDisconnected(name: ComponentName) {}
    }
}
