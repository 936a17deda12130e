/*
 * Static helpers that read device and network details: MAC address, IMEI, SIM serial, operator
 * name, WiFi SSID, a coarse connection class and overall connectivity. Each public method catches
 * any exception and logs it through Timber, then returns an empty string, a placeholder or false
 * instead of throwing. Telephony values are read only when READ_PHONE_STATE is granted; without it
 * they come back empty.
 */
package com.velsarel.kiosklauncher.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.velsarel.kiosklauncher.util.DeviceOwner;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import timber.log.Timber;

public class NetworkHelper {

    /**
     * Gets MAC address of device
     */
    public static String getMacAddress(Context context) {
        // Tries the DeviceOwner lookup first, then the wlan0 and eth0 sysfs files, stopping at the
        // first non-null result; if every source fails the caller gets an empty string rather than
        // null.
        String macAddress = null;
        try {
            macAddress = DeviceOwner.getWiFiMacAddress(context);

            if (macAddress == null) {
                // Try wlan0
                macAddress = getWlanMacAddress();
            }

            if (macAddress == null) {
                // Try ethernet
                macAddress = getEthernetMacAddress();
            }
        } catch (Exception err) {
            Timber.d(err);
        }

        if (macAddress == null) {
            macAddress = "";
        }
        return macAddress;
    }

    private static String getWlanMacAddress() {
        try {
            // The file holds the address followed by a newline. Upper-casing it and keeping the
            // first 17 characters gives the colon form, so "aa:bb:cc:dd:ee:ff\n" becomes
            // "AA:BB:CC:DD:EE:FF".
            return  loadAddressFileAsString("/sys/class/net/wlan0/address")
                    .toUpperCase().substring(0,17);
        } catch (IOException ex) {
            // A missing or unreadable file returns null so getMacAddress moves on to the next
            // source.
            return null;
        }
    }

    private static String getEthernetMacAddress() {
        try {
            // Same parsing as the wlan0 reader, applied to the wired interface.
            return  loadAddressFileAsString("/sys/class/net/eth0/address")
                    .toUpperCase().substring(0,17);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Reads the whole file in 1024-character chunks until read returns -1; an IOException is
     * passed to the caller.
     */
    private static String loadAddressFileAsString(String filePath) throws IOException {
        StringBuilder fileData = new StringBuilder(1000);
        BufferedReader reader = new BufferedReader(
                new FileReader(filePath));

        char[] buf = new char[1024];
        int numRead;
        while((numRead = reader.read(buf)) != -1){
            fileData.append(String.valueOf(buf, 0, numRead));
        }

        reader.close();

        return fileData.toString();
    }

    /**
     * Get device's IMEI number
     */
    public static String getIMEI(Context context) {
        String imei = "";
        try {
            // Without READ_PHONE_STATE the telephony query is skipped and the empty default is
            // returned.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // getImei exists from API 26; older releases use getDeviceId instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    imei = telephonyManager.getImei();
                } else {
                    imei = telephonyManager.getDeviceId();
                }
            }
        } catch (Exception err) {
            Timber.d(err);
        }

        // Telephony getters can return null, which is turned into an empty string so callers never
        // see null.
        if (imei == null) {
            imei = "";
        }

        return imei;
    }

    /**
     * Get SIM serial number
     */
    public static String getSimSerialNumber(Context context) {
        String simSerialNumber = "";
        try {
            // Same permission gate and null handling as getIMEI.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                simSerialNumber = telephonyManager.getSimSerialNumber();
            }
        } catch (Exception err) {
            Timber.d(err);
        }

        if (simSerialNumber == null) {
            simSerialNumber = "";
        }

        return simSerialNumber;
    }

    /**
     * Get network name
     */
    public static String getNetworkOperatorName(Context context) {
        String networkOperator = "";
        try {
            // Same permission gate as getIMEI; a null operator name also becomes an empty string.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                networkOperator = telephonyManager.getNetworkOperatorName();
            }
        } catch (Exception err) {
            Timber.d(err);
        }

        if (networkOperator == null) {
            networkOperator = "";
        }

        return networkOperator;
    }

    /**
     * Get connected WiFi SSID
     */
    public static String getWIFISSID(Context context) {
        String wifiSSID = "";
        try {
            // WifiManager is taken from the application context; getSSID wraps a readable network
            // name in double quotes.
            final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiSSID = wifiManager.getConnectionInfo().getSSID();

            // Strip the surrounding quotes from the SSID.
            if (wifiSSID.startsWith("\"") && wifiSSID.endsWith("\"")) {
                // A quoted "Office" becomes Office; a name without quotes at both ends is kept as
                // it is.
                wifiSSID =  wifiSSID.substring(1, wifiSSID.length() - 1);
            }
        } catch(Exception ignored) {
            // ignored, return the value read so far.
        }

        return wifiSSID;
    }

    /**
     * Get current network connection class
     */
    public static String getNetworkClass(Context context) {

        // Possible results: "WiFi", "2G", "3G" or "4G" for a connected active network, and "-"
        // when none is connected. "?" covers unlisted mobile subtypes, other connected network
        // types such as Ethernet, and any exception.
        String networkClass = "?";
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();

            if(info != null && info.isConnected()) {
                if(info.getType() == ConnectivityManager.TYPE_WIFI){
                    return "WiFi";
                }

                if(info.getType() == ConnectivityManager.TYPE_MOBILE){
                    // Mobile subtypes are grouped by generation; any subtype not listed here maps
                    // to "?".
                    switch (info.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            return "2G";
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            return "2G";
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            return "2G";
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            return "3G";
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            return "3G";
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            return "3G";
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            return "3G";
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            return "2G";
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                            return "3G";
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            return "3G";
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            return "3G";
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            return "3G";
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            return "2G";
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            return "4G";
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            return "3G";
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        default:
                            return "?";
                    }
                }
            } else {
                // Reached when there is no active network or it is not connected.
                networkClass = "-";
            }
        } catch(Exception err) {
            Timber.d(err);
        }
        return networkClass;
    }

    /**
     * Indicates whether any network is currently connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Checks every known network, not only the active one, and returns true at the first
            // connected one; a null manager or an empty network list gives false.
            if (cm != null) {
                for (Network network : cm.getAllNetworks()) {
                    NetworkInfo ni = cm.getNetworkInfo(network);
                    if (ni != null && ni.isConnected()) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception err) {
            Timber.d(err);
        }
        return false;
    }

}
