// Stand-in for Minecraft's NbtUtils (SRG names): UUID <-> int[4], SNBT text, data version stamp.
package net.minecraft.nbt;

import java.util.UUID;

public final class NbtUtils {
    /** Data version of Minecraft 1.20.1. */
    public static final int DATA_VERSION = 3465;

    private NbtUtils() {}

    /** createUUID */
    public static IntArrayTag m_129226_(UUID id) {
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    /** loadUUID */
    public static UUID m_129233_(Tag tag) {
        if (!(tag instanceof IntArrayTag a)) throw new IllegalArgumentException("Expected UUID-Tag to be of type int array, but found " + tag);
        int[] v = a.m_128648_();
        if (v.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + v.length + ".");
        return new UUID((long) v[0] << 32 | (v[1] & 0xFFFFFFFFL), (long) v[2] << 32 | (v[3] & 0xFFFFFFFFL));
    }

    /** structureToSnbt: SNBT text that TagParser reads back to an equal tag. */
    public static String m_178063_(CompoundTag tag) { return tag.toString(); }

    /** addCurrentDataVersion */
    public static CompoundTag m_264171_(CompoundTag tag) {
        tag.m_128405_("DataVersion", DATA_VERSION);
        return tag;
    }

    static String key(String key) {
        for (int i = 0; i < key.length(); i++) if (!TagParser.unquoted(key.charAt(i))) return StringTag.m_129303_(key);
        return key.isEmpty() ? "\"\"" : key;
    }
}
