package com.velsarel.kiosklauncher.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velsarel.kiosklauncher.R;
import com.velsarel.kiosklauncher.adapter.AppsAdapter;

/**
 * Shows the contents of one app drawer folder in a popup over the drawer. Clicking an item
 * launches it through the drawer's listener and closes the popup.
 */
public class FolderPopup implements FolderPopupClickListener {

    private PopupWindow popupWindow;

    public void showPopupWindow(String folderName, Activity activity, RecyclerView anchor, AppDrawerClickListener listener) {
        View popupView = activity.getLayoutInflater().inflate(R.layout.folder_popup, null);

        RecyclerView folderRecyclerView = popupView.findViewById(R.id.folderRecyclerView);
        folderRecyclerView.setLayoutManager(new GridLayoutManager(activity, activity.getResources().getInteger(R.integer.app_drawer_grid_width)));
        folderRecyclerView.setAdapter(new AppsAdapter(activity, listener, true, folderName, this));

        // Focusable, so a touch outside the popup or the back key closes it.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onFolderItemClicked() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }
}
