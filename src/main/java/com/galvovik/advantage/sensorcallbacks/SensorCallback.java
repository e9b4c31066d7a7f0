/*
 * Callback with one method for a data object and one for an error message with a status code.
 */
package com.galvovik.advantage.sensorcallbacks;

public interface SensorCallback {


    void onData(Object data);

    void onError(String error, int statusCode);

}
