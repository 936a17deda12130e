/*
 * Holds two lists of installed ApplicationInfo entries, one for launchable apps and one for all
 * apps. Both lists start empty rather than null.
 */
package com.velsarel.kiosklauncher.model;

import android.content.pm.ApplicationInfo;

import java.util.ArrayList;
import java.util.List;

public class AppsGroup {

    List<ApplicationInfo> launchableApplications = new ArrayList<>();
    List<ApplicationInfo> allApplications = new ArrayList<>();

    public List<ApplicationInfo> getLaunchableApplications() {
        return launchableApplications;
    }

    /**
     * Stores the given reference as-is. Passing null replaces the empty default, and the matching
     * getter then returns null.
     */
    public void setLaunchableApplications(List<ApplicationInfo> launchableApplications) {
        this.launchableApplications = launchableApplications;
    }

    public List<ApplicationInfo> getAllApplications() {
        return allApplications;
    }

    public void setAllApplications(List<ApplicationInfo> allApplications) {
        this.allApplications = allApplications;
    }
}
