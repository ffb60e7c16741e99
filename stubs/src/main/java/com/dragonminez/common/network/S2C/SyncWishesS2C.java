// Stand-in for DragonMineZ's SyncWishesS2C: the server wish catalogs, installed as the client catalogs.
package com.dragonminez.common.network.S2C;

import com.dragonminez.common.util.gson.GsonUtils;
import com.dragonminez.common.wish.DragonWishRegistry;
import com.dragonminez.common.wish.Wish;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class SyncWishesS2C {
    private static final Type CATALOGS = new TypeToken<Map<String, List<Wish>>>() {}.getType();
    private final Map<String, List<Wish>> wishes;

    public SyncWishesS2C(Map<String, List<Wish>> wishes) { this.wishes = new HashMap<>(wishes); }

    public Map<String, List<Wish>> getWishes() { return wishes; }

    public static void encode(SyncWishesS2C message, FriendlyByteBuf buffer) {
        buffer.m_130072_(GsonUtils.NETWORK.toJson(message.wishes, CATALOGS), 1 << 22);
    }

    public static SyncWishesS2C decode(FriendlyByteBuf buffer) {
        return new SyncWishesS2C(GsonUtils.NETWORK.fromJson(buffer.m_130136_(1 << 22), CATALOGS));
    }

    public static void handle(SyncWishesS2C message, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> DragonWishRegistry.setClientWishes(message.wishes));
        context.get().setPacketHandled(true);
    }
}
