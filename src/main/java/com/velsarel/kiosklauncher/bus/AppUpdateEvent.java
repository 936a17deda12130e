/*
 * Plain mutable holder for an update message and two flags: whether an update is available and
 * whether one is in progress.
 */
package com.velsarel.kiosklauncher.bus;

public class AppUpdateEvent {
    public String message;
    public boolean updateAvailable;
    public boolean updateInProgress;
    public AppUpdateEvent(String message, boolean updateAvailable, boolean updateInProgress)
    {
        this.message = message;
        this.updateAvailable = updateAvailable;
        this.updateInProgress = updateInProgress;
    }
}
