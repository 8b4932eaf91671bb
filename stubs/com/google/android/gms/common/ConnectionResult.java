/*
 * Plain stand-in for the legacy Play Games connection result (com.google.android.gms.common.
 * ConnectionResult). A client of this stand-in fails only because the player has not signed in,
 * so every result it makes has a resolution: the Play Games sign-in screen, started for a result
 * on the caller's activity.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    private final GoogleApiClient client;

    public ConnectionResult(GoogleApiClient client) {
        this.client = client;
    }

    public boolean hasResolution() {
        return true;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startActivityForResult(new Intent("play-games.SIGN_IN"), requestCode);
        client.onSignInShown();
    }

    @Override
    public String toString() {
        return "ConnectionResult{sign-in required}";
    }
}
