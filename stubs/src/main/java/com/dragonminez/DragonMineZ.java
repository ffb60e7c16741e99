// Stand-in for DragonMineZ's @Mod class: registers the stats capability, DMZ's network channel, dragon entity types and event handlers.
package com.dragonminez;

import com.dragonminez.common.dragonball.DragonDefinition;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.server.events.DMZServerEvents;
import com.dragonminez.server.events.players.TPGainEvents;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import standin.host.Capabilities;

@Mod("dragonminez")
public final class DragonMineZ {
    public static final String MOD_ID = "dragonminez";

    public DragonMineZ() {
        Capabilities.register(StatsCapability.KEY, entity -> entity instanceof Player player ? new StatsData(player) : null);
        NetworkHandler.register();
        MainEffects.register();
        ForgeRegistries.ITEMS.register(new ResourceLocation(MOD_ID, "senzu_bean"), new Item(new Item.Properties()));
        for (DragonDefinition definition : DragonDefinition.all()) registerDragon(definition.getId());
        MinecraftForge.EVENT_BUS.register(TPGainEvents.class);
        MinecraftForge.EVENT_BUS.register(DMZServerEvents.class);
    }

    /** dragonminez:<id>, whose entities start as that dragon (registered once per JVM). */
    private static void registerDragon(String id) {
        if (ForgeRegistries.ENTITY_TYPES.containsKey(new ResourceLocation(MOD_ID, id))) return;
        EntityType<DragonWishEntity> type = EntityType.Builder.<DragonWishEntity>m_20704_(
                (entityType, level) -> new DragonWishEntity(entityType, level, id), MobCategory.MISC).m_20712_(id);
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation(MOD_ID, id), type);
    }
}
