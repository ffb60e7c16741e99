/*
 * Grants a character stat wish while keeping the live stats and a saved player tag consistent.
 * `available` and `canApply` check the live player, and `value` builds a Stat/Value/Amount tag.
 * `evaluated` confirms that the saved tag matches the live value and records Before, After and
 * receipt copies. `matches` and `patch` read and write the value in two places of a saved tag: the
 * capability "Stats" compound and the attribute entry's "Base". `apply` re-checks and grants on
 * the live player.
 */
package de.sylaria.dmzbetterballs.custom;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsData;

import de.sylaria.dmzbetterballs.compat.dmz22.CharacterStatWish;
import de.sylaria.dmzbetterballs.core.Rewards;

import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

final class UltraStatCredit {

    static final String FIELD = "NativeCharacterStat";

    /**
     * Maps short stat keys to attribute names. The upper-cased name selects the event stat type
     * and the name also forms the attribute id; for example, "skp" gives `STRIKE_POWER` and
     * "dragonminez:strike_power". Keys outside the map are rejected by `available` and `matches`.
     */
    private static final Map<String, String> ATTRIBUTES = Map.of("str", "strength",
        "skp", "strike_power", "res", "resistance", "vit", "vitality",
        "pwr", "ki_power", "ene", "energy");

    /**
     * Fails for an unknown key or a wish that does not fit the stats. It also fails when any
     * callback is registered for a stat change from the current value to current plus amount.
     */
    static boolean available(final ServerPlayer player,
                             final CharacterStatWish wish,
                             final long displayed, final long actual) {
        final StatsData stats = Rewards.stats(player);
        final String attribute = ATTRIBUTES.get(wish.key());
        if (attribute == null || !wish.fits(stats, displayed, actual)) return false;
        final DMZEvent.StatChangeEvent.StatType type =
            DMZEvent.StatChangeEvent.StatType.valueOf(attribute.toUpperCase(Locale.ROOT));
        final int current = stats.getCurrentStatValue(wish.key());
        return !WishExperienceCallbacks.hasCallbacks(
            new DMZEvent.StatChangeEvent(player, type, current, current + wish.amount()));
    }

    /**
     * "Value" is the stat level the caller wants to record, before or after the grant.
     */
    static CompoundTag value(String key, int current, int amount) {
        final CompoundTag result = new CompoundTag();
        result.m_128359_("Stat", key);
        result.m_128405_("Value", current);
        result.m_128405_("Amount", amount);
        return result;
    }

    private static CompoundTag nativeStats(final CompoundTag player) {
        return player.m_128469_("ForgeCaps").m_128469_("minecraft:dragonminez")
            .m_128469_("Stats");
    }

    // Returns null when the attribute is missing or present more than once
    private static CompoundTag attribute(final CompoundTag player, final String stat) {
        final String id = "dragonminez:" + ATTRIBUTES.get(stat);
        CompoundTag found = null;
        for (Tag tag : player.m_128437_("Attributes", 10)) {
            final CompoundTag candidate = (CompoundTag)tag;
            if (!id.equals(candidate.m_128461_("Name"))) continue;
            if (found != null) return null;
            found = candidate;
        }
        return found;
    }

    /**
     * The saved key is the upper-cased short key, e.g. "str" becomes "STR". Both the Stats entry
     * and the attribute's "Base" must exist with the checked tag types and equal "Value".
     */
    static boolean matches(final CompoundTag player, final CompoundTag expected) {
        final String stat = expected.m_128461_("Stat");
        if (!ATTRIBUTES.containsKey(stat)) return false;
        final String saved = stat.toUpperCase(Locale.ROOT);
        final CompoundTag stats = nativeStats(player);
        final CompoundTag attribute = attribute(player, stat);
        final int current = expected.m_128451_("Value");
        return stats.m_128425_(saved, 3) && stats.m_128451_(saved) == current &&
            attribute != null && attribute.m_128425_("Base", 6) &&
            attribute.m_128459_("Base") == current;
    }

    /**
     * Throws before writing anything when the attribute is absent or repeated; otherwise it writes
     * "Value" to both places.
     */
    static void patch(final CompoundTag player, final CompoundTag wish) {
        final String stat = wish.m_128461_("Stat");
        final CompoundTag attribute = attribute(player, stat);
        if (attribute == null)
            throw new IllegalStateException("Absent or repeated character attribute: " + stat);
        final int current = wish.m_128451_("Value");
        nativeStats(player).m_128405_(stat.toUpperCase(Locale.ROOT), current);
        attribute.m_128347_("Base", current);
    }

    /**
     * Requires a positive amount and a native grant still available. Current plus amount must also
     * equal the recorded "Value"; for example, current 10, amount 5 and Value 15 pass, but once
     * the stat has reached 15 the sum 20 fails, so a repeated application is refused.
     */
    static boolean canApply(final ServerPlayer player, final CompoundTag wish) {
        final CharacterStatWish change = new CharacterStatWish(
            wish.m_128461_("Stat"), wish.m_128451_("Amount"));
        return change.amount() > 0 && available(player, change, change.amount(), change.amount())
            && (long)Rewards.stats(player).getCurrentStatValue(change.key())
            + change.amount() == wish.m_128451_("Value");
    }

    /**
     * `addExact` throws on int overflow. The saved "before" tag must show the current value and
     * the post-grant value must still be reachable. The result stores Before/After tags under
     * `FIELD`, plus copies of the prior player receipt and the given receipt.
     */
    static CompoundTag evaluated(final ServerPlayer player, final CompoundTag before,
                                 final CompoundTag receipt,
                                 final CharacterStatWish wish) {
        final int current = Rewards.stats(player).getCurrentStatValue(wish.key());
        final CompoundTag oldValue = value(wish.key(), current, wish.amount());
        final CompoundTag newValue = value(wish.key(), Math.addExact(current, wish.amount()),
            wish.amount());
        if (!matches(before, oldValue) || !canApply(player, newValue))
            throw new IllegalStateException("Character stat changed after selection");
        final CompoundTag result = new CompoundTag();
        final CompoundTag old = new CompoundTag();
        final CompoundTag next = new CompoundTag();
        old.m_128365_(FIELD, oldValue);
        next.m_128365_(FIELD, newValue);
        result.m_128365_("Before", old);
        result.m_128365_("After", next);
        result.m_128365_("BeforeReceipt", before.m_128469_("ForgeData")
            .m_128469_("BetterDragonBallsLastPlayerReceipt").m_6426_());
        result.m_128365_("Receipt", receipt.m_6426_());
        return result;
    }

    /**
     * Re-checks right before granting and syncs the live stats afterwards.
     */
    static void apply(final ServerPlayer player, final CompoundTag wish) {
        if (!canApply(player, wish))
            throw new IllegalStateException("Native stat capacity or callbacks changed");
        new CharacterStatWish(wish.m_128461_("Stat"), wish.m_128451_("Amount"))
            .grant(Rewards.stats(player));
        Rewards.sync(player);
    }

    private UltraStatCredit() {}
}
