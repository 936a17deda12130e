/*
 * Has the same two fields as BarcodeScanEvent but is a separate class, so the two types are not
 * interchangeable.
 */
package com.velsarel.kiosklauncher.bus;

public class KioskBarcodeScanEvent {
    public String Result;
    public boolean IsCallback;
    public KioskBarcodeScanEvent(String result, boolean isCallback)
    {
        Result = result;
        IsCallback = isCallback;
    }
}
