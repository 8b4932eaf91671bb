/*
 * Plain stand-in for the legacy Play services call status (com.google.android.gms.common.api.
 * Status): whether a call to the service succeeded.
 */
package com.google.android.gms.common.api;

public final class Status {

    private final boolean success;

    public Status(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
