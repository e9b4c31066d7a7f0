/*
 * Holds one SDK-wide integer constant, id, shared within the package.
 */
package com.galvovik.advantage;

/**
 * Class used to hold SDK wide constants.
 */
class Constants {
    static final int id = 2137610334;
}
