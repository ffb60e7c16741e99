// Stand-in for Noea Bosses 1.2.2's SuperShenronWishPacket (client -> server): the option picked in the Super Shenron
// menu (0 immortality, 1 release cap, 2 mastery, 3 waifu, 4 body; negative = closed). The work lambda
// lambda$handle$0(ServerPlayer) checks dragon and cooldown, grants (option 1: ReleaseCapEvents.grant), then sends the
// message, spends the token, marks the dragon granted and begins the cooldown once, in that order.
package com.butterjaffa.noeabosses;

import com.butterjaffa.noeabosses.entity.SuperShenronEntity;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class SuperShenronWishPacket {
    private static final String[] REWARDS = {"immortality", "release_cap", "mastery", "waifu", "body"};

    private final int entityId;
    private final int option;

    public SuperShenronWishPacket(int entityId, int option) {
        this.entityId = entityId;
        this.option = option;
    }

    public static void encode(SuperShenronWishPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.entityId);
        buf.m_130130_(packet.option);
    }

    public static SuperShenronWishPacket decode(FriendlyByteBuf buf) {
        return new SuperShenronWishPacket(buf.m_130242_(), buf.m_130242_());
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        ServerPlayer player = context.get().getSender();
        if (player != null) {
            context.get().enqueueWork(() -> {
                if (!(player.m_284548_().m_6815_(entityId) instanceof SuperShenronEntity dragon) || !dragon.isOwner(player.m_20148_())
                        || dragon.hasGrantedWish() || dragon.isDeparting() || option < 0 || option >= REWARDS.length) return;
                if (WishCooldowns.remaining(player, WishCooldowns.Dragon.SUPER_SHENRON) > 0L) {
                    player.m_213846_(Component.m_237115_("message.noeabosses.super_shenron.wish.cooldown"));
                    return;
                }
                boolean granted = option != 1 || ReleaseCapEvents.grant(player);
                if (!granted) {
                    player.m_213846_(Component.m_237115_("message.noeabosses.super_shenron.wish.release_cap_refused"));
                    return;
                }
                player.m_213846_(Component.m_237115_("message.noeabosses.super_shenron.wish." + REWARDS[option] + "_granted"));
                spendToken(player, dragon.reservedToken());
                dragon.grantWish();
                WishCooldowns.begin(player, WishCooldowns.Dragon.SUPER_SHENRON);
            });
        }
        context.get().setPacketHandled(true);
    }

    /** Removes one summon token carrying the dragon's reserved NoeaWishToken. */
    private static void spendToken(ServerPlayer player, String token) {
        if (token.isEmpty()) return;
        Inventory inventory = player.m_150109_();
        ItemStack probe = NoeaBosses.token(token, 1);
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack slot = inventory.m_8020_(i);
            if (!slot.m_41619_() && ItemStack.m_150942_(slot, probe)) {
                int left = slot.m_41613_() - 1;
                inventory.m_6836_(i, left <= 0 ? ItemStack.f_41583_ : NoeaBosses.token(token, left));
                inventory.m_6596_();
                return;
            }
        }
    }
}
