/*
 * Checks that each reward kind of a configured Space Super Shenron wish is quoted, paid and
 * credited exactly once. summon() reuses or joins the player, builds the wish JSON, reloads and
 * summons the dragon; pick() chooses a row and ticks. copies() gathers the live player's NBT and
 * every saved copy: the player file, level.dat's host player and the active character slot's
 * snapshot. Most tests assert the same value in all of them, so a reward that reached only one
 * copy, or one copy twice, fails. delivered() checks that a journal ends delivered once
 * ultra-completed exists.
 */
package de.sylaria.dmzbetterballs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dmzultra.host.Persisted;
import com.dmzultra.r3.combat.school.SchoolService;
import com.dmzultra.space.balls.BallNet;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.events.DMZEvent;
import com.google.gson.JsonParser;
import com.inmopx.dmzcharacterslots.api.CharacterSlotApi;
import com.inmopx.dmzcharacterslots.identification.CharacterSlotPaths;
import com.inmopx.dmzcharacterslots.snapshot.SnapshotStorage;

import de.sylaria.dmzbetterballs.core.Rewards;
import de.sylaria.dmzbetterballs.custom.WishDefinitions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

import standin.host.Game;

/** Configured Space Super Shenron wishes, each reward kind quoted, paid and credited once. */
class UltraRewardCreditTest extends GameTest {
    /**
     * The refusal text shown when a configured reward kind cannot be delivered by the installed
     * dmzultra.
     */
    private static final String UNSUPPORTED = "This wish cannot be delivered with the installed dmzultra; ask a server administrator.";

    /** Configures the wishes "Wish 0", "Wish 1", …; the player gathers the Super Dragon Balls and summons the Space Super Shenron. */
    private static ServerPlayer summon(String... wishes) throws IOException {
        // An existing player is reused, so a test can join and prepare stats first, as the form
        // mastery test does, before the wishes are configured.
        ServerPlayer player = Game.player() != null ? Game.player() : Game.join("Alex");
        StringBuilder config = new StringBuilder();
        for (int i = 0; i < wishes.length; i++) {
            // Each argument is the rest of a wish body: rewards and optional requirements. The
            // helper adds the id and name, so summon(a, b) yields test:wish0 "Wish 0" and
            // test:wish1 "Wish 1" in that order.
            config.append(i == 0 ? "" : ",").append("{\"id\":\"test:wish").append(i).append("\",\"dragon\":\"dmzultra:space_super_shenron\",\"name\":\"Wish ")
                    .append(i).append("\",").append(wishes[i]).append("}");
        }
        WishDefinitions.save(JsonParser.parseString("{\"wishes\":[" + config + "]}").getAsJsonObject());
        assertEquals(List.of("Wish definitions active."), Game.command("/bdb reload"));
        assertTrue(Game.summonSpace());
        Game.tick(1);
        return player;
    }

    /** The player picks that configured wish from the menu and the claim runs. */
    private static void pick(int wish) {
        assertTrue(Game.choose("Wish " + wish, 0));
        Game.tick(2);
    }

    private static CompoundTag saved(ServerPlayer player) throws IOException {
        return NbtIo.m_128937_(Game.worldRoot().resolve("playerdata/" + player.m_20148_() + ".dat").toFile());
    }

    /** The live player and every saved copy: the player file, level.dat's host player and the active character's snapshot. */
    private static List<CompoundTag> copies(ServerPlayer player) throws IOException {
        // Throws when the player has no active character slot, since the snapshot path needs its
        // character id.
        UUID character = CharacterSlotApi.get().getActiveCharacter(player).orElseThrow().characterId;
        // The live player is serialized fresh at call time, while the other three are read from
        // disk, so the comparisons also show the claim saved every copy.
        return List.of(player.m_20240_(new CompoundTag()), saved(player),
                NbtIo.m_128937_(Game.worldRoot().resolve("level.dat").toFile()).m_128469_("Data").m_128469_("Player"),
                SnapshotStorage.read(CharacterSlotPaths.characterState(player.f_8924_, player.m_20148_(), character)));
    }

    private static CompoundTag resources(CompoundTag player) {
        // DragonMineZ's resources as stored in the player's ForgeCaps under the
        // minecraft:dragonminez capability key.
        return player.m_128469_("ForgeCaps").m_128469_("minecraft:dragonminez").m_128469_("Resources");
    }

    private static CompoundTag persisted(CompoundTag player) {
        return player.m_128469_("ForgeData").m_128469_("PlayerPersisted");
    }

