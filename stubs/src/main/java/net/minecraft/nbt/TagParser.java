// Stand-in for Minecraft's TagParser (SRG names): reads SNBT text into typed tags.
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class TagParser {
    private static final SimpleCommandExceptionType TRAILING = new SimpleCommandExceptionType(new LiteralMessage("Unexpected trailing data"));
    private static final SimpleCommandExceptionType EXPECTED_KEY = new SimpleCommandExceptionType(new LiteralMessage("Expected key"));
    private static final SimpleCommandExceptionType EXPECTED_VALUE = new SimpleCommandExceptionType(new LiteralMessage("Expected value"));
    private static final DynamicCommandExceptionType INVALID_ARRAY = new DynamicCommandExceptionType(t -> new LiteralMessage("Invalid array type '" + t + "'"));
    private static final DynamicCommandExceptionType MIXED_LIST = new DynamicCommandExceptionType(t -> new LiteralMessage("Can't insert into list: " + t));
    private static final String NUM = "[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?";
    private static final Pattern DOUBLE_PLAIN = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile(NUM + "d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile(NUM + "f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern SPECIAL = Pattern.compile("[-+]?(?:NaN|Infinity)[fd]");

    private final StringReader reader;

    public TagParser(StringReader reader) { this.reader = reader; }

    /** parseTag: a whole SNBT compound; anything after it is an error. */
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(new StringReader(text));
        CompoundTag tag = parser.m_129373_();
        parser.reader.skipWhitespace();
        if (parser.reader.canRead()) throw TRAILING.createWithContext(parser.reader);
        return tag;
    }

    static boolean unquoted(char c) { return StringReader.isAllowedInUnquotedString(c); }

    /** readStruct */
    public CompoundTag m_129373_() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            int start = reader.getCursor();
            String key = readKey();
            // Accepts an empty key when it was written quoted, as in {"":1}; Minecraft's parser
            // rejects every empty key with Expected key.
            if (key.isEmpty() && !(start < reader.getCursor())) { reader.setCursor(start); throw EXPECTED_KEY.createWithContext(reader); }
            expect(':');
            tag.m_128365_(key, m_129371_());
            if (!separator()) break;
            if (!reader.canRead()) throw EXPECTED_KEY.createWithContext(reader);
        }
        expect('}');
        return tag;
    }

    /** readValue */
    public Tag m_129371_() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw EXPECTED_VALUE.createWithContext(reader);
        char c = reader.peek();
        if (c == '{') return m_129373_();
        if (c == '[') return readListOrArray();
        if (StringReader.isQuotedStringStart(c)) return StringTag.m_129297_(reader.readQuotedString());
        int start = reader.getCursor();
        String token = reader.readUnquotedString();
        if (token.isEmpty()) { reader.setCursor(start); throw EXPECTED_VALUE.createWithContext(reader); }
        return typed(token);
    }

    private String readKey() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw EXPECTED_KEY.createWithContext(reader);
        return reader.readString();
    }

    private Tag typed(String s) {
        try {
            if (FLOAT.matcher(s).matches()) return FloatTag.m_128566_(Float.parseFloat(s.substring(0, s.length() - 1)));
            if (BYTE.matcher(s).matches()) return ByteTag.m_128266_(Byte.parseByte(s.substring(0, s.length() - 1)));
            if (LONG.matcher(s).matches()) return LongTag.m_128882_(Long.parseLong(s.substring(0, s.length() - 1)));
            if (SHORT.matcher(s).matches()) return ShortTag.m_129258_(Short.parseShort(s.substring(0, s.length() - 1)));
            if (INT.matcher(s).matches()) return IntTag.m_128679_(Integer.parseInt(s));
            if (DOUBLE.matcher(s).matches()) return DoubleTag.m_128500_(Double.parseDouble(s.substring(0, s.length() - 1)));
            if (DOUBLE_PLAIN.matcher(s).matches()) return DoubleTag.m_128500_(Double.parseDouble(s));
            // NaN and Infinity with an f or d suffix become float or double tags here; Minecraft
            // has no such case and keeps these tokens as string tags.
            if (SPECIAL.matcher(s).matches()) {
                double v = Double.parseDouble(s.substring(0, s.length() - 1));
                return Character.toLowerCase(s.charAt(s.length() - 1)) == 'f' ? FloatTag.m_128566_((float) v) : DoubleTag.m_128500_(v);
            }
            if ("true".equalsIgnoreCase(s)) return ByteTag.f_128257_;
            if ("false".equalsIgnoreCase(s)) return ByteTag.f_128256_;
        } catch (NumberFormatException ignored) {
            // out of range: kept as text, as Minecraft does
        }
        return StringTag.m_129297_(s);
    }

    private Tag readListOrArray() throws CommandSyntaxException {
        if (reader.canRead(3) && !StringReader.isQuotedStringStart(reader.peek(1)) && reader.peek(2) == ';') return readArray();
        expect('[');
        reader.skipWhitespace();
        ListTag list = new ListTag();
        while (reader.canRead() && reader.peek() != ']') {
            int start = reader.getCursor();
            Tag value = m_129371_();
            // A mixed-list error here carries the exception's message as its detail; Minecraft's
            // message names the new element's type and the list's type.
            try { list.add(value); }
            catch (UnsupportedOperationException e) { reader.setCursor(start); throw MIXED_LIST.createWithContext(reader, e.getMessage()); }
            if (!separator()) break;
            if (!reader.canRead()) throw EXPECTED_VALUE.createWithContext(reader);
        }
        expect(']');
        return list;
    }

    private Tag readArray() throws CommandSyntaxException {
        expect('[');
        int typeAt = reader.getCursor();
        char type = reader.read();
        reader.skip();
        reader.skipWhitespace();
        List<Tag> values = new ArrayList<>();
        while (reader.canRead() && reader.peek() != ']') {
            int start = reader.getCursor();
            Tag value = m_129371_();
            int expected = type == 'B' ? 1 : type == 'I' ? 3 : type == 'L' ? 4 : -1;
            // The type letter is checked only after the first element is read, so a bad element is
            // reported before a bad letter; Minecraft rejects an unknown letter before reading any
            // element.
            if (expected < 0) { reader.setCursor(typeAt); throw INVALID_ARRAY.createWithContext(reader, String.valueOf(type)); }
            if (value.m_7060_() != expected) { reader.setCursor(start); throw MIXED_LIST.createWithContext(reader, "array of " + type + " got " + value); }
            values.add(value);
            if (!separator()) break;
            if (!reader.canRead()) throw EXPECTED_VALUE.createWithContext(reader);
        }
        expect(']');
        switch (type) {
            case 'B': { byte[] a = new byte[values.size()]; for (int i = 0; i < a.length; i++) a[i] = ((NumericTag) values.get(i)).m_7063_(); return new ByteArrayTag(a); }
            case 'I': { int[] a = new int[values.size()]; for (int i = 0; i < a.length; i++) a[i] = ((NumericTag) values.get(i)).m_7047_(); return new IntArrayTag(a); }
            case 'L': { long[] a = new long[values.size()]; for (int i = 0; i < a.length; i++) a[i] = ((NumericTag) values.get(i)).m_7046_(); return new LongArrayTag(a); }
            // Reached only for an empty array with an unknown letter, which is reported
            // upper-cased, so [x;] reports X; Minecraft reports the letter as written.
            default: reader.setCursor(typeAt); throw INVALID_ARRAY.createWithContext(reader, String.valueOf(type).toUpperCase(Locale.ROOT));
        }
    }

    private boolean separator() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') { reader.skip(); reader.skipWhitespace(); return true; }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException {
        reader.skipWhitespace();
        reader.expect(c);
    }
}
