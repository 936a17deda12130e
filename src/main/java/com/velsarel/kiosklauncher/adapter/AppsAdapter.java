/*
 * Builds the launcher's app drawer grid as a RecyclerView adapter. In drawer mode it lists
 * installed apps that the stored visible-apps setting allows, the enabled built-in entries, saved
 * URLs and folders; in folder mode it lists the apps and URLs of the one folder named at
 * construction. getAppDrawerItems fills mAppDrawerItems in place and sorts it by name, and it runs
 * from the constructor and from reloadApps. onBindViewHolder looks items up by position, draws a
 * default or custom icon, and routes taps to the listener by item type. The lastLongPress field is
 * shared by all items and blocks taps for two seconds after any long press.
 */
package com.velsarel.kiosklauncher.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.velsarel.kiosklauncher.R;
import com.velsarel.kiosklauncher.helper.PreferencesHelper;
import com.velsarel.kiosklauncher.helper.StorageHelper;
import com.velsarel.kiosklauncher.model.AppDrawerItem;
import com.velsarel.kiosklauncher.model.Folder;
import com.velsarel.kiosklauncher.model.Icon;
import com.velsarel.kiosklauncher.util.AppDrawerClickListener;
import com.velsarel.kiosklauncher.util.FolderPopupClickListener;
import com.velsarel.kiosklauncher.util.Theme;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import timber.log.Timber;

