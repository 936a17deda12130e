/*
 * Holds a type string, such as either toolbar constant here, and a message that stays null when
 * built with the one-argument constructor.
 */
package com.velsarel.kiosklauncher.bus;

public class BrowserEvent {
    public static final String TYPE_SHOW_BROWSER_TOOLBAR = "TYPE_SHOW_BROWSER_TOOLBAR";
    public static final String TYPE_HIDE_BROWSER_TOOLBAR = "TYPE_HIDE_BROWSER_TOOLBAR";

    public String Type;
    public String Message;

    public BrowserEvent(String type, String message)
    {
        this.Type = type;
        this.Message = message;
    }

    public BrowserEvent(String type)
    {
        this.Type = type;
    }
}
