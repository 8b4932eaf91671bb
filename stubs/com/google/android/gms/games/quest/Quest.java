/*
 * Plain stand-in for the legacy Play Games quest (com.google.android.gms.games.quest.Quest and
 * its Milestone): a quest's id and name and the milestone the player is on.
 */
package com.google.android.gms.games.quest;

public class Quest {

    public static final class Milestone {
        private final String milestoneId;

        public Milestone(String milestoneId) {
            this.milestoneId = milestoneId;
        }

        public String getMilestoneId() {
            return milestoneId;
        }
    }

    private final String questId;
    private final String name;
    private final Milestone currentMilestone;

    public Quest(String questId, String name, Milestone currentMilestone) {
        this.questId = questId;
        this.name = name;
        this.currentMilestone = currentMilestone;
    }

    public String getQuestId() {
        return questId;
    }

    public String getName() {
        return name;
    }

    public Milestone getCurrentMilestone() {
        return currentMilestone;
    }
}
