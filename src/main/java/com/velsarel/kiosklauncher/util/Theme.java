/*
 * Applies the colour scheme chosen in preferences to an activity. The stored theme name picks a
 * style, and primary colours are then read from the context's theme; for the custom theme,
 * user-set colours replace them. Those colours go to the action bar, the licence banner, the
 * status bar and optionally the navigation bar. System bar icons turn dark on light backgrounds.
 * The colour helpers share one static TypedValue that each lookup overwrites.
 */
package com.velsarel.kiosklauncher.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowInsetsControllerCompat;

import com.velsarel.kiosklauncher.KioskActivity;
import com.velsarel.kiosklauncher.R;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;

import timber.log.Timber;

public class Theme {

    /**
     * Created on the first lookup and reused by every getColor call, which overwrites its
     * contents.
     */
    private static TypedValue value = null;

    public static void setTheme(AppCompatActivity activity, Context context, boolean allowWhitelist) {

        ActionBar actionBar = null;
        try {
            // Any failure leaves actionBar null, which only skips the toolbar colouring further
            // down.
            actionBar = activity.getSupportActionBar();
        } catch (Exception ignored) {
        }

        setThemeAll(activity, context, actionBar, allowWhitelist);
    }

    private static void setThemeAll(Activity activity, Context context, ActionBar actionBar, boolean allowWhite) {

        PreferencesHelper pref = PreferencesHelper.getInstance();
        String themeName = pref.getTheme();
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        int toolBarBackground;
        int statusBarBackground;
        int navigationBarBackground;
        int theme;

        // The stored name is lowercased first, so Teal and TEAL both pick the teal style; custom
        // uses grey as its base and any unknown name falls to cyan.
        if (themeName.toLowerCase().contentEquals("blue")) {
            theme = R.style.AppTheme_Blue;
        }else if (themeName.toLowerCase().contentEquals("green")) {
            theme = R.style.AppTheme_Green;
        } else if (themeName.toLowerCase().contentEquals("grey")) {
            theme = R.style.AppTheme_Grey;
        } else if (themeName.toLowerCase().contentEquals("greyorange")) {
            theme = R.style.AppTheme_GreyOrange;
        } else if (themeName.toLowerCase().contentEquals("orange")) {
            theme = R.style.AppTheme_Orange;
        }  else if (themeName.toLowerCase().contentEquals("pink")) {
            theme = R.style.AppTheme_Pink;
        } else if (themeName.toLowerCase().contentEquals("purple")) {
            theme = R.style.AppTheme_Purple;
        } else if (themeName.toLowerCase().contentEquals("red")) {
            theme = R.style.AppTheme_Red;
        } else if (themeName.toLowerCase().contentEquals("teal")) {
            theme = R.style.AppTheme_Teal;
        } else if (themeName.toLowerCase().contentEquals("yellow")) {
            theme = R.style.AppTheme_Yellow;
        } else if (themeName.toLowerCase().contentEquals("custom")) {
            //use grey theme for custom colours
            theme = R.style.AppTheme_Grey;
        } else {
            //default is the cyan theme
            theme = R.style.AppTheme_Cyan;
        }

        // Must come before the colour reads below, which resolve attributes from the context's
        // theme; when context is this activity they see the style just set.
        activity.setTheme(theme);

        // A default of 0 is fully transparent and applies when an attribute cannot be resolved.
        toolBarBackground = colorPrimary(context, 0);
        statusBarBackground = colorPrimaryDark(context, 0);
        navigationBarBackground = colorPrimary(context, 0);

        //if user has configured custom colours then use them
        if (themeName.toLowerCase().contentEquals("custom") ) {
            // Each custom colour is parsed on its own, so an unparsable string keeps the themed
            // colour for that bar only; the status bar is the toolbar colour darkened by
            // shiftColor.
            try {
                toolBarBackground = Color.parseColor(PreferencesHelper.getInstance().getToolbarColour());
            } catch (Exception ex) {
                Timber.d(ex);
            }

            try {
                navigationBarBackground = Color.parseColor(PreferencesHelper.getInstance().getNavigationBarColour());
            } catch (Exception ex) {
                Timber.d(ex);
            }

            try {
                int color = Color.parseColor(PreferencesHelper.getInstance().getToolbarColour());
                statusBarBackground = shiftColor(color);
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }

        if (actionBar != null)
            actionBar.setBackgroundDrawable(new ColorDrawable(toolBarBackground));

        //let the kiosk activity refresh its app drawer
        if (activity instanceof KioskActivity) {
            ((KioskActivity) activity).configureAppDrawer();
        }

        RelativeLayout banner = activity.findViewById(R.id.licenceBanner);
        if (banner != null) {
            banner.setBackgroundColor(statusBarBackground);
        }
        activity.getWindow().setStatusBarColor(statusBarBackground);

        //colour the navigation bar if configured
        if (pref.colourNavigationBar()) {
            // When this preference is off, the navigation bar keeps its current colour.
            activity.getWindow().setNavigationBarColor(navigationBarBackground);
        }

        //use dark system bar icons on light backgrounds
        WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(window, decorView);
        // A luminance above 0.5 switches to dark icons: white at 1.0 gets dark icons, while black
        // at 0.0 keeps light ones.
        windowInsetsController.setAppearanceLightStatusBars(ColorUtils.calculateLuminance(statusBarBackground) > 0.5);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Reads the colour back from the window, so this also covers a navigation bar left
            // uncoloured above.
            windowInsetsController.setAppearanceLightNavigationBars(ColorUtils.calculateLuminance(window.getNavigationBarColor()) > 0.5);
        }

        //disable enforced navigation bar contrast
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                window.setNavigationBarContrastEnforced(false);
            } catch (Throwable t) {
            }
        }

    }

    @ColorInt
    public static int colorPrimary(Context context, int defValue) {
        return getColor(context, android.R.attr.colorPrimary, defValue);
    }

    @ColorInt
    public static int colorPrimaryDark(Context context, int defValue) {
        return getColor(context, android.R.attr.colorPrimaryDark, defValue);
    }

    @ColorInt
    public static int colorAccent(Context context, int defValue) {
        return getColor(context, android.R.attr.colorAccent, defValue);
    }

    /**
     * Inline colour values return directly from data, and a string type is loaded as a colour
     * resource by its id; an unresolved attribute, any other type or an exception gives defValue.
     */
    @ColorInt
    private static int getColor(Context context, int resId, int defValue) {
        if (value == null) {
            value = new TypedValue();
        }

        try {
            Resources.Theme theme = context.getTheme();
            if (theme != null && theme.resolveAttribute(resId, value, true)) {
                if (value.type >= TypedValue.TYPE_FIRST_INT && value.type <= TypedValue.TYPE_LAST_INT) {
                    return value.data;
                } else if (value.type == TypedValue.TYPE_STRING) {
                    return ContextCompat.getColor(context, value.resourceId);
                }
            }
        } catch (Exception ex) {
        }

        return defValue;
    }

    @ColorInt
    private static int shiftColor(@ColorInt int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.90f;
        return Color.HSVToColor(hsv);
    }


}
