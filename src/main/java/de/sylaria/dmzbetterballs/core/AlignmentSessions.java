/*
 * Keeps, per player, the UUIDs of wish dragons that existed when that player's alignment profile
 * was about to change, and rejects wishes from those dragons afterwards. profileChanging must run
 * before the change. valid then answers for any later wish attempt.
 */
package de.sylaria.dmzbetterballs.core;

import com.dragonminez.common.init.entities.dragon.DragonWishEntity;

import de.sylaria.dmzbetterballs.custom.WishMenuBinding;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

// Snapshot existing dragons so one summoned under the old profile cannot grant a wish after the
// profile has changed.
public final class AlignmentSessions {
    /**
     * Weak keys let an entry vanish once its ServerPlayer object is no longer referenced. While
     * the player lives, the UUID set only grows.
     */
    private static final Map<ServerPlayer, Set<UUID>> invalid = new WeakHashMap<>();

    public static void profileChanging(ServerPlayer player) {
        WishMenuBinding.invalidate(player);
        Set<UUID> ids = invalid.computeIfAbsent(player, p -> new HashSet<>());
        // Walks every level returned by the server and every entity in each one. Noea's Super
        // Shenron is matched by full or simple class name, so no compile-time reference to it is
        // needed.
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof DragonWishEntity || entity.getClass().getName().equals("com.butterjaffa.noeabosses.entity.SuperShenronEntity")
                    || entity.getClass().getSimpleName().equals("SuperShenronEntity")) ids.add(entity.m_20148_());
            }
        }
    }

    public static boolean valid(ServerPlayer player, Entity dragon) {
        if (invalid.getOrDefault(player, Set.of()).contains(dragon.m_20148_())) {
            // Tells the player the profile changed and refuses the wish.
            player.m_213846_(Component.m_237115_("wish.dmzbetterdragonballs.alignment.profile_changed"));
            return false;
        }
        return true;
    }
}
