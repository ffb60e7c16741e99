// Stand-in for Minecraft's Component (SRG names): literal/translatable chat text with style, siblings and JSON.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/** getString() resolves translations through StandinLang; Serializer reads/writes chat JSON. */
public interface Component extends Message {
    /** getContents */
    ComponentContents m_214077_();
    /** getStyle */
    Style m_7383_();
    /** getSiblings */
    List<Component> m_7360_();

    /** The plain text: contents followed by every sibling. */
    @Override default String getString() {
        StringBuilder b = new StringBuilder(m_214077_().standin$text());
        for (Component sibling : m_7360_()) b.append(sibling.getString());
        return b.toString();
    }

    /** copy: a mutable deep copy. */
    default MutableComponent m_6881_() {
        MutableComponent copy = MutableComponent.m_237204_(m_214077_()).m_6270_(m_7383_());
        for (Component sibling : m_7360_()) copy.m_7220_(sibling.m_6881_());
        return copy;
    }

    /** literal */
    static MutableComponent m_237113_(String text) { return MutableComponent.m_237204_(new LiteralContents(text)); }
    /** translatable */
    static MutableComponent m_237115_(String key) { return MutableComponent.m_237204_(new TranslatableContents(key, new Object[0])); }
    /** translatable with arguments */
    static MutableComponent m_237110_(String key, Object... args) { return MutableComponent.m_237204_(new TranslatableContents(key, args)); }
    /** empty */
    static MutableComponent m_237119_() { return m_237113_(""); }

    class Serializer {
        private Serializer() {}

        /** toJson */
        public static String m_130703_(Component component) { return tree(component).toString(); }

        /** fromJson */
        public static MutableComponent m_130701_(String json) { return json == null ? null : read(JsonParser.parseString(json)); }

        private static JsonElement tree(Component c) {
            JsonObject o = new JsonObject();
            if (c.m_214077_() instanceof TranslatableContents t) {
                o.addProperty("translate", t.m_237508_());
                if (t.m_237523_().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : t.m_237523_()) {
                        // Numbers and booleans are written as JSON numbers and booleans here;
                        // Minecraft writes every argument that is not a component as a JSON
                        // string.
                        if (arg instanceof Component a) with.add(tree(a));
                        else if (arg instanceof Number n) with.add(new JsonPrimitive(n));
                        else if (arg instanceof Boolean bo) with.add(new JsonPrimitive(bo));
                        else with.add(String.valueOf(arg));
                    }
                    o.add("with", with);
                }
            } else {
                o.addProperty("text", c.m_214077_().standin$text());
            }
            Style s = c.m_7383_();
            if (s.standin$color() != null) o.addProperty("color", s.standin$color().m_126666_());
            for (ChatFormatting f : s.standin$formats()) o.addProperty(f.m_126666_(), true);
            if (!c.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : c.m_7360_()) extra.add(tree(sibling));
                o.add("extra", extra);
            }
            return o;
        }

        private static MutableComponent read(JsonElement e) {
            if (e.isJsonPrimitive()) return m_237113_(e.getAsString());
            if (e.isJsonArray()) {
                MutableComponent first = null;
                for (JsonElement part : e.getAsJsonArray()) {
                    MutableComponent c = read(part);
                    if (first == null) first = c; else first.m_7220_(c);
                }
                if (first == null) throw new IllegalArgumentException("Empty component array");
                return first;
            }
            JsonObject o = e.getAsJsonObject();
            MutableComponent c;
            if (o.has("text")) {
                c = m_237113_(o.get("text").getAsString());
            } else if (o.has("translate")) {
                Object[] args = new Object[0];
                if (o.has("with")) {
                    JsonArray with = o.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        JsonElement a = with.get(i);
                        // Number and boolean arguments stay Number and Boolean here; Minecraft
                        // reads each argument as a component and turns a plain literal into its
                        // text string.
                        if (a.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber()) args[i] = a.getAsNumber();
                        else if (a.isJsonPrimitive() && a.getAsJsonPrimitive().isBoolean()) args[i] = a.getAsBoolean();
                        else if (a.isJsonPrimitive()) args[i] = a.getAsString();
                        else args[i] = read(a);
                    }
                }
                c = m_237110_(o.get("translate").getAsString(), args);
            } else {
                // Objects carrying score, selector, keybind or nbt contents fail here, while
                // Minecraft builds those kinds of component.
                throw new IllegalArgumentException("Don't know how to turn " + e + " into a Component");
            }
            // Only named colors are read; a hex value such as #FF0000 makes valueOf throw, while
            // Minecraft accepts it.
            if (o.has("color")) c.m_130940_(ChatFormatting.valueOf(o.get("color").getAsString().toUpperCase(java.util.Locale.ROOT)));
            for (ChatFormatting f : ChatFormatting.values()) {
                if (!f.m_126664_() && f != ChatFormatting.RESET && o.has(f.m_126666_()) && o.get(f.m_126666_()).getAsBoolean()) c.m_130940_(f);
            }
            if (o.has("extra")) for (JsonElement part : o.getAsJsonArray("extra")) c.m_7220_(read(part));
            return c;
        }
    }
}
