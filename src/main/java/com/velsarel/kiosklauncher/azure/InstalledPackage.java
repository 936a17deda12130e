/*
 * Plain holder for one installed app's label, package name, system flags and version details.
 */
package com.velsarel.kiosklauncher.azure;

public class InstalledPackage {
    public String label;
    public String packagename;
    public boolean systemapp;
    public boolean systemupdatedapp;
    public String version;
    public int versioncode;

}
