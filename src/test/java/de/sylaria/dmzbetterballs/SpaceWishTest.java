/*
 * Tests configured wishes on dmzultra's Space Super Shenron: menu rows, picks and the durable
 * claim written for each pick. A pick of a configured row opens a claim file in ultra-pending,
 * delivers the rewards, and archives the claim in ultra-completed or ultra-cancelled. Each claim
 * is paired with a journal log in the transactions root that shares the claim's base name. The
 * halted() helper runs one server life on a separate thread up to an armed halt point and then
 * restarts the world. Recovery tests can then check at the next login that a stopped claim is
 * finished or cancelled exactly once. Helpers read saved player NBT, claim files and journal
 * endings.
 */
package de.sylaria.dmzbetterballs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dmzultra.space.balls.BallData;
import com.dmzultra.space.balls.BallNet;
import com.google.gson.JsonParser;

import de.sylaria.dmzbetterballs.custom.WishDefinitions;
import de.sylaria.dmzrealtime.core.BallSet;
import de.sylaria.dmzrealtime.core.CooldownData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

import standin.host.Game;

/** Configured wishes on dmzultra's Space Super Shenron: its menu, the pick and the durable claim. */
class SpaceWishTest extends GameTest {
    /**
     * Two rewards, 3 diamonds and 100 XP, so one delivery has several steps; one test swaps the XP
     * for an emerald to get a halt point between them.
     */
    private static final String GEMS = "{\"id\":\"test:gems\",\"dragon\":\"dmzultra:space_super_shenron\",\"name\":\"Gems\","
            + "\"rewards\":[{\"type\":\"item\",\"item\":\"minecraft:diamond\",\"amount\":3},{\"type\":\"xp\",\"amount\":100}]}";

    private static final String GLOW = "{\"id\":\"test:glow\",\"dragon\":\"dmzultra:space_super_shenron\",\"name\":\"Glow\","
            + "\"rewards\":[{\"type\":\"effect\",\"effect\":\"minecraft:night_vision\",\"seconds\":30,\"level\":1}]}";
    /**
     * Refused as unsupported, shown by the message checked in refusedPicksOpenNoClaim.
     */
    private static final String HEAL = "{\"id\":\"test:heal\",\"dragon\":\"dmzultra:space_super_shenron\",\"name\":\"Heal\","
            + "\"rewards\":[{\"type\":\"health\",\"amount\":5}]}";

    private static void configure(String... wishes) throws IOException {
        WishDefinitions.save(JsonParser.parseString("{\"wishes\":[" + String.join(",", wishes) + "]}").getAsJsonObject());
        assertEquals(List.of("Wish definitions active."), Game.command("/bdb reload"));
    }

    /** A server life that ends in a hard halt runs on its own thread, which dies with it as a killed server's would. */
    private void halted(String point, String row) throws InterruptedException {
        // The current server is stopped first, so the life on the new thread starts the world
        // afresh.
        Game.stop();
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        // The halt ends the life by throwing; catching it here lets the test thread see how the
        // life ended after join.
        Thread life = new Thread(() -> {
            try {
                Game.start(world);
                Game.join("Alex");
                assertTrue(Game.summonSpace());
                Game.tick(1);
                // The halt is armed only after summoning and one tick, so it fires during the pick
                // and not while the dragon appears.
                Game.haltAt(point);
                assertTrue(Game.choose(row, 0));
                Game.tick(2);
            } catch (Throwable t) { thrown.set(t); }
        });
        life.start();
        life.join();
        // If the life ends without a halt, nothing is stored and this assertion fails.
        assertInstanceOf(Game.Halted.class, thrown.get());
        // The world is restarted on the test thread, so the caller continues with a running server
        // and recovery runs on the next join.
        Game.start(world);
    }

    /** The player's saved file. */
    private static CompoundTag saved(ServerPlayer player) throws IOException {
        return NbtIo.m_128937_(Game.worldRoot().resolve("playerdata/" + player.m_20148_() + ".dat").toFile());
    }

