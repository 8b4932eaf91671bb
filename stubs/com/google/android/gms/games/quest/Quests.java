/*
 * Plain stand-in for the legacy Play Games quests API (com.google.android.gms.games.quest.Quests),
 * the type of Games.Quests. The stand-in service holds no quests of its own: complete() plays it
 * finding that the player completed a quest's milestone, and tells each connected client's
 * listener. A completed milestone can be claimed once, through the client that heard of it.
 */
package com.google.android.gms.games.quest;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Quests {

    public static final class ClaimMilestoneResult {
        private final Status status;
        private final Quest quest;

        ClaimMilestoneResult(Status status, Quest quest) {
            this.status = status;
            this.quest = quest;
        }

        public Status getStatus() {
            return status;
        }

        public Quest getQuest() {
            return quest;
        }
    }

    private static Map<GoogleApiClient, QuestUpdateListener> listeners = new HashMap<>();

    /** The player completed the milestone of the quest: each connected client that listens hears it. */
    public static void complete(String questId, String name, String milestoneId) {
        Quest quest = new Quest(questId, name, new Quest.Milestone(milestoneId));
        for (Map.Entry<GoogleApiClient, QuestUpdateListener> entry : new ArrayList<>(listeners.entrySet())) {
            if (!entry.getKey().isConnected()) continue;
            entry.getKey().completedQuests.put(questId, quest);
            entry.getValue().onQuestCompleted(quest);
        }
    }

    public void registerQuestUpdateListener(GoogleApiClient client, QuestUpdateListener listener) {
        listeners.put(client, listener);
    }

    public Intent getQuestsIntent(GoogleApiClient client, int[] questSelectors) {
        return new Intent("play-games.QUESTS").putExtra("quest_selectors", questSelectors);
    }

    public Intent getQuestIntent(GoogleApiClient client, String questId) {
        return new Intent("play-games.QUEST").putExtra("quest_id", questId);
    }

    public PendingResult<ClaimMilestoneResult> claim(GoogleApiClient client, String questId, String milestoneId) {
        Quest quest = client.completedQuests.get(questId);
        boolean claimed = quest != null && quest.getCurrentMilestone().getMilestoneId().equals(milestoneId);
        if (claimed) client.completedQuests.remove(questId);
        return new PendingResult<>(new ClaimMilestoneResult(new Status(claimed), quest));
    }
}