    /** True when one claim's journal ends delivered and its archive is written. */
    private static boolean delivered() throws IOException {
        // Only .log files directly in the transactions root are examined; claim archives in the
        // subfolders are not read.
        Path transactions = Game.worldRoot().resolve("data/better-dragon-balls/transactions");
        // Returns false when no claim has been archived yet.
        if (!Files.isDirectory(transactions.resolve("ultra-completed"))) return false;
        try (var logs = Files.list(transactions)) {
            return logs.filter(log -> log.toString().endsWith(".log")).anyMatch(log -> {
                try {
                    List<String> lines = Files.readAllLines(log);
                    return lines.get(lines.size() - 1).equals("ULTRA_CLAIM_DELIVERED");
                } catch (IOException error) { throw new java.io.UncheckedIOException(error); }
            });
        }
    }

    private static String lastChat() { return Game.chat().get(Game.chat().size() - 1); }

    @Test void trainingPointsArriveOnceDirectlyAndThroughTheTpEvent() throws IOException {
        // Direct, then through the fixed and the scaled TP event: each event counts one TP deed.
        ServerPlayer player = summon("\"rewards\":[{\"type\":\"tp\",\"amount\":2147483647},{\"type\":\"fixed_tp\",\"amount\":1000},"
                + "{\"type\":\"tp\",\"amount\":1000}]");
        pick(0);
        assertTrue(delivered());
        for (CompoundTag copy : copies(player)) {
            // 2147483647 + 1000 + 1000 = 2147485647 is past the int range, so the total is read
            // from the double field TrainingPointsD.
            assertEquals(2_147_485_647D, resources(copy).m_128459_("TrainingPointsD"));
            // Only the two TP events count as deeds; the direct grant adds none, so the count is 2
            // and not 3.
            assertEquals(2L, persisted(copy).m_128469_("dmzultra_deeds").m_128469_("Counts").m_128454_("TP_GAINED"));
        }
    }

    @Test void growthRemainderCarriesFromOneTpEventToTheNext() throws IOException {
        ServerPlayer player = summon("\"rewards\":[{\"type\":\"tp\",\"amount\":1003},{\"type\":\"tp\",\"amount\":1003}]");
        // A 25 percent potential makes each TP event grow its amount by 1.25, which the comment
        // below traces.
        Persisted.of(player, "dmzultra_potential").m_128405_("Percent", 25);
        pick(0);
        assertTrue(delivered());
        // 1003 x 1.25 = 1253.75: 1253 TP and 0.75 carried; then 1253.75 + 0.75 = 1254.5: 1254 TP.
        for (CompoundTag copy : copies(player)) assertEquals(2507D, resources(copy).m_128459_("TrainingPointsD"));
    }

    @Test void aRefusedQuoteLeavesTheLivePlayerUnchanged() throws IOException {
        ServerPlayer player = summon("\"rewards\":[{\"type\":\"fixed_tp\",\"amount\":1000},{\"type\":\"health\",\"amount\":5}]");
        // The live player is serialized before the pick so the whole tag can be compared
        // afterwards.
        CompoundTag before = player.m_20240_(new CompoundTag());
        pick(0);
        assertEquals(UNSUPPORTED, lastChat());
        // The TP quote ran its native event on copies before the health quote refused: not even the deed count moved.
        assertEquals(before, player.m_20240_(new CompoundTag()));
        // A refused quote leaves no transactions folder, so no claim was opened.
        assertFalse(Files.exists(Game.worldRoot().resolve("data/better-dragon-balls/transactions")));
    }

    @Test void rpgExperienceLevelsUpWithItsAttributePointsFromTheRequiredLevel() throws IOException {
        // Switches dmzultra's RPG mode on for this test only; the finally block clears it so other
        // tests run without it.
        System.setProperty("dmzultra.rpg", "true");
        try {
            ServerPlayer player = summon("\"rewards\":[{\"type\":\"rpg_xp\",\"amount\":350}],\"requirements\":[{\"type\":\"rpg_level\",\"level\":1}]",
                    "\"rewards\":[{\"type\":\"rpg_xp\",\"amount\":350}],\"requirements\":[{\"type\":\"rpg_level\",\"level\":5}]");
            // Level 5 is required of the second wish: its row is closed.
            assertEquals(List.of(true, false), Game.spaceMenu().stream().filter(row -> row.name().startsWith("Wish "))
                    .map(BallNet.MenuS2C.Row::open).toList());
            pick(0);
            assertTrue(delivered());
            // The level-up message is the last chat line, sent by the RPG XP reward.
            assertEquals("message.dmzultra.rpg.level_up", lastChat());
            for (CompoundTag copy : copies(player)) {
                CompoundTag record = persisted(copy).m_128469_("dmzultra_rpg");
                // Level 1 + 350 XP: level 2 costs 100, level 3 costs 200; two points each.
                assertEquals(3, record.m_128451_("lvl"));
                assertEquals(50L, record.m_128454_("xp"));
                assertEquals(4, resources(copy).m_128451_("PendingAttributePoints"));
            }
        } finally {
            System.clearProperty("dmzultra.rpg");
        }
    }

