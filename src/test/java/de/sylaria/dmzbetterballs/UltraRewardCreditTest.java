package de.sylaria.dmzbetterballs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dmzultra.space.balls.BallNet;
import com.dmzultra.space.balls.SuperBalls;
import com.google.gson.JsonParser;

import de.sylaria.dmzbetterballs.core.Rewards;
import de.sylaria.dmzbetterballs.custom.WishDefinitions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.LogicalSide;

import org.junit.jupiter.api.Test;

import standin.host.Game;
import standin.host.Side;

/** Configured Space Super Shenron wishes, each reward kind quoted, paid and credited once. */
class UltraRewardCreditTest extends GameTest {
    private static int configured;
    private static final String UNSUPPORTED = "This wish cannot be delivered with the installed dmzultra; ask a server administrator.";

    /** Configures the wishes, gathers the Super Dragon Balls and summons the Space Super Shenron. */
    private static ServerPlayer summon(String... wishes) throws IOException {
        ServerPlayer player = Game.player() != null ? Game.player() : Game.join("Alex");
        configured = wishes.length;
        StringBuilder config = new StringBuilder();
        for (int i = 0; i < wishes.length; i++) {
            config.append(i == 0 ? "" : ",").append("{\"id\":\"test:wish").append(i).append("\",\"dragon\":\"dmzultra:space_super_shenron\",\"name\":\"Wish ")
                    .append(i).append("\",").append(wishes[i]).append("}");
        }
        WishDefinitions.save(JsonParser.parseString("{\"wishes\":[" + config + "]}").getAsJsonObject());
        assertEquals(List.of("Wish definitions active."), Game.command("/bdb reload"));
        Side.run(LogicalSide.SERVER, () -> assertTrue(SuperBalls.gather(player) && SuperBalls.summon(player)));
        Game.tick(3);
        return player;
    }

    /** The client picks the n-th configured wish, shown after the native rows, and the claim runs. */
    private static void pick(int n) {
        BallNet.MenuS2C menu = BallNet.clientMenu;
        String id = menu.rows().get(menu.rows().size() - configured + n).id();
        Side.run(LogicalSide.CLIENT, () -> BallNet.NET.sendToServer(new BallNet.ChooseC2S(menu.entity(), id, 0)));
        Game.tick(3);
    }

    private static CompoundTag saved(ServerPlayer player) throws IOException {
        return NbtIo.m_128937_(Game.worldRoot().resolve("playerdata/" + player.m_20148_() + ".dat").toFile());
    }

    private static CompoundTag resources(CompoundTag player) {
        return player.m_128469_("ForgeCaps").m_128469_("minecraft:dragonminez").m_128469_("Resources");
    }

    private static CompoundTag persisted(CompoundTag player) {
        return player.m_128469_("ForgeData").m_128469_("PlayerPersisted");
    }

    /** True when one claim's journal ends delivered and its archive is written. */
    private static boolean delivered() throws IOException {
        Path transactions = Game.worldRoot().resolve("data/better-dragon-balls/transactions");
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
        ServerPlayer player = summon("\"rewards\":[{\"type\":\"tp\",\"amount\":2147483647},{\"type\":\"fixed_tp\",\"amount\":1000}]");
        pick(0);
        assertTrue(delivered());
        for (CompoundTag copy : List.of(player.m_20240_(new CompoundTag()), saved(player))) {
            assertEquals(2_147_484_647D, resources(copy).m_128459_("TrainingPointsD"));
            assertEquals(1L, persisted(copy).m_128469_("dmzultra_deeds").m_128469_("Counts").m_128454_("TP_GAINED"));
        }
    }

    @Test void refusedQuotesLeaveThePlayerUnchangedAndTellThem() throws IOException {
        ServerPlayer player = summon("\"rewards\":[{\"type\":\"fixed_tp\",\"amount\":1000},{\"type\":\"health\",\"amount\":5}]",
                "\"rewards\":[{\"type\":\"effect\",\"effect\":\"minecraft:night_vision\",\"seconds\":10,\"level\":1}]");
        CompoundTag before = player.m_20240_(new CompoundTag());
        for (int wish = 0; wish < 2; wish++) {
            // A refused pick spends the menu's ids: the summoner sends the dragon off and calls it again.
            if (wish > 0) Side.run(LogicalSide.SERVER, () -> { SuperBalls.dismiss(player); SuperBalls.summon(player); });
            Game.tick(3);
            pick(wish);
            assertEquals(UNSUPPORTED, lastChat());
            // The TP quote ran its native event on copies: not even the deed count moved.
            assertEquals(before, player.m_20240_(new CompoundTag()));
        }
        assertFalse(Files.exists(Game.worldRoot().resolve("data/better-dragon-balls/transactions/ultra-completed")));
    }

