// Stand-in for Minecraft's MutableComponent (SRG names): the component implementation; append and style in place.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(ComponentContents contents) { this.contents = contents; }

    /** create */
    public static MutableComponent m_237204_(ComponentContents contents) { return new MutableComponent(contents); }

    @Override public ComponentContents m_214077_() { return contents; }
    @Override public Style m_7383_() { return style; }
    @Override public List<Component> m_7360_() { return siblings; }

    /** setStyle */
    public MutableComponent m_6270_(Style style) { this.style = style; return this; }
    /** append(Component) */
    public MutableComponent m_7220_(Component sibling) { siblings.add(sibling); return this; }
    /** append(String) */
    public MutableComponent m_130946_(String text) { return m_7220_(Component.m_237113_(text)); }
    /** withStyle(ChatFormatting) */
    public MutableComponent m_130940_(ChatFormatting format) { style = style.m_131157_(format); return this; }
    /** withStyle(ChatFormatting...) */
    public MutableComponent m_130944_(ChatFormatting... formats) { for (ChatFormatting f : formats) m_130940_(f); return this; }

    @Override public boolean equals(Object o) {
        return o == this || (o instanceof MutableComponent c && c.contents.equals(contents) && c.style.equals(style) && c.siblings.equals(siblings));
    }
    @Override public int hashCode() { return java.util.Objects.hash(contents, style, siblings); }
    /**
     * Returns the plain text; Minecraft's toString gives a debug form naming the contents, style
     * and siblings instead.
     */
    @Override public String toString() { return getString(); }
}
