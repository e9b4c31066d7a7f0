/*
 * Checked exception holding just a message string, with no extra fields.
 */
package com.galvovik.advantage.exceptions;

public class AdvantageException extends Exception {


    public AdvantageException(String message) {
        super(message);
    }
}
