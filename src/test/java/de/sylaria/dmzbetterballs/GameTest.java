package de.sylaria.dmzbetterballs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import net.minecraftforge.fml.loading.FMLPaths;

import standin.host.Game;

/** Runs each test on a fresh world in the stand-in game, with the mod's mixins applied. */
abstract class GameTest {
    /** The configured wishes, in the game directory that every test shares. */
    static final Path WISHES = FMLPaths.CONFIGDIR.get().resolve("dmzbetterdragonballs-wishes.json");

    @TempDir Path world;

    @BeforeEach void startGame() throws IOException {
        Files.deleteIfExists(WISHES);
        Game.start(world);
    }

    @AfterEach void stopGame() { Game.stop(); }
}
