package com.velsarel.kiosklauncher;

import static org.junit.Assert.assertEquals;

import com.velsarel.kiosklauncher.model.LogEntry;
import com.velsarel.kiosklauncher.model.LogEntry_;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The class path holds ObjectBox's native library for x86-64 Linux only (objectbox-linux); on other machines, such as
 * Arm Linux, KioskLauncher catches the failure and runs without the store. The store is open exactly where the library
 * exists, and there it keeps log entries and reads them back.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjectBoxStoreTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();

    @Test
    public void logEntryIsStoredAndReadBack() {
        BoxStore store = ((KioskLauncher) Device.app()).getBoxStore();
        boolean nativeLibrary = System.getProperty("os.name").equals("Linux") && System.getProperty("os.arch").equals("amd64");
        assertEquals(nativeLibrary, store != null);
        if (store == null) {
            return;
        }
        Box<LogEntry> box = store.boxFor(LogEntry.class);
        box.put(new LogEntry(0, new Date(1000L), "first"));
        box.put(new LogEntry(0, new Date(2000L), "second"));

        List<LogEntry> entries = box.query().orderDesc(LogEntry_.logged).build().find();
        assertEquals(2, entries.size());
        assertEquals("second", entries.get(0).message);
        assertEquals(1000L, entries.get(1).logged.getTime());
    }
}
