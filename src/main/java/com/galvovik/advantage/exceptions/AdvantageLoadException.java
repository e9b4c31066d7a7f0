/*
 * Checked exception built from a message alone, adding no behaviour of its own.
 */
package com.galvovik.advantage.exceptions;

public class AdvantageLoadException extends Exception {


    public AdvantageLoadException(String message) {
        super(message);
    }
}
