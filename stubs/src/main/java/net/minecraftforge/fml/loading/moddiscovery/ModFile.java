// Stand-in for Forge's ModFile (IModFile): a mod's jar (read through a zip file system) or class folder.
package net.minecraftforge.fml.loading.moddiscovery;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ModFile {
    private final Path filePath;
    private Path root;

    public ModFile(Path filePath) {
        this.filePath = filePath;
    }

    /** The jar (or class folder) this mod was loaded from. */
    public Path getFilePath() {
        return filePath;
    }

    /** A path inside this mod file; it need not exist. */
    public Path findResource(String... pathName) {
        if (pathName.length == 0) throw new IllegalArgumentException("Missing path");
        Path path = root();
        for (String part : pathName) path = path.resolve(part);
        return path;
    }

    private synchronized Path root() {
        if (root == null) {
            if (Files.isDirectory(filePath)) {
                root = filePath;
            } else {
                try {
                    FileSystem fs = FileSystems.newFileSystem(filePath, (ClassLoader) null);
                    root = fs.getPath("/");
                } catch (IOException e) {
                    throw new UncheckedIOException("Cannot open mod file " + filePath, e);
                }
            }
        }
        return root;
    }

    @Override
    public String toString() {
        return "ModFile " + filePath;
    }
}
