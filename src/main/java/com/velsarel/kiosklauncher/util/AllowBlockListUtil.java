package com.velsarel.kiosklauncher.util;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.velsarel.kiosklauncher.helper.PreferencesHelper;

import timber.log.Timber;

public class AllowBlockListUtil {
    public static boolean shouldLoadUrl(String url, Context context) {
        boolean shouldLoad = true;

        // First, check if the url is in the Allow List
        if(!isUrlInAllowList(url)) {
            if (PreferencesHelper.getInstance().allowListEnabled()) {
                shouldLoad = false;

                // Tell the user they tried to load an URI that is explicitly denied
                // Allow List deny has a higher precedence than Block List
                try {
                    if (context != null)
                        Toast.makeText(context, "Allow List Deny - Url: " + url, Toast.LENGTH_LONG).show();

                    Timber.i("Allow List Deny - Url: %s", url);
                } catch (Exception ex) {
                    Timber.d(ex);
                }
            }
        }

        // Next, check if the url is in the Block List
        Boolean inBlockList = isUrlInBlockList(url);
        if(!PreferencesHelper.getInstance().allowListEnabled() && inBlockList) {
            shouldLoad = false;

            // Tell the user they tried to load an URI that is explicitly denied
            if(context != null)
                Toast.makeText(context, "Block List Deny - Url: " + url, Toast.LENGTH_LONG).show();
        }

        return shouldLoad;
    }

    // Determine if the url is listed as an allowed url
    private static Boolean isUrlInAllowList(String url) {
        if (PreferencesHelper.getInstance().allowListEnabled() && PreferencesHelper.getInstance().getAllowListUrls() != null) {
            boolean inAllowList = false;
            try {
                String[] listedUrls = PreferencesHelper.getInstance().getAllowListUrls().trim().split(",");
                String host = String.valueOf(Uri.parse(url.toLowerCase()).getHost());
                for (String listedUrl : listedUrls) {
                    try {
                        // The entry's host must be the url's host or a domain above it
                        String entry = listedUrl.trim().toLowerCase();
                        String allowedHost = String.valueOf(Uri.parse(entry.contains("://") ? entry : "http://" + entry).getHost());
                        if (!listedUrl.isEmpty() && url.toLowerCase().contains(entry) && (host.equals(allowedHost) || host.endsWith("." + allowedHost))) {
                            // Make sure that the specified Allow List value is not only found in the query string of the URI
                            int queryIndex = url.indexOf("?");
                            int entryIndex = url.toLowerCase().indexOf(listedUrl.trim().toLowerCase());

                            if(queryIndex > -1 && entryIndex > queryIndex)
                                inAllowList = false;
                            else
                                inAllowList = true;

                            // If this entry is allowed, break the Allow List loop
                            if(inAllowList)
                                break;
                        }
                    } catch (Exception ex) {
                        break;
                    }
                }
            } catch (Exception ex) {
                // Do nothing
            }

            return inAllowList;
        }
        else if (PreferencesHelper.getInstance().allowListEnabled() && PreferencesHelper.getInstance().getAllowListUrls() == null) {
            return false;
        } // We're not using Allow List, so give the benefit of the doubt and allow all
        else if(!PreferencesHelper.getInstance().allowListEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    // Determine if the url is listed as a denied url
    private static Boolean isUrlInBlockList(String url) {
        if (PreferencesHelper.getInstance().blockListEnabled() && PreferencesHelper.getInstance().getBlockListUrls() != null) {
            boolean inBlockList = false;
            boolean matched = false;
            try {
                String[] listedUrls = PreferencesHelper.getInstance().getBlockListUrls().trim().split(",");
                for (String listedUrl : listedUrls) {
                    if (!listedUrl.isEmpty() && url.toLowerCase().contains(listedUrl.trim().toLowerCase()) && !listedUrl.contentEquals("")) {
                        matched = true;
                    }
                }

                // Remove http://, https://, and www. from the browser home page
                String homePage = PreferencesHelper.getInstance().getBrowserHomePage();
                if(homePage.contains("http"))
                    homePage = homePage.replace("https://", "").replace("http://", "").replace("www.", "");

                // Urls on the home page's domain and file URIs are never blocked
                url = url.replace("https://", "").replace("http://", "").replace("www.", "");
                if (!url.toLowerCase().startsWith(homePage) && !url.toLowerCase().startsWith("file://"))
                    inBlockList = matched;
            } catch (Exception ex) {
                inBlockList = matched;
            }

            return inBlockList;
        }  else {
            return false;
        }
    }
}
