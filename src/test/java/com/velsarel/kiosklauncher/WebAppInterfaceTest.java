/*
 * Starts BrowserActivity with BrowserActivityTest's helpers, takes the object its WebView exposes
 * to pages under the name "Android", and calls its methods by reflection, refusing any method a
 * page could not reach. The tests then look at each call's effect: toasts, the javascript_values
 * preferences, URLs loaded into the WebView, started activities and broadcasts, the screen-off
 * flag and a restart alarm. Because some effects come from other threads or delayed posts, the
 * tests poll for started activities or idle the looper before asserting.
 */
package com.velsarel.kiosklauncher;

import static com.velsarel.kiosklauncher.BrowserActivityTest.browserIntent;
import static com.velsarel.kiosklauncher.BrowserActivityTest.idleFor;
import static com.velsarel.kiosklauncher.BrowserActivityTest.lastUrl;
import static com.velsarel.kiosklauncher.BrowserActivityTest.start;
import static com.velsarel.kiosklauncher.BrowserActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.velsarel.kiosklauncher.helper.PreferencesHelper;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * Calls window.Android as a page does: only the methods the page can reach (@JavascriptInterface).
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();

    private BrowserActivity activity;
    private Object android;

    @Before
    public void setUp() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        activity = start(browserIntent()).get();
        // Robolectric's WebView shadow keeps each object given to addJavascriptInterface by its
        // name; "Android" is the name a page uses as window.Android.
        android = shadowOf(webView(activity)).getJavascriptInterface("Android");
    }

    /**
     * Matches on name and argument count only, so arguments must already be the boxed types the
     * method declares or invoke throws; a void method returns null here.
     */
    private Object js(String name, Object... args) throws Exception {
        for (Method method : android.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length
                    && method.isAnnotationPresent(JavascriptInterface.class)) {
                return method.invoke(android, args);
            }
        }
        // An AssertionError makes a misspelled or unannotated method fail the test with the name a
        // page would use.
        throw new AssertionError("window.Android." + name + " cannot be called from the page");
    }

    /**
     * Polls up to 100 times, 20 ms apart, so a method has about two seconds to start its activity
     * before the test fails.
     */
    private Intent nextStartedActivity() throws InterruptedException {
        // Some methods start the app from a thread of their own
        for (int i = 0; i < 100; i++) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no activity started");
    }

    @Test
    public void pageCallsRunAndReturnTheirValues() throws Exception {
        js("showToast", "Hello from the page");
        assertEquals("Hello from the page", ShadowToast.getTextOfLatestToast());

        // The stored value lands in the javascript_values preferences file, checked directly
        // below.
        js("putStringValue", "basket", "3 items");
        assertEquals("3 items", js("getStringValue", "basket"));
        assertEquals("3 items", activity.getSharedPreferences("javascript_values", Context.MODE_PRIVATE).getString("basket", null));
        js("clearStringValues");
        // After clearStringValues a missing key reads back as an empty string, not null.
        assertEquals("", js("getStringValue", "basket"));

        assertEquals("https://www.example.com/", js("getHomePage"));
        assertEquals(PreferencesHelper.getInstance().getDeviceUID(), js("getUniqueIdentifier"));

        // Refreshing loads a javascript: URL into the WebView; it is posted, so the looper must be
        // idled before lastUrl sees it.
        js("refreshPage");
        idleFor(2);
        assertEquals("javascript:window.location.reload(true)", lastUrl(activity));
        js("loadHomePage");
        idleFor(2);
        assertEquals("https://www.example.com/", lastUrl(activity));
    }

    @Test
    public void pageLaunchesAppsIntentsAndBroadcasts() throws Exception {
        // Device.installApp returns the component of the new app's launch activity, which
        // openApplication must start.
        ComponentName main = Device.installApp("com.example.shop", "Shop");

        js("openApplication", "com.example.shop");
        assertEquals(main, nextStartedActivity().getComponent());

        // A package that is not installed falls back to an app store details page whose id query
        // names that package.
        js("openApplicationOrInstall", "com.example.missing");
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.missing"), nextStartedActivity().getData());

        js("startActivityByClassName", "com.example.shop.Settings", true, "com.example.shop");
        assertEquals(new ComponentName("com.example.shop", "com.example.shop.Settings"), nextStartedActivity().getComponent());

        // The last argument is read as alternating key and value, so "mode,fast" becomes one extra
        // mode=fast; this start goes through startActivityForResult, hence the other queue.
        js("startActivityWithIntent", "com.example.shop.SCAN", true, "com.example.shop", "mode,fast");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.example.shop.SCAN", started.getAction());
        assertEquals("com.example.shop", started.getPackage());
        assertEquals("fast", started.getStringExtra("mode"));

        // "store,12,till,3" yields two extras, store=12 and till=3; the broadcast is recorded on
        // the application, and index 0 is the first one sent in this test.
        js("broadcastIntent", "com.example.shop.REFRESH", true, "store,12,till,3");
        Intent broadcast = shadowOf(Device.app()).getBroadcastIntents().get(0);
        assertEquals("com.example.shop.REFRESH", broadcast.getAction());
        assertEquals("12", broadcast.getStringExtra("store"));
        assertEquals("3", broadcast.getStringExtra("till"));
    }

    @Test
    public void pageTurnsTheScreenAndRestarts() throws Exception {
        // turnScreenOff sets the flag at once, while turnScreenOn clears it only after the looper
        // runs and starts WakeUpActivity.
        js("turnScreenOff");
        assertTrue(KioskLauncher.forceScreenOff);
        js("turnScreenOn");
        idleFor(1);
        assertFalse(KioskLauncher.forceScreenOff);
        assertEquals(WakeUpActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // Restarting books an alarm aimed at KioskActivity rather than starting it directly.
        js("restartApplication");
        assertNotNull(Device.alarm(KioskActivity.class));
    }
}
