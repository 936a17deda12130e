/*
 * Models a named folder of application entries and URL entries, and turns the URL entries into
 * drawer items. Each URL entry is either an address or "address;label". getAppDrawerUrls splits
 * each entry, picks a label, adds a scheme to the address where needed, and looks up a matching
 * Icon from the list held by PreferencesHelper. The count methods treat a null list as empty.
 */
package com.velsarel.kiosklauncher.model;

import com.velsarel.kiosklauncher.helper.PreferencesHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Folder {
    public String name;
    public List<String> applications;
    public List<String> urls;

    public Folder(String name, List<String> applications, List<String> urls) {
        this.name = name;
        this.applications = applications;
        this.urls = urls;
    }

    public String getApplicationCountString() {
        if (applications != null) {
            return String.valueOf(applications.size());
        }
        return "0";
    }

    public int getApplicationCount() {
        if (this.applications != null) {
            return this.applications.size();
        }
        return 0;
    }

    public String getUrlCount() {
        if (urls != null) {
            return String.valueOf(urls.size());
        }
        return "0";
    }

    public int getUrlCountInteger() {
        if (urls != null) {
            return urls.size();
        }
        return 0;
    }

    public List<AppDrawerItem> getAppDrawerUrls() {
        List<Icon> icons = PreferencesHelper.getInstance().getIconsList();

        List<AppDrawerItem> appDrawerUrls = new ArrayList<>();
        if (urls != null) {
            if (!urls.isEmpty()) {
                for (String url : urls) {
                    String[] split = url.split(";");
                    String name = split[0].trim();
                    // Text after the first semicolon becomes the label; any further segments are
                    // ignored.
                    if (split.length > 1) {
                        name = split[1].trim();
                    } else {
                        try {
                            name = new URL(split[0].trim()).getHost();
                            name = name.toLowerCase();
                            name = name.replace("www.", "");

                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }

                    String data = split[0].trim();
                    if (!(split[0].trim().startsWith("http://")) && !(split[0].trim().startsWith("https://")) && !(split[0].trim().startsWith("file://"))) {
                        data = "http://" + split[0].trim();
                    }

                    // Copied into an effectively final local so the lambda below can capture it.
                    String finalData = data;
                    // Matching ignores case and compares against the address after the scheme is
                    // added. If several icons share that address, the first one wins.
                    Icon foundIcon = icons.stream().filter(i -> i.data.toLowerCase().contentEquals(finalData.toLowerCase())).findFirst().orElse(null);
                    int iconImageId = 0;
                    if (foundIcon != null) {
                        iconImageId = foundIcon.imageID;
                    }
                    AppDrawerItem item = new AppDrawerItem(AppDrawerItem.TYPE_URL, name, data, iconImageId);
                    appDrawerUrls.add(item);
                }
            }
        }
        return appDrawerUrls;
    }
}
