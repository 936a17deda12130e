/*
 * Holds a scan result string and a flag telling whether the scan is a callback.
 */
package com.velsarel.kiosklauncher.bus;

public class BarcodeScanEvent {
    public String Result;
    public boolean IsCallback;
    public BarcodeScanEvent(String result, boolean isCallback)
    {
        Result = result;
        IsCallback = isCallback;
    }
}
