// Stand-in for Brigadier's CommandSyntaxException: a command parse/execute failure with message and position.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    public static final int CONTEXT_AMOUNT = 10;
    /**
     * Final here and typed as BuiltInExceptions, where Brigadier's field is a non-final provider
     * that Minecraft replaces.
     */
    public static final BuiltInExceptions BUILT_IN_EXCEPTIONS = new BuiltInExceptions();

    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) { this(type, message, null, -1); }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        // Stack traces are always off here; Brigadier ties both flags to
        // ENABLE_COMMAND_STACK_TRACES, which is true by default.
        super(message.getString(), null, false, false);
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override public String getMessage() {
        String text = message.getString();
        String context = getContext();
        return context == null ? text : text + " at position " + cursor + ": " + context;
    }

    public Message getRawMessage() { return message; }
    public CommandExceptionType getType() { return type; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }

    /** The up to ten characters before the cursor followed by "<--[HERE]", or null without input. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int end = Math.min(input.length(), cursor);
        StringBuilder b = new StringBuilder();
        if (end > CONTEXT_AMOUNT) b.append("...");
        b.append(input, Math.max(0, end - CONTEXT_AMOUNT), end);
        return b.append("<--[HERE]").toString();
    }
}
