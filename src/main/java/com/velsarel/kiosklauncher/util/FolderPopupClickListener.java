package com.velsarel.kiosklauncher.util;

public interface FolderPopupClickListener {

    // An item inside the folder popup was clicked
    void onFolderItemClicked();
}
