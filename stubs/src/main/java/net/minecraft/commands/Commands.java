// Stand-in for Minecraft's Commands (SRG names): the server's command dispatcher, node builders, host run/suggest.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import java.util.List;
import net.minecraft.network.chat.Component;

/** Host: standin$run(source, line) runs a line as the game does (errors reported to the source); standin$suggest completes. */
public class Commands {
    /** LEVEL_GAMEMASTERS */
    public static final int f_165684_ = 2;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Registers the vanilla /reload (permission 2): the data packs reload. */
    public Commands() {
        dispatcher.register(m_82127_("reload").requires(source -> source.m_6761_(2)).executes(context -> {
            context.getSource().m_288197_(() -> Component.m_237113_("Reloading!"), true);
            context.getSource().m_81377_().m_129861_(List.of());
            return 0;
        }));
    }

    /** getDispatcher */
    public CommandDispatcher<CommandSourceStack> m_82094_() { return dispatcher; }

    /** literal */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) { return LiteralArgumentBuilder.literal(name); }

    /** argument */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Host: runs one command line; returns the command's result, 0 after a reported error. */
    public int standin$run(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        ParseResults<CommandSourceStack> parse = dispatcher.parse(command, source);
        try {
            return dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getRawMessage().getString()));
            String context = e.getContext();
            if (context != null) source.m_81352_(Component.m_237113_(context));
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command"));
            return 0;
        }
    }

    /** Host: completions for the last word of a (partial) command line. */
    public List<String> standin$suggest(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        return dispatcher.getCompletionSuggestions(dispatcher.parse(command, source)).join().getList().stream().map(Suggestion::getText).toList();
    }
}
