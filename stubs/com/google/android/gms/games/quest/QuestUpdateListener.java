/*
 * Plain stand-in for the legacy Play Games quest listener (com.google.android.gms.games.quest.
 * QuestUpdateListener): it hears that the player completed a quest.
 */
package com.google.android.gms.games.quest;

public interface QuestUpdateListener {
    void onQuestCompleted(Quest quest);
}
