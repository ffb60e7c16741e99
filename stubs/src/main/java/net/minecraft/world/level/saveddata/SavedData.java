// Stand-in for Minecraft's SavedData (SRG names): world data saved to data/<name>.dat as gzip {data, DataVersion}.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;

public abstract class SavedData {
    private boolean dirty;

    /** save */
    public abstract CompoundTag m_7176_(CompoundTag tag);

    /** setDirty */
    public void m_77762_() { m_77760_(true); }

    /** setDirty(boolean) */
    public void m_77760_(boolean dirty) { this.dirty = dirty; }

    /** isDirty */
    public boolean m_77764_() { return dirty; }

    /** save(File): only when dirty. */
    public void m_77757_(File file) {
        if (!m_77764_()) return;
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        NbtUtils.m_264171_(root);
        try {
            file.getParentFile().mkdirs();
            NbtIo.m_128944_(root, file);
        } catch (IOException e) {
            org.slf4j.LoggerFactory.getLogger("SavedData").error("Could not save data {}", this, e);
        }
        m_77760_(false);
    }
}
