/*
 * Collects barcode results sent as broadcasts by six hardware-scanner actions and turns them into
 * EventBus events. Each action carries the result under its own extra key. The event goes to
 * BarcodeScanEvent subscribers, and to KioskBarcodeScanEvent when none is registered.
 */
package com.velsarel.kiosklauncher.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.velsarel.kiosklauncher.BrowserActivity;
import com.velsarel.kiosklauncher.bus.BarcodeScanEvent;
import com.velsarel.kiosklauncher.bus.KioskBarcodeScanEvent;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;

import org.greenrobot.eventbus.EventBus;

public class GenericBarcodeScanReceiver extends BroadcastReceiver {

    // Registers the receiver for the broadcast of each scanner that onReceive reads
    public static void register(Context context, GenericBarcodeScanReceiver receiver) {
        for (String action : new String[]{"android.intent.ACTION_DECODE_DATA", "scan.rcv.message", "urovo.rcv.message",
                "com.android.server.scannerservice.broadcast", "nlscan.action.SCANNER_RESULT", "com.zkc.scancode"}) {
            // The receiver is registered as exported because the scanner broadcasts come from
            // other packages.
            ContextCompat.registerReceiver(context, receiver, new IntentFilter(action), ContextCompat.RECEIVER_EXPORTED);
        }
    }

    //Listens for barcode scanning events.
    @Override
    public void onReceive(Context context, Intent intent) {
        // When the preference that routes scanner results to the browser is off, every broadcast
        // is ignored.
        if ((intent != null) && PreferencesHelper.getInstance().useBrowserForBarcodeScannerResults()) {
            BarcodeScanEvent event = null;
            boolean useJavaScriptCallback = BrowserActivity.GENERIC_BARCODE_SCANNER_USE_JAVASCRIPT_CALLBACK;

            // A broadcast whose action matches none of these branches leaves event null, and
            // nothing is posted.
            if (intent.getAction().equals("android.intent.ACTION_DECODE_DATA")) {
                String barcodeString = intent.getStringExtra("barcode_string");
                event = new BarcodeScanEvent(barcodeString, useJavaScriptCallback);
            } else if (intent.getAction().equals("com.android.server.scannerservice.broadcast")) {
                String barcodeString = intent.getStringExtra("scannerdata");
                // This action's result is read from "scannerdata" first, then from "m3scannerdata"
                // when the first extra is absent.
                if (barcodeString == null)
                    barcodeString = intent.getStringExtra("m3scannerdata");
                event = new BarcodeScanEvent(barcodeString, useJavaScriptCallback);
            } else if (intent.getAction().equals("nlscan.action.SCANNER_RESULT")) {
                String barcodeString = intent.getStringExtra("SCAN_BARCODE1");
                String scanState = intent.getStringExtra("SCAN_STATE");
                // Results are posted only when SCAN_STATE is "ok"; any other state is dropped
                // without an event.
                if (scanState.equals("ok")) {
                    event = new BarcodeScanEvent(barcodeString, useJavaScriptCallback);
                }
            } else if (intent.getAction().equals("scan.rcv.message") || intent.getAction().equals("urovo.rcv.message")) {
                byte[] barcodeBytes = intent.getByteArrayExtra("barocode");
                int barcodeLength = intent.getIntExtra("length", 0);
                // Only the first length bytes of the array are decoded with the platform charset.
                // When "length" is missing it defaults to 0, giving an empty barcode string.
                String barcodeString = new String(barcodeBytes, 0, barcodeLength);
                event = new BarcodeScanEvent(barcodeString, useJavaScriptCallback);
            } else if (intent.getAction().equals("com.zkc.scancode")) {
                String barcodeString = intent.getStringExtra("code");
                event = new BarcodeScanEvent(barcodeString, useJavaScriptCallback);
            }

            if (event != null)
            {
                // Posting falls back to KioskBarcodeScanEvent, copying the result and callback
                // flag, so a scan still reaches a listener when no browser subscriber is
                // registered.
                if (EventBus.getDefault().hasSubscriberForEvent(BarcodeScanEvent.class))
                    EventBus.getDefault().post(event);
                else
                    EventBus.getDefault().post(new KioskBarcodeScanEvent(event.Result, event.IsCallback));
            }
        }
    }
}