    private static int count(CompoundTag saved, String item) {
        int count = 0;
        for (Tag stack : saved.m_128437_("Inventory", 10))
            if (((CompoundTag) stack).m_128461_("id").equals(item)) count += ((CompoundTag) stack).m_128445_("Count");
        return count;
    }

    private static String lastChat() { return Game.chat().get(Game.chat().size() - 1); }

    private static Path transactions() { return Game.worldRoot().resolve("data/better-dragon-balls/transactions"); }

    /**
     * Returns an empty list when the folder does not exist yet, because no claim was ever opened.
     * Files.walk descends into subfolders, so only regular files are kept.
     */
    private static List<Path> files(String folder) throws IOException {
        Path dir = transactions().resolve(folder);
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> found = Files.walk(dir)) { return found.filter(Files::isRegularFile).toList(); }
    }

    private static String lastLine(Path claim) throws IOException {
        // A claim stored as X.nbt in a subfolder has its journal as X.log directly in the
        // transactions root.
        List<String> lines = Files.readAllLines(transactions().resolve(claim.getFileName().toString().replace(".nbt", ".log")));
        return lines.get(lines.size() - 1);
    }

    @Test void configuredWishIsClaimedAndDelivered() throws IOException {
        configure(GEMS);
        var player = Game.join("Alex");
        assertTrue(Game.summonSpace());
        Game.tick(1);
        assertTrue(Game.choose("Gems", 0));
        Game.tick(2);
        // Nothing left in ultra-pending and exactly one archived claim means the claim was moved
        // after delivery and not copied.
        assertEquals(List.of(), files("ultra-pending"));
        List<Path> completed = files("ultra-completed");
        assertEquals(1, completed.size());
        assertEquals("ULTRA_CLAIM_DELIVERED", lastLine(completed.get(0)));
        CompoundTag claim = NbtIo.m_128937_(completed.get(0).toFile());
        // The archived claim records Complete as 2.
        assertEquals(2, claim.m_128451_("Complete"));
        // The fee stored inside the claim carries the same transaction UUID as the claim itself.
        assertEquals(claim.m_128342_("Transaction"), claim.m_128469_("Fee").m_128342_("Transaction"));
        assertEquals(3, count(saved(player), "minecraft:diamond"));
        assertEquals(100, saved(player).m_128451_("XpTotal"));
    }

    @Test void configuredWishesJoinTheMenuAndNativeWishesStillWork() throws IOException {
        // Adding "replaces" puts Gems in the menu slot of the native space_fortune wish, while
        // Glow, with no replacement, is appended after the native rows.
        configure(GEMS.replace("\"name\"", "\"replaces\":\"space_fortune\",\"name\""), GLOW);
        var player = Game.join("Alex");
        assertTrue(Game.summonSpace());
        Game.tick(1);
        assertEquals(List.of("wish.dmzultra.space.space_unbound", "Gems", "wish.dmzultra.space.space_recall",
                "wish.dmzultra.space.qol_night_vision", "Glow"), Game.spaceMenu().stream().map(BallNet.MenuS2C.Row::name).toList());
        // A native row is still granted by dmzultra itself: its own chat key, the effect applied,
        // and no claim files in either folder.
        assertTrue(Game.choose("wish.dmzultra.space.qol_night_vision", 0));
        Game.tick(2);
        assertEquals("message.dmzultra.space.granted", lastChat());
        assertTrue(player.m_21023_(MobEffects.f_19611_));
        assertEquals(List.of(), files("ultra-pending"));
        assertEquals(List.of(), files("ultra-completed"));
    }

    /** Each refused pick leaves the dragon summoned and opens no claim. */
    @Test void refusedPicksOpenNoClaim() throws IOException {
        configure(GEMS, GLOW, HEAL);
        var player = Game.join("Alex");
        assertTrue(Game.summonSpace());
        Game.tick(1);
        // The refusal a configured row gets when its reward kind cannot be delivered; here it is
        // Heal's health reward.
        String unsupported = "This wish cannot be delivered with the installed dmzultra; ask a server administrator.";
        assertTrue(Game.choose("Heal", 0));
        Game.tick(2);
        assertEquals(unsupported, lastChat());
        // The pick consumed the menu's ids: the old row is an unknown choice, and the menu opens again.
        assertTrue(Game.choose("Glow", 0));
        Game.tick(2);
        // The old row id now resolves to nothing and the menu is sent again, so the next pick of
        // Glow is checked against its current id.
        assertEquals("gui.dmzultra.space.wish.why.unknown", lastChat());
        assertTrue(Game.choose("Glow", 0));
        Game.tick(2);
        assertEquals(unsupported, lastChat());
        // A client that sends the configured id itself instead of the menu's id
        BallNet.NET.sendToServer(new BallNet.ChooseC2S(BallNet.clientMenu.entity(), "test:gems", 0));
        Game.tick(2);
        assertEquals("gui.dmzultra.space.wish.why.unknown", lastChat());
        var stone = ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft:cobblestone"));
        // With all 36 slots full of cobblestone, the 3 diamonds cannot fit, so Gems is refused by
        // the requirement and space check.
        for (int slot = 0; slot < 36; slot++) player.m_150109_().m_36054_(new ItemStack(stone, 64));
        assertTrue(Game.choose("Gems", 0));
        Game.tick(2);
        assertEquals("Check your character requirements and inventory space.", lastChat());
        // The dragon still belongs to the player, so none of the refusals used up the summon.
        assertEquals(player.m_20148_(), BallData.get(player.f_8924_).summoner());
        // No transactions folder exists at all, so no refused pick wrote a claim or a journal.
        assertFalse(Files.exists(transactions()));
    }

    @Test void claimStoppedDuringDeliveryResumesAtLogin() throws Exception {
        // The XP reward becomes one emerald so the halt can be armed on the emerald grant, the
        // second item of the delivery.
        configure(GEMS.replace("{\"type\":\"xp\",\"amount\":100}", "{\"type\":\"item\",\"item\":\"minecraft:emerald\",\"amount\":1}"));
        halted("item minecraft:emerald", "Gems");
        var player = Game.join("Alex");
        Game.tick(2);
        List<Path> completed = files("ultra-completed");
        assertEquals(1, completed.size());
        assertEquals("ULTRA_CLAIM_DELIVERED", lastLine(completed.get(0)));
        // Three diamonds and one emerald after the resumed delivery show that neither item was
        // given twice.
        assertEquals(List.of(3, 1), List.of(count(saved(player), "minecraft:diamond"), count(saved(player), "minecraft:emerald")));
    }

    /** Stopped before the native grant was saved; stopped again while the cancel gave the balls back. */
    @Test void claimStoppedAfterTheReservationIsCancelledAndTheBallsComeBackOnce() throws Exception {
        configure(GEMS);
        // The first halt stops the claim when dmzultra's granted message is sent, before the
        // native grant was saved.
        halted("chat message.dmzultra.space.granted", "Gems");
        Game.join("Alex");
        // On the next join the cancel runs and gives the balls back; this second halt stops it
        // while dmzultra's ball data is written.
        Game.haltAt("data dmzultra_space_balls");
        assertThrows(Game.Halted.class, () -> Game.tick(2));
        Game.start(world);
        var player = Game.join("Alex");
        Game.tick(2);
        assertEquals(List.of(), files("ultra-pending"));
        List<Path> cancelled = files("ultra-cancelled");
        assertEquals(1, cancelled.size());
        assertTrue(lastLine(cancelled.get(0)).startsWith("ABORTED_BEFORE_REWARD "));
        // Seven Super Dragon Balls back in the inventory and no diamonds: the cancel returned the
        // balls once and no reward was paid.
        assertEquals(7, count(saved(player), "dmzultra:super_dragon_ball"));
        assertEquals(0, count(saved(player), "minecraft:diamond"));
        CooldownData clocks = CooldownData.get(player.f_8924_);
        // A deadline of 0 for the player's Super set means no cooldown is left running after the
        // cancel.
        assertEquals(0L, clocks.deadline(clocks.key(BallSet.SUPER, player.m_20148_())));
    }
}
