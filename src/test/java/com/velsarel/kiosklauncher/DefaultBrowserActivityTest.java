/*
 * Checks how KioskLauncher takes over as a browser for links from other apps. An ACTION_VIEW link
 * in the BROWSABLE category must resolve to DefaultBrowserActivity. That activity finishes
 * straight away. With trial mode set, it forwards the link to BrowserActivity. With neither
 * licence nor trial, it starts nothing.
 */
package com.velsarel.kiosklauncher;

import static com.velsarel.kiosklauncher.BrowserActivityTest.lastUrl;
import static com.velsarel.kiosklauncher.BrowserActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.velsarel.kiosklauncher.helper.PreferencesHelper;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class DefaultBrowserActivityTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();

    @Test
    public void linkFromAnotherAppOpensInTheBrowser() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // The clock is moved on and trial mode set before the link arrives; the second test leaves
        // both out and gets no forwarding.
        PreferencesHelper.getInstance().setRunInTrialMode();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example.org/story?id=4"))
                .addCategory(Intent.CATEGORY_BROWSABLE);

        // The manifest makes the activity a browser that the default-browser rule can name
        ResolveInfo resolved = Device.app().getPackageManager().resolveActivity(view, 0);
        assertEquals(DefaultBrowserActivity.class.getName(), resolved.activityInfo.name);

        // setup() takes the trampoline through create, start and resume, so by the time get()
        // returns it has already decided whether to forward and has called finish.
        DefaultBrowserActivity trampoline = Robolectric.buildActivity(DefaultBrowserActivity.class, view).setup().get();
        assertTrue(trampoline.isFinishing());
        Intent started = shadowOf(trampoline).getNextStartedActivity();
        // getNextStartedActivity pops the recorded start, so the intent is aimed explicitly at
        // BrowserActivity in this package rather than re-resolved.
        assertEquals(new ComponentName(trampoline, BrowserActivity.class), started.getComponent());

        // BrowserActivityTest.start opens the browser with the forwarded intent, and lastUrl of
        // that activity must be the link unchanged, query string included.
        assertEquals("https://news.example.org/story?id=4", lastUrl(start(started).get()));
    }

    @Test
    public void withoutLicenceOrTrialTheLinkIsNotOpened() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example.org/"));
        DefaultBrowserActivity trampoline = Robolectric.buildActivity(DefaultBrowserActivity.class, view).setup().get();
        assertTrue(trampoline.isFinishing());
        // Without a licence or trial the trampoline still finishes, but nothing was started, so
        // the shadow has no intent to pop and returns null.
        assertNull(shadowOf(trampoline).getNextStartedActivity());
    }
}
