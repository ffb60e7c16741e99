// Stand-in for Forge's FMLPaths: the game directory (system property bdb.gamedir, default "run") and its config folder.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    /** The absolute folder; the config folder is created when missing. */
    public Path get() {
        Path game = Path.of(System.getProperty("bdb.gamedir", "run")).toAbsolutePath().normalize();
        if (this == GAMEDIR) return game;
        Path config = game.resolve("config");
        try {
            Files.createDirectories(config);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return config;
    }
}
