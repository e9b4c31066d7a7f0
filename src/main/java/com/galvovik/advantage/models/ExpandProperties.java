/*
 * Holds width, height, a custom-close flag, a modal flag, a url and a webViewSize, with a readable
 * toString and a field-by-field comparison.
 */
package com.galvovik.advantage.models;

import androidx.annotation.NonNull;

public class ExpandProperties {

    public int width = 0;

    public int height = 0;

    public boolean useCustomClose = false;

    public boolean isModal = true;

    public String url = null;

    public Size webViewSize = new Size();

    /**
     * Defaults are 0 by 0, no custom close, modal, a null url and a fresh Size.
     */
    public ExpandProperties() {
    }

    public ExpandProperties(int width, int height, boolean useCustomClose, boolean isModal, String url, Size webViewSize) {
        this.width = width;
        this.height = height;
        this.useCustomClose = useCustomClose;
        this.isModal = isModal;
        this.url = url;
        this.webViewSize = webViewSize;
    }

    @NonNull
    @Override
    public String toString() {
        // webViewSize is left out of this string.
        return "{width=" + this.width + ",height=" + this.height + ",useCustomClose=" + this.useCustomClose + ",isModal=" + this.isModal +
               ",url=" + this.url + "}";
    }

    /**
     * Checks useCustomClose, height, width and isModal in turn, then the url ignoring case;
     * webViewSize is not compared. A null argument or a null url on the argument throws inside the
     * try and gives false, and when only this.url is null, equalsIgnoreCase returns false.
     */
    public boolean isEqual(ExpandProperties properties) {

        try {
            if (properties.useCustomClose != this.useCustomClose) {
                return false;
            }
            if (properties.height != this.height) {
                return false;
            }
            if (properties.width != this.width) {
                return false;
            }
            if (properties.isModal != this.isModal) {
                return false;
            }
            return properties.url.equalsIgnoreCase(this.url);

        } catch (Exception e) {
            return false;
        }
    }

}
