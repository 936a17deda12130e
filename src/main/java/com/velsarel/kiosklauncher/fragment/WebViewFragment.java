/*
 * Hosts the kiosk browser. onActivityCreated builds a CustomWebView and wires a WebChromeClient
 * and a WebViewClient that route navigation, page permission requests, uploads, JavaScript
 * dialogs, TLS errors and HTTP auth through the preferences and the allow/block list, and then
 * loads the configured home page. The host activity must implement
 * WebViewFragmentInteractionListener; onAttach casts it, and the fragment sends it address bar
 * text, back-exit requests and app-launch notices. Pages reach device functions through
 * WebAppInterface, which is exposed to JavaScript as "Android", and most of its methods first
 * check the JavaScript-interface preference. The fragment's shared state includes the pending
 * upload callback, the registered key-event callback name and the timestamp that throttles
 * loadWebView.
 */
package com.velsarel.kiosklauncher.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.velsarel.kiosklauncher.BrowserActivity;
import com.velsarel.kiosklauncher.KioskLauncher;
import com.velsarel.kiosklauncher.R;
import com.velsarel.kiosklauncher.helper.JSPreferences;
import com.velsarel.kiosklauncher.helper.NetworkHelper;
import com.velsarel.kiosklauncher.helper.Permissions;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.service.AutomaticConfigPollingIntentService;
import com.velsarel.kiosklauncher.service.ZebraBarcodeScanService;
import com.velsarel.kiosklauncher.util.AllowBlockListUtil;
import com.velsarel.kiosklauncher.util.AppState;
import com.velsarel.kiosklauncher.util.ContentDispositionFileNameParser;
import com.velsarel.kiosklauncher.util.CustomWebView;
import com.velsarel.kiosklauncher.util.DeviceOwner;
import com.velsarel.kiosklauncher.util.Misc;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import timber.log.Timber;

/**
 * WebView Fragment
 *
 */

public class WebViewFragment extends Fragment {

    /**
     * setupWebView creates a new instance and adds it to baseLayout. Public methods that can run
     * before onActivityCreated, or from the JavaScript bridge, null-check it first.
     */
    private CustomWebView webView;
    /**
     * Container that holds the web view. It is filled in setupWebView.
     */
    private RelativeLayout baseLayout;
    /**
     * Container that holds the progress bar, which sits above the web content.
     */
    private RelativeLayout mainLayout;
    /**
     * Comes from the activity's layout, not the fragment's. showSnackbar uses it as the anchor
     * view.
     */
    private View fragmentContainer;
    /**
     * Address bar icon in the activity's layout. onReceivedIcon loads each page's favicon into it.
     */
    private ImageView addressBarIcon;
    /**
     * setupWebView removes and recreates this bar on every run. handleWebViewPercentageProgress
     * assumes it is already set.
     */
    private MaterialProgressBar materialProgressBar;

    // JavaScript function registered by the page to receive key events
    private String keyEventListener = null;

    /**
     * A public no-argument constructor lets the fragment manager recreate the fragment. Keep all
     * setup in the lifecycle methods.
     */
    public WebViewFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Nothing is restored from savedInstanceState. The web view is rebuilt from scratch in
        // onActivityCreated.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_webview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() is non-null here because onCreateView already returned the inflated layout.
        // The next two lookups search the activity, because those views live outside this
        // fragment's layout.
        mainLayout = getView().findViewById(R.id.relativeLayoutMain);
        baseLayout = getView().findViewById(R.id.baseLayout);
        fragmentContainer = requireActivity().findViewById(R.id.fragment_container);

        addressBarIcon = requireActivity().findViewById(R.id.addressBarIcon);

