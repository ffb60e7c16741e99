// Stand-in for dmzultra's Super Dragon Ball item (dmzultra:super_dragon_ball); identity in the stack tag.
package com.dmzultra.space.balls;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class SuperDragonBallItem extends Item {
    public static final SuperDragonBallItem ITEM = new SuperDragonBallItem();
    static final String STAR = "dmzultra_super_star";
    static final String EPOCH = "dmzultra_super_epoch";
    static final String ISSUE = "dmzultra_super_issue";

    private SuperDragonBallItem() { super(new Item.Properties()); }

    static ItemStack stack(int star, int epoch, int issue) {
        ItemStack stack = new ItemStack(ITEM);
        CompoundTag tag = stack.m_41784_();
        tag.m_128405_(STAR, star);
        tag.m_128405_(EPOCH, epoch);
        tag.m_128405_(ISSUE, issue);
        return stack;
    }

    public static int star(ItemStack stack) { return value(stack, STAR); }

    public static int epoch(ItemStack stack) { return value(stack, EPOCH); }

    public static int issue(ItemStack stack) { return value(stack, ISSUE); }

    private static int value(ItemStack stack, String key) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 0 : tag.m_128451_(key);
    }
}
