/*
 * Checks how barcode scans reach the running browser: a scan arrives either as a broadcast sent
 * through the app context or as an intent run through the scan service, and after each one the
 * main looper is drained so the browser's last loaded URL can be read. The browser helpers come
 * from BrowserActivityTest. Preferences written through prefs() before or during a test decide
 * whether a scan is loaded as it is, placed into the redirect URL, or handed to a page through a
 * JavaScript callback.
 */
package com.velsarel.kiosklauncher;

import static com.velsarel.kiosklauncher.BrowserActivityTest.browserIntent;
import static com.velsarel.kiosklauncher.BrowserActivityTest.lastUrl;
import static com.velsarel.kiosklauncher.BrowserActivityTest.start;
import static com.velsarel.kiosklauncher.BrowserActivityTest.webView;
import static com.velsarel.kiosklauncher.Device.app;
import static com.velsarel.kiosklauncher.Device.prefs;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.velsarel.kiosklauncher.service.ZebraBarcodeScanService;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScanTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();

    @Before
    public void setUp() {
        // Moves the clock well past zero so the browser's one-second guard against repeated home
        // loads, described in BrowserActivityTest.setUp, cannot drop the first load.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
    }

    private void genericScan(Intent intent) {
        app().sendBroadcast(intent);
        // Receivers run on the main looper, so without this idle lastUrl would still show the page
        // from before the scan.
        ShadowLooper.idleMainLooper();
    }

    private Intent decodeData(String barcode) {
        return new Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode_string", barcode);
    }

    /** DataWedge starts the service with its intent output. */
    private void zebraScan(String action, String keyPrefix, String barcode) {
        // Every extra key is built from keyPrefix, so the same helper covers both the current key
        // family and the legacy one used in redirectUrlRules.
        Intent intent = new Intent(action).setPackage(app().getPackageName())
                .putExtra(keyPrefix + ".source", "scanner")
                .putExtra(keyPrefix + ".data_string", barcode)
                .putExtra(keyPrefix + ".label_type", "LABEL-TYPE-CODE128");
        // buildIntentService below skips intent resolution, so this first proves that the manifest
        // routes the action to the scan service.
        assertEquals(ZebraBarcodeScanService.class.getName(),
                app().getPackageManager().resolveService(intent, 0).serviceInfo.name);
        // handleIntent runs the service's work synchronously, and the idle that follows delivers
        // whatever it posted to the browser.
        Robolectric.buildIntentService(ZebraBarcodeScanService.class, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
    }

    private static void pageCalls(BrowserActivity activity, String name, boolean enabled) throws Exception {
        // Fetches the object that page script sees as window.Android and calls the named boolean
        // setter by reflection. It also asserts @JavascriptInterface, because the WebView exposes
        // only annotated methods to script.
        Object android = shadowOf(webView(activity)).getJavascriptInterface("Android");
        Method method = android.getClass().getMethod(name, boolean.class);
        assertEquals(true, method.isAnnotationPresent(JavascriptInterface.class));
        method.invoke(android, enabled);
    }

    @Test
    public void scansReachTheBrowser() throws Exception {
        prefs().edit().putString("browser_barcode_redirect_url", "https://stock.example.com/find?code=%BARCODEDATA%&s=1").apply();
        BrowserActivity activity = start(browserIntent()).get();

        // A scan that is itself a URL is loaded directly rather than being put into the redirect
        // template.
        genericScan(decodeData("https://stock.example.com/item/12"));
        assertEquals("https://stock.example.com/item/12", lastUrl(activity));

        zebraScan("com.velsarel.kiosklauncher.BARCODE_SCAN_EVENT", "com.symbol.datawedge", "A 12&B");
        // The scan is form-encoded before it replaces %BARCODEDATA%: "A 12&B" becomes "A+12%26B",
        // and the &s=1 after the token is kept.
        assertEquals("https://stock.example.com/find?code=A+12%26B&s=1", lastUrl(activity));

        // A page that asks for scans gets them through its barcodeScanResult callback
        pageCalls(activity, "useJavaScriptCallbackZebraScanner", true);
        // This action uses a different package prefix from the first scan, and zebraScan's resolve
        // check proves that it reaches the same service.
        zebraScan("com.velsarel.kioskbrowser.BARCODE_SCAN_EVENT", "com.symbol.datawedge", "It's 7");
        // The apostrophe is escaped so the scan stays inside the single-quoted script string; the
        // doubled backslash in the Java literal is one backslash in the URL.
        assertEquals("javascript:(barcodeScanResult('It\\'s 7'))", lastUrl(activity));
        // Once the scanner callback is on, generic broadcast scans also go to barcodeScanResult.
        genericScan(decodeData("8"));
        assertEquals("javascript:(barcodeScanResult('8'))", lastUrl(activity));

        pageCalls(activity, "useJavaScriptCallbackGenericScanner", false);
        genericScan(decodeData("9"));
        // With the generic-scanner callback switched off, generic scans go back to the redirect
        // template.
        assertEquals("https://stock.example.com/find?code=9&s=1", lastUrl(activity));
    }

    @Test
    public void redirectUrlRules() {
        BrowserActivity activity = start(browserIntent()).get();

        genericScan(decodeData("4006381333931"));
        // With no redirect URL set, the browser stays on its default page, and a toast shows the
        // scanned data instead.
        assertEquals("https://www.example.com/", lastUrl(activity));
        assertEquals("Barcode Redirect URL not set. Data:4006381333931", ShadowToast.getTextOfLatestToast());

        // Without %BARCODEDATA% the data is appended; unencoded when so set
        prefs().edit().putString("browser_barcode_redirect_url", "https://stock.example.com/find/")
                .putBoolean("browser_barcode_redirect_url_encode", false).apply();
        genericScan(decodeData("A 1/2"));
        // With encoding off, the space and slash are kept literally, and the data is appended
        // after the trailing slash of the template.
        assertEquals("https://stock.example.com/find/A 1/2", lastUrl(activity));

        // A scanned address the allow list refuses is not loaded
        prefs().edit().putBoolean("browser_allow_list", true).putString("browser_allow_list_urls", "stock.example.com").apply();
        genericScan(decodeData("https://elsewhere.example.net/"));
        // The denied scan leaves the previous page loaded, and only the toast reports it.
        assertEquals("https://stock.example.com/find/A 1/2", lastUrl(activity));
        assertEquals("Allow List Deny - Url: https://elsewhere.example.net/", ShadowToast.getTextOfLatestToast());

        // Legacy DataWedge keys
        zebraScan("com.velsarel.kiosklauncher.BARCODE_SCAN_EVENT", "com.motorolasolutions.emdk.datawedge", "L1");
        // The allow list set above admits stock.example.com, so the redirect with the legacy-key
        // scan still loads.
        assertEquals("https://stock.example.com/find/L1", lastUrl(activity));
    }

    @Test
    public void eachGenericScannerIsRead() {
        prefs().edit().putString("browser_barcode_redirect_url", "https://stock.example.com/find/").apply();
        BrowserActivity activity = start(browserIntent()).get();

        genericScan(new Intent("com.android.server.scannerservice.broadcast").putExtra("m3scannerdata", "M3"));
        assertEquals("https://stock.example.com/find/M3", lastUrl(activity));
        genericScan(new Intent("nlscan.action.SCANNER_RESULT").putExtra("SCAN_BARCODE1", "NL").putExtra("SCAN_STATE", "ok"));
        assertEquals("https://stock.example.com/find/NL", lastUrl(activity));
        genericScan(new Intent("nlscan.action.SCANNER_RESULT").putExtra("SCAN_BARCODE1", "NL2").putExtra("SCAN_STATE", "fail"));
        // A result whose SCAN_STATE is "fail" is ignored, so the page from the previous successful
        // scan stays.
        assertEquals("https://stock.example.com/find/NL", lastUrl(activity));
        genericScan(new Intent("urovo.rcv.message").putExtra("barocode", "UROVO-X".getBytes()).putExtra("length", 5));
        // The byte-array "barocode" payload is cut to the "length" extra: seven bytes "UROVO-X"
        // with length 5 give "UROVO".
        assertEquals("https://stock.example.com/find/UROVO", lastUrl(activity));
        genericScan(new Intent("scan.rcv.message").putExtra("barocode", "RCV".getBytes()).putExtra("length", 3));
        assertEquals("https://stock.example.com/find/RCV", lastUrl(activity));
        genericScan(new Intent("com.zkc.scancode").putExtra("code", "ZKC"));
        assertEquals("https://stock.example.com/find/ZKC", lastUrl(activity));
    }

    @Test
    public void scanMadeWhileTheBrowserIsClosedArrivesWithItsStart() throws Exception {
        prefs().edit().putString("browser_barcode_redirect_url", "https://stock.example.com/find/").apply();
        // The home activity is showing and no browser exists yet when the scan arrives.
        KioskActivity home = Home.start();

        genericScan(decodeData("K1"));
        // The scan sent before the browser existed becomes the first page that the browser loads
        // when it is started from the intent that home launched next.
        BrowserActivity activity = start(Home.nextStarted(home)).get();
        assertEquals("https://stock.example.com/find/K1", lastUrl(activity));
    }
}
