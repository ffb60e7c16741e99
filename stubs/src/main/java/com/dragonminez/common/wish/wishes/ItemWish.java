// Stand-in for DragonMineZ's item wish: gives the player a stack of an item (what does not fit is dropped at their feet).
package com.dragonminez.common.wish.wishes;

import com.dragonminez.common.wish.Wish;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class ItemWish extends Wish {
    private final String item;
    private final int count;

    public ItemWish(String name, String description, String item, int count) {
        super("item", name, description);
        this.item = item;
        this.count = count;
    }

    @Override
    public void grant(ServerPlayer player) {
        ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(item)), count);
        if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
    }
}
