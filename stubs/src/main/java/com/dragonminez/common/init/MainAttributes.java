// Stand-in for DragonMineZ's character attributes: dragonminez:<stat> on players, whose base value mirrors the assigned stat.
package com.dragonminez.common.init;

import java.util.Map;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.registries.ForgeRegistries;

public final class MainAttributes {
    private static final Map<String, Attribute> BY_STAT = Map.of("str", attribute("strength"), "skp", attribute("strike_power"),
            "res", attribute("resistance"), "vit", attribute("vitality"), "pwr", attribute("ki_power"), "ene", attribute("energy"));

    private MainAttributes() {}

    /** The attribute of a stat by its short key (str, skp, res, vit, pwr, ene). */
    public static Attribute of(String stat) { return BY_STAT.get(stat); }

    private static Attribute attribute(String name) {
        Attribute attribute = new Attribute("attribute.dragonminez." + name, 1.0D) {};
        ForgeRegistries.ATTRIBUTES.register("dragonminez:" + name, attribute);
        return attribute;
    }
}
