package de.sylaria.dmzbetterballs.compat.dmz22;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Resources;

/**
 * Quotes the TP a direct wish credits by running DMZ's own TP addition on a
 * copy of the recipient's resources, starting from the given balance.
 */
public final class DirectWishTp221 {
    /**
     * Comparison happens after the amount is rounded to float. Only Integer.MAX_VALUE and ints
     * close enough to round up to 2^31 count as direct.
     */
    public static boolean direct(int amount) {
        return (float) amount >= (double) Integer.MAX_VALUE;
    }

    /**
     * DMZ's addition runs on a copy, so the real balance is never written. Returns 0 when the
     * result is not finite, does not grow, or the delta does not add back to the result exactly in
     * double.
     */
    public static double quote(StatsData data, int amount, double balance) {
        if (!direct(amount) || !Double.isFinite(balance) || balance < 0) {
            throw new IllegalArgumentException("Invalid direct TP input");
        }
        Resources real = data.getResources();
        Resources copy = new Resources();
        copy.copyFrom(real);
        // The copy is bound to the same player and stats data, so the native addition computes
        // against them.
        copy.setPlayer(real.getPlayer());
        copy.setStatsData(data);
        copy.setTrainingPointsExact(balance);
        copy.addTrainingPoints(amount);
        double result = copy.getTrainingPointsExact();
        double received = result - balance;
        if (!Double.isFinite(result) || received <= 0 || balance + received != result) {
            return 0;
        }
        return received;
    }

    private DirectWishTp221() {}
}
