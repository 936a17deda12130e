package com.velsarel.kiosklauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.velsarel.kiosklauncher.bus.InternalEvent;
import com.velsarel.kiosklauncher.helper.LicenceHelper;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class KioskLauncherStartTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();
    @Rule
    public final PostedEvents posted = new PostedEvents();

    @Test
    public void applicationStartsFromTheManifest() {
        Application app = Device.app();

        assertEquals(app, KioskLauncher.getInstance());
        assertNotNull(LicenceHelper.getInstance());
        assertNotEquals("undefined", PreferencesHelper.getInstance().getDeviceUID());
        assertNotNull(KioskLauncher.klrClient);
        assertNotNull(KioskLauncher.kLicenceClient);

        Intent installed = new Intent("com.velsarel.kiosklauncher.INSTALL_COMPLETE")
                .setPackage(app.getPackageName())
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.example.app");
        app.sendBroadcast(installed);
        ShadowLooper.idleMainLooper();
        assertTrue(posted.events.contains(InternalEvent.TYPE_APP_INSTALLED));
    }
}
