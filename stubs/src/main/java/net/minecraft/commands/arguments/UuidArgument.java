// Stand-in for Minecraft's UuidArgument (SRG names): a hyphenated UUID argument.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.UUID;
import java.util.regex.Pattern;
import net.minecraft.commands.CommandSourceStack;

/**
 * No getExamples override, so Brigadier's default empty list is used, unlike Minecraft's version.
 */
public class UuidArgument implements ArgumentType<UUID> {
    private static final SimpleCommandExceptionType INVALID = new SimpleCommandExceptionType(new LiteralMessage("Invalid UUID"));
    private static final Pattern SHAPE = Pattern.compile("[0-9a-fA-F]{1,8}-[0-9a-fA-F]{1,4}-[0-9a-fA-F]{1,4}-[0-9a-fA-F]{1,4}-[0-9a-fA-F]{1,12}");

    /** uuid() */
    public static UuidArgument m_113850_() { return new UuidArgument(); }

    /** getUuid(context, name) */
    public static UUID m_113853_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, UUID.class);
    }

    @Override public UUID parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && (Character.digit(reader.peek(), 16) >= 0 || reader.peek() == '-')) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        if (SHAPE.matcher(text).matches()) {
            try { return UUID.fromString(text); } catch (IllegalArgumentException ignored) { }
        }
        reader.setCursor(start);
        // The error carries the reader context here; Minecraft's UuidArgument throws it without
        // context.
        throw INVALID.createWithContext(reader);
    }
}
