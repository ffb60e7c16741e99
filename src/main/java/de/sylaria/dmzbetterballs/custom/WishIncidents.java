/*
 * Keeps a saved compound of failure records keyed by the summon UUID string. record stores the
 * player, provider, selected slots, failure text and game time, and unresolved reports whether a
 * summon has an entry. Nothing in this class removes an entry.
 */
package de.sylaria.dmzbetterballs.custom;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** Persistent per-world record of failed wish resolutions, keyed by summon. */
public final class WishIncidents extends SavedData {
    private final CompoundTag incidents;
    private WishIncidents(CompoundTag incidents) { this.incidents = incidents; }

    private static WishIncidents get(ServerPlayer player) {
        DimensionDataStorage storage = player.f_8924_.m_129783_().m_8895_();
        // Loads the saved incidents compound, or starts empty, under a fixed data name; saving
        // writes it back under the same incidents key.
        return storage.m_164861_(tag -> new WishIncidents(tag.m_128469_("incidents")), () -> new WishIncidents(new CompoundTag()), "dmzbetterdragonballs_wish_incidents");
    }

    public static boolean unresolved(ServerPlayer player, UUID summon) {
        return get(player).incidents.m_128441_(summon.toString());
    }
    public static void record(ServerPlayer player, UUID summon, String provider, List<Integer> slots, String detail) {
        var data = get(player);
        var incident = new CompoundTag();
        incident.m_128362_("player", player.m_20148_());
        incident.m_128359_("provider", provider);
        incident.m_128408_("selectedSlots", slots);
        incident.m_128359_("failure", detail);
        incident.m_128356_("gameTime", player.m_284548_().m_46467_());
        // A second record for the same summon replaces the first, and marking the data dirty gets
        // it written on the next save.
        data.incidents.m_128365_(summon.toString(), incident);
        data.m_77762_();
    }
    @Override public CompoundTag m_7176_(CompoundTag tag) { tag.m_128365_("incidents", incidents); return tag; }
}
