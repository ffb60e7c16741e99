/*
 * Screens custom wishes before payment and declines them when their experience grants could reach
 * Forge XP or level-change listeners. supported screens a whole wish list up front, and
 * supportedAction screens a single action. Both ask hasCallbacks, which walks the bus listeners
 * for a sample event without running them and logs any it finds.
 */
package de.sylaria.dmzbetterballs.custom;

import com.dragonminez.common.wish.Wish;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import net.minecraftforge.eventbus.ASMEventHandler;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;

import org.slf4j.LoggerFactory;

/** Declines XP wishes while listeners that could react to the XP change are registered. */
public final class WishExperienceCallbacks {
    public static boolean supported(ServerPlayer player, List<? extends Wish> wishes) {
        boolean points = false;
        boolean levels = false;
        boolean uncertain = false;
        float progress = player.f_36080_;
        int needed = player.m_36323_();
        for (var entry : wishes) {
            // Wishes not built by this mod, and action types other than xp_levels and item, cannot
            // be inspected, so they make any later point grant count as a possible level change.
            if (!(entry instanceof ConfiguredWish wish)) {
                uncertain = true;
                continue;
            }
            for (int i = 0; i < wish.actions().size(); i++) {
                if (wish.actions().get(i) instanceof ConfiguredWish.ExperiencePoints xp) {
                    points = true;
                    // For example, a starting fraction of 0.5 with needed 10 and a grant of 7
                    // gives 0.5 + 0.7 = 1.2, which is at least 1, so level listeners are consulted
                    // too.
                    progress += (float) xp.amount()/needed;
                    levels |= uncertain || progress < 0 || progress >= 1 || needed <= 0;
                } else if (wish.actionTypes.get(i).equals("xp_levels")) {
                    levels = true;
                } else if (!wish.actionTypes.get(i).equals("item")) uncertain = true;
            }
        }
        // With neither kind of grant the bus is never queried; otherwise the wish passes only if
        // each kind present has no listeners.
        if (!points && !levels) return true;
        if ((!points || !hasCallbacks(new PlayerXpEvent.XpChange(player, 0)))
                && (!levels || !hasCallbacks(new PlayerXpEvent.LevelChange(player, 0)))) return true;
        player.m_213846_(Component.m_237115_("message.dmzbetterdragonballs.xp_callback"));
        return false;
    }

    static boolean supportedAction(ServerPlayer player, ConfiguredWish wish, int action) {
        if (wish.actions().get(action) instanceof ConfiguredWish.ExperiencePoints xp) {
            float next = player.f_36080_+(float)xp.amount()/player.m_36323_();
            // Points that stay within the current level cannot fire a level change.
            return !hasCallbacks(new PlayerXpEvent.XpChange(player, 0))
                    && (player.m_36323_() > 0 && next >= 0 && next < 1 || !hasCallbacks(new PlayerXpEvent.LevelChange(player, 0)));
        }
        return !wish.actionTypes.get(action).equals("xp_levels") || !hasCallbacks(new PlayerXpEvent.LevelChange(player, 0));
    }

    static boolean hasCallbacks(Event sample) {
        var callbacks = new ArrayList<String>();
        // The dispatcher receives each listener instead of invoking it, so no handler runs;
        // EventPriority entries are phase markers in the listener list and are skipped.
        MinecraftForge.EVENT_BUS.post(sample, (listener, event) -> { if (!(listener instanceof EventPriority)) callbacks.add(listener.getClass() == ASMEventHandler.class ? listener.toString() : listener.getClass().getName()); });
        if (callbacks.isEmpty()) return false;
        LoggerFactory.getLogger("BetterDragonBalls").warn("Custom wish declined before payment. {} has callbacks without transaction receipts: {}", sample.getClass().getSimpleName(), callbacks);
        return true;
    }

    private WishExperienceCallbacks() {}
}
