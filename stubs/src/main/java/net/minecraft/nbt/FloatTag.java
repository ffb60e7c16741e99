// Stand-in for Minecraft's FloatTag (SRG names): float NBT value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) { this.data = data; }
    public static FloatTag m_128566_(float value) { return new FloatTag(value); }

    @Override public byte m_7060_() { return 5; }
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeFloat(data); }
    @Override public long m_7046_() { return (long) data; }
    @Override public int m_7047_() { return (int) Math.floor(data); }
    @Override public double m_7061_() { return data; }
    @Override public float m_7057_() { return data; }
    @Override public Number m_8103_() { return data; }
    /**
     * Bit-pattern compare: NaN equals NaN, 0.0f differs from -0.0f; Minecraft's FloatTag uses ==,
     * reversing both.
     */
    @Override public boolean equals(Object o) { return o instanceof FloatTag t && Float.floatToIntBits(t.data) == Float.floatToIntBits(data); }
    @Override public int hashCode() { return Float.floatToIntBits(data); }
    @Override public String toString() { return data + "f"; }
}
