/*
 * Replaces the file read inside WishManager.loadWishConfig so that wishes rejected by
 * NoeaContentPolicy are removed from the JSON text before the manager parses it. CompatPlugin
 * applies it only without noeabosses, and the file on disk is never rewritten.
 */
package de.sylaria.dmzbetterballs.mixin;

import com.dragonminez.common.wish.WishManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import de.sylaria.dmzbetterballs.compat.NoeaContentPolicy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = WishManager.class, remap = false)
public abstract class NoeaWishConfigMixin {
    @Redirect(method = "loadWishConfig(Ljava/nio/file/Path;Ljava/util/Map;)V",
            at = @At(value = "INVOKE", target = "Ljava/nio/file/Files;readString(Ljava/nio/file/Path;)Ljava/lang/String;"),
            require = 1, allow = 1)
    private static String betterballs$availableConfig(Path path) throws IOException {
        String original = Files.readString(path);
        JsonElement parsed = JsonParser.parseString(original);
        // Non-array content, and arrays with nothing removed, return the original text with its
        // formatting intact. Only a shorter array is reserialized: for example, 10 entries with 2
        // unavailable logs 2 and returns the 8-entry array.
        if (!parsed.isJsonArray()) return original;
        JsonArray available = NoeaContentPolicy.availableWishes(parsed.getAsJsonArray(), false);
        if (available.size() == parsed.getAsJsonArray().size()) return original;
        LoggerFactory.getLogger("BetterDragonBalls").info(
                "Noea absent: hiding {} unavailable wishes from {} in memory; source file unchanged",
                parsed.getAsJsonArray().size() - available.size(), path.getFileName());
        return available.toString();
    }
}
