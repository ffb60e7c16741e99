// Stand-in for Minecraft's Inventory (SRG names): 36 main + 4 armor + offhand slots, stacking adds, NBT save/load.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import standin.host.Game;

/**
 * Adding ignores the creative instabuild flag, which in Minecraft empties whatever is left of the
 * stack and returns true. A successful add also calls Game.reached with the item. Slots above 40
 * throw in m_8020_ and m_6836_ instead of reading as empty or being ignored. m_6596_ does nothing,
 * where Minecraft counts the change.
 */
public class Inventory {
    public final List<ItemStack> f_35974_ = slots(36);
    public final List<ItemStack> f_35975_ = slots(4);
    public final List<ItemStack> f_35976_ = slots(1);
    /** selected hotbar slot */
    public int f_35977_;
    public final Player f_35978_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    private static List<ItemStack> slots(int n) {
        ItemStack[] stacks = new ItemStack[n];
        Arrays.fill(stacks, ItemStack.f_41583_);
        return Arrays.asList(stacks);
    }

    /** getContainerSize */
    public int m_6643_() { return 41; }

    /** getMaxStackSize */
    public int m_6893_() { return 64; }

    /** getItem: 0-35 main, 36-39 armor, 40 offhand */
    public ItemStack m_8020_(int slot) {
        if (slot < 36) return f_35974_.get(slot);
        if (slot < 40) return f_35975_.get(slot - 36);
        return f_35976_.get(slot - 40);
    }

    /** setItem */
    public void m_6836_(int slot, ItemStack stack) {
        ItemStack value = stack == null ? ItemStack.f_41583_ : stack;
        if (slot < 36) f_35974_.set(slot, value);
        else if (slot < 40) f_35975_.set(slot - 36, value);
        else f_35976_.set(slot - 40, value);
    }

    /** add: tops up matching stacks (selected slot, offhand, then main), then fills empty main slots; shrinks the stack. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        int before = stack.m_41613_();
        String point = "item " + stack.m_41720_();
        while (!stack.m_41619_()) {
            int slot = slotWithRemainingSpace(stack);
            if (slot < 0) slot = freeSlot();
            if (slot < 0) break;
            ItemStack target = m_8020_(slot);
            int limit = Math.min(stack.m_41741_(), m_6893_());
            if (target.m_41619_()) {
                int moved = Math.min(stack.m_41613_(), limit);
                ItemStack placed = stack.m_41777_();
                placed.m_41764_(moved);
                m_6836_(slot, placed);
                stack.m_41774_(moved);
            } else {
                int moved = Math.min(stack.m_41613_(), limit - target.m_41613_());
                target.m_41769_(moved);
                stack.m_41774_(moved);
            }
        }
        boolean added = stack.m_41613_() < before;
        if (added) Game.reached(point);
        return added;
    }

    private int slotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpace(m_8020_(f_35977_), stack)) return f_35977_;
        if (hasRemainingSpace(m_8020_(40), stack)) return 40;
        for (int i = 0; i < 36; i++) if (hasRemainingSpace(f_35974_.get(i), stack)) return i;
        return -1;
    }

    private boolean hasRemainingSpace(ItemStack target, ItemStack stack) {
        return !target.m_41619_() && ItemStack.m_150942_(target, stack)
                && target.m_41613_() < Math.min(target.m_41741_(), m_6893_());
    }

    private int freeSlot() {
        for (int i = 0; i < 36; i++) if (f_35974_.get(i).m_41619_()) return i;
        return -1;
    }

    /** setChanged */
    public void m_6596_() {}

    /** save: Slot 0-35 main, 100-103 armor, 150 offhand */
    public ListTag m_36026_(ListTag list) {
        for (int i = 0; i < 41; i++) {
            ItemStack stack = m_8020_(i);
            if (stack.m_41619_()) continue;
            CompoundTag tag = new CompoundTag();
            tag.m_128344_("Slot", (byte) (i < 36 ? i : i < 40 ? 100 + i - 36 : 150));
            list.add(stack.m_41739_(tag));
        }
        return list;
    }

    /** load */
    public void m_36035_(ListTag list) {
        for (int i = 0; i < 41; i++) m_6836_(i, ItemStack.f_41583_);
        for (Tag t : list) {
            CompoundTag tag = (CompoundTag) t;
            int slot = tag.m_128445_("Slot") & 0xFF;
            ItemStack stack = ItemStack.m_41712_(tag);
            if (stack.m_41619_()) continue;
            if (slot < 36) m_6836_(slot, stack);
            else if (slot >= 100 && slot < 104) m_6836_(36 + slot - 100, stack);
            else if (slot == 150) m_6836_(40, stack);
        }
    }
}
