// Stand-in for Minecraft's Tag (SRG names): common interface of the typed NBT values.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    /** Type id: 1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 7 byte[], 8 string, 9 list, 10 compound, 11 int[], 12 long[]. */
    byte m_7060_();

    /** Deep copy. */
    Tag m_6426_();

    /** Binary payload (no type byte, no name). */
    void m_6434_(DataOutput out) throws IOException;

    /** getAsString: the raw text for strings, SNBT for everything else. */
    default String m_7916_() { return toString(); }
}
