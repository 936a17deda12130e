package com.velsarel.kiosklauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * Starts the app as a device does when its icon is tapped and prints what the home screen shows:
 * `mvn -q test -Dtest=StartApp`. Not a test: surefire's default name patterns leave it out. The stand-in server runs
 * meanwhile with the configuration file and store folder that the system properties standin.config and
 * standin.store name (klconfig.json and store in the working directory by default; missing ones answer 404), and so
 * does the Azure Storage stand-in (stubs/azure).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Rule
    public final ProcessReset processReset = new ProcessReset();

    @Test
    public void start() throws Exception {
        StandInServer server = StandIn.start(new File(System.getProperty("standin.config", "klconfig.json")),
                new File(System.getProperty("standin.store", "store")));
        Process azurite = Azurite.start();
        try {
            AppCompatActivity home = (AppCompatActivity) startFromLauncherIcon().get();
            System.out.println("Home screen: " + home.getClass().getName());
            System.out.println("Title: " + home.getSupportActionBar().getTitle());
            for (String item : drawerItems(home)) {
                System.out.println("Drawer item: " + item);
            }
        } finally {
            server.stop();
            Azurite.stop(azurite);
        }
    }

    /**
     * Starts the manifest's MAIN/LAUNCHER activity with the intent a device's launcher sends, then
     * the activity that it starts, and returns the controller of that one.
     */
    static ActivityController<? extends Activity> startFromLauncherIcon() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = start(launch).get();
        return start(shadowOf(launcher).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The labels of the drawer's items, in the order the grid shows them. */
    static List<String> drawerItems(Activity home) {
        RecyclerView drawer = home.findViewById(R.id.appDrawerRecyclerView);
        drawer.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 1080, 4000);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            items.add(((TextView) drawer.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        return items;
    }
}
