/*
 * Plain stand-in for the legacy Play services result callback (com.google.android.gms.common.api.
 * ResultCallback): it hears the result of a PendingResult.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
