/*
 * Pairs an image id with the item data string it is matched against.
 */
package com.velsarel.kiosklauncher.model;

public class Icon {
    public int imageID;
    public String data;

    public Icon(int imageID, String data) {
        this.imageID = imageID;
        this.data = data;
    }
}
