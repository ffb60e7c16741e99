package de.sylaria.dmzbetterballs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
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

    interface Step { void run() throws Exception; }

    /** What the game logs while the step runs (the stand-in's slf4j writes to System.err). */
    static String log(Step step) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            step.run();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }
}
