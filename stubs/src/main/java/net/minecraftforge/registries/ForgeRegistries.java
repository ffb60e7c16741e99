// Stand-in for Forge's ForgeRegistries: the registries the mod reads, holding the vanilla entries the stand-ins use.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class ForgeRegistries {
    public static final ForgeRegistry<Item> ITEMS = new ForgeRegistry<>(new ResourceLocation("minecraft", "air"));
    public static final ForgeRegistry<MobEffect> MOB_EFFECTS = new ForgeRegistry<>(null);
    public static final ForgeRegistry<EntityType<?>> ENTITY_TYPES = new ForgeRegistry<>(null);
    public static final ForgeRegistry<Attribute> ATTRIBUTES = new ForgeRegistry<>(null);

    static {
        // Only air, twelve other items, three effects, the player entity type and two attributes
        // are registered here, unlike Forge, whose registries hold every vanilla and mod entry;
        // other item ids give air.
        ITEMS.register("minecraft:air", Items.f_41852_);
        for (String id : new String[] {"diamond", "emerald", "gold_ingot", "iron_ingot", "apple", "bread", "golden_apple",
                "experience_bottle", "stick", "cobblestone"})
            ITEMS.register("minecraft:" + id, new Item(new Item.Properties()));
        ITEMS.register("minecraft:ender_pearl", new Item(new Item.Properties().m_41487_(16)));
        ITEMS.register("minecraft:totem_of_undying", new Item(new Item.Properties().m_41487_(1)));
        MOB_EFFECTS.register("minecraft:fire_resistance", MobEffects.f_19607_);
        MOB_EFFECTS.register("minecraft:water_breathing", MobEffects.f_19608_);
        MOB_EFFECTS.register("minecraft:night_vision", MobEffects.f_19611_);
        ENTITY_TYPES.register("minecraft:player", EntityType.f_20532_);
        ATTRIBUTES.register("minecraft:generic.max_health", Attributes.f_22276_);
        ATTRIBUTES.register("minecraft:generic.movement_speed", Attributes.f_22279_);
    }

    private ForgeRegistries() {}
}
