// Stand-in for DragonMineZ 2.1.3's GrantWishC2S: the client's wish selection named by dragon type, granted on the server thread.
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.dragonball.DragonDefinition;
import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.WishManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.NetworkEvent;

public class GrantWishC2S {
    private final String dragonType;
    private final List<Integer> selectedWishIndices;

    public GrantWishC2S(String dragonType, List<Integer> selectedWishIndices) {
        this.dragonType = dragonType;
        this.selectedWishIndices = new ArrayList<>(selectedWishIndices);
    }

    /** Utf dragon type, VarInt count, count ints. */
    public static void encode(GrantWishC2S message, FriendlyByteBuf buffer) {
        buffer.m_130070_(message.dragonType);
        buffer.m_130130_(message.selectedWishIndices.size());
        for (Integer index : message.selectedWishIndices) buffer.writeInt(index);
    }

    public static GrantWishC2S decode(FriendlyByteBuf buffer) {
        String dragonType = buffer.m_130277_();
        int count = buffer.m_130242_();
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < count; i++) indices.add(buffer.readInt());
        return new GrantWishC2S(dragonType, indices);
    }

    /**
     * On the server thread: the sender's ungranted dragon of the named type within 50 blocks
     * grants at most its wish count of valid picks from that type's catalog, once. With
     * dmzrealtime installed, a ball set still on cooldown refuses the selection and a granted one
     * books the set's cooldown.
     */
    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            if (player == null) return;
            DragonWishEntity dragon = player.m_284548_().m_6443_(DragonWishEntity.class, player.m_20191_().m_82400_(50D),
                    d -> !d.hasGrantedWish() && d.getOwnerName().equals(player.m_7755_().getString()) && d.getDragonDefinition() != null
                            && d.getDragonDefinition().getWishScreenId().equals(this.dragonType)).stream().findFirst().orElse(null);
            List<Wish> catalog = WishManager.getAllWishes().get(this.dragonType);
            if (dragon == null || catalog == null) return;
            DragonDefinition definition = dragon.getDragonDefinition();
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
