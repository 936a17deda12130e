package com.velsarel.kiosklauncher.util;

import android.util.Log;

import com.velsarel.kiosklauncher.KioskLauncher;
import com.velsarel.kiosklauncher.model.LogEntry;
import com.velsarel.kiosklauncher.service.ObjectBoxJobIntentService;

import java.util.Date;

/**
 * Receives every Timber line while logging is enabled and hands it to the ObjectBox log. It must
 * not log through Timber itself, since that would feed its own output back in.
 */
public class CrashLibrary {

    public static void log(int priority, String tag, String message) {
        try {
            String line = priorityLetter(priority) + "/" + tag + ": " + message;
            ObjectBoxJobIntentService.log(KioskLauncher.getInstance(), new LogEntry(0, new Date(), line), false);
        } catch (Exception e) {
            Log.d(CrashLibrary.class.getSimpleName(), "Failed to store log line", e);
        }
    }

    private static String priorityLetter(int priority) {
        switch (priority) {
            case Log.VERBOSE:
                return "V";
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            case Log.ASSERT:
                return "A";
            default:
                return String.valueOf(priority);
        }
    }
}
