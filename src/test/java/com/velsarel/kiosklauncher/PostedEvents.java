package com.velsarel.kiosklauncher;

import com.velsarel.kiosklauncher.bus.AppUpdateEvent;
import com.velsarel.kiosklauncher.bus.InternalEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.rules.ExternalResource;

/**
 * Records the InternalEvent types (with their message after a colon) and AppUpdateEvent messages posted on the
 * app's event bus during a test.
 */
public class PostedEvents extends ExternalResource {
    public final List<String> events = new CopyOnWriteArrayList<>();

    @Override
    protected void before() throws Throwable {
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onInternalEvent(InternalEvent event) {
        events.add(event.Message == null ? event.Type : event.Type + ":" + event.Message);
    }

    @Subscribe
    public void onAppUpdateEvent(AppUpdateEvent event) {
        events.add(event.message);
    }
}
