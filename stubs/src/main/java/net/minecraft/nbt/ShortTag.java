// Stand-in for Minecraft's ShortTag (SRG names): short NBT value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ShortTag extends NumericTag {
    private final short data;

    private ShortTag(short data) { this.data = data; }
    /**
     * Always a new instance here; Minecraft's valueOf reuses cached tags for -128 to 1024.
     */
    public static ShortTag m_129258_(short value) { return new ShortTag(value); }

    @Override public byte m_7060_() { return 2; }
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeShort(data); }
    @Override public long m_7046_() { return data; }
    @Override public int m_7047_() { return data; }
    @Override public short m_7053_() { return data; }
    @Override public double m_7061_() { return data; }
    @Override public float m_7057_() { return data; }
    @Override public Number m_8103_() { return data; }
    @Override public boolean equals(Object o) { return o instanceof ShortTag t && t.data == data; }
    @Override public int hashCode() { return data; }
    @Override public String toString() { return data + "s"; }
}
