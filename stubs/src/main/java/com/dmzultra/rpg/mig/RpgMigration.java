// Stand-in for dmzultra's RPG migration check: done unless the record is flagged for migration.
package com.dmzultra.rpg.mig;

import com.dmzultra.host.Persisted;

import net.minecraft.server.level.ServerPlayer;

public final class RpgMigration {
    private RpgMigration() {}

    public static boolean done(ServerPlayer player) {
        return !Persisted.peek(player, "dmzultra_rpg").m_128471_("MigrationPending");
    }
}
