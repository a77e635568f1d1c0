/*
 * Launches MainActivity under Robolectric and checks its behaviour from outside: most tests build
 * the activity through launch, act through the web view's shadow, clients and JavaScript bridge,
 * and assert on loaded URLs, started intents, dialogs, toasts, logs and stored preferences.
 * Holders and the chosen browser are reset around every test, so no singleton outlives the
 * application it was built from. Volley's replies come from background threads and are awaited
 * with waitFor; work posted to the main looper is run with idle. Reflective proxies supply the
 * provider calls that a few tests need from the web engine.
 */
package info.autoline.autoline.activity.main

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.LayerDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import android.webkit.WebViewProvider
import android.widget.ProgressBar

import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSession
import androidx.browser.customtabs.CustomTabsSessionToken

import com.android.volley.Cache
import com.android.volley.Header
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response

import common.PreferencesHolder
import common.RequestQueueHolder

import helper.CustomTabsHelper

import info.autoline.autoline.activity.main.view.AutolineWebView

import java.io.File
import java.time.Duration
import java.util.Date
import java.util.Locale

import net.agriline.agriline.R

import network.CachedRequest

import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The URL the activity must request the domain list from, and also the key under which the
     * cache test seeds Volley's cache.
     */
    private val domainsUrl = "https://fieldtrade.example/domains/all"
    /**
     * A page URL that the history tests visit and then expect to be restored or reopened.
     */
    private val category = "https://marketplace.example/category/tractors"

    /** Statics outlive a test in Robolectric: each test starts and ends with no chosen browser and new holders. */
    @Before @After
    fun resetStatics() {
        CustomTabsHelper.mPackageNameToUse = null
        // The queue's dispatcher threads are stopped before its holder is dropped, so an earlier
        // test's queue cannot deliver into the next one.
        for (holder in listOf(PreferencesHolder::class.java, RequestQueueHolder::class.java)) {
            // Both holders keep their singleton in a private static field named instance, and
            // neither offers a reset, so reflection reaches it.
            val field = holder.getDeclaredField("instance").apply { isAccessible = true }
            (field.get(null) as? RequestQueueHolder)?.requestQueue?.stop()
            // With the field cleared, the next getInstance builds a new holder from this test's
            // application.
            field.set(null, null)
        }
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so every launched activity is
     * fully resumed; the default intent carries no extras.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> =
            Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private val MainActivity.webView: AutolineWebView get() = findViewById(R.id.webView)
    /**
     * The shadow records each loadUrl call, which is how tests see what the activity asked the web
     * view to load.
     */
    private val AutolineWebView.lastLoadedUrl: String? get() = shadowOf(this).lastLoadedUrl
    /**
     * Reads through the same holder the activity uses, so values written here are seen by it and
     * the other way round.
     */
    private fun prefs() = PreferencesHolder.getInstance(app).preferences
    /**
     * Runs the main-looper tasks already due, which is where Volley delivers and where posted
     * runnables execute.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until the queue's background threads have delivered. */
    private fun waitFor(condition: () -> Boolean) {
        // At most 1500 rounds with a 20 ms sleep each, so about 30 seconds of waiting before the
        // test fails.
        repeat(1500) {
            idle()
            // The condition is checked right after each idle, so a delivery just handed to the
            // main looper counts in the same round.
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not met")
    }

    /** A page that the web engine opened: Robolectric's WebView keeps history only through its shadow. */
    private fun visit(webView: AutolineWebView, url: String) = shadowOf(webView).pushEntryToHistory(url)

    /**
     * Stands in for the device's WebView provider, which Robolectric lacks: it hands a web view its
     * handler back and parses a file chooser's result.
     */
    class DeviceWebView {
        // The proxy forwards each call to a DeviceWebView method of the same name and parameters.
        fun getViewDelegate(): WebViewProvider.ViewDelegate =
                ReflectionHelpers.createDelegatingProxy(WebViewProvider.ViewDelegate::class.java, this)
        fun getHandler(original: Handler?) = original
        fun getStatics(): WebViewFactoryProvider.Statics =
                ReflectionHelpers.createDelegatingProxy(WebViewFactoryProvider.Statics::class.java, this)
        // Yields the one chosen Uri only for RESULT_OK with data; a cancelled result, or one
        // without data, gives null.
        fun parseFileChooserResult(resultCode: Int, intent: Intent?): Array<Uri>? =
                intent?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }

    /** Calls a method that the page can reach through the web view's JavaScript bridge. */
    private fun bridge(webView: AutolineWebView, name: String, vararg args: String): Any? {
        // AutolineMobileApp is the name the page's JavaScript uses; the shadow returns the object
        // added under it.
        val bridge = shadowOf(webView).getJavascriptInterface("AutolineMobileApp")
        // single fails the test if the name matches no @JavascriptInterface method or more than
        // one, so an overloaded bridge method could not be called this way.
        return bridge.javaClass.methods
                .single { it.name == name && it.isAnnotationPresent(JavascriptInterface::class.java) }
                .invoke(bridge, *args)
    }

    /**
     * Launch must load the initial page for the device language, tint the progress bar with the
     * accent colour, queue exactly one domain request tagged with the activity's tag, and cancel
     * it by the time the activity stops.
     */
    @Test
    fun startOnlineLoadsInitialPageTintsBarAndCancelsDomainRequestOnStop() {
        val queue = RequestQueueHolder.getInstance(app).requestQueue
        queue.stop() // no dispatcher takes the request, so it is still pending at stop
        val queued = mutableListOf<Request<*>>()
        // Listening for REQUEST_QUEUED captures the request object itself, so its URL, tag and
        // cancel state can be checked afterwards.
        queue.addRequestEventListener { request, event ->
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) queued.add(request)
        }
        val controller = launch()
        val activity = controller.get()

        assertEquals(activity.webView.genInitialPageURL(), activity.webView.lastLoadedUrl)
        // Example: with an English default locale the URL must end in lang=en.
        assertTrue(activity.webView.lastLoadedUrl!!.endsWith("lang=" + Locale.getDefault().language))
        // Layer 0 of the progress drawable is the one whose SRC_IN filter must carry the accent
        // colour.
        val bar = (activity.findViewById<ProgressBar>(R.id.progressBar).progressDrawable as LayerDrawable)
        assertEquals(PorterDuffColorFilter(activity.getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN),
                bar.getDrawable(0).colorFilter)
        // single also proves that launch queued no other request.
        val request = queued.single()
        assertEquals(domainsUrl, request.url)
        assertEquals(activity.tag, request.tag)

        // Cancellation has to happen by stop; the activity is not destroyed here.
        controller.pause().stop()
        assertTrue(request.isCanceled)
    }

    @Test
    fun startOfflineShowsOnlyTheDialogAndOkCloses() {
        // A null active network makes the shadow ConnectivityManager report no connection before
        // onCreate runs.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val activity = launch().get()

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.no_internet_connection), shadowOf(dialog).message)
        // While the offline dialog is shown, no page may have been loaded at all.
        assertNull(activity.webView.lastLoadedUrl)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The looper is drained after the click so any posted work from the button's handler has
        // run before finishing is checked.
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun domainListFromVolleyCacheFillsKnownDomains() {
        // Seeding Volley's cache before launch lets the domain request be answered from it.
        val cache = RequestQueueHolder.getInstance(app).requestQueue.cache
        // Initializing here, on the test thread, readies the cache for put without waiting on the
        // queue's cache thread.
        cache.initialize()
        cache.put(domainsUrl, Cache.Entry().apply {
            data = """["marketplace.example", "www.marketplace.example"]""".toByteArray()
            responseHeaders = emptyMap()
            // Both TTLs at Long.MAX_VALUE keep the entry fresh, so Volley delivers it from cache
            // without asking for a refresh.
            ttl = Long.MAX_VALUE
            softTtl = Long.MAX_VALUE
        })
        val webView = launch().get().webView

        // Delivery comes from the cache thread through the main looper, so waitFor is used instead
        // of a single idle.
        waitFor { webView.knownDomains.isNotEmpty() }
        // The list must keep the JSON array's order.
        assertEquals(listOf("marketplace.example", "www.marketplace.example"), webView.knownDomains.toList())
    }

    /**
     * The request to a .example host cannot succeed, so the error listener's log entry is what the
     * test waits for.
     */
    @Test
    fun domainListErrorIsLoggedAndLeavesListEmpty() {
        val activity = launch().get()

        waitFor { ShadowLog.getLogsForTag(activity.tag).isNotEmpty() }
        // After a failure the known domains stay empty, which the link test below shows keeps
        // every link in the app.
        assertTrue(activity.webView.knownDomains.isEmpty())
    }

    @Test
    fun domainListResponseStaysCachedForCacheTimeDespiteNoCacheHeader() {
        // 86400000 ms is one day, and method 0 is Volley's GET.
        val request = CachedRequest(86400000, 0, domainsUrl, null, Response.Listener<JSONArray> {}, Response.ErrorListener {})
        // parseNetworkResponse is protected, so it is reached by reflection and made accessible
        // before the call.
        val parse = CachedRequest::class.java.getDeclaredMethod("parseNetworkResponse", NetworkResponse::class.java)
        // Volley gives no cache entry for a no-cache header, so this response exercises the entry
        // built from the raw response.
        val response = NetworkResponse(200, "[\"marketplace.example\"]".toByteArray(), false, 0,
                listOf(Header("Cache-Control", "no-cache")))
        // Two clock reads around the call bound softTtl without controlling time: it must lie
        // between the earlier read and the later one, each plus one day.
        val before = System.currentTimeMillis()
        val entry = (parse.apply { isAccessible = true }.invoke(request, response) as Response<*>).cacheEntry!!

        assertTrue(entry.softTtl >= before + 86400000 && entry.softTtl <= System.currentTimeMillis() + 86400000)
        assertEquals(entry.softTtl, entry.ttl)
    }

    /**
     * With an empty list every link loads in place and its scheme and host are stored as
     * last_host; once a domain is known, its links still load in place, while a foreign host or an
     * openInBrowser query goes out as ACTION_VIEW.
     */
    @Test
    fun linksStayInAppOnKnownHostsOrWhileListIsEmptyAndLeaveOtherwise() {
        val activity = launch().get()
        val webView = activity.webView
        val client = shadowOf(webView).webViewClient

        // true means the client handled the URL itself by loading it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://any.example/lot/1"))
        assertEquals("https://any.example/lot/1", webView.lastLoadedUrl)
        assertEquals("https://any.example", prefs().getString("last_host", null))

        webView.knownDomains.add("marketplace.example")
        client.shouldOverrideUrlLoading(webView, "https://marketplace.example/lot/2")
        assertEquals("https://marketplace.example/lot/2", webView.lastLoadedUrl)
        assertEquals("https://marketplace.example", prefs().getString("last_host", null))

        // One known host asking for the browser with openInBrowser=1, and one host not on the
        // list.
        for (url in listOf("https://marketplace.example/terms?openInBrowser=1", "https://any.example/lot/3")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(Uri.parse(url), started.data)
        }
        // Neither outgoing link changed what the web view had loaded.
        assertEquals("https://marketplace.example/lot/2", webView.lastLoadedUrl)
    }

    /**
     * With a Custom Tabs session set, a sign-in page on a foreign host opens as a tab in the
     * session's browser instead of a plain ACTION_VIEW.
     */
    @Test
    fun oAuthPageOnForeignHostOpensCustomTabForSessionBrowser() {
        val activity = launch().get()
        val webView = activity.webView
        webView.knownDomains.add("marketplace.example")
        // The session names com.android.chrome as its browser, which the tab intent must then
        // target.
        webView.customTabsSession = CustomTabsSession.createMockSessionForTesting(ComponentName("com.android.chrome", "Tab"))

        // Upper-case scheme and mixed-case host check that the sign-in match ignores case.
        val url = "HTTPS://Accounts.Google.com/o/oauth2/auth"
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url))
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals(Uri.parse(url), tab.data)
        assertEquals("com.android.chrome", tab.`package`)
        // The session binder extra ties the tab to the session, and the toolbar colour must be
        // customTabsToolbar.
        assertTrue(tab.extras!!.getBinder(CustomTabsIntent.EXTRA_SESSION) != null)
        assertEquals(activity.getColor(R.color.customTabsToolbar), tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0))
    }

    /**
     * REDIRECT_PATH needs a stored last_host to form a URL, and REDIRECT_URL loads only web
     * schemes, in any letter case; any other value leaves the current page in place.
     */
    @Test
    fun linksHandedInNeedStoredHostForPathAndWebSchemeForUrl() {
        fun start(key: String, value: String) = launch(Intent(app, MainActivity::class.java).putExtra(key, value))
        // No last_host is stored yet, so the path alone cannot be loaded and the initial page
        // stays.
        val controller = start("REDIRECT_PATH", "/lot/1")
        val webView = controller.get().webView
        assertEquals(webView.genInitialPageURL(), webView.lastLoadedUrl)
        // newIntent delivers to the running activity; a javascript: URL is refused and the page
        // does not change.
        controller.newIntent(Intent().putExtra("REDIRECT_URL", "javascript:alert(1)"))
        assertEquals(webView.genInitialPageURL(), webView.lastLoadedUrl)
        // An upper-case HTTPS scheme is accepted and loaded exactly as given.
        controller.newIntent(Intent().putExtra("REDIRECT_URL", "HTTPS://marketplace.example/lot/2"))
        assertEquals("HTTPS://marketplace.example/lot/2", webView.lastLoadedUrl)

        // commit writes synchronously, so the very next intent already sees last_host.
        prefs().edit().putString("last_host", "https://marketplace.example").commit()
        controller.newIntent(Intent().putExtra("REDIRECT_PATH", "/lot/3"))
        assertEquals("https://marketplace.example/lot/3", webView.lastLoadedUrl)
        assertEquals("https://marketplace.example/lot/4", start("REDIRECT_PATH", "/lot/4").get().webView.lastLoadedUrl)
        // Plain http is accepted as well and kept as http.
        assertEquals("http://marketplace.example/lot/5",
                start("REDIRECT_URL", "http://marketplace.example/lot/5").get().webView.lastLoadedUrl)
    }

    /**
     * A redirect on the app's own scheme is rewritten to https with the same host, path and query;
     * it loads in place while the list is empty and goes to another activity once the host is not
     * on the list.
     */
    @Test
    fun signInRedirectLoadsHttpsPageOrOpensBrowserForUnknownHost() {
        val controller = launch()
        val activity = controller.get()
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("net.agriline.agriline://accounts.example/callback?code=1"))

        controller.newIntent(redirect)
        assertEquals("https://accounts.example/callback?code=1", activity.webView.lastLoadedUrl)

        activity.webView.knownDomains.add("marketplace.example")
        controller.newIntent(redirect)
        assertEquals(Uri.parse("https://accounts.example/callback?code=1"), shadowOf(activity).nextStartedActivity.data)
    }

    /** Stands in for a browser's Custom Tabs service. */
    class BrowserService : CustomTabsService() {
        override fun warmup(flags: Long) = true
        /**
         * Accepting newSession is what lets the activity's client obtain a session over the bound
         * binder.
         */
        override fun newSession(sessionToken: CustomTabsSessionToken) = true
        override fun mayLaunchUrl(sessionToken: CustomTabsSessionToken, url: Uri?, extras: Bundle?, otherLikelyBundles: List<Bundle>?) = true
        override fun extraCommand(commandName: String, args: Bundle?): Bundle? = null
        override fun updateVisuals(sessionToken: CustomTabsSessionToken, bundle: Bundle?) = true
        override fun requestPostMessageChannel(sessionToken: CustomTabsSessionToken, postMessageOrigin: Uri) = true
        override fun postMessage(sessionToken: CustomTabsSessionToken, message: String, extras: Bundle?) = 0
        override fun validateRelationship(sessionToken: CustomTabsSessionToken, relation: Int, origin: Uri, extras: Bundle?) = true
        override fun receiveFile(sessionToken: CustomTabsSessionToken, uri: Uri, purpose: Int, extras: Bundle?) = true
    }

    /** Registers an app that handles web links; a browser also gets a bindable Custom Tabs service. */
    private fun install(packageName: String, browser: Boolean, linkPath: String? = null) {
        val packageManager = shadowOf(app.packageManager)
        val activity = ComponentName(packageName, "$packageName.Main")
        packageManager.addActivityIfNotPresent(activity)
        packageManager.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
            addDataScheme("http")
            if (linkPath != null) {
                // An authority and a path are exactly what hasSpecializedHandlerIntents counts, so
                // passing linkPath makes the app a specialized link handler.
                addDataAuthority("www.example.com", null)
                addDataPath(linkPath, android.os.PatternMatcher.PATTERN_SIMPLE_GLOB)
            }
        })
        if (browser) {
            val service = ComponentName(packageName, "$packageName.CustomTabs")
            packageManager.addServiceIfNotPresent(service)
            packageManager.addIntentFilterForService(service, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
            // Binding with ACTION_CUSTOM_TABS_CONNECTION and this package then connects to a live
            // BrowserService binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(packageName), service,
                    Robolectric.setupService(BrowserService::class.java).onBind(Intent()))
        }
    }

    /**
     * Clears the choice and launches a new activity, so the browser is picked again from what is
     * installed now.
     */
    private fun chosenBrowser(): String? {
        CustomTabsHelper.mPackageNameToUse = null
        launch()
        return CustomTabsHelper.mPackageNameToUse
    }

    /**
     * A single installed browser with a Custom Tabs service is chosen and bound at launch, its
     * session reaches the web view, and destroy must unbind the same connection.
     */
    @Test
    fun customTabsServiceIsBoundAndSessionReachesWebViewUntilDestroy() {
        install("org.browser.one", browser = true)
        val controller = launch()
        val activity = controller.get()

        assertEquals("org.browser.one", CustomTabsHelper.mPackageNameToUse)
        assertTrue(activity.customTabsService != null)
        assertEquals(activity.customTabsSession, activity.webView.customTabsSession)
        assertTrue(activity.webView.customTabsSession != null)

        // The connection recorded as unbound must be the activity's own customTabsConnection
        // object.
        controller.pause().stop().destroy()
        assertTrue(shadowOf(app).unboundServiceConnections.contains(activity.customTabsConnection))
    }

    /**
     * Choice is checked in three stages: the one Custom Tabs browser among the link handlers, then
     * the default http handler once two browsers exist, then com.android.chrome once another app
     * claims specific web links.
     */
    @Test
    fun browserChoiceFollowsOrderWhenSeveralSupportCustomTabs() {
        install("org.browser.one", browser = true)
        // org.viewer handles http but offers no Custom Tabs service, so it must not be chosen.
        install("org.viewer", browser = false)
        assertEquals("org.browser.one", chosenBrowser())

        install("com.android.chrome", browser = true)
        // Makes org.browser.one the preferred http handler while com.android.chrome is also
        // installed.
        app.packageManager.addPreferredActivity(IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("http") },
                IntentFilter.MATCH_CATEGORY_SCHEME, null, ComponentName("org.browser.one", "org.browser.one.Main"))
        assertEquals("org.browser.one", chosenBrowser()) // the default handler

        install("org.lots", browser = false, linkPath = ".*")
        assertEquals("com.android.chrome", chosenBrowser()) // an app claims web links
    }

    /**
     * Stopping saves the web view's history, and a launch soon after restores it with the visited
     * category current again.
     */
    @Test
    fun stopSavesHistoryThatNextStartRestoresWithinTheHour() {
        val first = launch()
        visit(first.get().webView, category)
        first.pause().stop()

        // The restored history is checked through url, its current entry, while the stale case
        // below checks what was loaded.
        assertEquals(category, launch().get().webView.url)
    }

    /**
     * A save older than the hour is not restored and the category recorded through the bridge is
     * loaded instead; a save marked with another SDK level is dropped and its file deleted.
     */
    @Test
    fun staleSaveReopensLastCategoryAndSaveFromOtherSdkIsDiscarded() {
        val first = launch()
        val webView = first.get().webView
        ReflectionHelpers.setField(webView, "mProvider",
                ReflectionHelpers.createDelegatingProxy(WebViewProvider::class.java, DeviceWebView()))
        visit(webView, category)
        // onCategoryOpen records the current page, the category, and idle runs any work it queued
        // before the lot page becomes current.
        bridge(webView, "onCategoryOpen")
        idle()
        // The lot page is now current, so restoring this save would show the lot rather than the
        // category.
        visit(webView, "https://marketplace.example/lot/1")
        first.pause().stop()

        // Makes the save two hours old: the same history and category, an earlier time.
        val file = File(app.filesDir, AutolineWebView.SETTINGS_FILE_NAME)
        // A Parcel has no field names, so the read order Bundle, string, time must match how the
        // save was written; setDataPosition(0) rewinds after unmarshall.
        val saved = Parcel.obtain().apply { file.readBytes().let { unmarshall(it, 0, it.size) }; setDataPosition(0) }
        val stale = Parcel.obtain().apply {
            writeBundle(saved.readBundle(javaClass.classLoader))
            writeString(saved.readString())
            // Example: two hours is 7200000 ms before now, past the hour within which a save is
            // restored.
            writeLong(Date().time - Duration.ofHours(2).toMillis())
        }
        file.writeBytes(stale.marshall())
        assertEquals(category, launch().get().webView.lastLoadedUrl)

        // Storing SDK level 1 marks the save as written under a different Android version than the
        // one running.
        app.getSharedPreferences(AutolineWebView.ADDITIONAL_PREFERENCES_FILE_NAME, 0).edit()
                .putInt(AutolineWebView.PREF_KEY_SAVED_WITH_SDK, 1).commit()
        val fresh = launch().get().webView
        assertEquals(fresh.genInitialPageURL(), fresh.lastLoadedUrl)
        // The discarded save's file must also be deleted.
        assertFalse(file.exists())
    }

    /**
     * Parameters for a single-file chooser accepting any type; createIntent gives the GET_CONTENT
     * intent the activity must start.
     */
    private val chooserParams = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    @Test
    fun fileChooserResultReachesPageAndMissingChooserShowsToast() {
        val activity = launch().get()
        val webView = activity.webView
        val chrome = shadowOf(webView).webChromeClient
        var chosen: Array<Uri>? = null

        // true tells the engine that a chooser is showing and the callback will be called later.
        assertTrue(chrome.onShowFileChooser(webView, { chosen = it }, chooserParams))
        val started = shadowOf(activity).nextStartedActivityForResult
        // 100 is the request code that routes the result back to the waiting callback.
        assertEquals(100, started.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        val file = Uri.parse("content://files/1")
        // The factory's static provider parses the chooser result, so it is set only around
        // receiveResult and cleared right after, since resetStatics does not cover it.
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance",
                ReflectionHelpers.createDelegatingProxy(WebViewFactoryProvider::class.java, DeviceWebView()))
        // receiveResult delivers to onActivityResult as if the picker had returned the file.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(file))
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", null)
        assertArrayEquals(arrayOf(file), chosen)

        // checkActivities(true) makes startActivity fail when nothing resolves the intent, as on a
        // device with no file picker.
        shadowOf(app).checkActivities(true)
        // false tells the engine no chooser is shown, and a toast says so.
        assertFalse(chrome.onShowFileChooser(webView, {}, chooserParams))
        assertEquals("Cannot Open File Chooser", ShadowToast.getTextOfLatestToast())
    }

    /**
     * The event's JSON parameters must reach analytics as bundle entries, and getPushID must
     * return the stored token, or an empty string when none is stored.
     */
    @Test
    fun bridgeLogsEventWithJsonParametersAndReturnsPushId() {
        val webView = launch().get().webView

        bridge(webView, "fireFirebaseEvent", "search", """{"query":"tractor"}""")
        // FirebaseAnalytics here logs each event's Bundle text, so query=tractor shows the JSON
        // was turned into a bundle entry.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { "search" in it.msg && "query=tractor" in it.msg })
        // With no fcm_reg_token stored, the result is an empty string, not null.
        assertEquals("", bridge(webView, "getPushID"))
        prefs().edit().putString("fcm_reg_token", "token-1").commit()
        assertEquals("token-1", bridge(webView, "getPushID"))
    }

    /**
     * Back steps through the web view's history while it can go back and finishes the activity at
     * the first page.
     */
    @Test
    fun backGoesBackInWebViewHistoryThenClosesActivity() {
        val activity = launch().get()
        val webView = activity.webView
        visit(webView, webView.genInitialPageURL())
        visit(webView, category)

        activity.onBackPressed()
        assertEquals(webView.genInitialPageURL(), webView.url)
        assertFalse(activity.isFinishing)
        // With only the initial page left, back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * Each progress update shows the bar with its value, and at 100 the bar is hidden.
     */
    @Test
    fun progressBarShowsPageProgressAndHidesAt100() {
        val activity = launch().get()
        val webView = activity.webView
        val bar = activity.findViewById<ProgressBar>(R.id.progressBar)
        val chrome = shadowOf(webView).webChromeClient

        chrome.onProgressChanged(webView, 40)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(40, bar.progress)
        chrome.onProgressChanged(webView, 100)
        // Hiding happens in work posted to the handler, so the looper must be drained before the
        // check.
        idle()
        assertEquals(View.GONE, bar.visibility)
    }
}
