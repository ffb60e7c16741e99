// Stand-in for Minecraft's ResourceLocationArgument (SRG names): a namespace:path argument.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.ResourceLocationException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;

/**
 * No getExamples override, so Brigadier's default empty list is used; Minecraft's version supplies
 * sample ids.
 */
public class ResourceLocationArgument implements ArgumentType<ResourceLocation> {
    private static final SimpleCommandExceptionType INVALID = new SimpleCommandExceptionType(new LiteralMessage("Invalid ID"));

    /** id() */
    public static ResourceLocationArgument m_106984_() { return new ResourceLocationArgument(); }

    /** getId(context, name) */
    public static ResourceLocation m_107011_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, ResourceLocation.class);
    }

    @Override public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && ResourceLocation.m_135816_(reader.peek())) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        try { return new ResourceLocation(text); }
        catch (ResourceLocationException e) {
            reader.setCursor(start);
            throw INVALID.createWithContext(reader);
        }
    }
}