    @Test void rpgExperienceLevelsUpWithItsAttributePointsFromTheRequiredLevel() throws IOException {
        System.setProperty("dmzultra.rpg", "true");
        try {
            ServerPlayer player = summon("\"rewards\":[{\"type\":\"rpg_xp\",\"amount\":350}],\"requirements\":[{\"type\":\"rpg_level\",\"level\":1}]",
                    "\"rewards\":[{\"type\":\"rpg_xp\",\"amount\":350}],\"requirements\":[{\"type\":\"rpg_level\",\"level\":5}]");
            pick(1);
            assertEquals("Check your character requirements and inventory space.", lastChat());
            pick(0);
            assertTrue(delivered());
            assertEquals("message.dmzultra.rpg.level_up", lastChat());
            for (CompoundTag copy : List.of(player.m_20240_(new CompoundTag()), saved(player))) {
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

    @Test void skillAndProgressivePotentialRiseOnce() throws IOException {
        ServerPlayer player = summon("\"rewards\":[{\"type\":\"skill\",\"skill\":\"jump\",\"level\":2,\"unlock\":true},{\"type\":\"progressive_potential\"}]");
        pick(0);
        assertTrue(delivered());
        for (CompoundTag copy : List.of(player.m_20240_(new CompoundTag()), saved(player))) {
            var skills = copy.m_128469_("ForgeCaps").m_128469_("minecraft:dragonminez").m_128469_("Skills").m_128437_("SkillsList", 10);
            assertEquals("jump", skills.m_128728_(0).m_128461_("Name"));
            assertEquals(2, skills.m_128728_(0).m_128451_("Level"));
            // The first potential stage, 150 %: level 20.
            assertEquals("potentialunlock", skills.m_128728_(5).m_128461_("Name"));
            assertEquals(20, skills.m_128728_(5).m_128451_("Level"));
            assertTrue(copy.m_128469_("ForgeData").m_128471_("NoeaReleaseCap150"));
        }
    }

    @Test void attributePointsArriveOnce() throws IOException {
        ServerPlayer player = summon("\"rewards\":[{\"type\":\"attributes\",\"amount\":5}]");
        pick(0);
        assertTrue(delivered());
        assertEquals(5, resources(player.m_20240_(new CompoundTag())).m_128451_("PendingAttributePoints"));
        assertEquals(5, resources(saved(player)).m_128451_("PendingAttributePoints"));
    }

    @Test void alignmentChangesOnce() throws IOException {
        ServerPlayer player = summon("\"rewards\":[{\"type\":\"alignment\",\"target\":100}]");
        pick(0);
        assertTrue(delivered());
        assertEquals("Your alignment is now: Become Good", lastChat());
        assertEquals(100, resources(player.m_20240_(new CompoundTag())).m_128451_("Alignment"));
        assertEquals(100, resources(saved(player)).m_128451_("Alignment"));
    }

    @Test void kiAndStaminaRecoverOnce() throws IOException {
        ServerPlayer player = summon("\"rewards\":[{\"type\":\"ki\",\"amount\":10,\"percent\":true},{\"type\":\"stamina\",\"amount\":10}]");
        Rewards.stats(player).getResources().setCurrentEnergy(50F);
        Rewards.stats(player).getResources().setCurrentStamina(50F);
        pick(0);
        assertTrue(delivered());
        for (CompoundTag copy : List.of(player.m_20240_(new CompoundTag()), saved(player))) {
            // Ki: 10 % of the maximum 110; stamina: 10 points.
            assertEquals(61F, resources(copy).m_128457_("CurrentEnergy"));
            assertEquals(60F, resources(copy).m_128457_("CurrentStamina"));
        }
    }

    @Test void characterStatRisesOnceInTheStatsAndItsAttribute() throws IOException {
        ServerPlayer player = summon("\"rewards\":[{\"type\":\"character_stat\",\"stat\":\"strength\",\"amount\":5}]");
        pick(0);
        assertTrue(delivered());
        for (CompoundTag copy : List.of(player.m_20240_(new CompoundTag()), saved(player))) {
            assertEquals(6, copy.m_128469_("ForgeCaps").m_128469_("minecraft:dragonminez").m_128469_("Stats").m_128451_("STR"));
            assertTrue(copy.m_128437_("Attributes", 10).stream().map(CompoundTag.class::cast).anyMatch(attribute ->
                    attribute.m_128461_("Name").equals("dragonminez:strength") && attribute.m_128459_("Base") == 6D));
        }
    }

    @Test void formMasteryOfTheActiveFormRisesOnce() throws IOException {
        ServerPlayer player = summon("\"rewards\":[{\"type\":\"form_mastery\",\"group\":\"humanforms\",\"form\":\"buffed\",\"amount\":10}]");
        var stats = Rewards.stats(player);
        stats.getSkills().registerDefaultSkill("humanforms", 2);
        stats.getSkills().setSkillLevel("humanforms", 1);
        stats.getCharacter().setActiveForm("humanforms", "buffed");
        pick(0);
        assertTrue(delivered());
        for (CompoundTag copy : List.of(player.m_20240_(new CompoundTag()), saved(player))) {
            assertEquals(10D, copy.m_128469_("ForgeCaps").m_128469_("minecraft:dragonminez").m_128469_("Character")
                    .m_128469_("FormMasteries").m_128459_("humanforms:buffed"));
        }
    }
}
