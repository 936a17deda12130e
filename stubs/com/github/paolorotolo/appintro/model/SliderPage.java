/*
 * Stand-in for the AppIntro library's SliderPage (com.github.paolorotolo.appintro), which no registry here serves
 * in its androidx form: the content of one intro slide, with the setters ProvisioningIntroActivity calls.
 */
package com.github.paolorotolo.appintro.model;

public class SliderPage {
    CharSequence title;
    CharSequence description;
    int imageDrawable;
    int bgColor;

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setDescription(CharSequence description) {
        this.description = description;
    }

    public void setImageDrawable(int imageDrawable) {
        this.imageDrawable = imageDrawable;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getDescription() {
        return description;
    }

    public int getImageDrawable() {
        return imageDrawable;
    }

    public int getBgColor() {
        return bgColor;
    }
}
