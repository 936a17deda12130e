/*
 * Helpers the home screen tests share for driving KioskActivity. They start it through the
 * launcher icon, advance the main looper's clock and pop started intents. They also find drawer
 * rows by their visible title and send raw touches to the drawer. Last, they fill in and confirm
 * an EnterPasswordDialog. Most helpers idle the main looper after acting, so the tests can assert
 * on the result straight away.
 */
package com.velsarel.kiosklauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.velsarel.kiosklauncher.util.EnterPasswordDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the home screen tests share: starting it, and the user's taps. */
final class Home {

    static KioskActivity start() throws Exception {
        // The cast assumes the launcher icon path ends on KioskActivity; if another activity is in
        // front, the ClassCastException fails the test.
        return (KioskActivity) StartApp.startFromLauncherIcon().get();
    }

    static void idleFor(long millis) {
        // Runs every main looper task due within the window and moves the clock by exactly that
        // much, so idleFor(59900) and then idleFor(100) reach one 60 s mark together.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Intent nextStarted(Activity activity) {
        // Each call removes one recorded start, so a second call after a single launch returns
        // null.
        return shadowOf(activity).getNextStartedActivity();
    }

    static RecyclerView drawer(Activity home) {
        // drawerItems is called only for its effect on the drawer before the view is looked up;
        // its list is dropped.
        StartApp.drawerItems(home);
        return home.findViewById(R.id.appDrawerRecyclerView);
    }

    static View drawerItem(Activity home, String label) {
        RecyclerView drawer = drawer(home);
        // Only the RecyclerView's current child views are searched, so a row that is not laid out
        // is not found and the AssertionError is thrown.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View item = drawer.getChildAt(i);
            if (((TextView) item.findViewById(R.id.item_title)).getText().toString().equals(label)) {
                return item;
            }
        }
        throw new AssertionError("no drawer item " + label);
    }

    /** A tap on the drawer's empty area below the items. */
    static void tapEmptyDrawer(Activity home) {
        RecyclerView drawer = drawer(home);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share one timestamp, at x 500, y 3500, making a quick tap far below the
            // rows; each event is recycled once dispatched.
            MotionEvent event = MotionEvent.obtain(now, now, action, 500, 3500, 0);
            drawer.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    static List<EnterPasswordDialog> passwordDialogs(FragmentActivity home) {
        // Idling first lets a dialog that was just shown finish its fragment transaction, so it
        // shows up in getFragments.
        shadowOf(Looper.getMainLooper()).idle();
        List<EnterPasswordDialog> dialogs = new ArrayList<>();
        for (Object fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof EnterPasswordDialog) {
                dialogs.add((EnterPasswordDialog) fragment);
            }
        }
        return dialogs;
    }

    /** Types a password on the dialog's PIN pad (digits) or keyboard (text) and taps OK. */
    static void enterPassword(FragmentActivity home, String password) {
        // Takes the first password dialog; if none is showing, get(0) throws and the test fails.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) passwordDialogs(home).get(0).getDialog();
        int[] pins = {R.id.buttonPin0, R.id.buttonPin1, R.id.buttonPin2, R.id.buttonPin3, R.id.buttonPin4,
                R.id.buttonPin5, R.id.buttonPin6, R.id.buttonPin7, R.id.buttonPin8, R.id.buttonPin9};
        for (char c : password.toCharArray()) {
            if (Character.isDigit(c)) {
                // c - '0' turns the digit into an index, for example '7' (55) minus '0' (48) gives
                // 7 and buttonPin7.
                dialog.findViewById(pins[c - '0']).performClick();
            } else {
                ((TextView) dialog.findViewById(R.id.txt_password)).append(String.valueOf(c));
            }
        }
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after OK lets the work the confirmation posts run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
