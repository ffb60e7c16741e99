/*
 * Gives the snapshot a backend should hold for a mode: a copy for any mode but JSON, or, for JSON,
 * the tag parsed back from its SNBT text, rejecting snapshots that the text form would change.
 */
package de.sylaria.dmzbetterballs.custom;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.TagParser;

public final class WishBackendSnapshot {
    public static CompoundTag expected(String mode, CompoundTag snapshot) {
        if (!"JSON".equals(mode)) return snapshot.m_6426_();
        try {
            // Serialises a copy to SNBT text and parses it back into a new tag.
            var expected = TagParser.m_129359_(NbtUtils.m_178063_(snapshot.m_6426_()));
            var roundTrip = expected.m_6426_();
            // Ignore empty "data"/"palette" lists that the round trip adds when the input lacks them;
            // any other difference from the input is rejected.
            for (String key : new String[]{"data", "palette"}) if (!snapshot.m_128441_(key)
                    && roundTrip.m_128423_(key) instanceof ListTag list && list.isEmpty()) roundTrip.m_128473_(key);
            // Throws if the round trip altered any field; a parse failure is likewise rethrown as
            // IllegalStateException.
            if (!snapshot.equals(roundTrip)) throw new IllegalStateException("DMZ JSON codec changes native player fields");
            return expected;
        } catch (CommandSyntaxException e) {
            throw new IllegalStateException("DMZ JSON cannot represent the wish snapshot", e);
        }
    }

    private WishBackendSnapshot() {}
}
