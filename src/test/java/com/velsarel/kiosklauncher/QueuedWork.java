package com.velsarel.kiosklauncher;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Robolectric's job scheduler keeps the jobs that JobIntentService.enqueueWork books but drops their work items.
 * This one also keeps each item's intent, addressed to its service, so a test can read the queued work or run it
 * through its service as the job scheduler would. ProcessReset empties the queue after each test.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class QueuedWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    public static final List<Intent> queue = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        queue.add(new Intent(work.getIntent()).setComponent(job.getService()));
        return super.enqueue(job, work);
    }

    /**
     * Intents queued for the service and not run yet, oldest first.
     */
    public static List<Intent> queued(Class<?> service) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : queue) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Runs the queued work of the given services, each item in a new service instance, until none is left, work
     * queued meanwhile included.
     */
    @SuppressWarnings("unchecked")
    public static void run(Class<?>... services) throws Exception {
        List<String> names = new ArrayList<>();
        for (Class<?> service : services) {
            names.add(service.getName());
        }
        for (int ran = 0; ran < 100; ran++) {
            Intent next = queue.stream().filter(i -> names.contains(i.getComponent().getClassName())).findFirst().orElse(null);
            if (next == null) {
                return;
            }
            queue.remove(next);
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
            ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
            Method onHandleWork = type.getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            onHandleWork.invoke(controller.get(), next);
            controller.destroy();
        }
        throw new IllegalStateException("Work keeps being queued");
    }
}
