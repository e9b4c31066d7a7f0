/*
 * Checked exception that carries only a message and adds nothing to Exception.
 */
package com.galvovik.advantage.exceptions;

public class AdvantageConfigException extends Exception {

    public AdvantageConfigException(String message) {
        super(message);
    }

}
