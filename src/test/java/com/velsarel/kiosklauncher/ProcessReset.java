package com.velsarel.kiosklauncher;

import androidx.core.app.JobIntentService;
import androidx.work.impl.WorkManagerImpl;

import com.velsarel.kiosklauncher.helper.LicenceHelper;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.receiver.PushReceiver;
import com.velsarel.kiosklauncher.service.ObjectBoxJobIntentService;
import com.velsarel.kiosklauncher.service.ZebraBarcodeScanService;

import java.lang.reflect.Field;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.junit.rules.ExternalResource;

/**
 * Robolectric keeps one class loader for many tests, so the process-wide state that a device loses with its
 * process would carry one test's state into the next. After each test this resets it, so that the next test's
 * application starts as a new process does.
 */
public class ProcessReset extends ExternalResource {

    @Override
    protected void after() {
        setStatic(PreferencesHelper.class, "sInstance", null);
        setStatic(LicenceHelper.class, "sInstance", null);
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
        setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        // JobIntentService keeps each service's enqueuer, holding the job scheduler of this test's application
        ((Map<?, ?>) getStatic(JobIntentService.class, "sClassWorkEnqueuer")).clear();
        KioskLauncher.forceScreenOff = false;
        KioskLauncher.heartbeatFail = false;
        KioskLauncher.heartbeatFailMessage = "";
        KioskLauncher.pushFailMessage = "";
        PushReceiver.lastUniqueReferenceHandled = "";
        setStatic(ObjectBoxJobIntentService.class, "logLineCountSinceUpload", 0);
        ZebraBarcodeScanService.USE_JAVASCRIPT_CALLBACK = false;
        BrowserActivity.GENERIC_BARCODE_SCANNER_USE_JAVASCRIPT_CALLBACK = false;
        // what the tests' shadows kept
        QueuedWork.queue.clear();
        OwnerActions.actions.clear();
    }

    public static Object getStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
