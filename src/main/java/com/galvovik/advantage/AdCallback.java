package com.galvovik.advantage;

import java.io.Serializable;

/**
 * AdCallback.
 */
interface AdCallback extends Serializable {
    /**
     * The close-area of the advertising banner has been shown.
     */
    void onCloseAreaShown();

    /**
     * The close-area of the advertising banner has been hidden.
     */
    void onCloseAreaHidden();

    /**
     * The advertising banners close-indicator was clicked.
     */
    void onCloseClicked();
}
