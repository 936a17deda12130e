package com.velsarel.kiosklauncher.util;

public interface AppDrawerClickListener {

    // Perform the desired action if a folder is clicked
    void onOpenFolder(String folderName);

    // Launch the desired app for a clicked icon
    void onLaunchApp(String packageName);

    // Launch an activity
    void onLaunchActivity(String activityName);

    // Load the desired url
    void onOpenUrl(String url);

    // Delay the default app launch
    void delayDefaultAppLaunch(boolean isLongPress);
}