    @Test void rpgAttributePointsKeptByDragonMineZStorageArriveThereOnce() throws Exception {
        // The storage setting is changed while the server is stopped, so the restarted server
        // keeps DragonMineZ data in JSON files.
        var storage = ConfigManager.getServerConfig().getStorage();
        Game.stop();
        storage.setStorageType(GeneralServerConfig.StorageConfig.StorageType.JSON);
        System.setProperty("dmzultra.rpg", "true");
        try {
            Game.start(world);
            ServerPlayer player = summon("\"rewards\":[{\"type\":\"rpg_xp\",\"amount\":350}]");
            pick(0);
            assertTrue(delivered());
            assertEquals(3, persisted(saved(player)).m_128469_("dmzultra_rpg").m_128451_("lvl"));
            // DragonMineZ's JSON player file is parsed with the SNBT tag parser so its Resources
            // can be read as NBT.
            CompoundTag stored = TagParser.m_129359_(Files.readString(Game.worldRoot().resolve("dragonminez/playerdata/" + player.m_20148_() + ".json")));
            assertEquals(4, stored.m_128469_("Resources").m_128451_("PendingAttributePoints"));
            // The live stats must agree with the JSON store: four pending points, added there
            // once.
            assertEquals(4, Rewards.stats(player).getResources().getPendingAttributePoints());
        } finally {
            System.clearProperty("dmzultra.rpg");
            // The storage type is set back to NBT even when an assertion fails, so later tests see
            // the default storage.
            storage.setStorageType(GeneralServerConfig.StorageConfig.StorageType.NBT);
        }
    }

    @Test void skillAndProgressivePotentialRiseOnce() throws IOException {
        ServerPlayer player = summon("\"rewards\":[{\"type\":\"skill\",\"skill\":\"jump\",\"level\":2,\"unlock\":true},{\"type\":\"progressive_potential\"}]");
        pick(0);
        assertTrue(delivered());
        for (CompoundTag copy : copies(player)) {
            var skills = copy.m_128469_("ForgeCaps").m_128469_("minecraft:dragonminez").m_128469_("Skills").m_128437_("SkillsList", 10);
            // The first entry of SkillsList is the configured jump skill, unlocked and at level 2.
            assertEquals("jump", skills.m_128728_(0).m_128461_("Name"));
            assertEquals(2, skills.m_128728_(0).m_128451_("Level"));
            // The first potential stage, 150 %: level 20.
            assertEquals("potentialunlock", skills.m_128728_(5).m_128461_("Name"));
            assertEquals(20, skills.m_128728_(5).m_128451_("Level"));
            // The progressive potential reward also sets this flag in ForgeData, in every copy.
            assertTrue(copy.m_128469_("ForgeData").m_128471_("NoeaReleaseCap150"));
        }
    }

    @Test void attributePointsArriveOnce() throws IOException {
        ServerPlayer player = summon("\"rewards\":[{\"type\":\"attributes\",\"amount\":5}]");
        pick(0);
        assertTrue(delivered());
        // Five pending attribute points in every copy, not ten, so the grant was not repeated.
        for (CompoundTag copy : copies(player)) assertEquals(5, resources(copy).m_128451_("PendingAttributePoints"));
    }

    @Test void alignmentChangesOnce() throws IOException {
        ServerPlayer player = summon("\"rewards\":[{\"type\":\"alignment\",\"target\":100}]");
        pick(0);
        assertTrue(delivered());
        // The alignment reward reports its result with the native option's name.
        assertEquals("Your alignment is now: Become Good", lastChat());
        for (CompoundTag copy : copies(player)) assertEquals(100, resources(copy).m_128451_("Alignment"));
    }

