// Stand-in for Minecraft's NumericTag (SRG names): base of the number tags with converting getters.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract long m_7046_();
    public abstract int m_7047_();
    public short m_7053_() { return (short) m_7047_(); }
    public byte m_7063_() { return (byte) m_7047_(); }
    public abstract double m_7061_();
    public abstract float m_7057_();
    public abstract Number m_8103_();
    @Override public Tag m_6426_() { return this; }
}