        // The order matters: loadWebView calls webView.loadUrl without a null check, so
        // setupWebView must have created the view first.
        setupWebView();
        loadWebView();
    }

    /**
     * Set in onAttach and cleared in onDetach. Every use null-checks it, because WebView callbacks
     * and bridge threads can still fire after the fragment detaches.
     */
    private WebViewFragmentInteractionListener webViewFragmentInteractionListener;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails here at attach time, not later
            // inside a callback.
            webViewFragmentInteractionListener = (WebViewFragmentInteractionListener) context;
        }
        catch (ClassCastException e) {
            // The exception is rethrown with the host's description so the failing activity is
            // named in the crash.
            throw new ClassCastException(context.toString() + " must implement WebViewFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps late callbacks from reaching an activity that is gone.
        webViewFragmentInteractionListener = null;
    }

    /**
     * Holds the file-chooser callback from onShowFileChooser until onActivityResult answers it.
     * Only one is pending at a time.
     */
    private ValueCallback<Uri[]> uploadValueCallbackUri;
    /**
     * Request code for the file chooser. onActivityResult matches it to deliver the picked files.
     */
    private static final int REQUEST_SELECT_FILE = 100;
    /**
     * Request code used when a page launches another app through an intent URL. Those results go
     * to the superclass handler.
     */
    private static final int BROWSER_INTENT = 7000;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_SELECT_FILE) {
            // The callback can already be null, for example when a newer chooser request cancelled
            // it, so a late result is dropped.
            if (uploadValueCallbackUri == null) {
                return;
            }
            // parseResult turns the chooser result into a Uri array, or null when the user
            // cancelled. The callback is then cleared so it is answered only once.
            uploadValueCallbackUri.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            uploadValueCallbackUri = null;
        } else {
            // Any other request code, including BROWSER_INTENT, gets the default Fragment
            // handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void requestFocus() {
        if (webView != null) {
            // The view is made focusable first, because requestFocus has no effect on a view that
            // cannot take focus.
            webView.setFocusable(true);
            webView.requestFocus();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupWebView() {
        try {
            // Removes the bar created by an earlier call, so repeated setup does not stack several
            // bars in mainLayout. Any failure is ignored.
            if (materialProgressBar != null) {
                mainLayout.removeView(materialProgressBar);
                materialProgressBar = null;
            }
        } catch (Exception ignored) {

        }

        // A new view is made on each call. The old one is not removed from baseLayout here.
        webView = new CustomWebView(requireActivity());
        RelativeLayout.LayoutParams wvLayoutParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(wvLayoutParam);
        webView.setOverScrollMode(RelativeLayout.OVER_SCROLL_NEVER);
        // argb(1, 0, 0, 0) is black at alpha 1 of 255, so whatever lies behind the web view shows
        // through almost completely until the page paints.
        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));

        baseLayout.addView(webView);

        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedIcon(WebView webView, Bitmap icon) {
                super.onReceivedIcon(webView, icon);
                // The favicon is loaded only when the address bar is shown. A Glide failure is
                // logged and does not affect the page.
                if (PreferencesHelper.getInstance().showAddressBar()) {
                    try {
                        Glide.with(addressBarIcon)
                                .load(icon)
                                .into(addressBarIcon);
                    } catch (Exception ex) {
                        Timber.d(ex);
                    }
                }
            }

            @Override
            public Bitmap getDefaultVideoPoster() {
                // Replaces the default video poster with a 10x10 ARGB_8888 bitmap. A newly created
                // bitmap has only transparent pixels, so videos show no poster image before they
                // play.
                return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                try {
                    // Make the activity indicator visible if the page is loading
                    if (newProgress < 100) {
                        handleWebViewPercentageProgress(true, newProgress);
                    } else {
                        // Hide the indicator
                        handleWebViewPercentageProgress(false, 0);
                    }
                } catch (Exception ex) {
                    Timber.d(ex);
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

                // origin, allow (only an origin that the allow and block lists let load), retain
                callback.invoke(origin, AllowBlockListUtil.shouldLoadUrl(origin, null), false);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // The decision runs on the UI thread. When the origin passes the lists, every
                // resource the page asked for (camera, microphone and so on) is granted in one
                // call; otherwise all of them are denied.
                requireActivity().runOnUiThread(() -> {
                    if (AllowBlockListUtil.shouldLoadUrl(request.getOrigin().toString(), null))
                        request.grant(request.getResources());
                    else
                        request.deny();
                });
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning false when uploads are disabled tells the WebView the chooser was not
                // shown, so the file input gets no files.
                if (PreferencesHelper.getInstance().allowUploads()) {
                    // An unanswered earlier request is cancelled with null before it is replaced,
                    // because the WebView expects each callback to receive exactly one answer.
                    if (uploadValueCallbackUri != null) {
                        uploadValueCallbackUri.onReceiveValue(null);
                        uploadValueCallbackUri = null;
                    }
                    uploadValueCallbackUri = filePathCallback;
                    Intent intent = fileChooserParams.createIntent();
                    try {
                        // The picked files come back through onActivityResult under
                        // REQUEST_SELECT_FILE.
                        startActivityForResult(intent, REQUEST_SELECT_FILE);
                    } catch (ActivityNotFoundException e) {
                        // No activity can handle the chooser intent. The user sees a toast, and
                        // returning false reports that no chooser was shown.
                        Toast.makeText(requireActivity(), "Can't open file chooser", Toast.LENGTH_LONG).show();
                        return false;
                    }
                    return true;
                }
                return false;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // When dialogs are hidden, the alert is confirmed at once and true is returned, so
                // nothing is shown and the page continues as if OK had been pressed. When false is
                // returned, the WebView shows its default dialog.
                if (PreferencesHelper.getInstance().hideAlertDialogs()) {

                    // Handle the alert
                    result.confirm();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                // With dialogs hidden, confirm() in the page always returns true, as if the user
                // accepted.
                if (PreferencesHelper.getInstance().hideAlertDialogs()) {

                    // Handle the confirm
                    result.confirm();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // With dialogs hidden, the prompt is confirmed without a value and no input box
                // appears.
                if (PreferencesHelper.getInstance().hideAlertDialogs()) {

                    // Handle the prompt
                    result.confirm();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                // With dialogs hidden, leaving the page is always allowed, so navigation and
                // reloads are never held up by a beforeunload prompt.
                if (PreferencesHelper.getInstance().hideAlertDialogs()) {

                    // Handle the before unload
                    result.confirm();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true marks every console message as handled, so page console output is
                // not passed on to the default logging.
                return true;
            }
        };
        webView.setWebChromeClient(webChromeClient);

        webView.getSettings();

        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                // Only key-up events are forwarded, so each key press produces one callback and
                // not two.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyEventListener != null) {
                        if (webView != null) {
                            // Builds a javascript: URL that calls the page's registered function.
                            // For example, with the listener "onKey" and key code 29, it loads
                            // javascript:(onKey(29,'<label>','<number>')), where the label and
                            // number come from the key event.
                            String key = "javascript:(" + keyEventListener + "(" + event.getKeyCode() + ",'" + event.getDisplayLabel() + "','" + event.getNumber() + "'))";
                            webView.loadUrl(key);
                        }
                    }
                }
                // Returning false lets the WebView go on handling the key normally after the page
                // has been told about it.
                return false;
            }

            @SuppressLint("StringFormatInvalid")
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                final String url = request.getUrl().toString();

                // Web and file URLs stay inside the WebView. Returning true cancels the
                // navigation, so a URL the lists reject is blocked and an allowed one loads as
                // usual.
                if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")) {
                    return !AllowBlockListUtil.shouldLoadUrl(url, getActivity());
                }


                // Don't allow intents
                if (!PreferencesHelper.getInstance().allowIntents()) {
                    Toast.makeText(requireActivity(), R.string.intents_not_allowed, Toast.LENGTH_LONG).show();
                    return true;
                }

                // Look for the intents
                try {

                    // Parse the intent: URI
                    Intent selectedIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (selectedIntent == null) {
                        return true;
                    }

                    // Check if there is an application handling this intent.
                    ResolveInfo info = requireActivity().getPackageManager().resolveActivity(selectedIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (info != null) {
                        // Adding BROWSABLE and clearing the component mean the target must declare
                        // itself browsable, and a page cannot name a specific component. The
                        // selector, if present, is restricted the same way.
                        selectedIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        selectedIntent.setComponent(null);
                        Intent selector = selectedIntent.getSelector();
                        if (selector != null) {
                            selector.addCategory(Intent.CATEGORY_BROWSABLE);
                            selector.setComponent(null);
                        }
                        String packageName = requireActivity().getPackageName();
                        // The launched app starts in a new task, and CLEAR_TOP clears activities
                        // above an existing instance of the target.
                        selectedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The standard browser-application extra tells the target app that this
                        // package sent the intent.
                        selectedIntent.putExtra("com.android.browser.application_id", packageName);
                        // Must be called before the launch below, with the final form of the
                        // intent.
                        DeviceOwner.handleLockTaskPermitForIntent(requireActivity(), selectedIntent);
                        // The result returns under BROWSER_INTENT, which onActivityResult passes
                        // to the superclass.
                        startActivityForResult(selectedIntent, BROWSER_INTENT);
                    } else {

                        // No activity resolves the intent, so view the URI directly
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }

                    // Set the fact if another app has been launched
                    if (webViewFragmentInteractionListener != null) {
                        webViewFragmentInteractionListener.setAppLaunchedViaIntent(true);
                    }

                } catch (Exception e) {
                    // Parse or launch failures are only logged. Because true is still returned,
                    // the WebView never tries to load the non-web URL itself.
                    Timber.d(e);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Set the address bar text
                if (webViewFragmentInteractionListener != null) {
                    // The address bar gets the URL of each finished page, including redirects and
                    // in-page loads.
                    webViewFragmentInteractionListener.setAddressBarText(url);
                }

                // Flush cookies to disk
                CompletableFuture.runAsync(() -> {
                    try {
                        CookieManager.getInstance().flush();
                    } catch (Exception ex) {
                        Timber.d(ex);
                    }
                });
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Unless certificate errors are ignored by preference, the load is cancelled.
                if (!PreferencesHelper.getInstance().ignoreCertificateErrors()) {
                    handler.cancel();
                    // getActivity is checked because this callback can arrive after detach, when
                    // requireActivity would throw.
                    if (getActivity() != null) {
                        Toast.makeText(requireActivity(), getString(R.string.certificate_error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // With the preference on, every TLS error is accepted and the page loads.
                    handler.proceed();
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
                String username = null;
                String password = null;
                // Stored credentials are used only when the handler says they suit this request.
                // It reports false after the server has rejected them, which makes the code fall
                // through to the dialog instead of looping.
                if (handler.useHttpAuthUsernamePassword() && view != null) {
                    String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
                    // The stored entry must be exactly a username and password pair.
                    if (credentials != null && credentials.length == 2) {
                        username = credentials[0];
                        password = credentials[1];
                    }
                }
                if (username != null && password != null) {
                    handler.proceed(username, password);
                } else {
                    // If no usable stored pair exists, the user is asked. The dialog stores what
                    // they type for next time.
                    showHttpAuthDialog(handler, host, realm);
                }
            }
        };
        webView.setWebViewClient(webViewClient);
        // The download listener is a field initialised when the fragment is constructed, so it
        // already exists at this point.
        webView.setDownloadListener(downloadListener);

        WebAppInterface appInterface = new WebAppInterface(requireActivity());
        // Pages call these methods as window.Android.<method>. Only methods marked
        // @JavascriptInterface are visible to them, and those run on a WebView background thread,
        // not the UI thread.
        webView.addJavascriptInterface(appInterface, "Android");

        // Allow cookies
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // Start setting up the progress bar
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The bar spans the full width and is pinned to the top of mainLayout.
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Inflating with a null parent drops layout params from the XML, so the params built above
        // are set on the bar afterwards.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.material_progress_linear, null);
        materialProgressBar = view.findViewById(R.id.material_progress_bar);
        materialProgressBar.setLayoutParams(params);
        // Hidden until onProgressChanged reports a load below 100.
        materialProgressBar.setVisibility(View.GONE);
        mainLayout.addView(materialProgressBar);
    }

    /**
     * Each button path answers the handler: OK proceeds with the typed values, while Cancel and
     * dismissing the dialog both cancel the request.
     */
    private void showHttpAuthDialog(final HttpAuthHandler handler, String host, String realm) {
        try {
            View textEntryView = requireActivity().getLayoutInflater().inflate(R.layout.basic_authentication, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                    .setView(textEntryView).setTitle(R.string.authentication_required)
                    .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
                        // The dialog is cast to AlertDialog so the fields can be found inside the
                        // custom view set on the builder.
                        AlertDialog alertDialog = (AlertDialog) dialog;
                        EditText usernameEditText = alertDialog.findViewById(R.id.basicauth_username);
                        EditText passwordEditText = alertDialog.findViewById(R.id.basicauth_password);
                        if (usernameEditText != null && passwordEditText != null) {
                            String username = usernameEditText.getText().toString();
                            String password = passwordEditText.getText().toString();
                            if (webView != null) {
                                // Storing the pair for this host and realm lets
                                // onReceivedHttpAuthRequest reuse it without the dialog on the
                                // next challenge.
                                webView.setHttpAuthUsernamePassword(host, realm, username, password);
                            }
                            handler.proceed(username, password);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, whichButton) -> handler.cancel())
                    .setOnCancelListener(dialog -> handler.cancel());
            // Showing the dialog fails if the fragment has lost its activity; that failure is
            // logged.
            builder.show();
        } catch (Exception ex) {
            Timber.d(ex);
        }
    }

    private void handleWebViewPercentageProgress(Boolean showProgress, int progressPercentage) {
        // A true flag shows the bar at the given percentage; false hides it.
        final int visibility = showProgress ? View.VISIBLE : View.GONE;
        materialProgressBar.setProgress(progressPercentage);
        materialProgressBar.setVisibility(visibility);
    }

    /**
     * Uptime in milliseconds of the last accepted loadWebView call. It starts at 0 and is the only
     * state the throttle uses.
     */
    private long LAST_LOAD_WEBVIEW = 0;
    @SuppressLint("SetJavaScriptEnabled")
    public void loadWebView() {

        // Avoid rapid calls
        if (SystemClock.elapsedRealtime() - LAST_LOAD_WEBVIEW > 1000) {
            LAST_LOAD_WEBVIEW = SystemClock.elapsedRealtime();

            // Get the home page from the Preferences class
            final String homePage = PreferencesHelper.getInstance().getBrowserHomePage();

            // Update the settings
            if (webView != null) {
                webView.scrollTo(0, 0);
                // Pages may not open windows on their own, and the view handles only a single
                // window.
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
                webView.getSettings().setSupportMultipleWindows(false);
                webView.initializePreferences();

                // Clear the session if any clearing option is enabled
                if (PreferencesHelper.getInstance().clearCache() || PreferencesHelper.getInstance().clearCookies() || PreferencesHelper.getInstance().clearForms()) {
                    clearSession(false, false, false, false);
                }

                // Clear the History
                webView.postDelayed(() -> {
                    try {
                        webView.clearHistory();
                    } catch (Exception ignored) {

                    }
                }, 4000);
            }

            // Load the page if we can
            if (!AllowBlockListUtil.shouldLoadUrl(homePage, getActivity())) {
                webView.loadUrl("about:blank");
            } else {
                webView.loadUrl(homePage);
            }

        }
    }

    /**
     * Applies the same allow/block gate as the home page load, with about:blank replacing any
     * blocked URL.
     */
    public void loadUrl(String url) {

        // Check to see if we can load the page
        if (!AllowBlockListUtil.shouldLoadUrl(url, getActivity())) {
            webView.loadUrl("about:blank");
        } else {
            webView.loadUrl(url);
        }
    }

    public void reloadWebView() {
        if (webView != null) {
            // The reload runs as script inside the current page, which reloads the document the
            // page is showing.
            String javascript = "javascript:window.location.reload(true)";
            webView.loadUrl(javascript);
        }
    }

    /**
     * With history, goes back one page. Without history, it asks the host to exit only when
     * reloadHomePage is true; otherwise nothing happens.
     */
    public void goBack(boolean reloadHomePage) {
        if (webView != null && webView.canGoBack()) {

            // Go back to the last page
            webView.goBack();
        } else if (webView != null && reloadHomePage) {
            if (webViewFragmentInteractionListener != null) {
                webViewFragmentInteractionListener.exitOnBackPress();
            }
        }
    }

    public void goForward() {
        // Unlike goBack, this does not null-check webView, so it needs setupWebView to have run.
        if (webView.canGoForward()) {
            webView.goForward();
        }
    }

    /**
     * Each part runs when its preference is set or its force flag is passed. For example, with the
     * clearCache and clearWebStorage preferences on, clearSession(false, false, false, false)
     * clears both the cache and web storage. clearSession(true, false, false, false) clears the
     * cache but skips the storage deletion inside the cache step, because forceCache is true.
     */
    public void clearSession(boolean forceCache, boolean forceCookies, boolean forceForms, boolean forceWebStorage) {
        try {

            // Clear the cache
            if (PreferencesHelper.getInstance().clearCache() || forceCache) {
                if (webView != null) {
                    // True also deletes the cache files on disk, not only the in-memory cache.
                    webView.clearCache(true);
                    if (PreferencesHelper.getInstance().clearWebStorage() && !forceWebStorage && !forceCache) {
                        WebStorage.getInstance().deleteAllData();
                    }
                }
            }

            // Clear web storage
            if (forceWebStorage && webView != null) {
                WebStorage.getInstance().deleteAllData();
            }

            // Clear the webview form data
            if (PreferencesHelper.getInstance().clearForms() || forceForms) {
                if (webView != null) {
                    // Clears the view's form autocomplete state on the UI thread. The stored form
                    // database is cleared separately below.
                    webView.clearFormData();
                }
            }

            // Run a separate thread to clear cookies and other items
            CompletableFuture.runAsync(() -> {
                try {

                    // Clear the form data
                    if (PreferencesHelper.getInstance().clearForms() || forceForms) {

                        // Delete the form data
                        WebViewDatabase.getInstance(KioskLauncher.getInstance().getApplicationContext()).clearFormData();
                    }

                    // Clear cookies
                    if (PreferencesHelper.getInstance().clearCookies() || forceCookies) {
                        // Clearing cookies also removes stored HTTP auth credentials, so the next
                        // auth challenge shows the dialog again.
                        WebViewDatabase.getInstance(KioskLauncher.getInstance().getApplicationContext()).clearHttpAuthUsernamePassword();

                        // The null callback makes this fire-and-forget. Nothing waits for the
                        // removal to finish.
                        CookieManager.getInstance().removeAllCookies(null);
                    }
                } catch (Exception ignored) {

                }
            });

        } catch (Exception ignored) {

        }
    }

    public void setNetworkAvailable(boolean status) {
        if (webView != null) {
            // Passes the connectivity state to the WebView, which sets the page's online state and
            // can fire online or offline events.
            webView.setNetworkAvailable(status);
        }
    }

    public void handleBarcodeScanResultCallback(String barcode) {
        if (webView != null) {
            // In MessageFormat, '' stands for one literal quote. For example, barcode 123 produces
            // javascript:(barcodeScanResult('123')), and the page must define barcodeScanResult.
            String embeddedJS = MessageFormat.format("javascript:(barcodeScanResult(''{0}''))", Misc.escapeJavaScript(barcode));
            webView.loadUrl(embeddedJS);
        }
    }

    public void handleBarcodeResult(String barcode, boolean encodeURL) {

        // Check for http:// or https://
        if (barcode.contains("http://") || barcode.contains("https://")) {

            // Check deny and allow lists
            if (AllowBlockListUtil.shouldLoadUrl(barcode, getActivity())) {

                // Stop loading the webpage
                if (webView != null) {
                    // The current load is stopped first, so the barcode URL replaces it.
                    webView.stopLoading();
                    webView.loadUrl(barcode);
                }
            }
        } else {

            // URL-encode the barcode data if requested
            if (encodeURL) {
                try {
                    // With encoding on, "A B&C" becomes "A+B%26C", which keeps the data intact as
                    // one query value. If encoding fails, the raw text is used.
                    barcode = URLEncoder.encode(barcode, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Timber.d(e);
                }
            }

            // An empty redirect setting leads to the toast below, and nothing is loaded.
            String redirectURL = PreferencesHelper.getInstance().getBarcodeRedirectUrl();
            if (!redirectURL.contentEquals("") && webView != null) {

                // Stop loading the page first
                webView.stopLoading();

                // Replace %BARCODEDATA% in the barcode redirect URL
                // If %BARCODEDATA% doesn't exist, just append the data to the URL
                String redirectURLWithBarcode;
                // For example, a redirect ending in code=%BARCODEDATA% with data 123 becomes
                // code=123. A redirect without the token, ending in /scan/, becomes /scan/123.
                // Every occurrence of the token is replaced.
                if (redirectURL.contains("%BARCODEDATA%")) {
                    redirectURLWithBarcode = redirectURL.replace("%BARCODEDATA%", barcode);
                } else {
                    redirectURLWithBarcode = redirectURL + barcode;
                }

                webView.loadUrl(redirectURLWithBarcode);
            } else {
                // The toast shows the data, already encoded if encodeURL was true, so the scan is
                // not silently lost.
                Toast.makeText(requireActivity(), "Barcode Redirect URL not set. Data:" + barcode, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void createWebPrintJob() {

        try {
            // The print job is attached to the activity's print service, so the fragment must
            // still be attached. Any failure is logged by the catch below.
            PrintManager printManager = (PrintManager) requireActivity().getSystemService(Context.PRINT_SERVICE);

            // Set job name, which will be displayed in the
            // print queue
            String jobName = getString(R.string.app_name) + " Document";

            // Create a PrintDocumentAdapter instance to provide
            // data to print
            PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter("webprint");

            if (printAdapter != null) {

                // Give the printspooler access to lock task mode, since the print job will originate
                // from the spooler package
                String[] printSpooler = {"com.android.printspooler"};
                DeviceOwner.setLockTaskPackages(requireActivity(), printSpooler);

                // Create a print job with name and adapter instance
                assert printManager != null;
                // Default attributes leave paper size and printer to the user in the system print
                // dialog.
                printManager.print(jobName, printAdapter,
                        new PrintAttributes.Builder().build());
            }
        } catch (Exception ex) {
            Timber.d(ex);
        }
    }

    /**
     * DownloadListener which downloads the file that was tapped.
     */
    DownloadListener downloadListener = (url, userAgent, contentDisposition, mimeType, contentLength) -> {

        // Does nothing unless downloads are enabled. The name is guessed from the URL,
        // Content-Disposition and MIME type, then replaced by the parsed Content-Disposition name
        // when that header is present. If parsing throws, the guess stays; if it returns null, no
        // download starts.
        try {
            if (PreferencesHelper.getInstance().allowFileDownloads()) {
                String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
                if (contentDisposition != null && !contentDisposition.equals("")) {
                    try {
                        filename = ContentDispositionFileNameParser.parse(contentDisposition);
                    } catch (Exception ex) {
                        Timber.d(ex);
                    }
                }

                if (filename != null) {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.allowScanningByMediaScanner();
                    // Sends the page's cookies and user agent along, so the download manager
                    // fetches the file in the same session as the WebView.
                    request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
                    request.addRequestHeader("User-Agent", userAgent);
                    // The download runs with no notification in the status bar.
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                    // Saved under the public Downloads directory with the chosen file name.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

                    DownloadManager dm = (DownloadManager) requireActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                    // The system download service takes over from here. The returned download id
                    // is not kept.
                    dm.enqueue(request);
                }
            }
        } catch (Exception ex) {
            Timber.d(ex);
        }
    };

    /**
     * Web App Interface
     */
    public class WebAppInterface {

        /**
         * The activity passed in setupWebView. It is used for system services, toasts and the
         * ringtone.
         */
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Sets a static flag on both the scanner service and the browser activity, so the next
         * scans from either scanner go to the page callback when enabled. The static flags are not
         * reset when the page navigates away.
         */
        @JavascriptInterface
        public void useJavaScriptCallbackZebraScanner(boolean enabled) {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }
            ZebraBarcodeScanService.USE_JAVASCRIPT_CALLBACK = enabled;
            BrowserActivity.GENERIC_BARCODE_SCANNER_USE_JAVASCRIPT_CALLBACK = enabled;
        }

        @JavascriptInterface
        public void useJavaScriptCallbackGenericScanner(boolean enabled) {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }
            // Changes only the flag for generic scanners; the Zebra service flag is left as it is.
            BrowserActivity.GENERIC_BARCODE_SCANNER_USE_JAVASCRIPT_CALLBACK = enabled;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            // This method has no preference check, so any loaded page can show a toast.
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void showSnackbar(String text) {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }
            try {
                // The snackbar is shown only when the activity has a fragment container to anchor
                // it. Errors are ignored.
                if (fragmentContainer != null) {
                    Snackbar.make(fragmentContainer, text, Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception ignored) {

            }
        }

        @JavascriptInterface
        public void vibrate(int milliseconds) {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }
            try {
                Vibrator vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
                assert vibrator != null;
                // The int duration is widened to milliseconds for the vibrator. Devices without a
                // vibrator fail quietly.
                vibrator.vibrate(milliseconds);
            } catch (Exception ignored) {

            }
        }

        @JavascriptInterface
        public void playNotificationSound() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }
            try {
                // Plays the default notification sound once per call, using a new Ringtone each
                // time.
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(mContext, notification);
                r.play();
            } catch (Exception ignored) {

            }
        }

        @JavascriptInterface
        public float getBatteryLevel() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return 0;
            }
            float batteryLevel = 0;
            try {
                // Passing a null receiver returns the last sticky battery broadcast without
                // registering anything, so there is nothing to unregister.
                Intent intent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // For example, level 45 of scale 100 gives 45.0, and level 90 of scale 200 also
                // gives 45.0. If the intent is null, the exception is swallowed and 0 is returned.
                batteryLevel = (float) level / (float) scale * 100.0f;
            } catch (Exception ignored) {

            }
            return batteryLevel;
        }

        @JavascriptInterface
        public boolean isCharging() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return false;
            }
            try {
                Intent intent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery also counts as charging, so a device on power at 100 percent
                // returns true.
                return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            } catch (Exception ignored) {

            }
            return false;
        }

        @JavascriptInterface
        public void loadHomePage() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }
            if (webView != null) {
                // Posted to the UI thread because the bridge thread may not touch the WebView. The
                // one-second throttle in loadWebView still applies.
                webView.post(() -> loadWebView());
            }
        }

        @JavascriptInterface
        public void refreshPage() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }
            if (webView != null) {
                // Posted so the reload runs on the UI thread.
                webView.post(() -> reloadWebView());
            }
        }

        @JavascriptInterface
        public String getHomePage() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                // When the interface is disabled, "N/A" is returned. Callers can tell this apart
                // from the empty strings other methods return on failure.
                return "N/A";
            }
            // Returns the configured home page as stored, without checking it against the lists.
            return PreferencesHelper.getInstance().getBrowserHomePage();
        }

        @JavascriptInterface
        public String getWIFISSID() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return "N/A";
            }

            String ssid = "";
            try {
                WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                assert wifiManager != null;
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // The SSID usually comes wrapped in quotes, for example "Shop" with quotes. The
                // check below strips them to give Shop; a value without quotes is returned
                // unchanged.
                ssid = wifiInfo.getSSID();

                // Remove the beginning and ending quotes if found
                if (ssid.startsWith("\"") && ssid.endsWith("\"")){
                    ssid = ssid.substring(1, ssid.length()-1);
                }
            } catch (Exception ignored) {

            }
            return ssid;
        }

        @JavascriptInterface
        public String getMacAddress() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return "N/A";
            }
            try {
                // A null result from the helper becomes an empty string, so pages never receive
                // null.
                String macAddress = NetworkHelper.getMacAddress(mContext);
                if (macAddress != null) {
                    return macAddress;
                } else {
                    return "";
                }
            } catch (Exception ignored) {

            }
            return "";
        }

        @JavascriptInterface
        public String getIMEI() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return "N/A";
            }
            try {
                // Like the MAC lookup, a null result becomes an empty string.
                String imei = NetworkHelper.getIMEI(mContext);
                if (imei != null) {
                    return imei;
                } else {
                    return "";
                }
            } catch (Exception ignored) {

            }
            return "";
        }

        @JavascriptInterface
        public String getSimSerialNumber() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return "N/A";
            }
            try {
                // The helper's result is returned directly, without the null-to-empty mapping used
                // for the IMEI.
                return NetworkHelper.getSimSerialNumber(mContext);
            } catch (Exception ignored) {

            }
            return "";
        }

        @JavascriptInterface
        public String getMobileOperator() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return "N/A";
            }
            try {
                // Returns the helper's operator name as given; only an exception produces an empty
                // string.
                return NetworkHelper.getNetworkOperatorName(mContext);
            } catch (Exception ignored) {

            }
            return "";
        }

        @JavascriptInterface
        public String getSerialNumber() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return "N/A";
            }
            String serialNumber = "";
            try {
                // Above O_MR1 means API 28 and later, where getSerial is used. It throws without
                // the phone-state permission, and that failure leaves the empty string.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                    try {

                        // For Android 9 and above
                        serialNumber = Build.getSerial();
                    } catch (Exception ex) {
                        Timber.d(ex);
                    }
                } else {
                    // Before API 28 the static serial field is read directly.
                    serialNumber = android.os.Build.SERIAL;
                }
            } catch (Exception ignored) {

            }
            return serialNumber;
        }

        @JavascriptInterface
        public String getAlternativeSerialNumber(int callbackOption) {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return "N/A";
            }
            try {
                // callbackOption is passed on unchanged to the helper.
                return Misc.getManufacturerSerialNumber(callbackOption);
            } catch (Exception ignored) {

            }
            return "";
        }

        @JavascriptInterface
        public String getBrand() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return "N/A";
            }
            try {
                // The device brand string from the build, or empty if it is null.
                String manufacturer = android.os.Build.BRAND;
                if (manufacturer != null) {
                    return manufacturer;
                } else {
                    return "";
                }
            } catch (Exception ignored) {

            }
            return "";
        }

        @JavascriptInterface
        public String getModel() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return "N/A";
            }
            try {
                // The device model string from the build, or empty if it is null.
                String model = android.os.Build.MODEL;
                if (model != null) {
                    return model;
                } else {
                    return "";
                }
            } catch (Exception ignored) {

            }
            return "";
        }

        @JavascriptInterface
        public int getKioskBuild() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return 0;
            }
            // The value is a literal in this method. It is not read from the installed package.
            return 194;
        }

        @JavascriptInterface
        public String getKioskVersion() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return "N/A";
            }
            // Also a literal in the code, not read from the package.
            return "1.6.7";
        }

        @JavascriptInterface
        public String getRemoteIdentifier() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return "";
            }
            try {
                // Returns the same stored device UID as getUniqueIdentifier. Both return an empty
                // string when the interface is disabled.
                return PreferencesHelper.getInstance().getDeviceUID();
            } catch (Exception ignored) {

            }
            return "";
        }

        @JavascriptInterface
        public String getUniqueIdentifier() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return "";
            }
            try {
                // The same value as getRemoteIdentifier.
                return PreferencesHelper.getInstance().getDeviceUID();
            } catch (Exception ignored) {

            }
            return "";
        }

        @JavascriptInterface
        public String getAndroidID() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return "";
            }
            try {
                // Reads the secure settings ANDROID_ID, which is specific to the device and to the
                // app's signing key.
                return Settings.Secure.getString(requireActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception ignored) {

            }
            return "";
        }

        @JavascriptInterface
        public void showKeyboard() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }
            // Runs 50 ms later on the UI thread. toggleSoftInput flips the keyboard state, so
            // calling this while the keyboard is open closes it.
            webView.postDelayed(() -> {
                try {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    assert imm != null;
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                } catch (Exception ignored) {

                }
            }, 50);
        }

        @JavascriptInterface
        public void hideKeyboard() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }
            webView.postDelayed(() -> {
                try {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    assert imm != null;
                    // Uses the web view's window token, which is only valid while the view is
                    // attached to a window.
                    imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
                } catch (Exception ignored) {

                }
            }, 50);
        }

        @JavascriptInterface
        public void setWiFiEnabled(boolean enable) {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }
            try {
                WifiManager wifiManager = (WifiManager) requireActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                assert wifiManager != null;
                // The boolean result is ignored. If the platform refuses the change, the page is
                // not told.
                wifiManager.setWifiEnabled(enable);
            } catch (Exception ignored) {

            }
        }

        @JavascriptInterface
        public void setScreenBrightness(String brightnessValue) {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }

            // Parse the brightness value
            int brightness = Integer.parseInt(brightnessValue);
            try {
                if (Permissions.hasWriteSettingsPermissions(requireActivity())) {

                    // First disable screen auto brightness mode
                    Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                    // Now set the screen brightness
                    Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
                }
            } catch (Exception ignored) {

            }
        }

        @JavascriptInterface
        public int getScreenBrightness() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return 100;
            }
            try {
                // The setting is read only when write-settings permission is held. Otherwise, and
                // when the setting is missing, 100 is returned.
                if (Permissions.hasWriteSettingsPermissions(requireActivity())) {
                    return Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
                }
            } catch (Exception ignored) {

            }
            return 100;
        }

        @JavascriptInterface
        public void putStringValue(String key, String value) {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }
            // Values from the page are kept in the app's JSPreferences store, so they outlive page
            // reloads.
            JSPreferences.setValue(requireActivity(), key, value);
        }

        @JavascriptInterface
        public String getStringValue(String key) {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return "";
            }
            return JSPreferences.getValue(requireActivity(), key);
        }

        @JavascriptInterface
        public void clearStringValues() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }
            JSPreferences.clearAll(requireActivity());
        }

        @JavascriptInterface
        public void openApplication(String packageName, int useJavascriptCallback) {
            // The second argument is ignored; this overload only delegates.
            openApplication(packageName);
        }

        @JavascriptInterface
        public void openApplication(String packageName) {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }

            // Runs on a new thread. requireActivity throws there if the fragment has detached, and
            // that is caught and logged.
            Thread t = new Thread(() -> {
                try {

                    // A package that is not installed is silently ignored here.
                    // openApplicationOrInstall handles that case instead.
                    if (AppState.isPackageInstalled(requireActivity(), packageName)) {
                        Intent launchIntent = requireActivity().getPackageManager().getLaunchIntentForPackage(packageName);
                        String[] packageArray = {packageName};
                        // The target package is set as the lock-task package before it launches.
                        DeviceOwner.setLockTaskPackages(requireActivity(), packageArray);

                        // Set the fact that an app has been launched
                        if (webViewFragmentInteractionListener != null) {
                            // The host is notified before the launch, so it knows another app is
                            // coming to the front.
                            webViewFragmentInteractionListener.setAppLaunchedViaIntent(true);
                        }

                        requireActivity().startActivity(launchIntent);
                    }
                } catch (Exception ex) {
                    Timber.d(ex);
                }
            });
            t.start();
        }

        @JavascriptInterface
        public void openApplicationOrInstall(String packageName) {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }

            Thread t = new Thread(() -> {

                try {

                    // Installed apps launch as in openApplication, except that the listener is not
                    // notified on this path.
                    if (AppState.isPackageInstalled(requireActivity(), packageName)) {
                        Intent launchIntent = requireActivity().getPackageManager().getLaunchIntentForPackage(packageName);
                        String[] packageArray = {packageName};
                        DeviceOwner.setLockTaskPackages(requireActivity(), packageArray);

                        requireActivity().startActivity(launchIntent);
                    } else {

                        // When the app is missing, the store app's package is set as the lock-task
                        // package before its page opens.
                        String[] packageArray = {"com.android.vending"};
                        DeviceOwner.setLockTaskPackages(requireActivity(), packageArray);

                        // Open the Google Play Store page for the application
                        String url = "https://play.google.com/store/apps/details?id=" + packageName;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        requireActivity().startActivity(intent);
                    }
                } catch (Exception ex) {
                    Timber.d(ex);
                }
            });
            t.start();
        }

        @JavascriptInterface
        public void openCameraApplication() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }

            // Opens the still-image camera. No result is requested, so the photo is not returned
            // to the page.
            Intent intent = new Intent("android.media.action.STILL_IMAGE_CAMERA");
            DeviceOwner.handleLockTaskPermitForIntent(requireActivity(), intent);

            // Set the fact that an app has been launched
            if (webViewFragmentInteractionListener != null) {
                webViewFragmentInteractionListener.setAppLaunchedViaIntent(true);
            }

            requireActivity().startActivity(intent);
        }

        @JavascriptInterface
        public void restartApplication() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }
            // Restarts the app through AppState; the page and its state are lost.
            AppState.restartApplication(requireActivity());
        }

        @JavascriptInterface
        public void printPage() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }
            if (webView != null) {
                // Posted because printing uses the WebView, which must be accessed on the UI
                // thread.
                webView.post(() -> createWebPrintJob());
            }
        }

        @SuppressWarnings("unused")
        public void back() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }
            if (webView != null) {
                webView.post(() -> goBack(false));
            }
        }

        @SuppressWarnings("unused")
        public void forward() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }
            if (webView != null) {
                webView.post(() -> goForward());
            }
        }

        @JavascriptInterface
        public void turnScreenOff() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }
            try {
                // Called directly on the bridge thread, with no post to the UI thread.
                AppState.turnScreenOff(requireActivity());
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        public void turnScreenOn() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }
            try {
                if (webView != null) {
                    // Waking the app is posted to the UI thread, unlike turning the screen off.
                    webView.post(() -> AppState.wakeupApplication(requireActivity(), false));
                }
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        public boolean isScreenOn() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return false;
            }
            try {
                // Returns false when the check throws or the interface is disabled.
                return AppState.isScreenOn(requireActivity());
            } catch (Exception ex) {
                Timber.d(ex);
            }
            return false;
        }

        @JavascriptInterface
        public void broadcastIntent(String action, boolean enableFlagIncludeStoppedPackages) {
            // enableFlagIncludeStoppedPackages is ignored; the flag is always added

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }
            try {
                Intent intent = new Intent(action);
                // Included stopped packages means apps that have never been started, or were
                // force-stopped, still receive the broadcast.
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                Misc.broadcastIntent(requireActivity(), intent);
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        // comma separated list of values to add as extra items
        // e.g. param1, value1, param2, value2
        @JavascriptInterface
        public void broadcastIntent(String action, boolean enableFlagIncludeStoppedPackages, String extras) {
            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }
            try {
                Intent intent = new Intent(action);
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                // Extras are key,value pairs with spaces kept. For example, "a,1,b,2" adds a=1 and
                // b=2. An odd count such as "a,1,b" adds a=1, then throws on the missing value;
                // this is logged and the broadcast is still sent.
                String[] extraArray = extras.split(",");
                try {
                    for (int index = 0; index < extraArray.length; index += 2) {
                        intent.putExtra(extraArray[index], extraArray[index + 1]);
                    }
                } catch (Exception ex) {
                    Timber.d(ex);
                }
                Misc.broadcastIntent(requireActivity(), intent);
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        public void startActivityByClassName(String className, boolean enableFlagIncludeStoppedPackages, String packageName) {
            // enableFlagIncludeStoppedPackages is ignored

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }
            try {
                Intent intent = new Intent();
                // An explicit component in packageName. That package becomes the lock-task package
                // before launch.
                intent.setClassName(packageName, className);
                String[] packageArray = {packageName};
                DeviceOwner.setLockTaskPackages(requireActivity(), packageArray);

                // Set the fact that an app has been launched
                if (webViewFragmentInteractionListener != null) {
                    webViewFragmentInteractionListener.setAppLaunchedViaIntent(true);
                }

                requireActivity().startActivity(intent);
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        public void startActivityWithIntent(String action, boolean enableFlagIncludeStoppedPackages, String packageName) {
            // enableFlagIncludeStoppedPackages is ignored

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }
            try {
                Intent intent = new Intent(action);
                // The implicit action is limited to activities in the given package.
                intent.setPackage(packageName);
                String[] packageArray = {packageName};
                DeviceOwner.setLockTaskPackages(requireActivity(), packageArray);

                // Set the fact that an app has been launched
                if (webViewFragmentInteractionListener != null) {
                    webViewFragmentInteractionListener.setAppLaunchedViaIntent(true);
                }

                // Started from the activity with request code 123, so any result goes to the
                // activity and not to this fragment.
                requireActivity().startActivityForResult(intent, 123);
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        public void startActivityWithIntent(String action, boolean enableFlagIncludeStoppedPackages, String packageName, String extras) {
            // enableFlagIncludeStoppedPackages is ignored

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }
            try {
                Intent intent = new Intent(action);
                intent.setPackage(packageName);
                String[] packageArray = {packageName};
                DeviceOwner.setLockTaskPackages(requireActivity(), packageArray);

                // Parsed in the same pairs as broadcastIntent. A malformed list stops adding
                // extras, but the activity is still started.
                String[] extraArray = extras.split(",");
                try {
                    for (int index = 0; index < extraArray.length; index += 2) {
                        intent.putExtra(extraArray[index], extraArray[index + 1]);
                    }
                } catch (Exception ex) {
                    Timber.d(ex);
                }

                // Set the fact that an app has been launched
                if (webViewFragmentInteractionListener != null) {
                    webViewFragmentInteractionListener.setAppLaunchedViaIntent(true);
                }

                requireActivity().startActivityForResult(intent, 123);
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        public void startService(String action, String extras) {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }
            try {
                Intent intent = new Intent(action);
                try {
                    // Resolve the implicit intent to an explicit one
                    intent = Misc.createExplicitFromImplicitIntent(mContext, intent);

                    // comma separated list of values to add as extra items
                    // e.g. param1,value1,param2,value2
                    String[] extraArray = extras.split(",");
                    for (int index = 0; index < extraArray.length; index += 2) {
                        intent.putExtra(extraArray[index], extraArray[index + 1]);
                    }
                    mContext.startService(intent);
                } catch (Exception ex) {
                    Timber.d(ex);
                }
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        public int getVolumeLevel(int volumeStream) {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return 0;
            }
            int volumeLevel = 0;
            try {
                AudioManager audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
                assert audioManager != null;
                // volumeStream is an AudioManager stream constant, for example STREAM_MUSIC, whose
                // value is 3. An unknown stream throws and 0 is returned.
                volumeLevel = audioManager.getStreamVolume(volumeStream);
            } catch (Exception ex) {
                Timber.d(ex);
            }
            return volumeLevel;
        }

        @JavascriptInterface
        public int getMaxVolumeLevel(int volumeStream) {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return 0;
            }
            int volumeLevel = 0;
            try {
                AudioManager audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
                assert audioManager != null;
                // The maximum index for the stream. Pages can compute a fraction as getVolumeLevel
                // divided by this value.
                volumeLevel = audioManager.getStreamMaxVolume(volumeStream);
            } catch (Exception ex) {
                Timber.d(ex);
            }
            return volumeLevel;
        }

        @JavascriptInterface
        public int getWiFiSignal() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return 0;
            }
            int wifiLevel = 0;
            try {

                WifiManager wifiManager = (WifiManager) requireActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                assert wifiManager != null;
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // Maps the RSSI to one of five levels, 0 to 4. 0 is also returned when the lookup
                // fails.
                wifiLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
            } catch (Exception ex) {
                Timber.d(ex);
            }
            return wifiLevel;
        }

        @JavascriptInterface
        public int getCellSignal() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return 0;
            }

            int mobileLevel = 0;
            try {

                // Pass the connection context to TelephonyManager
                TelephonyManager tm = (TelephonyManager) requireActivity().getSystemService(Context.TELEPHONY_SERVICE);
                List<CellInfo> cellInfoList = null;
                // Cell info is read only with fine location permission. Without it the list stays
                // null and the result is 0.
                if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    assert tm != null;
                    cellInfoList = tm.getAllCellInfo();
                }
                if (cellInfoList != null) {
                    for (final CellInfo info : cellInfoList) {
                        // The first registered cell of a known type decides the level, which
                        // ranges from 0 to 4. Other cell types are skipped.
                        if (info.isRegistered()) {
                            if (info instanceof CellInfoWcdma) {
                                mobileLevel = ((CellInfoWcdma) info).getCellSignalStrength().getLevel();
                                break;
                            } else if (info instanceof CellInfoGsm) {
                                mobileLevel = ((CellInfoGsm) info).getCellSignalStrength().getLevel();
                                break;
                            } else if (info instanceof CellInfoCdma) {
                                mobileLevel = ((CellInfoCdma) info).getCellSignalStrength().getLevel();
                                break;
                            } else if (info instanceof CellInfoLte) {
                                mobileLevel = ((CellInfoLte) info).getCellSignalStrength().getLevel();
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Timber.d(ex);
                // Any failure returns 0, the same as no signal.
                return 0;
            }
            return mobileLevel;
        }

        @JavascriptInterface
        public String getCellNetworkType() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return "N/A";
            }
            try {

                // Pass the connection context to TelephonyManager
                TelephonyManager tm = (TelephonyManager) requireActivity().getSystemService(Context.TELEPHONY_SERVICE);
                int networkType = tm.getNetworkType();
                // Maps the network type constant to a label. Types not listed fall through to
                // "Unknown", as do failures.
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return "1xRTT";
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        return "CDMA";
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        return "EDGE";
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return "eHRPD";
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        return "EVDO rev. 0";
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        return "EVDO rev. A";
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        return "EVDO rev. B";
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        return "GPRS";
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        return "HSDPA";
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        return "HSPA";
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return "HSPA+";
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        return "HSUPA";
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return "iDen";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return "LTE";
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return "NR";
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        return "UMTS";
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        return "Unknown";
                    case TelephonyManager.NETWORK_TYPE_GSM:
                        return "GSM";
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        return "SCDMA";
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                        return "IWLAN";
                }
            } catch (Exception ex) {
                Timber.d(ex);
            }
            return "Unknown";
        }

        @JavascriptInterface
        public void setVolumeLevel(int volumeStream, int volumeLevel) {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }
            try {
                AudioManager audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
                assert audioManager != null;

                // Set the volume level without playing a sound or vibrating
                audioManager.setStreamVolume(volumeStream, volumeLevel, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        public String getInstalledApplications() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return "N/A";
            }
            try {
                // Lists launcher activities. A package with two launcher activities appears twice.
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                final PackageManager pm = requireActivity().getPackageManager();
                List<ResolveInfo> ril = pm.queryIntentActivities(mainIntent, 0);
                String[] apps = new String[ril.size()];
                int i = 0;
                for (ResolveInfo ri : ril) {
                    apps[i] = ri.activityInfo.packageName;
                    i++;
                }
                // Arrays.toString gives a string such as "[pkg.one, pkg.two]", or "[]" when the
                // list is empty.
                return Arrays.toString(apps);
            } catch (Exception ex) {
                Timber.d(ex);
            }
            return "N/A";
        }

        @JavascriptInterface
        public void clearSession(boolean forceCache, boolean forceCookies, boolean forceForms, boolean forceWebStorage) {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }
            try {
                if (webView != null) {
                    // Posted to the UI thread. WebViewFragment.this is required because this inner
                    // method has the same signature, so an unqualified call would call itself.
                    webView.post(() -> WebViewFragment.this.clearSession(forceCache, forceCookies, forceForms, forceWebStorage));
                }
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        public String getAutomaticConfigUrl() {
            // Readable by any page; this method has no preference check.
            return PreferencesHelper.getInstance().getAutomaticConfigUrl();
        }

        @JavascriptInterface
        public void setAutomaticConfigUrl(String url, boolean manuallyEntered) {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }

            // Set the device auto configuration URL
            PreferencesHelper.getInstance().setAutomaticConfigUrl(url);

            // Start the automatic config polling service
            if (manuallyEntered) {
                final Intent automaticConfigIntent = new Intent(requireActivity(), AutomaticConfigPollingIntentService.class);
                AutomaticConfigPollingIntentService.startPoll(requireActivity(), automaticConfigIntent, false);
            }
        }

        @JavascriptInterface
        public void registerKeyEventListener(String callbackFunction) {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }
            // The name is put directly into the javascript: URL that shouldOverrideKeyEvent
            // builds, so it must be a callable expression. A later call replaces it.
            keyEventListener = callbackFunction;
        }

        @JavascriptInterface
        public boolean isProvisioned() {
            // Answered without the preference check.
            return DeviceOwner.isDeviceProvisioned(requireActivity());
        }

        @JavascriptInterface
        public void rebootDevice() {

            try {
                // The preference is checked inside the try here. The reboot request is posted to
                // the UI thread.
                if (PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                    if (webView != null) {
                        webView.post(() -> DeviceOwner.rebootDevice(mContext));
                    }
                }
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        public void lenovoQualcommShutdown() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }
            try {
                Intent intent = new Intent();
                // An explicit component in a fixed package. Its package becomes the lock-task
                // package, and the activity starts through the fragment.
                intent.setClassName("com.android.timerswitch", "com.android.timerswitch.ShutdownActivity");
                String[] packageArray = {"com.android.timerswitch"};
                DeviceOwner.setLockTaskPackages(requireActivity(), packageArray);
                startActivity(intent);
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        public void mediatekShutdown() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }
            try {
                Intent intent = new Intent();
                // The same pattern as the method above, with a different fixed package and
                // component.
                intent.setClassName("com.mediatek.schpwronoff", "com.mediatek.schpwronoff.ShutdownActivity");
                String[] packageArray = {"com.mediatek.schpwronoff"};
                DeviceOwner.setLockTaskPackages(requireActivity(), packageArray);
                startActivity(intent);
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        public void createNativeNotification(int notificationId, String title, String text) {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return;
            }
            try {
                if (webView != null) {
                    webView.post(() -> {
                        try {

                            // The channel ID is built from the app name. Creating a channel that
                            // already exists with the same ID on each call does not add a new
                            // channel.
                            final String channelID = getString(R.string.app_name) + "_JS_NOTIFY";
                            // Channels exist only from API 26. Below that, the builder does not
                            // use the channel ID.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                NotificationChannel notificationChannel = new NotificationChannel(channelID, getString(R.string.app_name),
                                        NotificationManager.IMPORTANCE_DEFAULT);
                                notificationChannel.enableVibration(true);
                                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                                NotificationManager notificationManager = (NotificationManager) requireActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                                assert notificationManager != null;
                                notificationManager.createNotificationChannel(notificationChannel);
                            }

                            // Build the notification
                            NotificationCompat.Builder alertDialogBuilder = new NotificationCompat.Builder(requireActivity(), channelID)
                                    .setSmallIcon(R.drawable.ic_app_title)
                                    .setContentTitle(title)
                                    .setContentText(text)
                                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

                            // Build the notification and send it
                            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(requireActivity());
                            // Posting with an ID already on screen replaces that notification; a
                            // new ID adds another.
                            notificationManagerCompat.notify(notificationId, alertDialogBuilder.build());
                        } catch (Exception ex) {
                            Timber.d(ex);
                        }
                    });
                }
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        @JavascriptInterface
        public String getTimeZone() {

            // Check for permission
            if (!PreferencesHelper.getInstance().allowBrowserJavascriptInterface()) {
                return "";
            }
            try {
                // Returns the default zone ID, for example Europe/Berlin, not an offset.
                return TimeZone.getDefault().getID();
            } catch (Exception ex) {
                Timber.d(ex);
            }
            return "";
        }

        @JavascriptInterface
        public boolean isRemotelyRegistered() {

            try {
                // Returns the stored registration flag without checking the interface preference.
                return PreferencesHelper.getInstance().isRemotelyRegistered();
            } catch (Exception ex) {
                Timber.d(ex);
            }
            return false;
        }

    } // end javascript interface class

} // end fragment class
