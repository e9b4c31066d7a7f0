/*
 * Packages a successful result with its callback name; status is fixed to "success", and a null
 * callback name leaves the empty-string default in place.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.annotations.Label;

public class SuccessResult {
    @Label(name = "status")
    public final String status = "success";

    @Label(name = "nativeCallbackName")
    public String nativeCallbackName = "";

    @Label(name = "result")
    public Object result;

    public SuccessResult(String nativeCallbackName, Object result) {
        if (nativeCallbackName != null)
            this.nativeCallbackName = nativeCallbackName;

        this.result = result;
    }
}
