/*
 * Drives the browser activity under Robolectric through its toolbar, address bar, back key,
 * incoming intents and the WebView's client callbacks. Results are checked through the shadow
 * WebView: its last loaded URL, its history counters and the cleared-data flags, along with the
 * latest toast or dialog. Each test writes its preferences through prefs() before the start or
 * event they should affect, and the static helpers here are also used by BarcodeScanTest. Where a
 * home load follows an earlier one, idleFor first moves the clock past the fragment's one-second
 * guard.
 */
package com.velsarel.kiosklauncher;

import static com.velsarel.kiosklauncher.Device.app;
import static com.velsarel.kiosklauncher.Device.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.velsarel.kiosklauncher.helper.StorageHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();

    @Before
    public void setUp() {
        // A device has been up a while: the fragment ignores a home load within a second of the last one
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
    }

    /** Starts the browser as the drawer, the default app and the URL shortcuts do. */
    static ActivityController<BrowserActivity> start(Intent intent) {
        // With SINGLE_TOP and CLEAR_TOP, a browser that is already running receives later intents
        // through onNewIntent instead of being started a second time; the shortcut test copies
        // this with controller.newIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // setup() runs create, start, postCreate, resume and visible, and the idle afterwards lets
        // the first page load, which is posted to the looper, take effect.
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static Intent browserIntent() {
        return new Intent(app(), BrowserActivity.class);
    }

    static WebView webView(BrowserActivity activity) {
        // The WebView is found as the first child of baseLayout rather than by id, so this depends
        // on the order of views in that layout.
        return (WebView) ((ViewGroup) activity.findViewById(R.id.baseLayout)).getChildAt(0);
    }

    static String lastUrl(BrowserActivity activity) {
        // The shadow records every loadUrl call, including javascript: URLs, so refresh actions
        // and scan callbacks also show up here.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    static void idleFor(int seconds) {
        // Tasks delayed until the new clock time run during the idle that follows; for example,
        // two seconds is enough to pass the one-second home guard.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void opensHomePageAndToolbarItemsAct() {
        prefs().edit().putString("browser_home_page", "kiosk.example.com/start").apply();
        BrowserActivity activity = start(browserIntent()).get();

        assertEquals("http://kiosk.example.com/start", lastUrl(activity));

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_home).isVisible());
        assertTrue(menu.findItem(R.id.action_back).isVisible());
        assertTrue(menu.findItem(R.id.action_forward).isVisible());
        assertTrue(menu.findItem(R.id.action_refresh).isVisible());
        // Print is hidden and the address bar is gone by default, while home, back, forward and
        // refresh are shown.
        assertFalse(menu.findItem(R.id.action_print).isVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.addressBarLayout).getVisibility());

        menu.performIdentifierAction(R.id.action_refresh, 0);
        // Refresh loads a reload script instead of calling WebView.reload.
        assertEquals("javascript:window.location.reload(true)", lastUrl(activity));

        shadowOf(webView(activity)).pushEntryToHistory("https://a.example.com/");
        shadowOf(webView(activity)).pushEntryToHistory("https://b.example.com/");
        menu.performIdentifierAction(R.id.action_back, 0);
        menu.performIdentifierAction(R.id.action_forward, 0);
        // Two history entries give room for exactly one back step and one forward step.
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertEquals(1, shadowOf(webView(activity)).getGoForwardInvocations());

        // Moves past the one-second guard so that the home action loads again.
        idleFor(2);
        menu.performIdentifierAction(R.id.action_home, 0);
        assertEquals("http://kiosk.example.com/start", lastUrl(activity));
    }

    @Test
    public void localHomePagesOpenFromTheDeviceStorage() {
        prefs().edit().putString("browser_home_page", "%LOCALCONTENT%kiosk/index.html").apply();
        // %LOCALCONTENT% is replaced by the kiosk storage root, and the expected path adds no
        // separator before kiosk/index.html.
        assertEquals("file://" + StorageHelper.getKioskStorageDirectory(StorageHelper.ROOTDIR) + "kiosk/index.html",
                lastUrl(start(browserIntent()).get()));

        prefs().edit().putString("browser_home_page", "%localstorage%/menu.html").apply();
        // The lower-case %localstorage% token maps to the default storage directory, and the slash
        // after the token comes from the page path itself.
        assertEquals("file://" + StorageHelper.getDefaultStorageDirectory() + "/menu.html", lastUrl(start(browserIntent()).get()));
    }

    @Test
    public void toolbarPreferenceHidesTheToolbar() {
        prefs().edit().putBoolean("browser_hide_toolbar", true).apply();
        BrowserActivity activity = start(browserIntent()).get();
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void urlShortcutsLoadInTheBrowserUnlessAListDeniesThem() {
        ActivityController<BrowserActivity> controller = start(browserIntent().putExtra("url", "https://shortcut.example.com/"));
        BrowserActivity activity = controller.get();
        assertEquals("https://shortcut.example.com/", lastUrl(activity));

        // The running browser gets the next shortcut: paused, given the intent, resumed
        controller.pause().newIntent(browserIntent().putExtra("url", "https://other.example.com/")).resume();
        assertEquals("https://other.example.com/", lastUrl(activity));

        prefs().edit().putBoolean("browser_block_list", true).putString("browser_block_list_urls", "games.example.net").apply();
        controller.pause().newIntent(browserIntent().putExtra("url", "https://games.example.net/play")).resume();
        // A blocked shortcut loads about:blank instead, and a toast names the denied URL.
        assertEquals("about:blank", lastUrl(activity));
        assertEquals("Block List Deny - Url: https://games.example.net/play", ShadowToast.getTextOfLatestToast());

        // Links in the page follow the lists too, and intent: links the intents preference
        WebView webView = webView(activity);
        // Returning true means the WebView does not load the link itself: a blocked host is true,
        // an unlisted host is false and loads normally, and an intent: URL is true along with the
        // intents-not-allowed toast.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("https://games.example.net/2")));
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("https://news.example.org/")));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("intent://scan/#Intent;scheme=zxing;end")));
        assertEquals(activity.getString(R.string.intents_not_allowed), ShadowToast.getTextOfLatestToast());
    }

    static WebResourceRequest request(String url) {
        // Builds a main-frame GET with a user gesture and no headers, so the client treats it like
        // a link the user clicked.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void addressBarShowsThePageAndLoadsTypedAddressesAndSearches() {
        prefs().edit().putBoolean("browser_show_address_bar", true).apply();
        BrowserActivity activity = start(browserIntent()).get();
        WebView webView = webView(activity);
        EditText addressBar = activity.findViewById(R.id.editTextAddressBar);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.addressBarLayout).getVisibility());

        // When a page finishes loading, its URL is copied into the address bar.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://www.example.com/page");
        assertEquals("https://www.example.com/page", addressBar.getText().toString());

        addressBar.setText("kiosk words");
        addressBar.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://kiosk words", lastUrl(activity));

        prefs().edit().putBoolean("browser_allow_search_from_address_bar", true).apply();
        addressBar.setText("kiosk words");
        addressBar.onEditorAction(EditorInfo.IME_ACTION_GO);
        // With search allowed, the same text becomes a search query with form-encoded words.
        assertEquals("https://duckduckgo.com/?q=kiosk+words", lastUrl(activity));

        addressBar.setText("example.org/a");
        addressBar.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://example.org/a", lastUrl(activity));

        // With the address bar shown, its icon is the home button
        idleFor(2);
        activity.findViewById(R.id.addressBarIcon).performClick();
        // No home page preference is set here, so the icon loads the default page, the same one
        // that redirectUrlRules falls back to.
        assertEquals("https://www.example.com/", lastUrl(activity));
    }

    @Test
    public void backKeyWalksTheHistoryThenClosesTheBrowser() {
        BrowserActivity activity = start(browserIntent()).get();
        shadowOf(webView(activity)).pushEntryToHistory("https://a.example.com/");
        shadowOf(webView(activity)).pushEntryToHistory("https://b.example.com/");

        activity.onBackPressed();
        // The first press steps back one entry and keeps the activity open.
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // With no entry left behind, the second press finishes the activity.
        assertTrue(activity.isFinishing());

        // Without the preference the key closes the browser at once
        prefs().edit().putBoolean("browser_use_device_back_button", false).apply();
        activity = start(browserIntent()).get();
        shadowOf(webView(activity)).pushEntryToHistory("https://a.example.com/");
        shadowOf(webView(activity)).pushEntryToHistory("https://b.example.com/");
        activity.onBackPressed();
        assertEquals(0, shadowOf(webView(activity)).getGoBackInvocations());
        // With the preference off, the history is never walked, even though entries exist.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clearingPreferencesClearWhatTheyName() throws Exception {
        CookieManager.getInstance().setCookie("https://www.example.com/", "session=1");

        prefs().edit().putBoolean("browser_clear_cache_on_reload", true).apply();
        ActivityController<BrowserActivity> controller = start(browserIntent());
        WebView webView = webView(controller.get());
        // Clear-on-reload clears only the cache when the page loads; form data stays.
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertFalse(shadowOf(webView).wasClearFormDataCalled());
        // Cookie removal runs asynchronously, so this wait gives it time to happen; cookies that
        // are still present afterwards show that clear-on-reload leaves them alone.
        Thread.sleep(200);
        assertTrue(CookieManager.getInstance().hasCookies());

        prefs().edit().putBoolean("browser_clear_data_on_exit", true).apply();
        controller.get().finish();
        controller.pause().stop().destroy();
        // Clear-on-exit acts during teardown: it clears the WebView's form data as well as
        // cookies.
        assertTrue(shadowOf(webView).wasClearFormDataCalled());
        // Polls for at most 50 × 20 ms, about one second, for the asynchronous cookie removal
        // before asserting.
        for (int i = 0; i < 50 && CookieManager.getInstance().hasCookies(); i++) {
            Thread.sleep(20);
        }
        assertFalse(CookieManager.getInstance().hasCookies());
        assertTrue(shadowOf(WebViewDatabase.getInstance(app())).wasClearFormDataCalled());
    }

    @Test
    public void downloadsUploadsAndSignInFollowTheirPreferences() {
        BrowserActivity activity = start(browserIntent()).get();
        WebView webView = webView(activity);
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The header carries both a plain filename and a UTF-8 filename*; the test expects the
        // filename* value to name the saved file.
        String disposition = "attachment; filename=\"report.pdf\"; filename*=UTF-8''r%C3%A9sum%C3%A9.pdf";

        shadowOf(webView).getDownloadListener().onDownloadStart("https://files.example.com/get?id=7", "UA", disposition, "application/pdf", 10);
        // File downloads are off by default, so nothing is queued with the download manager.
        assertEquals(0, shadowOf(downloadManager).getRequestCount());

        prefs().edit().putBoolean("browser_allow_file_downloads", true).apply();
        shadowOf(webView).getDownloadListener().onDownloadStart("https://files.example.com/get?id=7", "UA", disposition, "application/pdf", 10);
        assertEquals(1, shadowOf(downloadManager).getRequestCount());
        DownloadManager.Request request = shadowOf(downloadManager).getRequest(0);
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/r\u00e9sum\u00e9.pdf"));

        WebChromeClient chromeClient = shadowOf(webView).getWebChromeClient();
        // A false return means no chooser was shown while uploads are off.
        assertFalse(chromeClient.onShowFileChooser(webView, value -> { }, fileChooserParams()));
        prefs().edit().putBoolean("browser_allow_uploads", true).apply();
        assertTrue(chromeClient.onShowFileChooser(webView, value -> { }, fileChooserParams()));
        // With uploads on, the client starts the params' GET_CONTENT intent for a result.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Records the credentials passed to proceed, so the assertions can see what the dialog
        // sent.
        String[] proceeded = new String[2];
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public boolean useHttpAuthUsernamePassword() {
                // Returning false means stored credentials may not be used, so the browser must
                // ask through its dialog.
                return false;
            }

            @Override
            public void proceed(String username, String password) {
                proceeded[0] = username;
                proceeded[1] = password;
            }
        };
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, handler, "intranet.example.com", "Staff");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Idles so the dialog is fully shown before its title and fields are read.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.authentication_required),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ((EditText) dialog.findViewById(R.id.basicauth_username)).setText("kiosk");
        ((EditText) dialog.findViewById(R.id.basicauth_password)).setText("secret");
        // Pressing OK should pass the two typed fields straight to the handler's proceed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("kiosk", proceeded[0]);
        assertEquals("secret", proceeded[1]);
    }

    @Test
    public void onlyOriginsThatTheListsLetLoadGetCameraAndLocation() {
        prefs().edit().putBoolean("browser_allow_list", true).putString("browser_allow_list_urls", "shop.example.com").apply();
        // Only shop.example.com is on the allow list, so permission answers depend on whether an
        // origin's URL would be allowed to load.
        WebChromeClient chromeClient = shadowOf(webView(start(browserIntent()).get())).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        for (String origin : new String[] {"https://shop.example.com/", "https://ads.example.net/"}) {
            chromeClient.onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
                public void grant(String[] resources) { answers.add("camera " + origin); }
                public void deny() { answers.add("no camera " + origin); }
            });
            chromeClient.onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answers.add("location " + allow));
        }
        // The fixed order shows that both requests for each origin were answered synchronously:
        // the allowed origin gets the camera and location, and the other origin is refused both.
        assertEquals(Arrays.asList("camera https://shop.example.com/", "location true",
                "no camera https://ads.example.net/", "location false"), answers);
    }

    static WebChromeClient.FileChooserParams fileChooserParams() {
        // Describes a single-file image picker whose createIntent returns the GET_CONTENT intent
        // that the upload test expects to see started.
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
    }
}
