/*
 * Plain stand-in for the legacy Play Games entry point (com.google.android.gms.games.Games), a
 * game service that is not rebuilt here. Its screens (leaderboards, achievements, quests) are
 * Play Games' own: here each is a plain intent that names the screen and carries the ids asked
 * for. Scores, achievements and events are kept on the client, and each is printed as one line.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.quest.Quests;

public final class Games {

    public static final Api API = new Api();
    public static final Scope SCOPE_GAMES = new Scope();
    public static final Quests Quests = new Quests();

    public static final class Leaderboards {
        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent("play-games.LEADERBOARDS");
        }

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent("play-games.LEADERBOARD").putExtra("leaderboard_id", leaderboardId);
        }

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            client.scores.merge(leaderboardId, score, Math::max);
            System.out.println("Games.Leaderboards.submitScore(" + leaderboardId + ", " + score + ")");
        }
    }

    public static final class Achievements {
        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("play-games.ACHIEVEMENTS");
        }

        public static void unlock(GoogleApiClient client, String achievementId) {
            client.unlockedAchievements.add(achievementId);
            System.out.println("Games.Achievements.unlock(" + achievementId + ")");
        }
    }

    public static final class Events {
        public static void increment(GoogleApiClient client, String eventId, int amount) {
            client.events.merge(eventId, amount, Integer::sum);
            System.out.println("Games.Events.increment(" + eventId + ", " + amount + ")");
        }
    }
}
