// Stand-in for Minecraft's LevelStorageSource (SRG names): access to one world folder and its level.dat.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    /** createAccess */
    public LevelStorageAccess m_78260_(String levelId) {
        return new LevelStorageAccess(levelId);
    }

    public class LevelStorageAccess implements AutoCloseable {
        private final String levelId;
        private final Path levelDirectory;

        /**
         * No session.lock is taken here, unlike Minecraft, which locks the world folder while an
         * access is open and fails if another holds it.
         */
        LevelStorageAccess(String levelId) {
            this.levelId = levelId;
            this.levelDirectory = baseDir.resolve(levelId);
        }

        /** getLevelId */
        public String m_78277_() { return levelId; }

        /** getLevelPath */
        public Path m_78283_(LevelResource resource) {
            return levelDirectory.resolve(resource.m_78187_()).normalize();
        }

        /** saveDataTag(registries, worldData, hostPlayer): writes level.dat {Data}. */
        public void m_78290_(RegistryAccess registries, WorldData worldData, CompoundTag hostPlayer) {
            CompoundTag root = new CompoundTag();
            root.m_128365_("Data", worldData.m_6626_(registries, hostPlayer));
            try {
                Files.createDirectories(levelDirectory);
                Path target = m_78283_(LevelResource.f_78178_);
                Path temp = levelDirectory.resolve("level.dat_new");
                NbtIo.m_128944_(root, temp.toFile());
                if (Files.exists(target)) Files.copy(target, levelDirectory.resolve("level.dat_old"), StandardCopyOption.REPLACE_EXISTING);
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to save level.dat", e);
            }
        }

        /** Host: the Data compound of level.dat, or null when there is none yet. */
        public CompoundTag standin$readData() {
            Path file = m_78283_(LevelResource.f_78178_);
            try {
                return Files.isRegularFile(file) ? NbtIo.m_128937_(file.toFile()).m_128469_("Data") : null;
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to read level.dat", e);
            }
        }

        /**
         * Empty, as this stub holds no lock to release.
         */
        @Override public void close() {}
    }
}
