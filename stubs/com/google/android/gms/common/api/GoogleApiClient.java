/*
 * Plain stand-in for the legacy Play Games client (com.google.android.gms.common.api.
 * GoogleApiClient), a sign-in service that is not rebuilt here. It answers as Play Games does for
 * a player who has not signed in to the game: connect() fails with a ConnectionResult whose
 * resolution is the sign-in screen. That screen's answer goes to the game's activity, not to the
 * client, and the game connects again only after the player signed in there (RESULT_OK); so once
 * the screen was shown, the next connect succeeds. Callbacks come at once, on the caller's thread.
 * What the game sent through the client (scores, achievements, events, completed quests) is kept
 * on it, as the service keeps it for the player.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.quest.Quest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final GoogleApiClient client = new GoogleApiClient();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.failedListener = listener;
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    /** The best score per leaderboard. */
    public final Map<String, Long> scores = new HashMap<>();
    public final Set<String> unlockedAchievements = new HashSet<>();
    /** The count per event. */
    public final Map<String, Integer> events = new HashMap<>();
    /** Completed quests whose milestone is not claimed yet, by quest id. */
    public final Map<String, Quest> completedQuests = new HashMap<>();

    private ConnectionCallbacks callbacks;
    private OnConnectionFailedListener failedListener;
    private boolean signInShown;
    private boolean connected;

    public void connect() {
        connected = signInShown;
        if (connected) {
            callbacks.onConnected(null);
        } else {
            failedListener.onConnectionFailed(new ConnectionResult(this));
        }
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** The sign-in screen of a failed connect was started. */
    public void onSignInShown() {
        signInShown = true;
    }
}
