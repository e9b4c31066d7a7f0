/*
 * Groups the SDK's enums as nested types of one holder class. Callers see values by name: AdRig
 * records events as text such as "adError LICENSE_NOT_AUTHENTICATED" or "adLoaded
 * LOAD_WITHOUT_ERROR". Because the holder is named Enum, a file that imports it can reach
 * java.lang.Enum only by its full name.
 */
package com.galvovik.advantage.util;

/**
 * Class used to hold the SDK wide enums.
 */
public class Enum {

    /**
     * ExpandResizeTest checks the transitions among DEFAULT, EXPANDED and RESIZED.
     */
    public enum States {
        LOADING, DEFAULT, EXPANDED, RESIZED, HIDDEN, OFFLINE, ERROR, WINDOW, PROCESSING
    }

    public enum PlacementTypes {
        INLINE, INTERSTITIAL
    }

    public enum AdTypes {
        NONE, ONE_PART, TWO_PART
    }

    public enum SizeMeasures {
        PX, DIP
    }

    public enum ErrorCategory {
        LICENSE_NOT_AUTHENTICATED, INITIALIZATION_FAILED, CONTENT_LOAD_FAILED, DOWNLOAD_FAILED, WEBVIEW_RECEIVED_ERROR
    }

    public enum LoadingStatus {
        LOAD_WITHOUT_ERROR, LOAD_WITHOUT_CAMPAIGN, LOAD_WITH_ERROR
    }

    public enum ResizeCustomClosePosition {
        TOP_LEFT, TOP_CENTER, TOP_RIGHT, CENTER, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
    }

    public enum WindowModePosition {
        TOP_LEFT, TOP_CENTER, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
    }

    public enum ForceOrientationProperties {
        NONE, PORTRAIT, LANDSCAPE
    }

    public enum ConnectionType {
        UNKNOWN, ETHERNET, CELL, CELL_2G, CELL_3G, CELL_4G
    }
}
