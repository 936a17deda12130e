/*
 * Holds one app drawer entry: a type code from the constants below, a display label, a data string
 * whose meaning depends on the type, and an icon image id.
 */
package com.velsarel.kiosklauncher.model;

public class AppDrawerItem  {
    public static final int TYPE_APP = 1;
    public static final int TYPE_LAUNCHER_ACTIVITY = 2;
    public static final int TYPE_URL = 3;
    public static final int TYPE_FOLDER = 4;
    public Integer type;
    public String name;
    public String data;
    /**
     * Stays 0 when Folder.getAppDrawerUrls finds no matching Icon for a URL.
     */
    public int iconImageID;

    public AppDrawerItem(int type, String name, String data, int iconImageID) {
        this.type = type;
        this.name = name;
        this.data = data;
        this.iconImageID = iconImageID;
    }

}
