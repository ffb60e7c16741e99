// Stand-in for DragonMineZ's server event handlers: catalogs and storage at start, stats on login/logout, the wish menu on right-click.
package com.dragonminez.server.events;

import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.OpenWishesS2C;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.network.S2C.SyncWishesS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.wish.DragonWishRegistry;
import com.dragonminez.common.wish.WishManager;
import com.dragonminez.server.storage.StorageManager;

import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class DMZServerEvents {
    private DMZServerEvents() {}

    /** The wish registry reload (DMZ's shipped catalogs) and the storage backend, before the worlds load. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void aboutToStart(ServerAboutToStartEvent event) {
        StorageManager.init(event.getServer());
        new DragonWishRegistry().apply(DragonWishRegistry.defaults(), null, null);
    }

    /** The world wish files go over the registry catalogs. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void started(ServerStartedEvent event) {
        WishManager.loadWishes(event.getServer());
    }

    /** "/dmz restore <player>": fills the player's ki and stamina (the command the default heal wishes run). */
    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("dmz").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("restore").then(Commands.m_82129_("player", StringArgumentType.greedyString()).executes(context -> {
                    String name = StringArgumentType.getString(context, "player");
                    for (ServerPlayer player : context.getSource().m_81377_().m_6846_().m_11314_()) {
                        if (!player.m_7755_().getString().equals(name)) continue;
                        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
                            stats.getResources().setCurrentEnergy(stats.getMaxEnergy());
                            stats.getResources().setCurrentStamina(stats.getMaxStamina());
                        });
                        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
                        context.getSource().m_288197_(() -> Component.m_237113_("Restored " + name), false);
                        return 1;
                    }
                    context.getSource().m_81352_(Component.m_237113_("No player " + name));
                    return 0;
                }))));
    }

    /** Stats come from the capability tag (Skills.load); limits are refreshed from the config; client gets stats and catalogs. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> stats.getSkills().refreshNonFormSkillMaxLevels());
        StorageManager.loadPlayer(player);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        NetworkHandler.sendToPlayer(new SyncWishesS2C(DragonWishRegistry.getServerWishes()), player);
    }

    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        StorageManager.savePlayer(player);
        StorageManager.unloadPlayer(player);
    }

    /** The owner's main-hand click on an ungranted dragon opens its wish menu on the owner's client; anyone else is told whose it is. */
    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getTarget() instanceof DragonWishEntity dragon)
                || event.getHand() != InteractionHand.MAIN_HAND || dragon.hasGrantedWish()
                || dragon.getDragonDefinition() == null) return;
        if (!dragon.getOwnerName().equals(player.m_7755_().getString())) {
            player.m_213846_(Component.m_237113_("This dragon only grants the wishes of " + dragon.getOwnerName() + "."));
            return;
        }
        NetworkHandler.sendToPlayer(OpenWishesS2C.of(dragon), player);
    }
}
