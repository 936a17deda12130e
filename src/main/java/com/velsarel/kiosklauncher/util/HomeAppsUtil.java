/*
 * Builds a chooser of the home-screen apps installed besides this one and starts the one picked.
 * showLauncherPickerDialog queries every CATEGORY_HOME activity and drops those of this package.
 * With nothing left it opens the system Home settings; otherwise a list dialog's item position
 * indexes the filtered list. Exceptions in the query, dialog or launch are logged, not thrown.
 */
package com.velsarel.kiosklauncher.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.velsarel.kiosklauncher.R;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class HomeAppsUtil {

    /**
     * Lists the HOME apps of other packages and starts the one picked. With none installed, the
     * Home settings screen opens instead.
     */
    public static void showLauncherPickerDialog(Activity activity) {
        try {
            PackageManager pm = activity.getPackageManager();

            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> launchers = pm.queryIntentActivities(homeIntent, 0);

            List<ResolveInfo> otherLaunchers = new ArrayList<>();
            // Comparing package names removes every home activity of this app, so its own launcher
            // is never offered.
            for (ResolveInfo resolveInfo : launchers) {
                if (!resolveInfo.activityInfo.packageName.equals(activity.getPackageName())) {
                    otherLaunchers.add(resolveInfo);
                }
            }

            if (otherLaunchers.isEmpty()) {
                activity.startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
                return;
            }

            // Labels are filled in the same order as otherLaunchers, so the dialog's "which" index
            // picks the matching entry.
            String[] labels = new String[otherLaunchers.size()];
            for (int i = 0; i < otherLaunchers.size(); i++) {
                labels[i] = otherLaunchers.get(i).loadLabel(pm).toString();
            }

            new AlertDialog.Builder(activity)
                    .setTitle(R.string.pref_title_exit_launcher_alternative)
                    .setItems(labels, (dialog, which) -> {
                        try {
                            ActivityInfo activityInfo = otherLaunchers.get(which).activityInfo;
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            // The explicit class name starts exactly the picked activity, not
                            // whichever home app the system would resolve for a bare HOME intent.
                            intent.setClassName(activityInfo.packageName, activityInfo.name);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Timber.e(e);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } catch (Exception e) {
            Timber.e(e);
        }
    }
}
