// Stand-in for DragonMineZ 2.2.1's GrantWishC2S: the client's wish selection for one dragon entity, granted on the server thread.
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.dragonball.DragonDefinition;
import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.WishManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.NetworkEvent;

public class GrantWishC2S {
    private final int dragonEntityId;
    private List<Integer> selectedWishIndices;
    /** Per selected wish, the players it targets (empty: the sender). */
    private final List<List<UUID>> selectedTargets;

    public GrantWishC2S(int dragonEntityId, List<Integer> selectedWishIndices, List<List<UUID>> selectedTargets) {
        this.dragonEntityId = dragonEntityId;
        this.selectedWishIndices = new ArrayList<>(selectedWishIndices);
        this.selectedTargets = new ArrayList<>(selectedTargets);
    }

    /** Selection without a known dragon entity (id -1: the server finds no dragon and grants nothing). */
    public GrantWishC2S(String dragonType, List<Integer> selectedWishIndices) {
        this(-1, selectedWishIndices, List.of());
    }

    public int getDragonEntityId() { return dragonEntityId; }
    public List<Integer> getSelectedWishIndices() { return selectedWishIndices; }
    public List<List<UUID>> getSelectedTargets() { return selectedTargets; }

    /** VarInt entity id, VarInt count, count ints, then per slot a VarInt target count and its UUIDs. */
    public static void encode(GrantWishC2S message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.dragonEntityId);
        buffer.m_130130_(message.selectedWishIndices.size());
        for (Integer index : message.selectedWishIndices) buffer.writeInt(index);
        buffer.m_130130_(message.selectedTargets.size());
        for (List<UUID> targets : message.selectedTargets) {
            buffer.m_130130_(targets.size());
            for (UUID target : targets) buffer.m_130077_(target);
        }
    }

    public static GrantWishC2S decode(FriendlyByteBuf buffer) {
        int entity = buffer.m_130242_();
        int count = buffer.m_130242_();
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < count; i++) indices.add(buffer.readInt());
        int slots = buffer.m_130242_();
        List<List<UUID>> targets = new ArrayList<>();
        for (int slot = 0; slot < slots; slot++) {
            int size = buffer.m_130242_();
            List<UUID> players = new ArrayList<>();
            for (int i = 0; i < size; i++) players.add(buffer.m_130259_());
            targets.add(players);
        }
        return new GrantWishC2S(entity, indices, targets);
    }

    /**
     * On the server thread: the sender must own the ungranted dragon; at most the dragon's wish
     * count of valid picks is taken, the dragon is marked granted, then each pick is granted.
     * With dmzrealtime installed, a ball set still on cooldown refuses the selection and a
     * granted one books the set's cooldown.
     */
    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            if (player == null) return;
            Entity entity = player.m_284548_().m_6815_(this.dragonEntityId);
            if (!(entity instanceof DragonWishEntity dragon) || dragon.hasGrantedWish()
                    || !dragon.getOwnerName().equals(player.m_7755_().getString())) return;
            DragonDefinition definition = dragon.getDragonDefinition();
            List<Wish> catalog = definition == null ? null : WishManager.getAllWishes().get(definition.getWishScreenId());
            if (catalog == null) return;
            int allowed = Math.max(1, definition.getWishCount());
            List<Wish> picks = new ArrayList<>();
            for (Integer index : this.selectedWishIndices) {
                if (picks.size() < allowed && index != null && index >= 0 && index < catalog.size()) picks.add(catalog.get(index));
            }
            if (picks.isEmpty()) return;
            boolean realtime = ModList.get().isLoaded("dmzrealtime");
            if (realtime && RealtimeCooldowns.blocked(player, definition)) return;
            dragon.setGrantedWish(true);
            for (Wish wish : picks) wish.grant(player);
            if (realtime) RealtimeCooldowns.begin(player, definition);
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        });
        context.get().setPacketHandled(true);
    }
}
