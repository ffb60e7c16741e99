// Stand-in for Minecraft's Items (SRG names): the vanilla items the mod names.
package net.minecraft.world.item;

public class Items {
    /** AIR */
    public static final Item f_41852_ = new Item(new Item.Properties());
}
