/*
 * Holds the intent action and extra names shared by the launcher's components; its onReceive
 * ignores every broadcast.
 */
package com.velsarel.kiosklauncher.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InternalReceiver extends BroadcastReceiver {
    /**
     * Identifier actions for this launcher and for the standalone browser package.
     */
    public final static String KIOSK_LAUNCHER_IDENTIFIER = "com.velsarel.kiosklauncher.intent.KIOSK_LAUNCHER_IDENTIFIER";
    public final static String KIOSK_BROWSER_STANDALONE_IDENTIFIER = "com.velsarel.kioskbrowserstandalone.intent.KIOSK_BROWSER_STANDALONE_IDENTIFIER";
    /**
     * Names of the software-download and update outcome events.
     */
    public final static String EVENT_SOFTWARE_DOWNLOADED = "com.velsarel.kiosklauncher.intent.EVENT_SOFTWARE_DOWNLOADED";
    public final static String EVENT_SOFTWARE_DOWNLOAD_FAILED = "com.velsarel.kiosklauncher.intent.EVENT_SOFTWARE_DOWNLOAD_FAILED";
    public final static String EVENT_SOFTWARE_UPDATE_NOT_REQUIRED = "com.velsarel.kiosklauncher.intent.EVENT_SOFTWARE_UPDATE_NOT_REQUIRED";
    public final static String EVENT_SOFTWARE_UPDATED = "com.velsarel.kiosklauncher.intent.EVENT_SOFTWARE_UPDATED";

    /**
     * Update variant selectors; PushReceiver passes UPGRADE_CURRENT_VERSION or
     * UPGRADE_BETA_VERSION to DownloadJobIntentService.downloadUpdate.
     */
    public final static String UPGRADE_PREVIOUS_VERSION = "com.velsarel.kiosklauncher.intent.UPGRADE_PREVIOUS_VERSION";
    public final static String UPGRADE_CURRENT_VERSION = "com.velsarel.kiosklauncher.intent.UPGRADE_CURRENT_VERSION";
    public final static String UPGRADE_BETA_VERSION = "com.velsarel.kiosklauncher.intent.UPGRADE_BETA_VERSION";

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
