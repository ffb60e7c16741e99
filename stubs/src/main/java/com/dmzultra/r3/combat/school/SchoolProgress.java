// Stand-in for dmzultra's school progress: passed trials in PlayerPersisted.DMZUltraCombat.School.Passed.
package com.dmzultra.r3.combat.school;

import com.dmzultra.host.Persisted;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;

public final class SchoolProgress {
    private SchoolProgress() {}

    public static boolean passed(ServerPlayer player, String trial) {
        return Persisted.peek(player, "DMZUltraCombat").m_128469_("School").m_128437_("Passed", 8).contains(StringTag.m_129297_(trial));
    }

    static void markPassed(ServerPlayer player, String trial) {
        CompoundTag school = Persisted.child(Persisted.of(player, "DMZUltraCombat"), "School");
        ListTag passed = school.m_128437_("Passed", 8);
        if (!passed.contains(StringTag.m_129297_(trial))) passed.add(StringTag.m_129297_(trial));
        school.m_128365_("Passed", passed);
    }
}
