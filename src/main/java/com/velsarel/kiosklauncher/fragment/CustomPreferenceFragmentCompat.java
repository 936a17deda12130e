package com.velsarel.kiosklauncher.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

/**
 * Base of the settings screens. The host activity must implement
 * OnPreferenceFragmentInteractionListener, or onAttach throws. The fragment listens to its shared
 * preferences only while resumed, so a subclass's onSharedPreferenceChanged runs only then.
 */
public abstract class CustomPreferenceFragmentCompat extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    protected OnPreferenceFragmentInteractionListener mListener;

    /**
     * Implemented by the host activity, so the screens can reach it.
     */
    public interface OnPreferenceFragmentInteractionListener {
        void changeTheme();

        void setDisableTimeout(Boolean disable);

        void handleLicensedPrefs(PreferenceScreen screen);
    }

    /**
     * Left empty because most screens load their XML in onCreate.
     */
    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            mListener = (OnPreferenceFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnPreferenceFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * Left empty; screens that react to changes override it.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }
}
