// Stand-in for DragonMineZ's DragonWishRegistry: the data-driven wish catalogs per dragon, server and client copies.
package com.dragonminez.common.wish;

import com.dragonminez.common.util.gson.GsonUtils;
import com.dragonminez.common.wish.wishes.AttributesWish;
import com.dragonminez.common.wish.wishes.CommandWish;
import com.dragonminez.common.wish.wishes.ItemWish;
import com.dragonminez.common.wish.wishes.SkillWish;
import com.dragonminez.common.wish.wishes.TPSWish;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

public class DragonWishRegistry {
    private static Map<String, List<Wish>> serverWishes = new HashMap<>();
    private static Map<String, List<Wish>> clientWishes = new HashMap<>();

    public static Map<String, List<Wish>> getServerWishes() { return serverWishes; }
    public static void setServerWishes(Map<String, List<Wish>> wishes) { serverWishes = wishes; }
    public static Map<String, List<Wish>> getClientWishes() { return clientWishes; }
    public static void setClientWishes(Map<String, List<Wish>> wishes) { clientWishes = wishes; }

    /** Reload: each entry is one dragon's catalog (a JSON array of wishes), keyed by the dragon id as path. */
    public void apply(Map<ResourceLocation, JsonElement> input, ResourceManager resources, ProfilerFiller profiler) {
        Map<String, List<Wish>> loaded = new HashMap<>();
        for (Map.Entry<ResourceLocation, JsonElement> entry : input.entrySet()) {
            List<Wish> wishes = new ArrayList<>();
            if (entry.getValue().isJsonArray())
                for (JsonElement wish : entry.getValue().getAsJsonArray()) wishes.add(GsonUtils.NETWORK.fromJson(wish, Wish.class));
            loaded.put(entry.getKey().m_135815_(), wishes);
        }
        serverWishes = loaded;
    }

    /** The catalogs DMZ ships, as the reload input. */
    public static Map<ResourceLocation, JsonElement> defaults() {
        Map<ResourceLocation, JsonElement> input = new LinkedHashMap<>();
        for (Map.Entry<String, List<Wish>> entry : defaultCatalogs().entrySet())
            input.put(new ResourceLocation("dragonminez", entry.getKey()), GsonUtils.NETWORK.toJsonTree(entry.getValue()));
        return input;
    }

    public static Map<String, List<Wish>> defaultCatalogs() {
        Map<String, List<Wish>> catalogs = new LinkedHashMap<>();
        catalogs.put("shenron", List.of(
                new TPSWish("wish.shenron.tps.name", "wish.shenron.tps.desc", 1_000_000),
                new SkillWish("wish.shenron.kicontrol.name", "wish.shenron.kicontrol.desc", "kicontrol", 5),
                new AttributesWish("wish.shenron.attributes.name", "wish.shenron.attributes.desc", 50),
                new CommandWish("wish.shenron.restore.name", "wish.shenron.restore.desc", "dmz restore %player%")));
        catalogs.put("porunga", List.of(
                new TPSWish("wish.porunga.tps.name", "wish.porunga.tps.desc", 3_000_000),
                new SkillWish("wish.porunga.jump.name", "wish.porunga.jump.desc", "jump", 5),
                new SkillWish("wish.porunga.sprint.name", "wish.porunga.sprint.desc", "sprint", 5),
                new AttributesWish("wish.porunga.attributes.name", "wish.porunga.attributes.desc", 30),
                new ItemWish("wish.porunga.senzu.name", "wish.porunga.senzu.desc", "dragonminez:senzu_bean", 10),
                new CommandWish("wish.porunga.restore.name", "wish.porunga.restore.desc", "dmz restore %player%")));
        catalogs.put("super_shenron", List.of(
                new TPSWish("wish.super_shenron.tps.name", "wish.super_shenron.tps.desc", 10_000_000),
                new SkillWish("wish.super_shenron.potential.name", "wish.super_shenron.potential.desc", "potentialunlock", 20),
                new AttributesWish("wish.super_shenron.attributes.name", "wish.super_shenron.attributes.desc", 100),
                new CommandWish("wish.super_shenron.restore.name", "wish.super_shenron.restore.desc", "dmz restore %player%")));
        return catalogs;
    }
}
