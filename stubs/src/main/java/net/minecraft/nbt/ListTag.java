// Stand-in for Minecraft's ListTag (SRG names): homogeneous NBT list with deep equals and copy.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() { this(new ArrayList<>(), (byte) 0); }
    ListTag(List<Tag> list, byte type) { this.list = list; this.type = type; }

    /** getElementType: the id of the elements, 0 while empty. */
    public int m_7264_() { return type; }

    public CompoundTag m_128728_(int i) {
        if (i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c) return c;
        return new CompoundTag();
    }

    public String m_128778_(int i) {
        if (i < 0 || i >= list.size()) return "";
        Tag t = list.get(i);
        return t instanceof StringTag ? t.m_7916_() : t.toString();
    }

    private void accept(Tag tag) {
        if (tag == null) throw new NullPointerException("Null tag in list");
        if (type == 0) type = tag.m_7060_();
        else if (tag.m_7060_() != type)
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + type);
    }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int i, Tag tag) {
        Tag old = list.get(i);
        // Resetting the type for a lone element lets it be replaced by a tag of another type;
        // Minecraft's ListTag keeps the old type and throws UnsupportedOperationException instead.
        if (list.size() == 1) type = 0;
        try { accept(tag); } catch (RuntimeException e) { type = old.m_7060_(); throw e; }
        return list.set(i, tag);
    }
    @Override public void add(int i, Tag tag) { accept(tag); list.add(i, tag); }
    @Override public Tag remove(int i) {
        Tag old = list.remove(i);
        if (list.isEmpty()) type = 0;
        return old;
    }
    @Override public void clear() { list.clear(); type = 0; }

    @Override public byte m_7060_() { return 9; }
    @Override public ListTag m_6426_() {
        List<Tag> copy = new ArrayList<>(list.size());
        for (Tag t : list) copy.add(t.m_6426_());
        return new ListTag(copy, type);
    }
    @Override public void m_6434_(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? 0 : type);
        out.writeInt(list.size());
        for (Tag t : list) t.m_6434_(out);
    }
    @Override public boolean equals(Object o) { return o instanceof ListTag t && t.list.equals(list); }
    @Override public int hashCode() { return list.hashCode(); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) b.append(i == 0 ? "" : ",").append(list.get(i));
        return b.append(']').toString();
    }
}
