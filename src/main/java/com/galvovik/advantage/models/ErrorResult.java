/*
 * Error record with a fixed status of "error", a callback name, an error code and message, and the
 * time it was built.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.annotations.Label;

public class ErrorResult {

    @Label(name = "status")
    public final String status = "error";
    @Label(name = "nativeCallbackName")
    public String nativeCallbackName = "";
    @Label(name = "errorcode")
    public int errorCode;
    @Label(name = "errormsg")
    public String errorMessage = "";
    @Label(name = "timestamp")
    public Long timeStamp;

    /**
     * A null name or message is replaced by an empty string. timeStamp is read once, here, in
     * epoch milliseconds.
     */
    public ErrorResult(String nativeCallbackName, int errorCode, String errorMessage) {
        if(nativeCallbackName != null) {
            this.nativeCallbackName = nativeCallbackName;
        }
        this.errorCode = errorCode;
        if(errorMessage != null) {
            this.errorMessage = errorMessage;
        }
        this.timeStamp = (System.currentTimeMillis());
    }

}
