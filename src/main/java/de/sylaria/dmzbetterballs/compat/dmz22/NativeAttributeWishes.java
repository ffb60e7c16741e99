/*
 * Builds native DMZ attribute wishes and asks StatsData how an attribute reward splits into
 * attribute points and TP.
 */
package de.sylaria.dmzbetterballs.compat.dmz22;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.wishes.AttributesWish;

/** Native DMZ attribute wishes and their reward point and TP shares. */
public final class NativeAttributeWishes {
    private NativeAttributeWishes() {}

    public static Wish create(int amount) { return new AttributesWish("", "", amount); }

    /**
     * True only for a positive request that DMZ pays entirely as points: for 5 requested, a point
     * share of 5 and an estimated TP of 0 pass, while any TP part fails.
     */
    public static boolean pointsOnly(StatsData stats, int points) {
        return points > 0 && stats.attributeRewardPointShare(points) == points &&
                stats.estimateAttributeRewardTp(points) == 0;
    }

    public static int pending(StatsData stats) { return stats.getResources().getPendingAttributePoints(); }

    public static int pointShare(StatsData stats, int requested) {
        return stats.attributeRewardPointShare(requested);
    }

    public static double tpShare(StatsData stats, int requested) {
        return stats.estimateAttributeRewardTp(requested);
    }
}
