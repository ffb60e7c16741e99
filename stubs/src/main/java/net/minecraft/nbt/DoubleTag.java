// Stand-in for Minecraft's DoubleTag (SRG names): double NBT value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class DoubleTag extends NumericTag {
    private final double data;

    private DoubleTag(double data) { this.data = data; }
    public static DoubleTag m_128500_(double value) { return new DoubleTag(value); }

    @Override public byte m_7060_() { return 6; }
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeDouble(data); }
    @Override public long m_7046_() { return (long) Math.floor(data); }
    @Override public int m_7047_() { return (int) Math.floor(data); }
    @Override public double m_7061_() { return data; }
    @Override public float m_7057_() { return (float) data; }
    @Override public Number m_8103_() { return data; }
    /**
     * Bit-pattern compare: NaN equals NaN, 0.0 differs from -0.0; Minecraft's DoubleTag uses ==,
     * reversing both.
     */
    @Override public boolean equals(Object o) { return o instanceof DoubleTag t && Double.doubleToLongBits(t.data) == Double.doubleToLongBits(data); }
    @Override public int hashCode() { return Double.hashCode(data); }
    @Override public String toString() { return data + "d"; }
}
