/*
 * Runs a wish option through the native Noea packet handler after NoeaCatalog allows it. Options 6
 * to 8 need an existing entity with a valid alignment session, and set ALIGNMENT to 100, 50 or 0.
 * Option 5 sets TP. Options 5 to 8 reach the handler as 1. Both thread locals are cleared
 * afterwards.
 */
package de.sylaria.dmzbetterballs.compat.noea;

import com.butterjaffa.noeabosses.SuperShenronWishPacket;

import de.sylaria.dmzbetterballs.compat.noea.mixin.WishInvoker;
import de.sylaria.dmzbetterballs.core.AlignmentSessions;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class NoeaRequests {
    public static final ThreadLocal<Integer> ALIGNMENT = ThreadLocal.withInitial(() -> -1);
    public static final ThreadLocal<Boolean> TP = ThreadLocal.withInitial(() -> false);

    public static void execute(ServerPlayer p, int id, int opt) {
        if (!NoeaCatalog.allowNative(p, id, opt)) return;
        if (opt >= 6 && opt <= 8) {
            Entity e = p.m_284548_().m_6815_(id);
            if (e == null || !AlignmentSessions.valid(p, e)) return;
        }
        ALIGNMENT.set(opt == 6 ? 100 : opt == 7 ? 50 : opt == 8 ? 0 : -1);
        TP.set(opt == 5);
        try { ((WishInvoker) new SuperShenronWishPacket(id, opt >= 5 ? 1 : opt)).better$handle(p); }
        finally { TP.remove(); ALIGNMENT.remove(); }
    }
}
