package com.velsarel.kiosklauncher.remote;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/**
 * Robolectric's device policy manager, which also records the reboots and app data clears asked of it.
 */
@Implements(DevicePolicyManager.class)
public class HostPolicy extends ShadowDevicePolicyManager {
    static final List<String> calls = new CopyOnWriteArrayList<>();

    @Implementation
    protected void reboot(ComponentName admin) {
        calls.add("reboot");
    }

    @Implementation
    protected void clearApplicationUserData(ComponentName admin, String packageName, Executor executor,
            DevicePolicyManager.OnClearApplicationUserDataListener listener) {
        calls.add("clear " + packageName);
    }
}