public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.ViewHolder> {
    private Activity mContext;
    private AppDrawerClickListener mListener;
    private FolderPopupClickListener mFolderPopupClickListener;
    /**
     * The single backing list for positions and getItemCount; it is cleared and refilled in place
     * rather than replaced, so the adapter always holds the same list object.
     */
    private List<AppDrawerItem> mAppDrawerItems = new ArrayList<>();
    /**
     * Stays transparent only until the constructor reads the label colour preference.
     */
    private int mAppTextLabelColour = Color.TRANSPARENT;
    /**
     * Icon edge in pixels, derived from the dp preference by setIconSize; it is applied to both
     * the image view and the letter view.
     */
    private int mIconSize = 0;
    /**
     * When true the adapter lists one folder's contents (chosen by mFolderName) and reports item
     * taps through mFolderPopupClickListener.
     */
    private boolean mIsFolder = false;
    private String mFolderName = "";
    /**
     * Custom icon mappings; each Icon's data is matched case-insensitively against a package name
     * or a bracketed key such as "[browser]", and an imageID above zero names a PNG in the icons
     * storage directory.
     */
    private List<Icon> icons = new ArrayList();

    /**
     * Millisecond timestamp of the latest long press on any item; taps within 2000 ms of it are
     * ignored.
     */
    private long lastLongPress = 0;

    public AppsAdapter(Activity context, AppDrawerClickListener listener, boolean isFolder, String folderName, FolderPopupClickListener folderPopupClickListener) {
        this.mContext = context;
        this.mListener = listener;
        this.mIsFolder = isFolder;
        this.mFolderName = folderName;
        this.mFolderPopupClickListener = folderPopupClickListener;

        // Settings are read before getAppDrawerItems runs, because building the items reads the
        // icons list.
        setIconSize();
        this.mAppTextLabelColour = PreferencesHelper.getInstance().getAppTextLabelColour();
        this.icons = PreferencesHelper.getInstance().getIconsList();

        getAppDrawerItems();
    }

    /**
     * Rereads size, colour and icon mappings and rebuilds the list. It does not notify the
     * adapter, so the caller has to do that for the grid to redraw.
     */
    public void reloadApps() {
        setIconSize();
        this.mAppTextLabelColour = PreferencesHelper.getInstance().getAppTextLabelColour();
        this.icons = PreferencesHelper.getInstance().getIconsList();
        getAppDrawerItems();
    }

    private void setIconSize() {
        // Uses the system display metrics, not the activity's. For example, a 48 dp preference on
        // a density 2.0 display gives 96 px.
        mIconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PreferencesHelper.getInstance().getAppIconSize(), Resources.getSystem().getDisplayMetrics());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the root's XML layout_* attributes are not applied and the
        // RecyclerView supplies default layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_item, null);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PackageManager pm = mContext.getPackageManager();

        AppDrawerItem appDrawerItem = mAppDrawerItems.get(position);
        holder.txtViewTitle.setText(appDrawerItem.name);
        holder.txtViewTitle.setTextColor(mAppTextLabelColour);
        // Holders are recycled, so the letter view and background are reset before this item's own
        // state is set.
        holder.imgViewIcon.setBackgroundColor(Color.TRANSPARENT);
        holder.txtViewLetter.setVisibility(View.GONE);

        // Both views get the same square size, so the letter and the icon take the same space.
        holder.imgViewIcon.getLayoutParams().height = mIconSize;
        holder.imgViewIcon.getLayoutParams().width = mIconSize;
        holder.txtViewLetter.getLayoutParams().height = mIconSize;
        holder.txtViewLetter.getLayoutParams().width = mIconSize;

        // Holders are recycled, so the previous item's image, tint and pending Glide load must be
        // cleared first. Without this, a URL item's accent tint or an old Glide image could show
        // on an unrelated item.
        Glide.with(holder.imgViewIcon).clear(holder.imgViewIcon);
        holder.imgViewIcon.setImageDrawable(null);
        ImageViewCompat.setImageTintList(holder.imgViewIcon, null);

        // Item types: 1 = app, 2 = built-in activity, 3 = URL, 4 = folder
        if (appDrawerItem.type.equals(AppDrawerItem.TYPE_LAUNCHER_ACTIVITY)) {
            // Built-in entries are chosen by their data string and get a default icon only when no
            // custom image is set. From API 26 the art is wrapped in an adaptive icon, and below
            // that a round drawable is used. An unrecognised data string leaves the image empty.
            if (appDrawerItem.data.equals("kiosklauncher.browser") && appDrawerItem.iconImageID == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AdaptiveIconDrawable adaptiveIconDrawable = generateAdaptiveIcon(holder.imgViewIcon.getContext(), R.drawable.ic_browser_square);
                    holder.imgViewIcon.setImageDrawable(adaptiveIconDrawable);
                } else {
                    holder.imgViewIcon.setImageDrawable(holder.imgViewIcon.getContext().getDrawable(R.drawable.ic_launcher_browser));
                }
            } else if (appDrawerItem.data.equals("kiosklauncher.wifi") && appDrawerItem.iconImageID == 0) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AdaptiveIconDrawable adaptiveIconDrawable = generateAdaptiveIcon(holder.imgViewIcon.getContext(), R.drawable.ic_launcher_wifi);
                    holder.imgViewIcon.setImageDrawable(adaptiveIconDrawable);
                } else {
                    holder.imgViewIcon.setImageDrawable(holder.imgViewIcon.getContext().getDrawable(R.drawable.ic_launcher_wifi_round));
                }
            } else if (appDrawerItem.data.equals("kiosklauncher.wifipanel") && appDrawerItem.iconImageID == 0) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AdaptiveIconDrawable adaptiveIconDrawable = generateAdaptiveIcon(holder.imgViewIcon.getContext(), R.drawable.ic_launcher_wifi);
                    holder.imgViewIcon.setImageDrawable(adaptiveIconDrawable);
                } else {
                    holder.imgViewIcon.setImageDrawable(holder.imgViewIcon.getContext().getDrawable(R.drawable.ic_launcher_wifi_round));
                }
            } else if (appDrawerItem.data.equals("kiosklauncher.connectivity") && appDrawerItem.iconImageID == 0) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AdaptiveIconDrawable adaptiveIconDrawable = generateAdaptiveIcon(holder.imgViewIcon.getContext(), R.drawable.ic_launcher_connectivity);
                    holder.imgViewIcon.setImageDrawable(adaptiveIconDrawable);
                } else {
                    holder.imgViewIcon.setImageDrawable(holder.imgViewIcon.getContext().getDrawable(R.drawable.ic_launcher_connectivity_round));
                }
            } else if (appDrawerItem.data.equals("kiosklauncher.mobilenetwork") && appDrawerItem.iconImageID == 0) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AdaptiveIconDrawable adaptiveIconDrawable = generateAdaptiveIcon(holder.imgViewIcon.getContext(), R.drawable.ic_launcher_mobile_network);
                    holder.imgViewIcon.setImageDrawable(adaptiveIconDrawable);
                } else {
                    holder.imgViewIcon.setImageDrawable(holder.imgViewIcon.getContext().getDrawable(R.drawable.ic_launcher_mobile_network_round));
                }
            }
        } else if (appDrawerItem.type.equals(AppDrawerItem.TYPE_APP) && appDrawerItem.iconImageID == 0) {
            try {
                // If the package was removed after the list was built, NameNotFoundException is
                // caught and the icon stays empty, because it was cleared above.
                Drawable drawable = getIconFromPackageName(pm.getApplicationInfo(appDrawerItem.data, 0), pm);
                if (drawable != null)
                    holder.imgViewIcon.setImageDrawable(drawable);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else if (appDrawerItem.type.equals(AppDrawerItem.TYPE_URL)) {
            // The first character becomes the placeholder letter, for example "news.example" gives
            // "N". The name must be non-empty, since substring(0, 1) throws on an empty string.
            String letter = appDrawerItem.name.substring(0, 1).toUpperCase();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The letter appears only when there is no custom image, drawn over a square tile
                // tinted with the theme accent.
                holder.txtViewLetter.setVisibility((appDrawerItem.iconImageID == 0) ? View.VISIBLE : View.GONE);

                if (appDrawerItem.iconImageID == 0) {
                    holder.txtViewLetter.setText(letter);

                    AdaptiveIconDrawable adaptiveIconDrawable = generateAdaptiveIcon(holder.imgViewIcon.getContext(), R.drawable.square);
                    holder.imgViewIcon.setImageDrawable(adaptiveIconDrawable);
                    ImageViewCompat.setImageTintList(holder.imgViewIcon, ColorStateList.valueOf(Theme.colorAccent(holder.imgViewIcon.getContext(), 0)));
                } else {
                    // With a custom image the tint is removed, so the Glide-loaded picture keeps
                    // its own colours.
                    ImageViewCompat.setImageTintList(holder.imgViewIcon, null);
                }
            } else {
                // Below API 26 the letter sits on a plain circle drawable, with no tint.
                holder.txtViewLetter.setVisibility((appDrawerItem.iconImageID == 0) ? View.VISIBLE : View.GONE);

                if (appDrawerItem.iconImageID == 0) {
                    holder.txtViewLetter.setText(letter);
                    holder.imgViewIcon.setImageDrawable(ContextCompat.getDrawable(holder.imgViewIcon.getContext(), R.drawable.ic_app_circle));
                }
            }

        } else if (appDrawerItem.type.equals(AppDrawerItem.TYPE_FOLDER) && appDrawerItem.iconImageID == 0) {
            // Folders without a custom image get the folder artwork, adaptive from API 26 and
            // round below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AdaptiveIconDrawable adaptiveIconDrawable = generateAdaptiveIcon(holder.imgViewIcon.getContext(), R.drawable.ic_launcher_folder);
                holder.imgViewIcon.setImageDrawable(adaptiveIconDrawable);
            } else {
                holder.imgViewIcon.setImageDrawable(ContextCompat.getDrawable(holder.imgViewIcon.getContext(), R.drawable.ic_launcher_folder_round));
            }
        }

        // Any item type with an imageID above zero loads "<imageID>.png" from the icons directory,
        // so imageID 7 reads 7.png. Glide loads it asynchronously and replaces whatever default
        // was set above.
        if (appDrawerItem.iconImageID > 0) {
            File imgFile = new File(StorageHelper.getKioskStorageDirectory(StorageHelper.ICONS), appDrawerItem.iconImageID + ".png");

            Glide.with(holder.imgViewIcon)
                    .load(imgFile)
                    .fitCenter()
                    .listener(new RequestListener<Drawable>() {
                        // Returning false from both callbacks lets Glide carry on with its default
                        // handling of the failure or result.
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(holder.imgViewIcon);
        }

        // One handler serves both the icon and the whole item. Example: after a long press at
        // t=10000 ms, a tap at 11500 is dropped because 12000 is not below 11500, while a tap at
        // 12500 is handled. Apps and activities are launched by their data, and folders are opened
        // by name.
        View.OnClickListener listener = v -> {
            if (lastLongPress + 2000 < System.currentTimeMillis()) {
                if (mListener != null) {
                    if (appDrawerItem.type.equals(AppDrawerItem.TYPE_APP)) {
                        mListener.onLaunchApp(appDrawerItem.data);
                    } else if (appDrawerItem.type.equals(AppDrawerItem.TYPE_LAUNCHER_ACTIVITY)) {
                        mListener.onLaunchActivity(appDrawerItem.data);
                    } else if (appDrawerItem.type.equals(AppDrawerItem.TYPE_URL)) {
                        mListener.onOpenUrl(appDrawerItem.data);
                    } else if (appDrawerItem.type.equals(AppDrawerItem.TYPE_FOLDER)) {
                        mListener.onOpenFolder(appDrawerItem.name);
                    }
                }

                // Only in folder mode: the popup is told about the first tap, and then the
                // reference is cleared, so later taps through this adapter do not call it again.
                if (mFolderPopupClickListener != null && mIsFolder) {
                    mFolderPopupClickListener.onFolderItemClicked();
                    mFolderPopupClickListener = null;
                }
            }
        };

        holder.imgViewIcon.setOnClickListener(listener);
        // Returning false leaves the long press unconsumed, so Android can still deliver a click
        // on release. The lastLongPress timestamp set here is what makes the click handler ignore
        // that click.
        holder.imgViewIcon.setOnLongClickListener(v -> {
            lastLongPress = System.currentTimeMillis();
            mListener.delayDefaultAppLaunch(true);
            return false;
        });
        // The item layout gets the same long-press handling as the icon, so pressing the label
        // also records the timestamp.
        holder.linearLayoutAppItem.setOnLongClickListener(v -> {
            lastLongPress = System.currentTimeMillis();
            mListener.delayDefaultAppLaunch(true);
            return false;
        });
        holder.linearLayoutAppItem.setOnClickListener(listener);
    }

    /**
     * Uses the same drawable as both background and foreground layers, then draws it once onto a
     * canvas of its intrinsic size so its bounds match that size. ContextCompat must return a
     * drawable for the given resource.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private AdaptiveIconDrawable generateAdaptiveIcon(Context context, int image) {
        Drawable drawable = ContextCompat.getDrawable(context, image);
        AdaptiveIconDrawable adaptiveIconDrawable = new AdaptiveIconDrawable(drawable, drawable);
        Bitmap bitmap = Bitmap.createBitmap(adaptiveIconDrawable.getIntrinsicWidth(), adaptiveIconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        adaptiveIconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        adaptiveIconDrawable.draw(canvas);
        return adaptiveIconDrawable;
    }


    /**
     * Rebuilds mAppDrawerItems from scratch. In drawer mode, a null or empty visible-apps setting
     * means no installed apps are listed, but built-in entries, URLs and folders are still added.
     * Every item is sorted by name at the end, so the order in which they are added does not show.
     */
    private void getAppDrawerItems() {
        mAppDrawerItems.clear();

        PackageManager pm = mContext.getPackageManager();
        List<ApplicationInfo> list = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        if (!mIsFolder) {
            String[] visibleApps = PreferencesHelper.getInstance().getVisibleApps();

            for (int i = 0; i < list.size(); i++) {
                ApplicationInfo applicationInfo = list.get(i);
                if (visibleApps != null && visibleApps.length > 0 && Arrays.asList(visibleApps).contains(applicationInfo.packageName)) {
                    // The package name and mapping data are both lowercased before comparing, and
                    // the first match wins. With no match the imageID is 0, which selects the
                    // default icon when binding.
                    Icon icon = icons.stream().filter(o -> o.data.toLowerCase().contentEquals(applicationInfo.packageName.toLowerCase())).findFirst().orElse(null);
                    AppDrawerItem item = new AppDrawerItem(AppDrawerItem.TYPE_APP, applicationInfo.loadLabel(pm).toString(), applicationInfo.packageName, icon == null ? 0 : icon.imageID);
                    mAppDrawerItems.add(item);
                }
            }

            if (PreferencesHelper.getInstance().isBrowserEnabled()) {
                Icon icon = icons.stream().filter(o -> o.data.toLowerCase().contentEquals("[browser]")).findFirst().orElse(null);
                AppDrawerItem item = new AppDrawerItem(AppDrawerItem.TYPE_LAUNCHER_ACTIVITY, "Browser", "kiosklauncher.browser", icon == null ? 0 : icon.imageID);
                mAppDrawerItems.add(item);
            }

            if (PreferencesHelper.getInstance().isWiFiSettingsPackageEnabled()) {
                Icon icon = icons.stream().filter(o -> o.data.toLowerCase().contentEquals("[wifi]")).findFirst().orElse(null);
                AppDrawerItem item = new AppDrawerItem(AppDrawerItem.TYPE_LAUNCHER_ACTIVITY, "WiFi Settings", "kiosklauncher.wifi", icon == null ? 0 : icon.imageID);
                mAppDrawerItems.add(item);
            }

            // The panel entry looks up the same "[wifi]" key and uses the same label as the Wi-Fi
            // settings entry, so both can appear side by side.
            if (PreferencesHelper.getInstance().isWiFiPanelPackageEnabled()) {
                Icon icon = icons.stream().filter(o -> o.data.toLowerCase().contentEquals("[wifi]")).findFirst().orElse(null);
                AppDrawerItem item = new AppDrawerItem(AppDrawerItem.TYPE_LAUNCHER_ACTIVITY, "WiFi Settings", "kiosklauncher.wifipanel", icon == null ? 0 : icon.imageID);
                mAppDrawerItems.add(item);
            }

            if (PreferencesHelper.getInstance().isConnectivityPanelPackageEnabled()) {
                Icon icon = icons.stream().filter(o -> o.data.toLowerCase().contentEquals("[connectivity]")).findFirst().orElse(null);
                AppDrawerItem item = new AppDrawerItem(AppDrawerItem.TYPE_LAUNCHER_ACTIVITY, "Connectivity", "kiosklauncher.connectivity", icon == null ? 0 : icon.imageID);
                mAppDrawerItems.add(item);
            }

            if (PreferencesHelper.getInstance().isMobileNetworkSettingsPackageEnabled()) {
                Icon icon = icons.stream().filter(o -> o.data.toLowerCase().contentEquals("[network]")).findFirst().orElse(null);
                AppDrawerItem item = new AppDrawerItem(AppDrawerItem.TYPE_LAUNCHER_ACTIVITY, "Network Settings", "kiosklauncher.mobilenetwork", icon == null ? 0 : icon.imageID);
                mAppDrawerItems.add(item);
            }

            // URL items come from preferences already built, with their own iconImageID, and are
            // not matched against the icons list here.
            List<AppDrawerItem> urls = PreferencesHelper.getInstance().getUrls();
            mAppDrawerItems.addAll(urls);

            List<Folder> folders = PreferencesHelper.getInstance().getFoldersList();
            for (Folder folder : folders) {
                // A folder-specific mapping is tried first, for example folder "Games" gives key
                // "[folder=games]". Only if none exists is the generic "[folder]" mapping used.
                Icon icon = icons.stream().filter(o -> o.data.toLowerCase().contentEquals("[folder=" + folder.name.toLowerCase() + "]")).findFirst().orElse(null);
                if (icon == null) {
                    icon = icons.stream().filter(o -> o.data.toLowerCase().contentEquals("[folder]")).findFirst().orElse(null);
                }


                // Folder items carry empty data, because tapping one opens it by name.
                AppDrawerItem item = new AppDrawerItem(AppDrawerItem.TYPE_FOLDER, folder.name, "", icon == null ? 0 : icon.imageID);
                mAppDrawerItems.add(item);
            }
        } else {
            // The folder is found by exact, case-sensitive name. If no folder matches, or its
            // lists are null, the adapter ends up empty.
            Folder folder = PreferencesHelper.getInstance().getFoldersList().stream().filter(o -> o.name.contentEquals(mFolderName)).findFirst().orElse(null);

            if (folder != null && folder.applications != null) {
                for (int i = 0; i < list.size(); i++) {
                    ApplicationInfo applicationInfo = list.get(i);
                    // Only installed packages can match, so a package named in the folder but no
                    // longer installed is skipped.
                    if (folder.applications.contains(applicationInfo.packageName)) {
                        Icon icon = icons.stream().filter(o -> o.data.toLowerCase().contentEquals(applicationInfo.packageName.toLowerCase())).findFirst().orElse(null);

                        AppDrawerItem item = new AppDrawerItem(AppDrawerItem.TYPE_APP, applicationInfo.loadLabel(pm).toString(), applicationInfo.packageName, icon == null ? 0 : icon.imageID);
                        mAppDrawerItems.add(item);
                    }
                }
            }
            if (folder != null && folder.urls != null) {
                List<AppDrawerItem> urls = folder.getAppDrawerUrls();
                mAppDrawerItems.addAll(urls);
            }
        }

        // Sorting ignores case, so "apple" comes before "Browser". Collections.sort is stable, so
        // equal names keep the order in which they were added.
        Comparator<AppDrawerItem> comparator = (AppDrawerItem o1, AppDrawerItem o2) -> (o1.name.compareToIgnoreCase(o2.name));
        Collections.sort(mAppDrawerItems, comparator);
    }

    @Override
    public int getItemCount() {
        return mAppDrawerItems.size();
    }

    /**
     * Holds the four views looked up once per inflated row, so binding does not search the layout
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtViewTitle;
        TextView txtViewLetter;
        ImageView imgViewIcon;
        LinearLayout linearLayoutAppItem;

        ViewHolder(View itemView) {
            super(itemView);
            txtViewTitle = itemView.findViewById(R.id.item_title);
            txtViewLetter = itemView.findViewById(R.id.item_letter);
            imgViewIcon = itemView.findViewById(R.id.item_icon);
            linearLayoutAppItem = itemView.findViewById(R.id.app_item_layout);
        }
    }

    /**
     * Gets the icon through the package info and getApplicationIcon. Any exception on that path is
     * logged, and the method falls back to the ApplicationInfo's own loadIcon, which is also used
     * if getApplicationIcon returns null.
     */
    private Drawable getIconFromPackageName(ApplicationInfo app, PackageManager packageManager) {
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(app.packageName, 0);
            try {
                Drawable useIcon = packageManager.getApplicationIcon(packageInfo.packageName);
                if (useIcon != null) {
                    return useIcon;
                }
            } catch (Resources.NotFoundException ex) {
                Timber.d(ex);
            }
        } catch (Exception ex) {
            Timber.d(ex);
        }

        return app.loadIcon(packageManager);
    }
}
