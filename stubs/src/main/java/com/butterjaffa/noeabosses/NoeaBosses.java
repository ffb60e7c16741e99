// Stand-in for the Noea Bosses mod class (noeabosses 1.2.2): registers entity noeabosses:super_shenron, item
// noeabosses:super_shenron_summon and the deep_space channel. Right-clicking (main hand) one's own ungranted dragon opens
// its wish menu; a granted dragon leaves 100 ticks later.
// Host API: summon(player, x, y, z) gives the player one summon token tagged NoeaWishToken=<new token> and spawns a
// Super Shenron there, owned by the player and reserving that token.
package com.butterjaffa.noeabosses;

import com.butterjaffa.noeabosses.entity.SuperShenronEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod("noeabosses")
public final class NoeaBosses {
    public static final String MOD_ID = "noeabosses";
    public static EntityType<SuperShenronEntity> SUPER_SHENRON;
    public static Item SUPER_SHENRON_SUMMON;

    public NoeaBosses() {
        SUPER_SHENRON = new EntityType<>(SuperShenronEntity::new);
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation(MOD_ID, "super_shenron"), SUPER_SHENRON);
        SUPER_SHENRON_SUMMON = new Item(new Item.Properties().m_41487_(1));
        ForgeRegistries.ITEMS.register(new ResourceLocation(MOD_ID, "super_shenron_summon"), SUPER_SHENRON_SUMMON);
        DeepSpaceNetwork.register();
        MinecraftForge.EVENT_BUS.addListener(NoeaBosses::interact);
        MinecraftForge.EVENT_BUS.addListener(NoeaBosses::tick);
    }

    /** A summon token stack carrying tag {NoeaWishToken: token}. */
    public static ItemStack token(String token, int count) {
        ItemStack stack = new ItemStack(SUPER_SHENRON_SUMMON, count);
        stack.m_41784_().m_128359_("NoeaWishToken", token);
        return stack;
    }

    /** Host API: gives a fresh token and spawns the player's Super Shenron reserving it. */
    public static SuperShenronEntity summon(ServerPlayer player, double x, double y, double z) {
        String token = UUID.randomUUID().toString();
        player.m_150109_().m_36054_(token(token, 1));
        SuperShenronEntity dragon = SUPER_SHENRON.m_20615_(player.m_284548_());
        dragon.configureOwner(player.m_20148_());
        dragon.reserveToken(token);
        dragon.m_6034_(x, y, z);
        player.m_284548_().m_7967_(dragon);
        return dragon;
    }

    private static void interact(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof SuperShenronEntity dragon
                && event.getHand() == InteractionHand.MAIN_HAND && dragon.isOwner(player.m_20148_())
                && !dragon.hasGrantedWish() && !dragon.isDeparting()) {
            DeepSpaceNetwork.openSuperShenronWishes(player, dragon.m_19879_());
        }
    }

    private static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        for (ServerLevel level : event.getServer().m_129785_()) {
            List<Entity> gone = new ArrayList<>();
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof SuperShenronEntity dragon && dragon.isDeparting()
                        && level.m_46467_() - dragon.departureTick() >= 100) gone.add(entity);
            }
            gone.forEach(Entity::m_146870_);
        }
    }
}
