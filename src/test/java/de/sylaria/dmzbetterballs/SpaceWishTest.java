package de.sylaria.dmzbetterballs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import de.sylaria.dmzbetterballs.custom.WishDefinitions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

import org.junit.jupiter.api.Test;

import standin.host.Game;

/** Configured wishes on dmzultra's Space Super Shenron: its menu, the pick and the durable claim. */
class SpaceWishTest extends GameTest {
    private static final String GEMS = "{\"id\":\"test:gems\",\"dragon\":\"dmzultra:space_super_shenron\",\"name\":\"Gems\","
            + "\"rewards\":[{\"type\":\"item\",\"item\":\"minecraft:diamond\",\"amount\":3},{\"type\":\"xp\",\"amount\":100}]}";

    private static void configure(String... wishes) throws IOException {
        WishDefinitions.save(JsonParser.parseString("{\"wishes\":[" + String.join(",", wishes) + "]}").getAsJsonObject());
        assertEquals(List.of("Wish definitions active."), Game.command("/bdb reload"));
    }

    /** Gathers the balls, summons the dragon and picks the named row of the menu the client received. */
    private static void wish(String row) {
        assertTrue(Game.summonSpace());
        Game.tick(1);
        assertTrue(Game.choose(row, 0), row);
        Game.tick(2);
    }

    private static Path transactions() { return Game.worldRoot().resolve("data/better-dragon-balls/transactions"); }

    private static List<Path> files(String folder) throws IOException {
        Path dir = transactions().resolve(folder);
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> found = Files.walk(dir)) { return found.filter(Files::isRegularFile).toList(); }
    }

    private static String lastLine(Path claim) throws IOException {
        List<String> lines = Files.readAllLines(transactions().resolve(claim.getFileName().toString().replace(".nbt", ".log")));
        return lines.get(lines.size() - 1);
    }

    @Test void configuredWishIsClaimedAndDelivered() throws IOException {
        configure(GEMS);
        var player = Game.join("Alex");
        wish("Gems");
        assertEquals(List.of(), files("ultra-pending"));
        List<Path> completed = files("ultra-completed");
        assertEquals(1, completed.size());
        assertEquals("ULTRA_CLAIM_DELIVERED", lastLine(completed.get(0)));
        CompoundTag claim = NbtIo.m_128937_(completed.get(0).toFile());
        assertEquals(2, claim.m_128451_("Complete"));
        assertEquals(claim.m_128342_("Transaction"), claim.m_128469_("Fee").m_128342_("Transaction"));
        CompoundTag saved = NbtIo.m_128937_(Game.worldRoot().resolve("playerdata/" + player.m_20148_() + ".dat").toFile());
        int diamonds = 0;
        for (Tag stack : saved.m_128437_("Inventory", 10))
            if (((CompoundTag) stack).m_128461_("id").equals("minecraft:diamond")) diamonds += ((CompoundTag) stack).m_128445_("Count");
        assertEquals(3, diamonds);
        assertEquals(100, saved.m_128451_("XpTotal"));
    }
}