    @Test void kiAndStaminaRecoverOnce() throws IOException {
        // Ki is granted as a percent of the maximum and stamina as a flat amount; both start at 50
        // so the result shows the difference.
        ServerPlayer player = summon("\"rewards\":[{\"type\":\"ki\",\"amount\":10,\"percent\":true},{\"type\":\"stamina\",\"amount\":10}]");
        Rewards.stats(player).getResources().setCurrentEnergy(50F);
        Rewards.stats(player).getResources().setCurrentStamina(50F);
        pick(0);
        assertTrue(delivered());
        for (CompoundTag copy : copies(player)) {
            // Ki: 10 % of the maximum 110; stamina: 10 points.
            assertEquals(61F, resources(copy).m_128457_("CurrentEnergy"));
            // 50 + 10 = 60.
            assertEquals(60F, resources(copy).m_128457_("CurrentStamina"));
        }
    }

    @Test void characterStatRisesOnceInTheStatsAndItsAttribute() throws IOException {
        ServerPlayer player = summon("\"rewards\":[{\"type\":\"character_stat\",\"stat\":\"strength\",\"amount\":5}]");
        pick(0);
        assertTrue(delivered());
        for (CompoundTag copy : copies(player)) {
            // STR is 6 after a gain of 5, so the starting value was 1 and the gain landed once.
            assertEquals(6, copy.m_128469_("ForgeCaps").m_128469_("minecraft:dragonminez").m_128469_("Stats").m_128451_("STR"));
            // The dragonminez:strength attribute's base is raised to match the stat, 6, so stat
            // and attribute agree.
            assertTrue(copy.m_128437_("Attributes", 10).stream().map(CompoundTag.class::cast).anyMatch(attribute ->
                    attribute.m_128461_("Name").equals("dragonminez:strength") && attribute.m_128459_("Base") == 6D));
        }
    }

    @Test void formMasteryOfTheActiveFormRisesOnce() throws IOException {
        // The player joins and gets the form before summon(), which reuses this same player.
        var stats = Rewards.stats(Game.join("Alex"));
        stats.getSkills().registerDefaultSkill("humanforms", 2);
        stats.getSkills().setSkillLevel("humanforms", 1);
        stats.getCharacter().setActiveForm("humanforms", "buffed");
        ServerPlayer player = summon("\"rewards\":[{\"type\":\"form_mastery\",\"group\":\"humanforms\",\"form\":\"buffed\",\"amount\":10}]");
        pick(0);
        assertTrue(delivered());
        for (CompoundTag copy : copies(player)) {
            // Mastery is stored under the key "group:form"; 10 shows the amount was added to the
            // active form once.
            assertEquals(10D, copy.m_128469_("ForgeCaps").m_128469_("minecraft:dragonminez").m_128469_("Character")
                    .m_128469_("FormMasteries").m_128459_("humanforms:buffed"));
        }
    }

    /** The player trains: DragonMineZ posts a TP gain, and the moment feeds the combat school. */
    private static void train(ServerPlayer player) {
        // Posts DragonMineZ's TP gain event directly, as real training would, and ticks so the
        // combat school can process that moment.
        MinecraftForge.EVENT_BUS.post(new DMZEvent.TPGainEvent(player, 0, 10, false, true));
        Game.tick(25);
    }

    @Test void schoolMomentOfTheTpEventAdvancesTheTrialOnce() throws IOException {
        ServerPlayer player = summon("\"rewards\":[{\"type\":\"fixed_tp\",\"amount\":1000}]");
        // The white_focus trial must start before the pick so the TP event of the quote or
        // delivery counts toward it.
        assertTrue(SchoolService.start(player, "white_focus"));
        pick(0);
        assertTrue(delivered());
        // The trial moved on by one moment: the wish's TP event counted once and not once per
        // copy.
        assertEquals(1, SchoolService.run(player).next());
    }

    @Test void schoolPassTermsMetDuringTheQuoteAreCreditedOnce() throws IOException {
        ServerPlayer player = summon("\"rewards\":[{\"type\":\"fixed_tp\",\"amount\":1000}]");
        // white_focus: three TP moments, the third one during the quote passes it and unlocks step vanish.
        assertTrue(SchoolService.start(player, "white_focus"));
        // Two training moments leave the trial one moment from passing, so the wish's event is the
        // one that passes it.
        train(player);
        train(player);
        pick(0);
        assertTrue(delivered());
        assertEquals("message.dmzultra.school.passed", lastChat());
        // Once passed, the player has no running trial left.
        assertEquals(null, SchoolService.run(player));
        for (CompoundTag copy : copies(player)) {
            // Passed is a list of strings, tag type 8, whose first entry must be white_focus in
            // every copy.
            assertEquals("white_focus", persisted(copy).m_128469_("DMZUltraCombat").m_128469_("School").m_128437_("Passed", 8).m_128778_(0));
            assertTrue(persisted(copy).m_128471_("dmzultra_step_vanish"));
        }
    }
}
