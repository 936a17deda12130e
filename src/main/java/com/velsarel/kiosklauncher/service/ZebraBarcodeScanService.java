/*
 * Receives barcode scan intents as an IntentService and forwards the scanned data over EventBus.
 * onHandleIntent accepts only the two BARCODE_SCAN_EVENT actions, and only when the preference to
 * route scanner results through the browser is on. handleScanResult reads the source, data and
 * label type extras using keys from string resources, and falls back to legacy keys when the
 * source is absent. A BarcodeScanEvent is posted if anything subscribes to it, otherwise a
 * KioskBarcodeScanEvent, and both carry the static USE_JAVASCRIPT_CALLBACK flag.
 */
package com.velsarel.kiosklauncher.service;

import android.app.IntentService;
import android.content.Intent;

import com.velsarel.kiosklauncher.R;
import com.velsarel.kiosklauncher.bus.BarcodeScanEvent;
import com.velsarel.kiosklauncher.bus.KioskBarcodeScanEvent;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class ZebraBarcodeScanService extends IntentService {

    /**
     * This flag is read when each event is posted and copied into it. Being public and static,
     * other code can switch it for later scans.
     */
    public static boolean USE_JAVASCRIPT_CALLBACK = false;

    public ZebraBarcodeScanService() {
        super("BarcodeScanService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService hands intents over one at a time on its worker thread, so scans are
        // forwarded in arrival order.
        Timber.d("handle intent");
        if (intent != null && (intent.getAction().equals("com.velsarel.kioskbrowser.BARCODE_SCAN_EVENT")
                || intent.getAction().equals("com.velsarel.kiosklauncher.BARCODE_SCAN_EVENT"))) {
            if (PreferencesHelper.getInstance().useBrowserForBarcodeScannerResults()) {
                try {
                    handleScanResult(intent);
                } catch (Exception e) {
                    Timber.d(e);
                }
            }
        }
    }

    private void handleScanResult(Intent intent) {

        String intentDecoderSource = intent.getStringExtra(getResources().getString(
                R.string.datawedge_intent_key_source));
        String barcode = intent.getStringExtra(getResources().getString(R.string.datawedge_intent_key_data));
        String scanLabelType = intent.getStringExtra(getResources().getString(R.string.datawedge_intent_key_label_type));

        // Only the source key decides whether the legacy keys are used. If the new source key is
        // present but the data key is not, barcode stays null.
        if (intentDecoderSource == null) { // Try old keys
            intentDecoderSource = intent.getStringExtra(getResources().getString(R.string.datawedge_intent_key_source_legacy));
            barcode = intent.getStringExtra(getResources().getString(R.string.datawedge_intent_key_data_legacy));
            scanLabelType = intent.getStringExtra(getResources().getString(R.string.datawedge_intent_key_label_type_legacy));
        }

        Timber.d(" %s via EventBus", intentDecoderSource);
        Timber.d(barcode);
        Timber.d(scanLabelType);

        // With a BarcodeScanEvent subscriber registered, the scan goes there only. Otherwise a
        // KioskBarcodeScanEvent is posted even if nothing receives it.
        if (EventBus.getDefault().hasSubscriberForEvent(BarcodeScanEvent.class)) {
            EventBus.getDefault().post(new BarcodeScanEvent(barcode, ZebraBarcodeScanService.USE_JAVASCRIPT_CALLBACK));
        } else {
            EventBus.getDefault().post(new KioskBarcodeScanEvent(barcode, ZebraBarcodeScanService.USE_JAVASCRIPT_CALLBACK));
        }
    }
}
