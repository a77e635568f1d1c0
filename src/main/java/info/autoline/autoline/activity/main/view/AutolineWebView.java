/*
 * Wraps a WebView that keeps navigation on known hosts inside the view, hands other links to an
 * external browser through the Listener, and opens OAuth sign-in pages on foreign hosts in a
 * Custom Tab bound to a session. The constructor wires a chrome client for progress and file
 * uploads, a view client that routes each URL, and a JavaScript bridge. The hosting screen
 * supplies the Listener, fills the known-domain list, sets the Custom Tabs session and forwards
 * file-chooser results to onActivityResult. On onStop the history, the last category URL and a
 * timestamp go to a private file, which restoreFromFile reads back in the same order.
 */
package info.autoline.autoline.activity.main.view;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsSession;

import common.PreferencesHolder;

import i0.CategoryOpenRunnable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;
import java.util.Vector;

import net.agriline.agriline.R;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

@SuppressLint("SetJavaScriptEnabled")
public final class AutolineWebView extends WebView {

    public static final Companion Companion = new Companion(null);
    /**
     * Prefixes matched case-insensitively against the start of a URL; a foreign-host URL that
     * starts with one of these goes to a Custom Tab instead of the external browser.
     */
    public static final String[] oAuthURLs = {"https://accounts.google.", "https://accounts.youtube.com/accounts/SetSID", "https://www.facebook.com/v2.12/dialog/oauth", "https://m.facebook.com/v2.12/dialog/oauth", "https://m.facebook.com/login.php", "https://oauth.vk.com/authorize", "https://login.vk.com", "https://oauth.yandex.ru/authorize", "https://passport.yandex.ru/auth", "https://connect.mail.ru/oauth/authorize", "https://www.linkedin.com/uas/oauth2/authorization"};
    /**
     * Key in the webview_prefs preferences that records the SDK level the state file was written
     * with, so restoreFromFile can reject a file from another platform version.
     */
    public static final String PREF_KEY_SAVED_WITH_SDK = "SAVED_WITH_SDK";
    public static final String ADDITIONAL_PREFERENCES_FILE_NAME = "webview_prefs";
    public static final String SETTINGS_FILE_NAME = "webview";
    public static final int FILE_CHOOSER_RESULT_CODE = 1;
    public static final int REQUEST_SELECT_FILE = 100;
    public ValueCallback<Uri> mUploadMessage;
    public CustomTabsSession customTabsSession;
    /**
     * Hosts allowed to load inside the view; while the list is empty every host is treated as
     * known, so nothing is sent out by host.
     */
    public final Vector<String> knownDomains = new Vector<>();
    /**
     * Field initializers run after the WebView super constructor, so getSettings is already usable
     * here; the suffix is appended to the platform user agent.
     */
    public final String defaultUserAgent = Intrinsics.stringPlus(getSettings().getUserAgentString(), " autoline-android");
    /**
     * URL persisted next to the history; an empty string means no category page to fall back to.
     */
    public String lastCategoryUrl = "";
    public Listener listener;
    /**
     * Pending file-upload callback, set by onShowFileChooser and completed and cleared by
     * onActivityResult.
     */
    public ValueCallback<Uri[]> uploadMessage;

