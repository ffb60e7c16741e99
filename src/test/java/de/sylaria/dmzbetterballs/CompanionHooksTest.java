package de.sylaria.dmzbetterballs;

import static de.sylaria.dmzbetterballs.WishGrantTest.GIFT;
import static de.sylaria.dmzbetterballs.WishGrantTest.configure;
import static de.sylaria.dmzbetterballs.WishGrantTest.confirm;
import static de.sylaria.dmzbetterballs.WishGrantTest.journal;
import static de.sylaria.dmzbetterballs.WishGrantTest.summon;
import static de.sylaria.dmzbetterballs.WishGrantTest.wish;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralServerConfig.StorageConfig.StorageType;
import com.dragonminez.common.config.SkillsConfig;

import de.sylaria.dmzbetterballs.core.Rewards;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

import standin.host.Game;

/** The smaller companion-mod hooks, each from where a player meets it. */
class CompanionHooksTest extends GameTest {
    /**
     * dmzplus (in a JVM of its own) ships a Super Shenron list, whose power wish the 30M wish replaces and whose 32 senzu
     * wish stays, and the toronbo catalog: its cereal-set dragon shows that catalog, not shenron's, and grants from it.
     */
    @Test @Tag("dmzplus") void dmzplusCatalogsAreInForce() {
        var player = Game.join("Alex");
        assertTrue(Game.command("/bdb dragon-info super_shenron").get(0).startsWith("super_shenron: wish.dmzbetterdragonballs"
                + ".tp30000000.name, wish.super_shenron.attributes.name, wish.dmzplus.super_shenron.senzu.name, "));
        var dragon = summon("toronbo");
        Game.interact(dragon);
        Game.tick(3);
        assertEquals(List.of("[ ] wish.dmzplus.toronbo.tps.name", "[ ] wish.dmzplus.toronbo.restore.name", "Grant (0/1)"),
                Game.buttons().stream().map(b -> b.m_6035_().getString()).toList());
        assertTrue(wish(dragon, "wish.dmzplus.toronbo.tps.name").hasGrantedWish());
        assertTrue(Rewards.stats(player).getResources().getTrainingPointsExact() > 0);
    }

    /** Another mod listening to experience changes. */
    public static final class XpListener {
        @SubscribeEvent public void changed(PlayerXpEvent.XpChange event) {}
    }

    /** While another mod reacts to XP changes, a wish giving XP is declined and the dragon kept. */
    @Test void xpWishIsDeclinedWhileXpListenersExist() throws Exception {
        configure(GIFT);
        var player = Game.join("Alex");
        var listener = new XpListener();
        MinecraftForge.EVENT_BUS.register(listener);
        try {
            var dragon = wish(summon("porunga"), "Gift");
            assertFalse(dragon.hasGrantedWish());
            assertEquals(0, player.f_36079_);
            assertTrue(Game.chat().contains("Another mod reacts to experience changes; experience wishes are unavailable here."));
        } finally {
            MinecraftForge.EVENT_BUS.unregister(listener);
        }
    }

    /**
     * DragonMineZ 2.2.1 keeping stats in its JSON backend: the TP action's save goes there with its receipt; a wish
     * halted at its last action is finished at the next login once DragonMineZ has applied the loaded stats.
     */
    @Test void jsonBackendHoldsTheReceiptAndRecoveryWaitsForItsLoad() throws Exception {
        var storage = ConfigManager.getServerConfig().getStorage();
        storage.setStorageType(StorageType.JSON);
        try {
            Game.stop();
            Game.start(world);
            configure("{\"id\":\"test:gift\",\"dragon\":\"porunga\",\"name\":\"Gift\",\"rewards\":[{\"type\":\"tp\",\"amount\":1000},"
                    + "{\"type\":\"item\",\"item\":\"minecraft:diamond\",\"amount\":3}]}");
            var player = Game.join("Alex");
            var dragon = summon("porunga");
            Game.interact(dragon);
            Game.tick(3);
            Game.haltAt("item minecraft:diamond", "playerdata Alex");
            assertThrows(Game.Halted.class, () -> confirm("Gift"));
            CompoundTag saved = TagParser.m_129359_(Files.readString(world.resolve("dragonminez/playerdata/" + player.m_20148_() + ".json")));
            assertEquals(dragon.m_20148_(), saved.m_128469_("BetterDragonBallsStorageReceipt").m_128342_("Transaction"));
            assertEquals(1, saved.m_128469_("BetterDragonBallsStorageReceipt").m_128451_("Action"));
            assertEquals(1000, saved.m_128469_("Resources").m_128459_("TrainingPointsD"));
            Game.start(world);
            Game.join("Alex");
            assertFalse(Files.readAllLines(journal(dragon)).contains("PLAYER_AND_COOLDOWN_COMMITTED"));
            Game.tick(1);
            assertTrue(Files.readAllLines(journal(dragon)).contains("PLAYER_AND_COOLDOWN_COMMITTED"));
        } finally {
            storage.setStorageType(StorageType.NBT);
        }
    }

    /** A server letting potentialunlock reach level 30: dmzultra's Unbound Release still stops at level 20 (150%). */
    @Test void unboundReleaseStopsAtThePotentialCap() {
        var skills = ConfigManager.getSkillsConfig().getSkills();
        var configured = skills.put("potentialunlock", new SkillsConfig.SkillCosts(Collections.nCopies(30, 10_000), Set.of()));
        try {
            var player = Game.join("Alex");
            assertTrue(Game.summonSpace());
            Game.tick(1);
            assertTrue(Game.choose("wish.dmzultra.space.space_unbound", 0));
            Game.tick(2);
            assertEquals(20, Rewards.stats(player).getSkills().getSkill("potentialunlock").getLevel());
            assertEquals(150, Rewards.potential(player));
        } finally {
            skills.put("potentialunlock", configured);
        }
    }

    /** With dmzsparking, a data-pack reload keeps the world's wish files in force: an edited catalog survives /reload. */
    @Test void worldWishFilesSurviveReload() throws Exception {
        Game.join("Alex");
        Files.writeString(world.resolve("dragonminez/wishes/shenron.json"), "[{\"type\":\"command\",\"name\":\"Ki Refill\","
                + "\"description\":\"\",\"commands\":[\"dmz restore %player%\"]}]");
        assertEquals(List.of("Reloading!"), Game.command("/reload"));
        assertTrue(Game.command("/bdb dragon-info shenron").get(0).startsWith("shenron: Ki Refill, "));
    }
}
