package com.velsarel.kiosklauncher;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/**
 * The device policy manager of a device, extended by the two owner actions that Robolectric's does not keep:
 * reboot and clearing an app's data. ProcessReset empties the list after each test.
 */
@Implements(DevicePolicyManager.class)
public class OwnerActions extends ShadowDevicePolicyManager {
    public static final List<String> actions = new CopyOnWriteArrayList<>();

    @Implementation
    protected void reboot(ComponentName admin) {
        actions.add("reboot");
    }

    @Implementation
    protected void clearApplicationUserData(ComponentName admin, String packageName, Executor executor,
            DevicePolicyManager.OnClearApplicationUserDataListener listener) {
        actions.add("clear " + packageName);
    }
}
