/*
 * Credits personal training points on DMZ's double-valued balance, and quotes what DMZ's own TP
 * math would credit without touching the real balance. Quotes build a projection: a fresh
 * Resources copied from the player's, bound to the same StatsData and player, with its balance set
 * to a chosen start. evaluateScaled also keeps the projection in a thread-local, so wishResources
 * can hand it to a native TPSWish grant in place of the real resources. Fixed awards first post a
 * PersonalWishEvent, then write before + requested only if no listener cancelled, lowered or
 * shared the gain, and the balance did not change while the event was posted.
 */
package de.sylaria.dmzbetterballs.compat.dmz22;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Resources;
import com.dragonminez.common.wish.wishes.TPSWish;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

/**
 * Exact personal TP credits on DMZ's double-valued balance. Quotes run DMZ's
 * native TP math on projected copies of the recipient's resources, so the real
 * balance is only written when an award is applied.
 */
public final class ExactTrainingPoints {
    /**
     * Pairs the projection with the StatsData it was made from, so wishResources substitutes it
     * only for that same data object.
     */
    private record ScaledProjection(StatsData stats, Resources resources) {}

    /**
     * Set only for the span of one evaluateScaled call on the current thread and removed in its
     * finally block; a non-null value at entry means a nested quote.
     */
    private static final ThreadLocal<ScaledProjection> scaled = new ThreadLocal<>();

    private ExactTrainingPoints() {}

    public static double balance(StatsData data) { return data.getResources().getTrainingPointsExact(); }

    public static boolean canCredit(StatsData data, int requested) {
        double balance = balance(data);
        // The round-trip test rejects balances where adding the request loses double precision:
        // with a balance of 1e17 and a request of 3, the sum rounds back to 1e17 and the
        // difference is 0, not 3.
        return requested > 0 && Double.isFinite(balance) && balance >= 0
                && balance + requested - balance == requested;
    }

    public static void applyQuoted(StatsData data, double total) {
        // The read-back catches a native setter that clamps or otherwise changes the value.
        data.getResources().setTrainingPointsExact(total);
        if (balance(data) != total) throw new IllegalStateException("Native TP write differs from the claim");
    }

    public static void fixed(ServerPlayer player, StatsData data, int requested) {
        double before = balance(data);
        if (!canCredit(data, requested)) throw new IllegalStateException("TP balance cannot represent this exact wish");
        // The event's int total is the balance clamped to Integer.MAX_VALUE.
        PersonalWishEvent gain =
                new PersonalWishEvent(player, (int) Math.min(before, Integer.MAX_VALUE), requested);
        // restricted catches listeners that lowered the gain or enabled sharing and later set the
        // value back, which the final getters alone would miss.
        if (MinecraftForge.EVENT_BUS.post(gain) || gain.restricted || gain.getTpGain() < requested ||
                gain.getShareWithParty()) {
            throw new IllegalStateException("Event listeners did not authorize the full personal TP award");
        }
        // A listener may have written to the balance, and crediting on top of a changed value
        // would fold that change into the award.
        if (balance(data) != before) throw new IllegalStateException("TP balance changed during the wish event");
        data.getResources().setTrainingPointsExact(before + requested);
        if (balance(data) - before != requested) {
            throw new IllegalStateException("Native TP balance did not retain the fixed award");
        }
    }

    /**
     * Same authorization test as fixed, but the balance is neither checked nor written, so the
     * caller must apply the credit itself, for example through applyQuoted.
     */
    public static boolean authorizeFixed(ServerPlayer player, double before, int requested) {
        PersonalWishEvent gain =
                new PersonalWishEvent(player, (int) Math.min(before, Integer.MAX_VALUE), requested);
        return !MinecraftForge.EVENT_BUS.post(gain) && !gain.restricted &&
                gain.getTpGain() >= requested && !gain.getShareWithParty();
    }

    public static DMZEvent.TPGainEvent sample(ServerPlayer player, int gain, boolean fixed, boolean shared) {
        // Fixed samples use the restriction-tracking event; other samples use a plain TPGainEvent
        // whose last flag is the inverse of shared.
        return fixed ? new PersonalWishEvent(player, 0, gain) : new DMZEvent.TPGainEvent(player, 0, gain,
                shared, !shared);
    }

    /** Quote the TP delta DMZ's native addition credits on a projected copy of the balance. */
    public static double evaluateNative(StatsData data, double before, double gain, boolean party,
                                         boolean boosted) {
        // Only the projection receives the addition, so the returned difference is the credited
        // delta and the real balance stays untouched.
        Resources quote = projection(data, before);
        quote.addTrainingPoints(gain, party, boosted);
        return quote.getTrainingPointsExact() - before;
    }

    private static Resources projection(StatsData data, double before) {
        Resources values = new Resources();
        values.copyFrom(data.getResources());
        values.setStatsData(data);
        values.setPlayer(data.getResources().getPlayer());
        values.setTrainingPointsExact(before);
        return values;
    }

    /** Run a native TPSWish grant against a projected balance and return the resulting delta. */
    public static double evaluateScaled(ServerPlayer player, StatsData real, double before,
                                        int requestedStrength) {
        if (scaled.get() != null) throw new IllegalStateException("Nested personal TP quote");
        Resources quote = projection(real, before);
        scaled.set(new ScaledProjection(real, quote));
        try {
            // The delta read afterwards reflects this grant only when the grant resolves its
            // resources through wishResources while the thread-local is set.
            new TPSWish("", "", requestedStrength).grant(player);
        } finally {
            scaled.remove();
        }
        // Read after the finally block has cleared the thread-local; the projection object still
        // holds the resulting balance.
        return quote.getTrainingPointsExact() - before;
    }

    /** Resources a wish grant should use: the projection during a scaled quote, otherwise the real ones. */
    public static Resources wishResources(StatsData data) {
        ScaledProjection active = scaled.get();
        // Identity comparison: another player's data during an active quote still gets its real
        // resources.
        return active != null && active.stats() == data ? active.resources() : data.getResources();
    }

    /**
     * Records in restricted any attempt to lower the gain below the request, to share it or to
     * cancel it; once set, restricted stays true even if the value is reset.
     */
    public static final class PersonalWishEvent extends DMZEvent.TPGainEvent {
        private final int requested;
        private boolean restricted;

        private PersonalWishEvent(ServerPlayer player, int total, int gain) {
            super(player, total, gain, false, true);
            requested = gain;
        }

        @Override public void setTpGain(int value) {
            if (value < requested) restricted = true;
            super.setTpGain(value);
        }

        @Override public void setShareWithParty(boolean value) {
            if (value) restricted = true;
            super.setShareWithParty(value);
        }

        @Override public void setCanceled(boolean value) {
            if (value) restricted = true;
            super.setCanceled(value);
        }
    }
}
