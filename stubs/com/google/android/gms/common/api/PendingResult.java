/*
 * Plain stand-in for the legacy Play services pending result (com.google.android.gms.common.api.
 * PendingResult). The stand-in service answers at once, so the result is there when the callback
 * is set, and the callback hears it then.
 */
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
