// Stand-in for Minecraft's ByteTag (SRG names): byte NBT value (also booleans), cached instances.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    private static final ByteTag[] CACHE = new ByteTag[256];
    static { for (int i = 0; i < 256; i++) CACHE[i] = new ByteTag((byte) (i - 128)); }
    public static final ByteTag f_128256_ = m_128266_((byte) 0);
    public static final ByteTag f_128257_ = m_128266_((byte) 1);
    private final byte data;

    private ByteTag(byte data) { this.data = data; }
    public static ByteTag m_128266_(byte value) { return CACHE[value + 128]; }
    public static ByteTag m_128273_(boolean value) { return value ? f_128257_ : f_128256_; }

    @Override public byte m_7060_() { return 1; }
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeByte(data); }
    @Override public long m_7046_() { return data; }
    @Override public int m_7047_() { return data; }
    @Override public byte m_7063_() { return data; }
    @Override public double m_7061_() { return data; }
    @Override public float m_7057_() { return data; }
    @Override public Number m_8103_() { return data; }
    @Override public boolean equals(Object o) { return o instanceof ByteTag t && t.data == data; }
    @Override public int hashCode() { return data; }
    @Override public String toString() { return data + "b"; }
}
