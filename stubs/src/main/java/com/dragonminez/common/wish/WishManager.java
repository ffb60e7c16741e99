// Stand-in for DragonMineZ's WishManager: catalog access, and the world wish files (JSON arrays) loaded over the registry.
package com.dragonminez.common.wish;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.SyncWishesS2C;
import com.dragonminez.common.util.gson.GsonUtils;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

public final class WishManager {
    private WishManager() {}

    /** The server catalogs by dragon wish-screen id. */
    public static Map<String, List<Wish>> getAllWishes() { return DragonWishRegistry.getServerWishes(); }

    /** The synced client catalog of one dragon; empty when unknown. */
    public static List<Wish> getClientWishes(String id) {
        List<Wish> wishes = DragonWishRegistry.getClientWishes().get(id);
        return wishes == null ? List.of() : wishes;
    }

    public static Path wishDirectory(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).resolve("dragonminez").resolve("wishes");
    }

    /**
     * Reads every world wish file (<dragon>.json, written first when missing from the registry's
     * reload input, where an installed mod's catalog of a dragon replaces DMZ's) over the registry
     * catalogs, installs the result and syncs it to every player.
     */
    public static void loadWishes(MinecraftServer server) {
        Path directory = wishDirectory(server);
        Map<String, List<Wish>> loaded = new HashMap<>();
        try {
            Files.createDirectories(directory);
            Map<String, JsonElement> catalogs = new LinkedHashMap<>();
            DragonWishRegistry.defaults().forEach((id, catalog) -> catalogs.put(id.m_135815_(), catalog));
            for (Map.Entry<String, JsonElement> entry : catalogs.entrySet()) {
                Path file = directory.resolve(entry.getKey() + ".json");
                if (Files.notExists(file)) Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(entry.getValue()));
            }
            List<Path> files;
            try (Stream<Path> listing = Files.list(directory)) {
                files = listing.filter(path -> path.getFileName().toString().endsWith(".json")).sorted().toList();
            }
            for (Path file : files) loadWishConfig(file, loaded);
        } catch (IOException error) {
            LoggerFactory.getLogger("DragonMineZ").error("Could not load wish files from {}", directory, error);
        }
        Map<String, List<Wish>> merged = new HashMap<>(DragonWishRegistry.getServerWishes());
        merged.putAll(loaded);
        DragonWishRegistry.setServerWishes(merged);
        for (ServerPlayer player : server.m_6846_().m_11314_())
            NetworkHandler.sendToPlayer(new SyncWishesS2C(DragonWishRegistry.getServerWishes()), player);
    }

    /** One file: a JSON array of wishes for the dragon named by the file name. */
    public static void loadWishConfig(Path path, Map<String, List<Wish>> target) {
        String name = path.getFileName().toString();
        String dragon = name.endsWith(".json") ? name.substring(0, name.length() - 5) : name;
        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(path));
            List<Wish> wishes = new ArrayList<>();
            for (JsonElement wish : parsed.getAsJsonArray()) wishes.add(GsonUtils.NETWORK.fromJson(wish, Wish.class));
            target.put(dragon, wishes);
        } catch (IOException | RuntimeException error) {
            LoggerFactory.getLogger("DragonMineZ").error("Invalid wish file {}", path, error);
        }
    }
}
