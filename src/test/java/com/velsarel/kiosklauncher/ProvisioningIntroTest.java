/*
 * Walks the provisioning intro slides by tapping on-screen text, on a device made device owner
 * with another launcher installed. The first test goes from the date slide through Next and OK. It
 * expects the kiosk to become default launcher and an add-account request to start, and the intro
 * to finish only once that request returns RESULT_OK and a home intent has started. The second
 * test checks that Skip on the account slide makes the kiosk default and goes home without asking
 * for an account. Each tap idles the main looper so the click's work has run before the next
 * assertion.
 */
package com.velsarel.kiosklauncher;

import static com.velsarel.kiosklauncher.Device.app;
import static com.velsarel.kiosklauncher.Device.installOtherLauncher;
import static com.velsarel.kiosklauncher.Device.makeDeviceOwner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velsarel.kiosklauncher.ui.ProvisioningIntroActivity;
import com.velsarel.kiosklauncher.util.AppState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningIntroTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();

    // The visible view showing exactly this text, or null
    private static View shown(View view, String text) {
        // A view that is not visible hides its whole subtree, so the search returns here without
        // looking at its children. Otherwise the search is depth first and returns the first match
        // in child order.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares only the characters of the view's CharSequence, so styled text
        // still matches. Buttons are TextViews, so they are found as well.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void tap(Activity activity, String text) {
        // When no visible view shows the text, shown returns null and this line throws, failing
        // the test at the tap itself.
        shown(activity.getWindow().getDecorView(), text).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void introShowsTheDateSlideThenTheAccountSlideAndDoneAddsAnAccountBeforeGoingHome() {
        makeDeviceOwner();
        installOtherLauncher();
        ProvisioningIntroActivity intro = Robolectric.buildActivity(ProvisioningIntroActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View screen = intro.getWindow().getDecorView();

        assertNotNull(shown(screen, intro.getString(R.string.provisioning_datetime)));
        // Skip is not visible on the date slide, and shows only on the account slide after Next.
        assertEquals(null, shown(screen, "Skip"));

        tap(intro, "Next");
        assertNotNull(shown(screen, "Google Account"));
        ShadowActivity shadow = shadowOf(intro);
        // Next both moves to the account slide and opens the system date settings, and it shows
        // the provisioning_datetime_notice toast.
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadow.getNextStartedActivity().getAction());
        assertEquals(intro.getString(R.string.provisioning_datetime_notice), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(screen, "Skip") instanceof Button);

        tap(intro, intro.getString(android.R.string.ok));
        // OK makes this package the default launcher in place of the other launcher installed
        // above, and then asks for an account.
        assertEquals(app().getPackageName(), AppState.getDefaultLauncher(app()));
        ShadowActivity.IntentForResult addAccount = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ADD_ACCOUNT, addAccount.intent.getAction());
        // The intro stays open while the add-account request is pending.
        assertFalse(intro.isFinishing());

        shadow.receiveResult(addAccount.intent, Activity.RESULT_OK, null);
        assertTrue(intro.isFinishing());
        assertTrue(shadow.getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void skipOnTheAccountSlideMakesTheKioskHomeAndGoesThere() {
        makeDeviceOwner();
        installOtherLauncher();
        ProvisioningIntroActivity intro = Robolectric.buildActivity(ProvisioningIntroActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        tap(intro, "Next");
        // Takes the date-settings intent started by Next off the list, so the later
        // getNextStartedActivity returns the home intent started by Skip.
        shadowOf(intro).getNextStartedActivity();

        tap(intro, "Skip");

        assertEquals(app().getPackageName(), AppState.getDefaultLauncher(app()));
        assertTrue(intro.isFinishing());
        assertTrue(shadowOf(intro).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
