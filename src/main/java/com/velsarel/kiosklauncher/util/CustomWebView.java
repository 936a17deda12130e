package com.velsarel.kiosklauncher.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.helper.StorageHelper;

/**
 * The kiosk browser's WebView. It applies the browser preferences and expands the home page
 * placeholders %LOCALCONTENT% (the kiosk storage folder) and %LOCALSTORAGE% (the base storage
 * folder) into file:// URLs.
 */
public class CustomWebView extends WebView {

    private static final String LOCAL_CONTENT = "%LOCALCONTENT%";
    private static final String LOCAL_STORAGE = "%LOCALSTORAGE%";

    public CustomWebView(Context context) {
        super(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initializePreferences() {
        PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();
        WebSettings webSettings = getSettings();

        // The page bridge and the javascript: URLs the browser loads need JavaScript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Needed for file:// pages, such as the local content home page
        webSettings.setAllowFileAccess(true);

        webSettings.setSupportZoom(preferencesHelper.pageZooming());
        webSettings.setBuiltInZoomControls(preferencesHelper.pageZooming());
        webSettings.setDisplayZoomControls(false);

        webSettings.setLoadWithOverviewMode(preferencesHelper.overviewMode());
        webSettings.setUseWideViewPort(preferencesHelper.useWideViewPort());

        // The stock user agent is kept for Settings and the remote device report
        preferencesHelper.setDefaultUserAgent(WebSettings.getDefaultUserAgent(getContext()));

        // A custom user agent wins over the chosen one. An empty value restores the stock one.
        String userAgent = preferencesHelper.getCustomUserAgent();
        if (userAgent.isEmpty()) {
            userAgent = preferencesHelper.getUserAgent();
        }
        webSettings.setUserAgentString(userAgent.isEmpty() ? null : userAgent);
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(resolvePlaceholders(url));
    }

    /**
     * The placeholders are matched at the start of the URL, ignoring case, as
     * PreferencesHelper.getBrowserHomePage accepts them. For example %LOCALCONTENT%index.html
     * becomes file:///storage/emulated/0/kiosklauncher/index.html.
     */
    private static String resolvePlaceholders(String url) {
        if (url.toUpperCase().startsWith(LOCAL_CONTENT)) {
            return toFileUrl(StorageHelper.getKioskStorageDirectory(StorageHelper.ROOTDIR), url.substring(LOCAL_CONTENT.length()));
        } else if (url.toUpperCase().startsWith(LOCAL_STORAGE)) {
            return toFileUrl(StorageHelper.getDefaultStorageDirectory(), url.substring(LOCAL_STORAGE.length()));
        }
        return url;
    }

    /**
     * Joins with exactly one "/", whether or not the home page has one after the placeholder.
     */
    private static String toFileUrl(String directory, String path) {
        if (directory.endsWith("/")) {
            directory = directory.substring(0, directory.length() - 1);
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return "file://" + directory + path;
    }
}
