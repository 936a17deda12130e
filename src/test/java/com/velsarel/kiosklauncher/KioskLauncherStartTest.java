package com.velsarel.kiosklauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.velsarel.kiosklauncher.bus.InternalEvent;
import com.velsarel.kiosklauncher.helper.LicenceHelper;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class KioskLauncherStartTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();

    private final List<String> events = new ArrayList<>();

    @Subscribe
    public void onInternalEvent(InternalEvent event) {
        events.add(event.Type);
    }

    @Test
    public void applicationStartsFromTheManifest() {
        KioskLauncher app = (KioskLauncher) RuntimeEnvironment.getApplication();

        assertEquals(app, KioskLauncher.getInstance());
        assertNotNull(LicenceHelper.getInstance());
        assertNotEquals("undefined", PreferencesHelper.getInstance().getDeviceUID());
        assertNotNull(KioskLauncher.klrClient);
        assertNotNull(KioskLauncher.kLicenceClient);

        EventBus.getDefault().register(this);
        try {
            Intent installed = new Intent("com.velsarel.kiosklauncher.INSTALL_COMPLETE")
                    .setPackage(app.getPackageName())
                    .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.example.app");
            app.sendBroadcast(installed);
            ShadowLooper.idleMainLooper();
            assertTrue(events.contains(InternalEvent.TYPE_APP_INSTALLED));
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }
}