    /**
     * Callbacks into the hosting screen; every call site checks for null first, so a view without
     * a listener silently skips analytics, progress, external links and file choosing.
     */
    public interface Listener {
        void logFirebaseEvent(String name, Bundle bundle);
        void onProgress(int progress);
        void openInBrowser(Intent intent);
        void startActivityForResult(Intent intent, int requestCode);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
        }
    }

    // Case-insensitive prefix match against the known OAuth provider URLs.
    public static final boolean isOAuthURL(AutolineWebView autolineWebView, String url) {
        boolean matches;
        // The view argument is only null-checked; the match depends on the URL alone.
        Objects.requireNonNull(autolineWebView);
        String[] strArr = oAuthURLs;
        int length = strArr.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                matches = false;
                break;
            }
            String prefix = strArr[i];
            i++;
            if (StringsKt.regionMatches(url, 0, prefix, 0, prefix.length(), true)) {
                matches = true;
                break;
            }
        }
        return matches;
    }

    /**
     * Builds a plain VIEW intent and leaves launching to the listener; with no listener the link
     * is dropped.
     */
    public static final void openInBrowser(AutolineWebView autolineWebView, String url) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        Listener listener = autolineWebView.listener;
        if (listener != null) {
            listener.openInBrowser(intent);
        }
    }

    /**
     * Called from page JavaScript; eventParams must be a JSON object or empty, and malformed JSON
     * throws JSONException back to the bridge call.
     */
    @JavascriptInterface
    public final void fireFirebaseEvent(String eventName, String eventParams) throws JSONException {
        Intrinsics.checkNotNullParameter(eventName, "eventName");
        Listener listener2 = this.listener;
        if (listener2 != null) {
            Bundle bundle = new Bundle();
            // Null or empty params yield an empty Bundle, so the event is still logged without
            // parameters.
            if (eventParams != null && !Intrinsics.areEqual(eventParams, "")) {
                JSONObject jSONObject = new JSONObject(eventParams);
                Intrinsics.checkNotNullParameter(jSONObject, "<this>");
                bundle = new Bundle();
                Iterator<String> keys = jSONObject.keys();
                Intrinsics.checkNotNullExpressionValue(keys, "this.keys()");
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getString coerces non-string values, so {"id":5} becomes the string extra
                    // id="5".
                    bundle.putString(key, jSONObject.getString(key));
                }
            }
            listener2.logFirebaseEvent(eventName, bundle);
        }
    }

    @JavascriptInterface
    public final String getPushID() {
        Context context = getContext();
        Intrinsics.checkNotNullExpressionValue(context, "context");
        // Returns the stored push registration token, or an empty string when none is saved, since
        // the bridge hands the value to JavaScript.
        String token = PreferencesHolder.getInstance(context).getPreferences().getString("fcm_reg_token", null);
        return token == null ? "" : token;
    }

    public final String genInitialPageURL() {
        // Only the language code of the device locale is inserted, so a German locale gives
        // lang=de.
        String format = String.format("https://marketplace.example/determineApplicationLocale?lang=%s", Arrays.copyOf(new Object[]{getResources().getConfiguration().locale.getLanguage()}, 1));
        Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
        return format;
    }

    // Turns the app-scheme redirect back into an https URL and loads it.
    public final void handleOAuthRedirect(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "data");
        String uri2 = uri.toString();
        Intrinsics.checkNotNullExpressionValue(uri2, "data.toString()");
        Intrinsics.checkNotNullParameter(uri2, "<this>");
        Intrinsics.checkNotNullParameter("net.agriline.agriline", "oldValue");
        Intrinsics.checkNotNullParameter("https", "newValue");
        int indexOf = uri2.indexOf("net.agriline.agriline", 0);
        if (indexOf >= 0) {
            Intrinsics.checkNotNullParameter(uri2, "<this>");
            Intrinsics.checkNotNullParameter("https", "replacement");
            int length = "net.agriline.agriline".length() + indexOf;
            // The end index can only fall below the start if the addition overflows int.
            if (length < indexOf) {
                throw new IndexOutOfBoundsException("End index (" + length + ") is less than start index (" + indexOf + ").");
            }
            StringBuilder sb = new StringBuilder();
            sb.append(uri2, 0, indexOf);
            sb.append("https");
            sb.append(uri2, length, uri2.length());
            uri2 = sb.toString();
        }
        String host = Uri.parse(uri2).getHost();
        // Same known-domain rule as shouldOverrideUrlLoading: a redirect to an unknown host leaves
        // the app while the list is non-empty.
        if (!getKnownDomains().isEmpty() && !getKnownDomains().contains(host)) {
            openInBrowser(this, uri2);
            return;
        }
        ((AutolineWebView) findViewById(R.id.webView)).loadUrl(uri2);
    }

    public AutolineWebView(Context context) {
        // The trailing mask 6 tells the synthetic constructor to default both the attribute set
        // and the style.
        this(context, null, 0, 6, null);
    }

    public AutolineWebView(Context context, AttributeSet attributeSet) {
        // Mask 4 keeps the given attribute set and defaults only the style to 0.
        this(context, attributeSet, 0, 4, null);
    }

    public AutolineWebView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // The user agent is set first so the very first request already carries the suffix.
        getSettings().setUserAgentString(this.defaultUserAgent);
        getSettings().setJavaScriptEnabled(true);
        // Database and DOM storage let pages keep local state between loads.
        getSettings().setDatabaseEnabled(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setDomStorageEnabled(true);
        // Progress updates go straight to the listener, which can drive a progress bar.
        setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView webView, int progress) {
                Listener listener = AutolineWebView.this.getListener();
                if (listener != null) {
                    listener.onProgress(progress);
                }
            }

            @SuppressLint({"NewApi"})
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
                Intrinsics.checkNotNullParameter(webView, "mWebView");
                Intrinsics.checkNotNullParameter(valueCallback, "filePathCallback");
                Intrinsics.checkNotNullParameter(fileChooserParams, "fileChooserParams");
                // A previous pending upload is answered with null before being replaced, so the
                // page's earlier file input is not left waiting forever.
                ValueCallback<Uri[]> uploadMessage = AutolineWebView.this.getUploadMessage();
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                }
                AutolineWebView.this.setUploadMessage(null);
                AutolineWebView.this.setUploadMessage(valueCallback);
                Intent createIntent = fileChooserParams.createIntent();
                try {
                    // With no listener the callback stays stored and true is returned, so the page
                    // waits until a later chooser request cancels it.
                    if (AutolineWebView.this.getListener() == null) {
                        return true;
                    }
                    Listener listener = AutolineWebView.this.getListener();
                    Intrinsics.checkNotNull(listener);
                    Intrinsics.checkNotNullExpressionValue(createIntent, "intent");
                    // The result must come back through onActivityResult with REQUEST_SELECT_FILE
                    // to reach the stored callback.
                    listener.startActivityForResult(createIntent, REQUEST_SELECT_FILE);
                    return true;
                } catch (ActivityNotFoundException unused) {
                    AutolineWebView.this.setUploadMessage(null);
                    Toast.makeText(context.getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        });
        setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Intrinsics.checkNotNullParameter(webView, "view");
                Intrinsics.checkNotNullParameter(url, "url");
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                // Only hosts outside a non-empty known list reach the OAuth check; anything
                // foreign that is not OAuth, or has no session, falls through to the external
                // browser.
                if (!AutolineWebView.this.getKnownDomains().isEmpty() && !AutolineWebView.this.getKnownDomains().contains(host)) {
                    // OAuth pages on foreign hosts are opened in a Custom Tab bound to the session.
                    if (AutolineWebView.isOAuthURL(AutolineWebView.this, url) && AutolineWebView.this.getCustomTabsSession() != null) {
                        CustomTabsSession customTabsSession = AutolineWebView.this.getCustomTabsSession();
                        Intent intent = new Intent("android.intent.action.VIEW");
                        CustomTabColorSchemeParams.Builder toolbarColorBuilder = new CustomTabColorSchemeParams.Builder();
                        if (customTabsSession != null) {
                            // The session's own intent supplies the browser package and session
                            // extras, which are copied onto a fresh VIEW intent so the tab runs in
                            // that session.
                            Intent sessionIntent = new CustomTabsIntent.Builder(customTabsSession).build().intent;
                            intent.setPackage(sessionIntent.getPackage());
                            // The session binder is required; the session id pending intent is
                            // copied only when present.
                            IBinder binder = sessionIntent.getExtras().getBinder("android.support.customtabs.extra.SESSION");
                            Objects.requireNonNull(binder);
                            PendingIntent sessionId = sessionIntent.getParcelableExtra("android.support.customtabs.extra.SESSION_ID");
                            Bundle bundle = new Bundle();
                            bundle.putBinder("android.support.customtabs.extra.SESSION", binder);
                            if (sessionId != null) {
                                bundle.putParcelable("android.support.customtabs.extra.SESSION_ID", sessionId);
                            }
                            intent.putExtras(bundle);
                        }
                        // OR-ing with 0xFF000000 forces full alpha, so the toolbar colour is
                        // always opaque whatever the resource holds.
                        toolbarColorBuilder.setToolbarColor(AutolineWebView.this.getResources().getColor(R.color.customTabsToolbar) | -16777216);
                        // The session extra's presence is what marks the intent as a Custom Tab,
                        // so a null binder is added when none was copied.
                        if (!intent.hasExtra("android.support.customtabs.extra.SESSION")) {
                            Bundle bundle2 = new Bundle();
                            bundle2.putBinder("android.support.customtabs.extra.SESSION", null);
                            intent.putExtras(bundle2);
                        }
                        intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
                        Integer num = toolbarColorBuilder.build().toolbarColor;
                        Bundle bundle3 = new Bundle();
                        if (num != null) {
                            bundle3.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", num.intValue());
                        }
                        intent.putExtras(bundle3);
                        // Share state 0 leaves the share action at the browser's default.
                        intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 0);
                        Context launchContext = context;
                        intent.setData(Uri.parse(url));
                        // Started with the constructor's context; the URL is handled and true
                        // keeps the WebView from loading it too.
                        launchContext.startActivity(intent, null);
                        return true;
                    }
                } else if (uri.isOpaque() || !uri.getQueryParameterNames().contains("openInBrowser")) {
                    // The user agent is reset before each in-view load so it always carries the
                    // suffix.
                    AutolineWebView.this.getSettings().setUserAgentString(AutolineWebView.this.getDefaultUserAgent());
                    String lastHost = uri.getScheme() + "://" + uri.getHost();
                    PreferencesHolder.getInstance(context).getPreferences().edit().putString("last_host", lastHost).apply();
                    webView.loadUrl(url);
                    return true;
                }
                AutolineWebView.openInBrowser(AutolineWebView.this, url);
                return true;
            }

            public void onPageFinished(WebView webView, String str) {
                super.onPageFinished(webView, str);
                // Flushing after every page writes cookies to storage, so a login survives the
                // process being killed.
                CookieManager.getInstance().flush();
            }
        });
        // Exposes the methods marked @JavascriptInterface to page scripts as the AutolineMobileApp
        // object.
        addJavascriptInterface(this, "AutolineMobileApp");
    }

    public AutolineWebView(Context context, AttributeSet attributeSet, int i, int i2, DefaultConstructorMarker defaultConstructorMarker) {
        // Kotlin default-argument bridge: bit 2 replaces the attribute set with null and bit 4
        // replaces the style with 0.
        this(context, (i2 & 2) != 0 ? null : attributeSet, (i2 & 4) != 0 ? 0 : i);
    }

    public final String getLastCategoryUrl() {
        return this.lastCategoryUrl;
    }

    public final void setLastCategoryUrl(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.lastCategoryUrl = str;
    }

    public final Listener getListener() {
        return this.listener;
    }

    public final void setListener(Listener listener2) {
        this.listener = listener2;
    }

    public final Vector<String> getKnownDomains() {
        return this.knownDomains;
    }

    public final CustomTabsSession getCustomTabsSession() {
        return this.customTabsSession;
    }

    public final void setCustomTabsSession(CustomTabsSession customTabsSession2) {
        this.customTabsSession = customTabsSession2;
    }

    public final String getDefaultUserAgent() {
        return this.defaultUserAgent;
    }

    public final ValueCallback<Uri> getMUploadMessage() {
        return this.mUploadMessage;
    }

    public final void setMUploadMessage(ValueCallback<Uri> valueCallback) {
        this.mUploadMessage = valueCallback;
    }

    public final ValueCallback<Uri[]> getUploadMessage() {
        return this.uploadMessage;
    }

    public final void setUploadMessage(ValueCallback<Uri[]> valueCallback) {
        this.uploadMessage = valueCallback;
    }

    /**
     * Any other request code is ignored; after delivering the parsed result the callback is
     * cleared so it fires at most once.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SELECT_FILE) {
            ValueCallback<Uri[]> valueCallback = this.uploadMessage;
            if (valueCallback != null) {
                valueCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            }
            this.uploadMessage = null;
        }
    }

    /**
     * Expected to be called by the hosting screen when it stops; it only persists state.
     */
    public final void onStop() {
        saveToFile();
    }

    /**
     * Bridge calls arrive on a WebView background thread, so the work is posted to the view's
     * handler to run on the UI thread.
     */
    @JavascriptInterface
    public final void onCategoryOpen() {
        getHandler().post(new CategoryOpenRunnable(this));
    }

    // Restores the saved history if it is less than an hour old, otherwise reopens the last category.
    public final boolean restoreFromFile() {
        // Same path that openFileOutput writes to in saveToFile, the app's private files
        // directory.
        File file = new File(getContext().getFilesDir().getPath() + File.separator + SETTINGS_FILE_NAME);
        if (!file.exists()) {
            return false;
        }
        // Parcel data is not guaranteed stable across platform versions, so a file saved under
        // another SDK level, or with no recorded level, is deleted and ignored.
        if (getContext().getSharedPreferences(ADDITIONAL_PREFERENCES_FILE_NAME, 0).getInt(PREF_KEY_SAVED_WITH_SDK, 0) != Build.VERSION.SDK_INT) {
            file.delete();
            return false;
        }
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            // The whole file is read in one buffer and unmarshalled from offset 0; the fields must
            // be read in write order: Bundle, string, long.
            int length = (int) file.length();
            byte[] bArr = new byte[length];
            fileInputStream.read(bArr);
            fileInputStream.close();
            Parcel obtain = Parcel.obtain();
            Intrinsics.checkNotNullExpressionValue(obtain, "obtain()");
            obtain.unmarshall(bArr, 0, length);
            obtain.setDataPosition(0);
            Bundle readBundle = obtain.readBundle(AutolineWebView.class.getClassLoader());
            String readString = obtain.readString();
            Intrinsics.checkNotNull(readString);
            this.lastCategoryUrl = readString;
            Calendar instance = Calendar.getInstance();
            long readLong = obtain.readLong();
            obtain.recycle();
            instance.setTimeInMillis(readLong);
            Calendar instance2 = Calendar.getInstance();
            // The saved time plus one hour is the cutoff; saved at 10:00, a restore at 10:40
            // reuses the history, while one at 11:05 opens the category URL instead.
            instance.add(Calendar.HOUR, 1);
            if (instance2.before(instance)) {
                Intrinsics.checkNotNull(readBundle);
                WebBackForwardList restoreState = restoreState(readBundle);
                // An empty restored history counts as failure so the caller can load a start page.
                if (restoreState == null || restoreState.getSize() <= 0) {
                    return false;
                }
                return true;
            } else if (Intrinsics.areEqual(this.lastCategoryUrl, "")) {
                return false;
            } else {
                loadUrl(this.lastCategoryUrl);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final void saveToFile() {
        Bundle bundle = new Bundle();
        // saveState fills the Bundle with the back/forward history that restoreFromFile later
        // hands to restoreState.
        saveState(bundle);
        File file = new File(getContext().getFilesDir().getPath() + File.separator + SETTINGS_FILE_NAME);
        // The old file is removed first so a failed write cannot leave stale history that passes
        // the SDK check.
        if (file.exists()) {
            file.delete();
        }
        try {
            // Mode 0 is MODE_PRIVATE, so only this app can read the file.
            FileOutputStream openFileOutput = getContext().openFileOutput(SETTINGS_FILE_NAME, 0);
            Intrinsics.checkNotNullExpressionValue(openFileOutput, "context.openFileOutput(S…    Context.MODE_PRIVATE)");
            Parcel obtain = Parcel.obtain();
            Intrinsics.checkNotNullExpressionValue(obtain, "obtain()");
            bundle.writeToParcel(obtain, 0);
            obtain.writeString(this.lastCategoryUrl);
            // Save time in milliseconds, read back as the start of the one-hour window.
            obtain.writeLong(new Date().getTime());
            openFileOutput.write(obtain.marshall());
            obtain.recycle();
            openFileOutput.close();
            // The SDK level is recorded only after a successful write, so an exception leaves the
            // previous marker in place.
            getContext().getSharedPreferences(ADDITIONAL_PREFERENCES_FILE_NAME, 0).edit().putInt(PREF_KEY_SAVED_WITH_SDK, Build.VERSION.SDK_INT).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
